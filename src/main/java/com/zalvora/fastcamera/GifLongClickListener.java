/*
 * Long-pressing the GIF button queues JPG files from the selected one onward and opens the GIF
 * creator on them. A forward scan finds the last index to include, then a backward walk fills
 * settings.pendingFiles from that index down to selectedIndex.
 */
package com.zalvora.fastcamera;

import android.content.Intent;
import android.view.View;

import java.util.ArrayList;

class GifLongClickListener implements View.OnLongClickListener
{
	final CozyImgViewer viewer;
	
	GifLongClickListener(CozyImgViewer viewer)
	{
		this.viewer= viewer;
	}
	
	@Override
	public boolean onLongClick(View v)
	{
		switch(v.getId())
		{
		case R.id.BtnGIF:
			viewer.settings.pendingFiles= new ArrayList<String>();
			int gifFileCount= 0;
			int lastLongGifPage= 0;
			int i= viewer.selectedIndex;
			for(; i< viewer.fileNames.size(); i++)
			{
				if(!viewer.isJpg(viewer.fileNames.get(i)))
					continue;
				gifFileCount++;
				// The file that trips a limit is left out, so at most 49 are kept, and allocCount
				// 20 keeps 19.
				if(gifFileCount> CameraCommon.allocCount- 1 || gifFileCount>= 50)
					break;
				lastLongGifPage= i;
			}
			// every file was scanned without reaching the limit
			if(i>= viewer.fileNames.size())
				lastLongGifPage= viewer.fileNames.size()- 1;
			
			for(i= lastLongGifPage; i>= viewer.selectedIndex; i--)
			{
				if(viewer.isJpg(viewer.fileNames.get(i)))
				{
					viewer.settings.pendingFiles.add(viewer.fileNames.get(i));
				}
			}
			Intent intentLong= new Intent(viewer.context, GIFCreatorFromFiles.class);
			if(intentLong!= null)
			{
				viewer.startActivity(intentLong);
				viewer.overridePendingTransition(0, 0);
			}
			return true;
		}
		return false;
	}
}
