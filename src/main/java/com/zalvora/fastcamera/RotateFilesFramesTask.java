package com.zalvora.fastcamera;

import android.graphics.Bitmap;

class RotateFilesFramesTask implements Runnable {

    final FilesButtonClickListener listener;

    RotateFilesFramesTask(FilesButtonClickListener clickListener) {
        listener = clickListener;
    }

    /**
     * Rotates one slot per pending file by 90 degrees off the UI thread, then posts the gallery
     * refresh to the handler.
     */
    public void run() {
        for (int i = 0; i < GIFCreatorFromFiles.session.pendingFiles.size(); i++) {
            Bitmap bitmap = CameraCommon.rotateBitmap(CameraCommon.bitmapSlots[i], 90);
            CameraCommon.bitmapSlots[i] = bitmap;
        }
        listener.files.handler.post(new AdapterRefreshRunnable(this));
    }
}
