/*
 * Steps the self-timer length on each click and updates its icon and button label to match.
 */
package com.zalvora.fastcamera;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

class TimerCycleListener implements View.OnClickListener
{
    private final ImageView timerIcon;
    private final Button timerButton;
    private final CozyCamera camera;

    TimerCycleListener(final CozyCamera camera, final ImageView timerIcon, final Button timerButton)
    {
        this.camera = camera;
        this.timerIcon = timerIcon;
        this.timerButton = timerButton;
    }

    @Override
    public void onClick(View v)
    {
        // Timer seconds cycle 2, 5, 10, 15 and back to 2. The value 15, and any value not in the
        // list, falls to default and becomes 2.
        switch (CameraCommon.timerSeconds)
        {
            case 2:
                CameraCommon.timerSeconds = 5;
                timerIcon.setImageResource(R.drawable.timer_count5);
                break;
            case 5:
                CameraCommon.timerSeconds = 10;
                timerIcon.setImageResource(R.drawable.timer_count10);
                break;
            case 10:
                CameraCommon.timerSeconds = 15;
                timerIcon.setImageResource(R.drawable.timer_count15);
                break;
            default:
                CameraCommon.timerSeconds = 2;
                timerIcon.setImageResource(R.drawable.timer_count2);
                break;
        }

        // The label joins the new number, a space and the strTimerSec string; for example, 5 gives
        // "5" followed by that text.
        timerButton.setText(CameraCommon.timerSeconds + " " + camera.context.getResources().getString(R.string.strTimerSec));
    }
}
