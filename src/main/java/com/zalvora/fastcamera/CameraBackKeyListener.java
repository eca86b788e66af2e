/*
 * Consumes the Back key. On release, it cancels any pending message 22 and closes the option
 * popup, ignoring an IllegalArgumentException from dismiss. The key down is consumed with no
 * action, and other keys return false so normal handling continues.
 */
package com.zalvora.fastcamera;

import android.view.KeyEvent;
import android.view.View;

class CameraBackKeyListener implements View.OnKeyListener
{
    private final CozyCamera camera;

    CameraBackKeyListener(final CozyCamera camera)
    {
        this.camera = camera;
    }

    @Override
    public boolean onKey(View keyView, int keyCode, KeyEvent event)
    {
        boolean result = true;

        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                if (event.getAction() == KeyEvent.ACTION_UP)
                {
                    camera.handler.removeMessages(22);
                    try {
                        camera.optionPopup.dismiss();
                    }
                    catch (IllegalArgumentException e) { }
                }
                break;
            default:
            {
                result = false;
                break;
            }
        }
        return result;
    }
}
