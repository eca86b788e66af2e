package com.zalvora.fastcamera;

import android.view.KeyEvent;
import android.view.View;

class BackKeyListener implements View.OnKeyListener {
    BackKeyListener() {
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Only the release of Back closes the shared popup and sends popupExtraWhat. Other keys
        // are passed on.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        switch (event.getAction()) {
            case KeyEvent.ACTION_UP:
                CameraCommon.popupWindow.dismiss();
                CameraCommon.popupCancelButton.startAnimation(CameraCommon.popupAnimation);
                CameraCommon.popupHandler.sendEmptyMessage(CameraCommon.popupExtraWhat);
                break;
        }
        // The back key is consumed for every action, not only on release.
        return true;
    }
}
