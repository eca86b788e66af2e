package com.zalvora.fastcamera;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.util.Log;
import android.view.OrientationEventListener;

class DeviceOrientationListener extends OrientationEventListener
{
	final CozyImgViewer viewer;
	
	DeviceOrientationListener(CozyImgViewer viewer, Context context, int delay)
	{
		super(context, delay);
		this.viewer= viewer;
	}
	
	@Override
	public void onOrientationChanged(int orientation)
	{
		// For this one device, the reported angle is shifted by 270 degrees before the checks. The
		// unknown angle (device lying flat) stays as it is and keeps the current state.
		if(Build.DEVICE.equalsIgnoreCase("lt03wifikx") && orientation!= ORIENTATION_UNKNOWN)
			orientation= (orientation+ 270)% 360;
		int newMode= viewer.orientationMode;
		// Hysteresis: state 0 becomes 1 only within 30 degrees of 0 or 180, and state 1 returns to
		// 0 only within 30 degrees of 90 or 270. Angles near 45 keep the current state.
		if(viewer.orientationMode== ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
		{
			if((orientation>= 0 && orientation< 30) ||
					orientation> 330 ||
					(orientation> 150 && orientation< 210))
			{
				Log.d("hantor", "Rotate to PORTRAIT");
				newMode= ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}
		}
		else
		{
			if((orientation> 240 && orientation< 300)
					|| (orientation> 60 && orientation< 120))
			{
				newMode= ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				Log.d("hantor", "Rotate to LANDSCAPE");
			}
		}
		// The layout rotates and popupLayoutType changes only on an actual change.
		if(viewer.orientationMode!= newMode)
		{
			viewer.orientationMode= newMode;
			CameraCommon.popupLayoutType= newMode;
			viewer.updateButtons(viewer.orientationMode, true);
		}
		viewer.orientationMode= newMode;
	}
}
