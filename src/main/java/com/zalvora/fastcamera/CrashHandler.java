/*
 * Handles an uncaught exception on the camera activity. It releases the camera holder and destroys
 * the shared state, setting each field to null, then finishes the activity and ends the process
 * with exit code 0.
 */
package com.zalvora.fastcamera;

import android.util.Log;

class CrashHandler implements Thread.UncaughtExceptionHandler {
    final CozyCamera camera;

    CrashHandler(CozyCamera activity) {
        this.camera = activity;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e("burstcam", "***** UncaughtException has occured *****");
        if (this.camera.cameraHolder != null) {
            this.camera.cameraHolder.release();
            this.camera.cameraHolder = null;
        }
        if (this.camera.common != null) {
            this.camera.common.destroyAll();
            this.camera.common = null;
        }
        this.camera.finish();
        System.exit(0);
    }
}
