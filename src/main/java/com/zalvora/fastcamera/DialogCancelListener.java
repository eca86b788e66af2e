/*
 * Cancelling the progress dialog sends message 5, which hides the progress and countdown and stops
 * a running save.
 */
package com.zalvora.fastcamera;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnCancelListener {

    final GIFCreatorFromBuffer creator;

    DialogCancelListener(GIFCreatorFromBuffer gifCreator) {
        creator = gifCreator;
    }

    public void onCancel(DialogInterface dialoginterface) {
        creator.handler.sendEmptyMessage(5);
    }
}
