/*
 * Toggles CameraCommon.soundEnabled on each click, then sets the button text and icon from the new
 * value. The strings are read through camera.context.
 */
package com.zalvora.fastcamera;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

class SoundToggleListener implements View.OnClickListener
{
    private final Button soundButton;
    private final ImageView soundIcon;
    private final CozyCamera camera;

    SoundToggleListener(final CozyCamera camera, final Button soundButton, final ImageView soundIcon)
    {
        this.camera = camera;
        this.soundButton = soundButton;
        this.soundIcon = soundIcon;
    }

    @Override
    public void onClick(View v)
    {
        // The flag is flipped first, so the branch below shows the state just chosen; turning
        // sound on shows the sound-on text and icon.
        CameraCommon.soundEnabled = !CameraCommon.soundEnabled;

        if (CameraCommon.soundEnabled)
        {
            soundButton.setText(camera.context.getResources().getString(R.string.strSoundOn));
            soundIcon.setImageResource(R.drawable.img_sound_on);
        }
        else
        {
            soundButton.setText(camera.context.getResources().getString(R.string.strSoundOff));
            soundIcon.setImageResource(R.drawable.img_sound_off);
        }
    }
}
