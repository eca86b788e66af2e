/*
 * Plays the chosen frame range as a looping on-screen preview on its own thread. Each renderFrame
 * call copies a slot under slotLock and swaps it into GIFCreatorFromBuffer.gifBitmap under
 * drawLock. It then sends handler message 1 to draw the frame and sleeps for the bar's delay. The
 * UI thread ends the preview with stopAndWait, and on exit run resets currentImage and sends the
 * completion message.
 */
package com.zalvora.fastcamera;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;

class PreviewThread extends Thread {

    final GIFCreatorFromBuffer creator;
    Handler handler;
    int completionMessage;
    volatile boolean finished;
    volatile boolean running;
    int frameStep;
    int delay;

    PreviewThread(GIFCreatorFromBuffer gifCreator) {
        super();
        // Stays -1 until setCompletionMessage is called, and is used only when a handler is set.
        completionMessage = -1;
        creator = gifCreator;
    }

    /**
     * run reads these only at its end. Without this call, no completion message is sent.
     */
    public void setCompletionMessage(Handler target, int what) {
        handler = target;
        completionMessage = what;
    }

    /**
     * Clears running, then waits up to about one second (100 x 10 ms) for run to set finished.
     */
    public void stopAndWait() {
        finished = false;
        running = false;
        for (int i = 0; i < 100 && !finished; i++)
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
            }
    }

    public void run() {
        running = true;
        finished = false;
        // Replays the range on each pass until running is cleared. The direction and bars are read
        // again on every pass and step.
        do {
            if (!running) {
                break;
            }
            switch (creator.direction) {
                default:
                    break;
                case 0: //forward
                    // Both directions include both ends, matching the saved GIF.
                    for (int l = creator.startFrameIndex; l <= creator.endFrameIndex && running; l += creator.skipFramesBar.getProgress() + 1) {
                        renderFrame(l);
                    }
                    break;
                case 1: //reverse
                    for (int k = creator.endFrameIndex; k >= creator.startFrameIndex && running; k -= creator.skipFramesBar.getProgress() + 1) {
                        renderFrame(k);
                    }
                    break;
                case 2: //forward then reverse
                    // The forward pass stops short of endFrameIndex so the reverse pass starts on
                    // it without a repeat.
                    for (int j = creator.startFrameIndex; j < creator.endFrameIndex && running; j += creator.skipFramesBar.getProgress() + 1) {
                        renderFrame(j);
                    }
                    for (int i = creator.endFrameIndex; i >= creator.startFrameIndex && running; i -= creator.skipFramesBar.getProgress() + 1) {
                        renderFrame(i);
                    }
                    break;
            }
        } while (true);
        creator.currentImage = -1;
        if (handler != null) {
            handler.sendEmptyMessage(completionMessage);
        }
        finished = true;
    }

    void renderFrame(int i) {
        // Uses the same delay rule as the save: a bar value of 3 gives 10 + 30 = 40 ms of sleep.
        frameStep = creator.skipFramesBar.getProgress() + 1;
        if (creator.delayBar.getProgress() == 0) {
            delay = 10;
        } else {
            delay = 10 + 10 * creator.delayBar.getProgress();
        }
        if (CameraCommon.bitmapSlots[i] == null) {
            return;
        }
        try {
            synchronized (creator.slotLock) {
                // A copy is made only when CameraCommon.nativeLoaded is set, and it is then passed
                // through CameraCommon.toArgb8888.
                if (CameraCommon.nativeLoaded) {
                    if (CameraCommon.bitmapSlots[i] != null) {
                        Matrix matrix = new Matrix();
                        GIFCreatorFromBuffer.previewBitmap = Bitmap.createBitmap(CameraCommon.bitmapSlots[i], 0, 0,
                                CameraCommon.bitmapSlots[i].getWidth(),
                                CameraCommon.bitmapSlots[i].getHeight(), matrix, true);
                    }
                    GIFCreatorFromBuffer.previewBitmap = CameraCommon.toArgb8888(GIFCreatorFromBuffer.previewBitmap);
                }
            }
            // The swap is done under drawLock, the lock the handler holds while drawing, so a
            // draw and this swap do not overlap.
            synchronized (creator.drawLock) {
                GIFCreatorFromBuffer.gifBitmap = GIFCreatorFromBuffer.previewBitmap;
                GIFCreatorFromBuffer.previewBitmap = null;
            }
            creator.handler.sendEmptyMessage(1);
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
            }
            return;
        } catch (Throwable throwable) {
            // Any failure, including running out of memory, skips the frame with no draw message
            // and no sleep.
            System.gc();
            System.gc();
        }
    }
}
