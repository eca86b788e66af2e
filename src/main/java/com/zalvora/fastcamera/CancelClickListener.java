/*
 * Handles a click on the shared popup's cancel button. It dismisses CameraCommon.popupWindow only
 * when asked, animates the cancel button and sends popupCancelWhat to popupHandler.
 */
package com.zalvora.fastcamera;

import android.view.View;

class CancelClickListener implements View.OnClickListener {
    private final boolean dismissDialog;

    CancelClickListener(boolean dismissDialog) {
        this.dismissDialog = dismissDialog;
    }

    @Override
    public void onClick(View view) {
        if (this.dismissDialog) {
            CameraCommon.popupWindow.dismiss();
        }
        CameraCommon.popupCancelButton.startAnimation(CameraCommon.popupAnimation);
        CameraCommon.popupHandler.sendEmptyMessage(CameraCommon.popupCancelWhat);
    }
}
