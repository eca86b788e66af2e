/*
 * Applies the shutter mode chosen in a popup. Each button sets CameraCommon.autoSave and the
 * oneTouchBurst code and shows that mode's icon on shutterModeButton. The popup is then closed
 * after message 22 is cancelled.
 */
package com.zalvora.fastcamera;

import android.view.View;

class SelectionClickListener implements View.OnClickListener
{
    private final CozyCamera camera;

    SelectionClickListener(final CozyCamera camera)
    {
        this.camera = camera;
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            // The two save buttons turn autoSave on with codes 5 and 6, and the select buttons
            // turn it off with codes 0 to 4. Each button has its own code; for example,
            // BtnSelect20 gives 2.
            case R.id.BtnSave1:
                CameraCommon.autoSave = true;
                CameraCommon.oneTouchBurst = 5;
                camera.shutterModeButton.setImageResource(R.drawable.img_btn_save_1);
                break;
            case R.id.BtnSave12:
                CameraCommon.autoSave = true;
                CameraCommon.oneTouchBurst = 6;
                camera.shutterModeButton.setImageResource(R.drawable.img_btn_save_12);
                break;
            case R.id.BtnSelect1:
                CameraCommon.autoSave = false;
                CameraCommon.oneTouchBurst = 0;
                camera.shutterModeButton.setImageResource(R.drawable.img_btn_select_1);
                break;
            case R.id.BtnSelect10:
                CameraCommon.autoSave = false;
                CameraCommon.oneTouchBurst = 1;
                camera.shutterModeButton.setImageResource(R.drawable.img_btn_select_10);
                break;
            case R.id.BtnSelect20:
                CameraCommon.autoSave = false;
                CameraCommon.oneTouchBurst = 2;
                camera.shutterModeButton.setImageResource(R.drawable.img_btn_select_20);
                break;
            case R.id.BtnSelect30:
                CameraCommon.autoSave = false;
                CameraCommon.oneTouchBurst = 3;
                camera.shutterModeButton.setImageResource(R.drawable.img_btn_select_30);
                break;
            case R.id.BtnSelectAll:
                CameraCommon.autoSave = false;
                CameraCommon.oneTouchBurst = 4;
                camera.shutterModeButton.setImageResource(R.drawable.img_btn_select_all);
                break;
        }

        // The popup closes on every click, even for an id that matches no case; such a click
        // changes no setting.
        camera.handler.removeMessages(22);
        try {
            camera.optionPopup.dismiss();
        }
        catch (IllegalArgumentException e) { }
    }
}
