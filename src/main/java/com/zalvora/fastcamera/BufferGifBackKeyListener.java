/*
 * Handles back for GIFCreatorFromBuffer's frame popup: on release it closes creator.popupWindow,
 * clears the selected position and refreshes the gallery so the strip redraws. Any other key
 * returns false and passes on.
 */
package com.zalvora.fastcamera;

import android.view.KeyEvent;
import android.view.View;
import android.widget.BaseAdapter;

class BufferGifBackKeyListener implements View.OnKeyListener {

    final GIFCreatorFromBuffer creator;

    BufferGifBackKeyListener(GIFCreatorFromBuffer gifCreator) {
        creator = gifCreator;
    }

    public boolean onKey(View view, int keyCode, KeyEvent keyevent) {
        boolean flag = false;
        // Back is consumed on press and release, but the popup only closes on release.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            flag = true;
            if (keyevent.getAction() == KeyEvent.ACTION_UP) {
                creator.popupWindow.dismiss();
                // -1 means no selection, so the refresh drops the highlight border.
                creator.selectedPosition = -1;
                ((BaseAdapter) creator.galleryAdapter).notifyDataSetChanged();
            }
        }
        return flag;
    }
}
