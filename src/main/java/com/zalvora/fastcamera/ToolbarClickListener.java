/*
 * Handles taps on the viewer's toolbar, one case per button id. Several cases work through shared
 * viewer state: selectedPath feeds share and crop, and groupStart/groupEnd fill
 * settings.pendingFiles as the frame list for the GIF creator activity.
 */
package com.zalvora.fastcamera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.android.camera.CropImageIntentBuilder;

import java.util.ArrayList;

class ToolbarClickListener implements View.OnClickListener
{
	final CozyImgViewer viewer;
	
	ToolbarClickListener(CozyImgViewer viewer)
	{
		this.viewer= viewer;
	}
	
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.BtnUpload:
			// Upload works only when the caller gave an output Uri and the controller has a
			// bitmap; a copy passed through rotateMinus90 is handed over, then the viewer closes
			// with popupShowing set.
			if(viewer.settings.outputUri!= null)
			{
				Bitmap bitmap= viewer.imageController.getBitmap();
				
				if(bitmap!= null)
				{
					viewer.settings.setResultImage(viewer.settings.activity, CameraCommon.rotateMinus90(bitmap.copy(Bitmap.Config.ARGB_8888, false)));
					CameraCommon.popupShowing= true;
					viewer.finish();
				}
			}
			break;
		case R.id.BtnRotate:
			// Keeps rotation in 0..270, e.g. 270 + 90 = 360 gives 0. Clearing lastLoadedPath makes
			// loadCurrentImage reload the image.
			viewer.rotation+= 90;
			viewer.rotation= viewer.rotation % 360;
			viewer.lastLoadedPath= "";
			viewer.loadCurrentImage();
			CameraCommon.animateRotation(viewer.btnSave, viewer.orientationMode, true);
			viewer.btnSave.setVisibility(View.VISIBLE);
			
			break;
		case R.id.BtnViewSave:
			viewer.saveImage();
			
			break;
		case R.id.BtnViewShare:
			Intent shareIntent= new Intent(Intent.ACTION_SEND);
			// The MIME type and the stream both come from selectedPath; a file the media store
			// knows is shared by its content Uri.
			if(viewer.selectedPath.contains(".gif"))
				shareIntent.setType("image/gif");
			else
				shareIntent.setType("image/jpeg");
			String mediaId= viewer.findMediaId(viewer.selectedPath);
			shareIntent.putExtra(Intent.EXTRA_STREAM, mediaId.length()> 0 ? Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaId)
					: Uri.parse("file://" + viewer.selectedPath));
			viewer.startActivity(Intent.createChooser(shareIntent, "Share Image"));
			
			break;
		case R.id.BtnViewEffect:
			// The button toggles on the gallery strip: while it is shown the tap enters effect
			// mode, while it is gone the tap exits.
			if(viewer.gallery.getVisibility()!= View.GONE)
				viewer.enterEffectMode();
			else
				viewer.exitEffectMode();
			
			break;
		case R.id.BtnCrop:
			// The crop writes to a new JPG name in saveDir, kept in cropFileName, and the activity
			// is started with request code 2.
			viewer.cropFileName= CameraCommon.newJpgName();
			Uri cropUri= Uri.parse("file://" + CameraCommon.saveDir + "/" + viewer.cropFileName);
			CropImageIntentBuilder cropBuilder= new CropImageIntentBuilder(0, 0, 0, 0, cropUri);
			cropBuilder.setSourceImage(Uri.parse("file://" + viewer.selectedPath));
			cropBuilder.setScale(true);
			cropBuilder.setScaleUpIfNeeded(false);
			cropBuilder.setOutputQuality(100);
			viewer.startActivityForResult(cropBuilder.getIntent(viewer.context), 2);
			
			break;
		case R.id.BtnGIF:
			// pendingFiles is reset before the group check, so a tap with no group leaves it
			// empty.
			viewer.settings.pendingFiles= new ArrayList<String>();
			if(viewer.groupStart< 0 || viewer.groupEnd< 0)
				break;
			int gifFileCount= 0;
			try
			{
				// Walks from groupStart down to groupEnd taking JPGs only and stops once
				// allocCount - 1 are taken, e.g. allocCount 30 yields at most 29; a failed lookup
				// aborts the tap.
				for(int i= viewer.groupStart; i>= viewer.groupEnd; i--)
				{
					if(!viewer.isJpg(viewer.fileNames.get(i)))
						continue;
					viewer.settings.pendingFiles.add(viewer.fileNames.get(i));
					gifFileCount++;
					if(gifFileCount< CameraCommon.allocCount- 1)
						continue;
					else
						break;
				}
			}
			catch(Exception e)
			{
				// NO-OP
				break;
			}
			
			// too few frames for a GIF
			if(gifFileCount< 10)
				break;
			Intent gifIntent= new Intent(viewer.context, GIFCreatorFromFiles.class);
			if(gifIntent!= null)
			{
				viewer.startActivity(gifIntent);
				viewer.overridePendingTransition(0, 0);
			}
			
			break;
		case R.id.BtnDelete:
			// lastLoadedPath is cleared before the checks, so the image reloads even when nothing is
			// deleted.
			viewer.previousPath= viewer.lastLoadedPath;
			viewer.lastLoadedPath= "";
			if(viewer.fileNames== null)
			{
				Toast.makeText(viewer.context, viewer.getString(R.string.strNoGallery), Toast.LENGTH_LONG).show();
				break;
			}
			// Delete asks for confirmation only when the gallery has items and a path is selected;
			// every other case ends in the no-gallery toast.
			if(viewer.gallery.getCount()>= 1)
			{
				if(viewer.selectedPath.length()!= 0)
				{
					viewer.showDeleteDialog();
					break;
				}
			}
			Toast.makeText(viewer.context, viewer.getString(R.string.strNoGallery), Toast.LENGTH_LONG).show();
			break;
		}
	}
}
