package com.zalvora.fastcamera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes the GIF at lastLoadedPath and draws its frames into viewer.sourceBitmap until cancelled is set,
 * posting message 9 after each frame.
 */
class GifPlaybackThread extends Thread
{
	final CozyImgViewer viewer;
	
	public boolean cancelled= false;
	private InputStream stream;
	private Movie movie;
	private int duration;
	private long startTime;
	private Bitmap frame;
	Canvas canvas;
	
	GifPlaybackThread(CozyImgViewer viewer)
	{
		super();
		this.viewer= viewer;
	}
	
	public void run()
	{
		// A frame bitmap left by an earlier run is recycled before a new one is made.
		if(viewer.sourceBitmap!= null)
		{
			viewer.sourceBitmap.recycle();
			viewer.sourceBitmap= null;
		}
		try
		{
			stream= new FileInputStream(new File(viewer.lastLoadedPath));
			byte[] data= CozyImgViewer.readAllBytes(stream);
			movie= Movie.decodeByteArray(data, 0, data.length);
			startTime= 0;
			try
			{
				// If the GIF cannot be decoded or the frame bitmap cannot be allocated, the thread
				// closes its file and ends without playing.
				frame= viewer.sourceBitmap= Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888);
			}
			catch(Throwable e)
			{
				System.gc();
				System.gc();
				stream.close();
				return;
			}
			canvas= new Canvas(viewer.sourceBitmap);
		}
		catch(Exception e)
		{
			return;
		}
		
		while(!cancelled && movie!= null)
		{
			long curTime= SystemClock.uptimeMillis();
			if(startTime== 0)
				startTime= (int) curTime;
			if(movie!= null)
			{
				synchronized(viewer.bitmapLock)
				{
					// The viewer recycles the frame under this lock when it pauses.
					if(cancelled || viewer.sourceBitmap== null)
						break;
					duration= movie.duration();
					// A zero duration is treated as 1000 ms so the modulo is defined. For example,
					// 2500 ms elapsed in a 1000 ms GIF gives time 500.
					if(duration== 0)
						duration= 1000;
					int relTime= (int) ((curTime- startTime)% duration);
					movie.setTime(relTime);
					movie.draw(canvas, 0, 0);
				}
				// Removing any queued 9 first keeps at most one redraw pending.
				viewer.handler.removeMessages(9);
				viewer.handler.sendEmptyMessage(9);
			}
			try
			{
				// Sleeps one hundredth of the duration, e.g. 10 ms for a 1000 ms GIF.
				Thread.sleep(duration/ 100);
			}
			catch(InterruptedException e)
			{
			}
		}
		
		Log.d("hantor", "====== END OF AnimatedGIFViewerThread =====");
		
		try
		{
			Thread.sleep(100);
		}
		catch(InterruptedException e)
		{
		}
		
		// Only this player's own frame: by now the next player may have put its frame there.
		if(viewer.sourceBitmap!= null && viewer.sourceBitmap== frame)
		{
			viewer.sourceBitmap.recycle();
			viewer.sourceBitmap= null;
			
		}
		try
		{
			if(stream!= null)
			{
				stream.close();
				stream= null;
			}
		}
		catch(IOException e)
		{
		}
	}
}
