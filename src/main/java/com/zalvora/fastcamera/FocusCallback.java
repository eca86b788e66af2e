/*
 * Receives the result of an autofocus run. It shows a good or bad focus image, posts message 29
 * after 500 ms, clears the focusing flag and unlocks cameraHolder. When CameraCommon.autoFocus is
 * on, it also posts message 7 for 5000 ms later.
 */
package com.zalvora.fastcamera;

import android.hardware.Camera;
import android.view.View;

class FocusCallback implements Camera.AutoFocusCallback
{
    private final CozyCamera camera;

    FocusCallback(final CozyCamera camera)
    {
        this.camera = camera;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera)
    {
        if (success)
        {
            this.camera.focusImage.clearAnimation();
            this.camera.focusImage.setImageResource(R.drawable.img_good_focus);
            this.camera.focusImage.setVisibility(View.VISIBLE);

            this.camera.handler.sendEmptyMessageDelayed(29, 500);
        }
        else
        {
            this.camera.focusImage.clearAnimation();
            this.camera.focusImage.setImageResource(R.drawable.img_bad_focus);
            this.camera.focusImage.setVisibility(View.VISIBLE);

            this.camera.handler.sendEmptyMessageDelayed(29, 500);
        }

        // focusing is cleared here. The click handler returns early while it is set, and the touch
        // handler cancels focus while it is set.
        this.camera.focusing = false;

        if (this.camera.cameraHolder != null)
            this.camera.cameraHolder.unlock();

        if (CameraCommon.autoFocus)
            this.camera.handler.sendEmptyMessageDelayed(7, 5000);
    }
}
