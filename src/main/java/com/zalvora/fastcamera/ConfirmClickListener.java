/*
 * Handles a click on the shared popup's OK button. It dismisses CameraCommon.popupWindow only when
 * asked, animates the OK button and sends popupOkWhat to popupHandler.
 */
package com.zalvora.fastcamera;

import android.view.View;

class ConfirmClickListener implements View.OnClickListener {
    private final boolean dismissDialog;

    ConfirmClickListener(boolean dismissDialog) {
        this.dismissDialog = dismissDialog;
    }

    @Override
    public void onClick(View view) {
        if (this.dismissDialog) {
            CameraCommon.popupWindow.dismiss();
        }
        CameraCommon.popupOkButton.startAnimation(CameraCommon.popupAnimation);
        CameraCommon.popupHandler.sendEmptyMessage(CameraCommon.popupOkWhat);
    }
}
