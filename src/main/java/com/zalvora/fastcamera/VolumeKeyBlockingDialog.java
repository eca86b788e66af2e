/*
 * A dialog tied to a GIFCreatorFromBuffer that swallows volume up and volume down presses and
 * passes every other key to the default Dialog handling.
 */
package com.zalvora.fastcamera;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;

class VolumeKeyBlockingDialog extends Dialog {

    final GIFCreatorFromBuffer creator;

    VolumeKeyBlockingDialog(GIFCreatorFromBuffer gifCreator, Context context, int theme) {
        super(context, theme);
        creator = gifCreator;
    }

    public boolean onKeyDown(int keyCode, KeyEvent keyevent) {
        // Returning true consumes the volume keys while the dialog is shown.
        return (keyCode == KeyEvent.KEYCODE_VOLUME_UP) || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || super.onKeyDown(keyCode, keyevent);
    }
}
