/*
 * Uncaught-exception handler for GIFCreatorFromFiles; it touches only the static session and the
 * owner activity, and the exception is logged only as a fixed line, never rethrown or passed to a
 * default handler.
 */
package com.zalvora.fastcamera;

import android.util.Log;

/**
 * On any uncaught exception, releases the session and ends the whole process.
 */
class FilesGifCrashHandler implements Thread.UncaughtExceptionHandler
{
	final GIFCreatorFromFiles owner;

	FilesGifCrashHandler(GIFCreatorFromFiles owner) {
		this.owner = owner;
	}

	@Override
	public void uncaughtException(Thread thread, final Throwable ex)
	{
		Log.e("fastcamlog", "***** UncaughtException has occured *****");
		if (GIFCreatorFromFiles.session != null) {
		    GIFCreatorFromFiles.session.destroyAll();
		    // Nulling session makes the check above skip cleanup if this handler runs again.
		    GIFCreatorFromFiles.session = null;
		}
		owner.finish();
		// exit(0) ends the process right after finish.
		System.exit(0);
	}
}
