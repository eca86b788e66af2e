package com.zalvora.fastcamera;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Encodes the chosen frame range into a new GIF on a background thread.
 */
class GifWriterThread extends Thread
{
	final GIFCreatorFromFiles owner;
	volatile boolean running, finished;
	/**
	 * The file name is fixed when the thread object is created.
	 */
	String outputPath = CameraCommon.saveDir + "/" + CameraCommon.createNameWithExt("gif");
    OutputStream outputStream = null;
	int delay;

	GifWriterThread(GIFCreatorFromFiles owner) {
		this.owner = owner;
	}

	/**
	 * Polls every 10 ms for up to 100 tries, about one second. It then returns whether or not run
	 * has finished, and at once when run has already finished.
	 */
	public void waitForStop() {
		running = false;
		for (int i = 0; i < 100; i++) {
		    if (finished == true) {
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
		
		try {
        	File outputFile = new File(outputPath);
            outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
        } catch (Exception e) {
            // If the file cannot be opened, run ends here; message 5 still hides the progress.
            finished = true;
            owner.handler.sendEmptyMessage(5);
            return;
        }
        
        // Progress 0 gives 10 ms and progress 4 gives 50 ms, matching the delay label.
        if (owner.delayBar.getProgress() == 0) {
            delay = 10;
        }
        else {
            delay = owner.delayBar.getProgress() * 10 + 10;
        }
        com.zalvora.Common.GifEncoder encoder = new com.zalvora.Common.GifEncoder();
        // A repeat of 0 makes the GIF loop forever.
        encoder.setRepeat(0);
        encoder.setDelay(delay);
        encoder.start(outputStream);

        // The step is skip progress + 1 and is read on every iteration. Normal and reverse mode
        // include both ends.
        switch (owner.direction) {
        case 0:  // Normal
            for (int i = owner.startFrameIndex; i <= owner.endFrameIndex; i += owner.skipFramesBar.getProgress() + 1) {
                if (CameraCommon.bitmapSlots[i] == null) {
                    continue;
                }
                encoder.addFrame(CameraCommon.bitmapSlots[i]);
                owner.sendFrameProgress();
                // Stop is checked after the frame is added, so the current frame is still written.
                if (running == false) {
                    break;
                }
            }
            break;
            
        case 1:  // Reverse
            // With start 2, end 8 and progress 2, normal mode gives 2,5,8, reverse mode gives 8,5,2,
            // and bounce gives 2,5,8,5,2.
            for (int i = owner.endFrameIndex; i >= owner.startFrameIndex; i -= owner.skipFramesBar.getProgress() + 1) {
                if (CameraCommon.bitmapSlots[i] == null) {
                    continue;
                }
                encoder.addFrame(CameraCommon.bitmapSlots[i]);
                owner.sendFrameProgress();
                if (running == false) {
                    break;
                }
            }
            break;

            
        case 2:   //Bounce(Normal/Reverse)
            for (int i = owner.startFrameIndex; i < owner.endFrameIndex; i += owner.skipFramesBar.getProgress() + 1) {
                if (CameraCommon.bitmapSlots[i] == null) {
                    continue;
                }
                encoder.addFrame(CameraCommon.bitmapSlots[i]);
                owner.sendFrameProgress();
                if (running == false) {
                    break;
                }
            }
            for (int i = owner.endFrameIndex; i >= owner.startFrameIndex; i -= owner.skipFramesBar.getProgress() + 1) {
                if (CameraCommon.bitmapSlots[i] == null) {
                    continue;
                }
                encoder.addFrame(CameraCommon.bitmapSlots[i]);
                owner.sendFrameProgress();
                if (running == false) {
                    break;
                }
            }
            break;
        }
        // A stopped run still finishes and closes the file, so a shorter but valid GIF is kept.
        encoder.finish();
        
        try {
            if (outputStream != null) {
                outputStream.close();
            }
        } catch(IOException e) {
        }
        GIFCreatorFromFiles.session.selectedFileName = "";
        // Scanning makes the new GIF visible to other apps.
        CameraCommon.scanFile(outputPath);

        // finished is set before the messages, so waitForStop in message 5 returns at once.
        // Message 5 hides progress first, then message 4 refreshes the gallery and hides the
        // countdown.
        finished = true;
        owner.handler.sendEmptyMessage(5);
        owner.handler.sendEmptyMessage(4);
	};
}
