package com.zalvora.fastcamera;

import android.view.View;

class HideViewRunnable implements Runnable
{
	final CozyImgViewer viewer;
	
	HideViewRunnable(CozyImgViewer viewer)
	{
		this.viewer= viewer;
	}
	
	@Override
	public void run()
	{
		// The save button stays visible if effectMode is set when this runs.
		if(!viewer.effectMode)
		{
			viewer.btnSave.clearAnimation();
			viewer.btnSave.setVisibility(View.GONE);
		}
	}
}
