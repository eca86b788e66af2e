/*
 * Handles a long click on the save-collage button by cycling CameraCommon.collageType and updating
 * the button's icon. Any other view returns false, so its normal long-click handling continues.
 */
package com.zalvora.fastcamera;

import android.view.View;

class CollageToggleListener implements View.OnLongClickListener {
    final BurstShotViewer viewer;

    CollageToggleListener(BurstShotViewer burstShotViewer) {
        this.viewer = burstShotViewer;
    }

    @Override
    public boolean onLongClick(View view) {
        boolean handled = false;
        switch (view.getId()) {
            case R.id.BtnSaveCollage:
                handled = true;
                // collageType wraps modulo 3, so 2 goes back to 0; type 1 uses the default 3x3
                // icon.
                CameraCommon.collageType++;
                CameraCommon.collageType %= 3;
                switch (CameraCommon.collageType) {
                    case 0:
                        this.viewer.collageButton.setImageResource(R.drawable.img_btn_2x2);
                        break;
                    case 2:
                        this.viewer.collageButton.setImageResource(R.drawable.img_btn_4x4);
                        break;
                    default:
                        this.viewer.collageButton.setImageResource(R.drawable.img_btn_3x3);
                        break;
                }
        }
        return handled;
    }
}
