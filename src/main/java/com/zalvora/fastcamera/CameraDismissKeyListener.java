/*
 * Consumes the Back key. On release, it cancels pending message 22, closes the option popup and
 * sends message 17 to the camera's handler. Other keys return false and pass on.
 */
package com.zalvora.fastcamera;

import android.view.KeyEvent;
import android.view.View;

class CameraDismissKeyListener implements View.OnKeyListener
{
    private final CozyCamera camera;

    CameraDismissKeyListener(final CozyCamera camera)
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
                    // Message 17 is still sent when dismiss throws IllegalArgumentException,
                    // because that exception is swallowed just above.
                    camera.handler.sendEmptyMessage(17);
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
