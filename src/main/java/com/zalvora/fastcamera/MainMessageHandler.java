/*
 * Message codes tie the viewer together: 8 hides the edit buttons and calls startGifThread, the
 * playback thread posts 9 per frame to redraw, and 1 shows the buttons again and refreshes the
 * still image. 3 clears the loaded path, and 6 moves to the next file, falling back to 7. Code 7
 * dismisses the popup and asks the media scanner to rescan saveDir. 5 and 12 show an empty-gallery
 * popup given this handler with codes 10 (finish) and 11 (dismiss).
 */
package com.zalvora.fastcamera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

/**
 * Runs viewer UI work on the handler's thread, keyed by message.what. Does nothing once layoutViewer
 * is null.
 */
class MainMessageHandler extends Handler
{
	CozyImgViewer viewer;
	
	public MainMessageHandler(CozyImgViewer viewer)
	{
		this.viewer= viewer;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void handleMessage(Message message)
	{
		if(viewer.layoutViewer== null)
			return;
		
		switch(message.what)
		{
		case 1:
			if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.HONEYCOMB)
				viewer.btnEffect.setVisibility(View.VISIBLE);
			viewer.btnCrop.setVisibility(View.VISIBLE);
			viewer.btnRotate.setVisibility(View.VISIBLE);
			viewer.refreshViewerBitmap();
			viewer.imageViewer.invalidate();
			break;
		case 2:
			if(viewer.imageController!= null)
			{
				// Orientation from the image controller is kept only for paths without .gif.
				if(!viewer.lastLoadedPath.contains(".gif"))
					CameraCommon.lastOrientation= viewer.imageController.getOrientation();
			}
			break;
		case 3:
			CameraCommon.lastOrientation= 100;
			// previousPath keeps the old path, while the cleared lastLoadedPath makes the next
			// update reload.
			viewer.previousPath= viewer.lastLoadedPath;
			viewer.lastLoadedPath= "";
			break;
		case 5:
			// The image shrinks to 95% and grows back to full size around its center over 100 ms,
			// started after the current image is deleted.
			Animation scaleAnim= new ScaleAnimation(0.95f, 1.0f, 0.95f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
					0.5f);
			scaleAnim.setDuration(100);
			scaleAnim.setFillAfter(true);
			viewer.deleteCurrentImage();
			viewer.imageViewer.setAnimation(scaleAnim);
			// When the delete emptied the gallery, the popup is shown with codes 10 and 11.
			if(viewer.galleryAdapter.getCount()<= 0)
			{
				CameraCommon.dismissPopup();
				Bitmap bitmap= BitmapFactory.decodeResource(viewer.context.getResources(), R.drawable.img_warning);
				CameraCommon.showConfirmPopup(viewer.layoutViewer, bitmap, viewer.getResources().getString(R.string.strEmptyGallery), viewer.handler,
						10, 11,
						11,
						true);
			}
			break;
		case 6:
			// Selects the file after the one matching selectedFileName; a missing match or last file
			// falls to message 7. With 5 items, index 3 selects 4 and index 4 sends 7.
			int index= viewer.indexOfFile(viewer.settings.selectedFileName);
			if(index< 0)
				sendEmptyMessage(7);
			else
			{
				index++;
				if(index< viewer.galleryAdapter.getCount())
					viewer.gallery.setSelection(index);
				else
					sendEmptyMessage(7);
			}
			break;
		case 7:
			CameraCommon.dismissPopup();
			viewer.layoutBtnFrame.setVisibility(View.VISIBLE);
			viewer.imageViewer.clearAnimation();
			Intent scanIntent= new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			scanIntent.setData(Uri.parse("file://" + CameraCommon.saveDir));
			viewer.sendBroadcast(scanIntent);
			break;
		case 8:
			// Hidden under imageLock.
			synchronized(viewer.imageLock)
			{
				viewer.btnEffect.clearAnimation();
				viewer.btnEffect.setVisibility(View.GONE);
				viewer.btnCrop.clearAnimation();
				viewer.btnCrop.setVisibility(View.GONE);
				viewer.btnRotate.clearAnimation();
				viewer.btnRotate.setVisibility(View.GONE);
				viewer.startGifThread();
			}
			break;
		case 9:
			// Skipped while viewer.drawing is set; the GIF thread removes a queued 9 before
			// posting another, so frame messages do not pile up.
			if(!viewer.drawing)
			{
				viewer.drawing= true;
				viewer.rotateImage();
				viewer.imageViewer.invalidate();
				viewer.drawing= false;
			}
			break;
		case 10:
			viewer.finish();
			break;
		
		case 11:
			CameraCommon.dismissPopup();
			viewer.layoutBtnFrame.setVisibility(View.VISIBLE);
			break;
		case 12:
			if(viewer.galleryAdapter!= null)
			{
				// Same empty-gallery popup as message 5, without deleting anything.
				if(viewer.galleryAdapter.getCount()<= 0)
				{
					BitmapDrawable warningDrawable= (BitmapDrawable)viewer.getResources().getDrawable(R.drawable.img_warning);
					Bitmap warningBitmap= warningDrawable.getBitmap();
					CameraCommon.showConfirmPopup(viewer.layoutViewer, warningBitmap, viewer.getResources().getString(R.string.strEmptyGallery),
							viewer.handler,
							10, 11,
							11,
							true);
				}
			}
			break;
		}
	}
}
