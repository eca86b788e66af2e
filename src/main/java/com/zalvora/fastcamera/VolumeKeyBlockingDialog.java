package com.zalvora.fastcamera;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;

class VolumeKeyBlockingDialog extends Dialog {

    final GIFCreatorFromBuffer creator;

    VolumeKeyBlockingDialog(GIFCreatorFromBuffer gifCreator, Context context, int i) {
        super(context, i);
        creator = gifCreator;
    }

    public boolean onKeyDown(int i, KeyEvent keyevent) {
        // Key codes 24 and 25 are volume up and down; returning true consumes them while the
        // dialog is shown.
        return (i == 24) || (i == 25) || super.onKeyDown(i, keyevent);
    }
}
