package com.zalvora.fastcamera;

import android.view.KeyEvent;
import android.view.View;
import android.widget.BaseAdapter;

class BufferGifBackKeyListener implements View.OnKeyListener {

    final GIFCreatorFromBuffer creator;

    BufferGifBackKeyListener(GIFCreatorFromBuffer gifCreator) {
        creator = gifCreator;
    }

    public boolean onKey(View view, int i, KeyEvent keyevent) {
        boolean flag = false;
        // Key code 4 is Back; it is consumed on press and release, but the popup only closes on
        // release (action 1).
        if (i == 4) {
            flag = true;
            if (keyevent.getAction() == 1) {
                creator.popupWindow.dismiss();
                // -1 means no selection, so the refresh drops the highlight border.
                creator.selectedPosition = -1;
                ((BaseAdapter) creator.galleryAdapter).notifyDataSetChanged();
            }
        }
        return flag;
    }
}
