/*
 * Confirms the timer and burst count chosen in a popup. It closes the popup, then arms the
 * countdown and the remaining burst frames from CameraCommon. Last, it posts message 27 to the
 * camera's handler.
 */
package com.zalvora.fastcamera;

import android.view.View;

class ConfirmCountClickListener implements View.OnClickListener
{
    private final CozyCamera camera;

    ConfirmCountClickListener(final CozyCamera camera)
    {
        this.camera = camera;
    }

    @Override
    public void onClick(View v)
    {
        try {
            camera.optionPopup.dismiss();
        }
        catch (IllegalArgumentException e) { }

        // Both values are stored before message 27 is posted. Example: timerSeconds 5 gives
        // timerCountdown 6.
        CameraCommon.timerCountdown = CameraCommon.timerSeconds + 1;
        CameraCommon.burstFramesLeft = CameraCommon.burstNum;
        camera.handler.sendEmptyMessage(27);
    }
}
