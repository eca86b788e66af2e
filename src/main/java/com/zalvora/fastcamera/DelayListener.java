/*
 * Keeps the delay label in step with the bar, showing progress times 10 plus 10 ms; progress 4
 * reads "50 ms", the same delay the players use.
 */
package com.zalvora.fastcamera;

import android.widget.SeekBar;

class DelayListener implements SeekBar.OnSeekBarChangeListener {
	final GIFCreatorFromFiles owner;

	DelayListener(GIFCreatorFromFiles owner) {
		this.owner = owner;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		String str = "" + (progress * 10 + 10) + " ms";
		owner.delayText.setText(str);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
