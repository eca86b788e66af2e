/*
 * Shows the skip bar's value as a frame count while the bar moves.
 */
package com.zalvora.fastcamera;

import android.widget.SeekBar;

class FrameCountSeekListener implements SeekBar.OnSeekBarChangeListener {

    final GIFCreatorFromBuffer creator;

    FrameCountSeekListener(GIFCreatorFromBuffer gifCreator) {
        creator = gifCreator;
    }

    public void onProgressChanged(SeekBar seekbar, int i, boolean flag) {
        // The label shows the raw progress, but the threads step by progress + 1. So 2 here means
        // every third frame is used.
        creator.skipFramesText.setText(i + " frame(s)");
    }

    public void onStartTrackingTouch(SeekBar seekbar) {
    }

    public void onStopTrackingTouch(SeekBar seekbar) {
    }
}
