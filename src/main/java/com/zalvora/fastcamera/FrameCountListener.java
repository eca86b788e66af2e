/*
 * Shows the skip bar's raw value as the number of frames skipped; the players step through frames
 * by progress plus 1, so progress 2 uses every third frame.
 */
package com.zalvora.fastcamera;

import android.widget.SeekBar;

class FrameCountListener implements SeekBar.OnSeekBarChangeListener {
	final GIFCreatorFromFiles owner;

	FrameCountListener(GIFCreatorFromFiles owner) {
		this.owner = owner;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		String str = "" + progress + " frame(s)";
		owner.skipFramesText.setText(str);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
