package com.zalvora.fastcamera;

import android.util.Log;

class ImageUpdateThread extends Thread
{
	final CozyImgViewer viewer;
	
	// Set from the start, so a stopAndWait before run has begun is not undone by run.
	volatile boolean running= true;
	volatile boolean finished;
	
	ImageUpdateThread(CozyImgViewer viewer)
	{
		super();
		this.viewer= viewer;
	}
	
	/**
	 * Clears running, then polls finished every 10 ms up to 100 times, so it returns after about
	 * one second even if run has not ended.
	 */
	public void stopAndWait()
	{
		finished= false;
		running= false;
		for(int i= 0; i< 100; i++)
		{
			if(!finished)
			{
				try
				{
					Thread.sleep(10);
				}
				catch(InterruptedException e)
				{
				}
			}
			else
				break;
		}
	}
	
	@Override
	public void run()
	{
		// Calls loadCurrentImage about every 100 ms until running is cleared.
		while(running)
		{
			try
			{
				Thread.sleep(100);
			}
			catch(InterruptedException e)
			{
			}
			viewer.loadCurrentImage();
		}
		finished= true;
		Log.d("hantor", "===== END OF ImageUpdateThread =====");
	}
}
