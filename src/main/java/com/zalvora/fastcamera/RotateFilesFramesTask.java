/*
 * Rotates each slot by 90 degrees off the UI thread, up to the session's pendingFiles count. It
 * then posts AdapterRefreshRunnable to the files creator's handler.
 */
package com.zalvora.fastcamera;

class RotateFilesFramesTask implements Runnable {

    final FilesButtonClickListener listener;

    RotateFilesFramesTask(FilesButtonClickListener clickListener) {
        listener = clickListener;
    }

    public void run() {
        for (int i = 0; i < GIFCreatorFromFiles.session.pendingFiles.size(); i++) {
            CameraCommon.bitmapSlots[i] = CameraCommon.rotateBitmap(CameraCommon.bitmapSlots[i], 90);
        }
        listener.files.handler.post(new AdapterRefreshRunnable(this));
    }
}
