/*
 * Keeps the delay label in step with the delay bar while it moves.
 */
package com.zalvora.fastcamera;

import android.widget.SeekBar;

class DelaySeekListener implements SeekBar.OnSeekBarChangeListener {

    final GIFCreatorFromBuffer creator;

    DelaySeekListener(GIFCreatorFromBuffer gifCreator) {
        creator = gifCreator;
    }

    public void onProgressChanged(SeekBar seekbar, int i, boolean flag) {
        // Progress i is shown as i * 10 + 10 ms. For example, 0 shows 10 ms and 4 shows 50 ms,
        // which matches the delay that the preview and save threads compute.
        creator.delayText.setText(i * 10 + 10 + " ms");
    }

    public void onStartTrackingTouch(SeekBar seekbar) {
    }

    public void onStopTrackingTouch(SeekBar seekbar) {
    }
}
