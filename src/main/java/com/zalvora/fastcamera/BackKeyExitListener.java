/*
 * Handles the Back key for the camera screen. When the key is released, it cancels pending message
 * 22, closes the option popup and restarts the camera. Other keys return false, so their default
 * handling applies.
 */
package com.zalvora.fastcamera;

import android.view.KeyEvent;
import android.view.View;

class BackKeyExitListener implements View.OnKeyListener
{
    private final CozyCamera camera;

    BackKeyExitListener(final CozyCamera camera)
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
                // Only ACTION_UP acts; the key down is consumed with no effect, so one press
                // restarts once.
                if (event.getAction() == KeyEvent.ACTION_UP)
                {
                    camera.handler.removeMessages(22);
                    // An IllegalArgumentException from dismiss is swallowed, so the restart still
                    // runs.
                    try {
                        camera.optionPopup.dismiss();
                    }
                    catch (IllegalArgumentException e) { }

                    if (camera.photoTaken)
                    {
                        camera.restartCamera();
                    }
                    else
                    {
                        camera.restartCamera();
                    }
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
