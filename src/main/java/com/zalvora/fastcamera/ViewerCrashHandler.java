/*
 * Installed by the image viewer as the process-wide handler for uncaught exceptions.
 */
package com.zalvora.fastcamera;

import android.util.Log;

class ViewerCrashHandler implements Thread.UncaughtExceptionHandler
{
	final CozyImgViewer viewer;
	
	ViewerCrashHandler(CozyImgViewer viewer)
	{
		this.viewer= viewer;
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex)
	{
		// On any uncaught exception, releases the controller, finishes the viewer and exits the
		// process with status 0.
		Log.e("hantor", "***** UncaughtException has occured *****");
		// The null check and the reset keep destroyAll from running twice on the same object.
		if(viewer.settings!= null)
		{
			viewer.settings.destroyAll();
			viewer.settings= null;
		}
		viewer.finish();
		// System.exit ends the process, so this method never returns.
		System.exit(0);
	}
	
}
