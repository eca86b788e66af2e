/*
 * Encodes the chosen range of CameraCommon.bitmapSlots into a new GIF file under
 * CameraCommon.saveDir, on its own thread. The UI thread starts it after setting up the countdown
 * and can end it early with stopAndWait. run reports each frame through creator.sendFrameProgress
 * and ends by sending handler messages 5 and 4. The range, step, delay and direction are read from
 * the creator's fields and bars while encoding.
 */
package com.zalvora.fastcamera;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import com.zalvora.Common.GifEncoder;

class GifSaveThread extends Thread {

    int frameDelay;
    final GIFCreatorFromBuffer creator;
    /**
     * Only run sets this, just before it sends 5, so stopAndWait can stop waiting.
     */
    volatile boolean finished;
    String filePath;
    /**
     * stopAndWait clears this, and run checks it only after each frame is added.
     */
    volatile boolean running;
    OutputStream output;

    GifSaveThread(GIFCreatorFromBuffer gifCreator) {
        super();
        filePath = "" + CameraCommon.saveDir + "/" + CameraCommon.createNameWithExt("gif");
        output = null;
        creator = gifCreator;
    }

    /**
     * Waits until run sets finished or about one second passes (100 x 10 ms); returns at once
     * when run has already finished.
     */
    public void stopAndWait() {
        running = false;
        for (int i = 0; i < 100 && !finished; i++)
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
            }
    }

    public void run() {
        running = true;
        // If the file cannot be opened the thread ends here; 5 still hides progress and the
        // countdown.
        try {
            output = new BufferedOutputStream(new FileOutputStream(filePath));
        } catch (Exception e) {
            finished = true;
            creator.handler.sendEmptyMessage(5);
            return;
        }
        // Progress 0 gives 10. Otherwise the delay is 10 + 10 * progress, so 3 gives 40, matching
        // the delay label.
        if (creator.delayBar.getProgress() == 0) {
            frameDelay = 10;
        } else {
            frameDelay = 10 + 10 * creator.delayBar.getProgress();
        }
        GifEncoder encoder = new GifEncoder();
        encoder.setRepeat(0);
        encoder.setDelay(frameDelay);
        encoder.start(output);
        // Null slots are skipped and not counted as progress. A stop takes effect after the
        // current frame.
        switch (creator.direction) {
            default:
                break;
            case 0: //forward
                // Forward includes both ends: start 10, end 40, skip 2 encodes 10, 13, ..., 40.
                for (int i = creator.startFrameIndex; i <= creator.endFrameIndex; i += creator.skipFramesBar.getProgress() + 1) {
                    if (CameraCommon.bitmapSlots[i] != null) {
                        encoder.addFrame(CameraCommon.bitmapSlots[i]);
                        creator.sendFrameProgress();
                        if (!running) {
                            break;
                        }
                    }
                }
                break;
            case 1: //reverse
                for (int i = creator.endFrameIndex; i >= creator.startFrameIndex; i -= creator.skipFramesBar.getProgress() + 1) {
                    if (CameraCommon.bitmapSlots[i] != null) {
                        encoder.addFrame(CameraCommon.bitmapSlots[i]);
                        creator.sendFrameProgress();
                        if (!running) {
                            break;
                        }
                    }
                }
                break;
            case 2: //forward then reverse
                // The forward pass stops before endFrameIndex so the end frame is not repeated at
                // the turn. A stop during this loop still lets the reverse loop add one frame
                // before it breaks.
                for (int i = creator.startFrameIndex; i < creator.endFrameIndex; i += creator.skipFramesBar.getProgress() + 1) {
                    if (CameraCommon.bitmapSlots[i] != null) {
                        encoder.addFrame(CameraCommon.bitmapSlots[i]);
                        creator.sendFrameProgress();
                        if (!running) {
                            break;
                        }
                    }
                }
                for (int i = creator.endFrameIndex; i >= creator.startFrameIndex; i -= creator.skipFramesBar.getProgress() + 1) {
                    if (CameraCommon.bitmapSlots[i] != null) {
                        encoder.addFrame(CameraCommon.bitmapSlots[i]);
                        creator.sendFrameProgress();
                        if (!running) {
                            break;
                        }
                    }
                }
                break;
        }
        // The encoder is finished, the stream closed and the file scanned even after an early
        // stop.
        encoder.finish();
        try {
            if (output != null)
                output.close();
        } catch (IOException e) {
        }
        GIFCreatorFromBuffer.session.selectedFileName = "";
        CameraCommon.scanFile(filePath);
        // finished is set first, so 5's stopAndWait does not wait. 5 hides progress and the
        // countdown; 4 refreshes the gallery.
        finished = true;
        creator.handler.sendEmptyMessage(5);
        creator.handler.sendEmptyMessage(4);
    }
}
