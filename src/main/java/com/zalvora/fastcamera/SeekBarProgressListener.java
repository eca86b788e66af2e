/*
 * Keeps the burst count in sync with a seek bar. Each progress change, whether from the user or
 * from code, stores progress plus one in CameraCommon.burstNum and shows it, so progress 0 gives a
 * count of 1. Touch start and stop are ignored.
 */
package com.zalvora.fastcamera;

import android.widget.SeekBar;
import android.widget.TextView;

class SeekBarProgressListener implements SeekBar.OnSeekBarChangeListener
{
    private final TextView valueText;
    private final CozyCamera camera;

    SeekBarProgressListener(final CozyCamera camera, final TextView valueText)
    {
        this.camera = camera;
        this.valueText = valueText;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        CameraCommon.burstNum = progress + 1;
        valueText.setText("" + CameraCommon.burstNum);
    }
}
