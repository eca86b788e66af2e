package com.zalvora.fastcamera;

import android.view.View;
import android.widget.AdapterView;

class GalleryItemSelectedListener implements AdapterView.OnItemSelectedListener
{
	final CozyImgViewer viewer;
	
	GalleryItemSelectedListener(CozyImgViewer viewer)
	{
		this.viewer= viewer;
	}
	
	@Override
	public void onItemSelected(AdapterView parent, View view, int position, long id)
	{
		// Stores the chosen effect. Clearing lastLoadedPath makes the next update redraw with that
		// effect.
		viewer.effectIndex= position;
		viewer.lastLoadedPath= "";
	}
	
	@Override
	public void onNothingSelected(AdapterView arg0)
	{
	}
}
