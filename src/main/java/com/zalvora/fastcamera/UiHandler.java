package com.zalvora.fastcamera;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;

class UiHandler extends Handler {

	GIFCreatorFromFiles owner;

	public UiHandler(GIFCreatorFromFiles owner) {
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			// drawLock is the same lock AnimationThread holds while it swaps gifBitmap. The swap
			// and the render cannot overlap.
			synchronized (owner.drawLock) {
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
			owner.labelCountDown.setVisibility(View.VISIBLE);
			owner.labelCountDown.setText("" + msg.arg1);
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
