package com.zalvora.fastcamera;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.OrientationEventListener;

class RotationListener extends OrientationEventListener
{
	final CozyCamera camera;

	RotationListener(CozyCamera main, Context context, int rate)
	{
		super(context, rate);
		camera = main;
	}

	@Override
	public void onOrientationChanged(int orientation)
	{
		// The lt03wifikx sensor reports angles offset by 90 degrees, so correct them here
		if (Build.DEVICE.equalsIgnoreCase("lt03wifikx") && orientation != ORIENTATION_UNKNOWN) {
			// Rotates the reading back by 90 degrees, e.g. 0 becomes 270 and 100 becomes 10.
			// The unknown reading (-1, lying flat) is kept, so it changes nothing.
			orientation = (orientation + 270) % 360;
		}
		
		// Angles between the two bands, such as 45, keep the current mode, so small tilts near a
		// boundary do not flip it back and forth.
		int newOrientation = this.camera.orientation;

		// 0 is landscape, 1 is portrait
		if (this.camera.orientation == 0) {
			// Device held upright or upside down
			if ((orientation >= 0 && orientation < 30) || (orientation > 330) || (orientation > 150 && orientation < 210)) {
				newOrientation = 1;
				Log.d("CozyCamera", "Rotate to PORTRAIT");
			}
		} else {
			// Device turned on either side
			if ((orientation > 240 && orientation < 300) || (orientation > 60 && orientation < 120)) {
				newOrientation = 0;
				Log.d("CozyCamera", "Rotate to LANDSCAPE");
			}
		}

		// The message and popup layout update are sent only on a real change, not on every sensor
		// event.
		if (this.camera.orientation != newOrientation) {
			this.camera.orientation = newOrientation;
			this.camera.handler.sendEmptyMessage(12);

			CameraCommon.popupLayoutType = newOrientation;
		}
    }
}
