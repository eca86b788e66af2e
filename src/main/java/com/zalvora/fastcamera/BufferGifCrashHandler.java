/*
 * Holds the GIFCreatorFromBuffer to finish when any thread fails; the static session is the only
 * other state it touches.
 */
package com.zalvora.fastcamera;

import android.util.Log;

class BufferGifCrashHandler implements Thread.UncaughtExceptionHandler {

    final GIFCreatorFromBuffer creator;

    BufferGifCrashHandler(GIFCreatorFromBuffer gifCreator) {
        creator = gifCreator;
    }

    /**
     * Releases the session's resources, closes the activity and exits the process; the exception
     * is never passed on.
     */
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e("CamDebug", "***** UncaughtException has occured *****");
        if (GIFCreatorFromBuffer.session != null) {
            GIFCreatorFromBuffer.session.destroyAll();
            // With the static session nulled, a second run of this handler skips destroyAll.
            GIFCreatorFromBuffer.session = null;
        }
        creator.finish();
        System.exit(0);
    }
}
