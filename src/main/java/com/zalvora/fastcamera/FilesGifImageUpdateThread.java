/*
 * Background loop for GIFCreatorFromFiles that copies the selected frame slot into the static
 * previewBitmap and gifBitmap and posts what code 1 to the owner's handler to redraw. The main
 * thread writes selectedImage; run copies it to newImage and compares it with currentImage, which
 * only this loop updates. waitForStop clears running and polls stopped, which run sets as its last
 * step.
 */
package com.zalvora.fastcamera;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

/**
 * Watches selectedImage and rebuilds the preview bitmaps when the selection changes.
 */
class FilesGifImageUpdateThread extends Thread
{
	final GIFCreatorFromFiles owner;
	volatile boolean running, stopped;

	FilesGifImageUpdateThread(GIFCreatorFromFiles owner) {
		this.owner = owner;
	}

	/**
	 * Waits up to about one second for run to leave its loop.
	 */
	public void waitForStop() {
	    stopped = false;
		running = false;
		// If run does not end within the 100 polls, waitForStop returns anyway with the thread
		// still live.
		for (int i = 0; i < 100; i++) {
		    if (stopped == true) {
		        break;
		    }
		    try {
	            Thread.sleep(10);
	        } catch (InterruptedException e) {
	            // Ignore InterruptedException
	        }
		}
	}
	
	@Override
	public void run()
	{
		running = true;
		
		// running is read on each pass, so a stop takes effect after the current sleep and copy.
		while (running) {
            try {
                // Polling every 10 ms limits how fast selection changes are picked up.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Ignore InterruptedException
            }

            owner.newImage = owner.selectedImage;
            if (owner.newImage != -1) {
                // Nothing is rebuilt while the selection is unchanged.
                if (owner.newImage != owner.currentImage) {
                    try {
                        // slotLock is held while the slot is copied, the same lock AnimationThread
                        // holds when it copies slots.
                        synchronized (owner.slotLock) {
                            if (CameraCommon.nativeLoaded == true) {
                                // idx indexes bitmapSlots directly, so selectedImage must be -1 or
                                // a valid slot index.
                                int idx = owner.newImage;
                                if (CameraCommon.bitmapSlots[idx] != null) {
                                    Matrix mtx = new Matrix();
                                    // The copy spans the whole slot with an identity matrix, so
                                    // the preview keeps the slot's size.
                                    GIFCreatorFromFiles.previewBitmap = Bitmap.createBitmap(CameraCommon.bitmapSlots[idx], 0, 0, CameraCommon.bitmapSlots[idx].getWidth(), 
                                            CameraCommon.bitmapSlots[idx].getHeight(), mtx, true);
                                    GIFCreatorFromFiles.gifBitmap = CameraCommon.toArgb8888(GIFCreatorFromFiles.previewBitmap);
                                }
                            }
                        }

                        // Dropping any pending redraw first means only one render is queued.
                        owner.handler.removeMessages(1);
                        owner.handler.sendEmptyMessage(1);

                    } catch (Throwable e) {
                        // On any failure, such as running out of memory, currentImage stays
                        // unchanged, so the same frame is retried on the next pass.
                        System.gc();
                        System.gc();
                        continue;
                    }
                }
                // Also reached when nativeLoaded is false or the slot is null, so an empty slot is
                // marked shown and not checked again until the selection changes.
                owner.currentImage = owner.newImage;
            }
        }

		stopped = true;
		Log.d("fastcamlog", "Stopped - " + "ImageUpdateThread" + "(" + "AnimatedGIFCreater" + ")");
	};
}
