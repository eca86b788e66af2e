/*
 * Each touch event drops pending message 22 and requeues it 3000 ms later, so it fires only after
 * 3 s without touches. Returning false lets the touch continue.
 */
package com.zalvora.fastcamera;

import android.view.MotionEvent;
import android.view.View;

class UiTimeoutTouchListener implements View.OnTouchListener {
	final CozyCamera camera;

	UiTimeoutTouchListener(CozyCamera camera) {
		this.camera = camera;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		this.camera.handler.removeMessages(22);
		this.camera.handler.sendEmptyMessageDelayed(22, 3000);
		return false;
	}
}
