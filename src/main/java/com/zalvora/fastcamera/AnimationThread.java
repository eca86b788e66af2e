/*
 * Plays the owner's frames as a looping preview on a background thread. run repeats the chosen
 * direction's pass until running is cleared. drawFrame hands each frame to the owner's handler as
 * message 1, then sleeps for the delay bar's interval. waitForStop clears running and polls
 * stopped, so the caller blocks until the loop exits or about one second passes. When the loop
 * exits, run resets the owner's currentImage and sends the message set by setNotifyTarget, if a
 * handler was set.
 */
package com.zalvora.fastcamera;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;

class AnimationThread extends Thread {
	final GIFCreatorFromFiles owner;
	volatile boolean running, stopped;
	int delay, step;
	Handler notifyHandler;
	int notifyMessage = -1;

	AnimationThread(GIFCreatorFromFiles owner) {
		this.owner = owner;
	}

	public void setNotifyTarget(Handler handler, int message) {
		notifyHandler = handler;
		notifyMessage = message;
	}

	public void waitForStop() {
		stopped = false;
		running = false;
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
	public void run() {
		running = true;
		stopped = false;

		while (running) {
			switch (owner.direction) {
			case 0: // Normal
				for (int i = owner.startFrameIndex; i <= owner.endFrameIndex
						&& running == true; i += owner.skipFramesBar.getProgress() + 1) {
					drawFrame(i);
				}
				break;

			case 1: // Reverse
				for (int i = owner.endFrameIndex; i >= owner.startFrameIndex
						&& running == true; i -= owner.skipFramesBar.getProgress() + 1) {
					drawFrame(i);
				}
				break;

			// The forward pass stops before endFrameIndex so the end frame is drawn only once per
			// cycle; with start 0, end 5 and progress 1 the frames are 0,2,4,5,3,1.
			case 2: // Bounce(Normal/Reverse)
				for (int i = owner.startFrameIndex; i < owner.endFrameIndex
						&& running == true; i += owner.skipFramesBar.getProgress() + 1) {
					drawFrame(i);
				}
				for (int i = owner.endFrameIndex; i >= owner.startFrameIndex
						&& running == true; i -= owner.skipFramesBar.getProgress() + 1) {
					drawFrame(i);
				}
				break;
			}
		}

		owner.currentImage = -1;
		if (notifyHandler != null) {
			notifyHandler.sendEmptyMessage(notifyMessage);
		}
		stopped = true;
	};

	void drawFrame(int idx) {
		step = owner.skipFramesBar.getProgress() + 1;
		if (owner.delayBar.getProgress() == 0) {
			delay = 10;
		} else {
			// With delay progress 4 this gives 50 ms; progress 0 yields 10 ms on either branch.
			delay = owner.delayBar.getProgress() * 10 + 10;
		}

		// An empty slot returns at once without sleeping, so null frames are skipped with no
		// pause.
		if (CameraCommon.bitmapSlots[idx] != null) {
			try {
				synchronized (owner.slotLock) {
					if (CameraCommon.nativeLoaded == true) {
						if (CameraCommon.bitmapSlots[idx] != null) {
							Matrix mtx = new Matrix();
							GIFCreatorFromFiles.previewBitmap = Bitmap.createBitmap(
									CameraCommon.bitmapSlots[idx], 0, 0,
									CameraCommon.bitmapSlots[idx].getWidth(),
									CameraCommon.bitmapSlots[idx].getHeight(), mtx, true);
						}
						GIFCreatorFromFiles.previewBitmap = CameraCommon.toArgb8888(GIFCreatorFromFiles.previewBitmap);
					}
				}

				// The handoff happens under drawLock, which UiHandler also holds while rendering.
				// previewBitmap is nulled after the handoff.
				synchronized (owner.drawLock) {
					GIFCreatorFromFiles.gifBitmap = GIFCreatorFromFiles.previewBitmap;
					GIFCreatorFromFiles.previewBitmap = null;
				}

				owner.handler.sendEmptyMessage(1);
			} catch (Throwable e) {
				// On any failure, including running out of memory, the frame is dropped and the
				// method returns without sleeping.
				System.gc();
				System.gc();
				return;
			}
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				// Ignore InterruptedException
			}
		}
	}
}
