/*
 * Back-key listener that closes the camera's option popup on key release, after cancelling pending
 * message 22. The press itself is consumed with no effect, and IllegalArgumentException from
 * dismiss is ignored. Any other key returns false so it is handled elsewhere.
 */
package com.zalvora.fastcamera;

import android.view.KeyEvent;
import android.view.View;

class DialogDismissKeyListener implements View.OnKeyListener
{
    private final CozyCamera camera;

    DialogDismissKeyListener(final CozyCamera camera)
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
