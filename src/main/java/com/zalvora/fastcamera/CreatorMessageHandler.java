package com.zalvora.fastcamera;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;

/**
 * Runs creator work for the numbered messages the worker threads send; codes not listed are
 * ignored.
 */
class CreatorMessageHandler extends Handler {

    GIFCreatorFromBuffer creator;

    public CreatorMessageHandler(GIFCreatorFromBuffer gifCreator) {
        creator = gifCreator;
    }

    public void handleMessage(Message message) {
        switch (message.what) {
            default:
                return;
            case 1:
                // Holds drawLock while drawing so PreviewThread cannot swap gifBitmap in the
                // middle of a draw.
                synchronized (creator.drawLock) {
                    creator.renderPreview();
                    return;
                }
            case 5:
                creator.hideProgress();
                // Sent by dialog cancel and by the save thread when it ends; stopAndWait blocks
                // this thread only while a save is still running (about one second at most).
                if (creator.worker != null) {
                    creator.worker.stopAndWait();
                }
                creator.labelCountDown.setVisibility(View.GONE);
                break;
            case 6:
                creator.finish();
                return;
            case 7:
                // 7 is the preview thread's completion message; clearing previewer lets the next tap
                // start a new preview.
                creator.previewer = null;
                creator.btnPreview.setText(creator.getString(R.string.strPreview));
                creator.layoutGallery.setVisibility(View.VISIBLE);
                return;
            case 2:
                if (creator.imageLoader != null) {
                    creator.frameDelay = creator.imageLoader.getFrameDelay();
                }
                return;
            case 8:
                creator.showAd();
                Log.d("CamDebug", "***  Admob is added. ***");
                return;
            case 3:
                // Negative countdowns show as 0.
                if (message.arg1 < 0)
                    message.arg1 = 0;
                creator.labelCountDown.setVisibility(View.VISIBLE);
                creator.labelCountDown.setText("" + message.arg1);
                if (creator.galleryAdapter != null)
                    ((BaseAdapter) creator.galleryAdapter).notifyDataSetChanged();
                return;
            case 4:
                if (creator.galleryAdapter != null) {
                    ((BaseAdapter) creator.galleryAdapter).notifyDataSetChanged();
                }
                creator.labelCountDown.setVisibility(View.GONE);
                return;
        }
    }
}
