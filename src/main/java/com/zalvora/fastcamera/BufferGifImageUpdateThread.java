/*
 * Worker that turns the creator's selection index into preview and GIF bitmaps off the main
 * thread. It reads selectedImage, writes newImage, currentImage and the two static bitmaps,
 * holding slotLock while it reads bitmapSlots, and signals the creator's handler with what code 1
 * to redraw. stopAndWait clears running and waits for run to set finished.
 */
package com.zalvora.fastcamera;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

/**
 * Polls selectedImage every 10 ms and, when it changes, copies that slot into previewBitmap and
 * gifBitmap, then asks the handler to draw.
 */
class BufferGifImageUpdateThread extends Thread {

    final GIFCreatorFromBuffer creator;
    volatile boolean finished;
    volatile boolean running;

    BufferGifImageUpdateThread(GIFCreatorFromBuffer gifCreator) {
        super();
        creator = gifCreator;
    }

    public void stopAndWait() {
        // Waits at most 100 sleeps of 10 ms, about one second, and returns after that even if run
        // has not finished, giving no sign of which case happened.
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
        // running is checked at the top of each pass, so a stop is seen after at most one 10 ms
        // sleep plus any copy in progress.
        do {
            if (!running)
                break;
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
            }
            // -1 means nothing selected; the same index is not redrawn twice.
            creator.newImage = creator.selectedImage;
            if (creator.newImage != -1) {
                if (creator.newImage != creator.currentImage)
                    try {
                        synchronized (creator.slotLock) {
                            // With nativeLoaded false or an empty slot nothing is copied, but
                            // message 1 is still sent.
                            if (CameraCommon.nativeLoaded)
                                if (CameraCommon.bitmapSlots[creator.newImage] != null) {
                                    Matrix matrix = new Matrix();
                                    // The source rectangle spans the whole slot and the matrix is
                                    // identity, so previewBitmap has the slot's full size.
                                    GIFCreatorFromBuffer.previewBitmap = Bitmap.createBitmap(CameraCommon.bitmapSlots[creator.newImage], 0, 0,
                                            CameraCommon.bitmapSlots[creator.newImage].getWidth(),
                                            CameraCommon.bitmapSlots[creator.newImage].getHeight(), matrix, true);
                                    GIFCreatorFromBuffer.gifBitmap = CameraCommon.toArgb8888(GIFCreatorFromBuffer.previewBitmap);
                                }
                        }
                        // removeMessages first so a burst of changes queues only one draw.
                        creator.handler.removeMessages(1);
                        creator.handler.sendEmptyMessage(1);
                    } catch (Throwable throwable) {
                        // After an error, such as running out of memory, currentImage is not
                        // updated, so the same frame is retried on the next pass.
                        System.gc();
                        System.gc();
                        continue;
                    }
                // Reached whenever the try did not throw, including when nothing was copied, so
                // that index counts as shown and is not checked again until the selection changes.
                creator.currentImage = creator.newImage;
            }
        } while (true);
        finished = true;
        Log.d("CamDebug", "Stopped - ImageUpdateThread(AnimatedGIFCreater)");
    }
}
