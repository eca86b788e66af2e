package com.zalvora.fastcamera;

import android.view.KeyEvent;
import android.view.View;

class BackKeyListener implements View.OnKeyListener {
    BackKeyListener() {
    }

    @Override // android.view.View.OnKeyListener
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // keyCode 4 is KEYCODE_BACK and action 1 is ACTION_UP. Only the release closes the shared
        // popup and sends popupExtraWhat. Other keys are passed on.
        if (keyCode != 4) {
            return false;
        }
        switch (event.getAction()) {
            case 1:
                CameraCommon.popupWindow.dismiss();
                CameraCommon.popupCancelButton.startAnimation(CameraCommon.popupAnimation);
                CameraCommon.popupHandler.sendEmptyMessage(CameraCommon.popupExtraWhat);
                break;
        }
        // The back key is consumed for every action, not only on release.
        return true;
    }
}
