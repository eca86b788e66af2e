package com.zalvora.fastcamera;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;

import java.lang.ref.WeakReference;

class UiHandler extends Handler {

	GIFCreatorFromFiles owner;

	public UiHandler(GIFCreatorFromFiles owner) {
		this.owner = owner;
		WeakReference<GIFCreatorFromFiles> reference = new WeakReference<GIFCreatorFromFiles>(
				owner);
	}

	@Override
	public void handleMessage(Message msg) {
		int percentage = 0;

		switch (msg.what) {
		case 1:
			// startLock is the same lock AnimationThread holds while it swaps gifBitmap. The swap
			// and the render cannot overlap.
			synchronized (owner.startLock) {
				owner.renderPreview();
			}
			break;
		case 2:
			if (owner.imageLoader != null) {
				owner.frameDelay = owner.imageLoader.getFrameDelay();
			}
			break;
		case 3:
			// Negative countdown values show as 0.
			if (msg.arg1 < 0)
				msg.arg1 = 0;
			percentage = 0;
			owner.labelCountDown.setVisibility(View.VISIBLE);
			percentage = msg.arg1;
			owner.labelCountDown.setText("" + percentage);
			if (owner.galleryAdapter != null) {
				((BaseAdapter) (owner.galleryAdapter))
						.notifyDataSetChanged();
			}
			break;
		case 4:
			if (owner.galleryAdapter != null) {
				((BaseAdapter) (owner.galleryAdapter))
						.notifyDataSetChanged();
			}
			owner.labelCountDown.setVisibility(View.GONE);
			break;
		case 5:
			owner.hideProgress();
			// Waits up to about one second for the worker to stop.
			if (owner.worker != null) {
				owner.worker.waitForStop();
			}
			owner.labelCountDown.setVisibility(View.GONE);
			break;
		case 6: // Quit
			owner.finish();
			break;
		case 7:
			// Clearing previewer and showing the gallery returns the screen to preview mode.
			owner.previewer = null;
			owner.btnPreview.setText(owner.getString(R.string.strPreview));
			owner.layoutGallery.setVisibility(View.VISIBLE);
			break;
		case 8: // Show ads
			owner.showAd();
			Log.d("fastcamlog", "***  Admob is added. ***");
			break;
		}
	}
}
