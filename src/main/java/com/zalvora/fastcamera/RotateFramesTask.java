/*
 * Rotates slots 0 to totalCount - 1 by 90 degrees on a worker thread. It then posts
 * NotifyAdapterRunnable so the gallery refresh and progress hide run on the UI thread.
 */
package com.zalvora.fastcamera;

class RotateFramesTask implements Runnable {

    final BufferButtonClickListener clickListener;

    RotateFramesTask(BufferButtonClickListener listener) {
        clickListener = listener;
    }

    public void run() {
        for (int i = 0; i < CameraCommon.totalCount; i++) {
            CameraCommon.bitmapSlots[i] = CameraCommon.rotateBitmap(CameraCommon.bitmapSlots[i], 90);
        }
        clickListener.creator.handler.post(new NotifyAdapterRunnable(this));
    }
}
