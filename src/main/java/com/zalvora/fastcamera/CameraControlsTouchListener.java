/*
 * Handles touches on the camera screen's controls. Most controls play a 200 ms shrink-to-full-size
 * animation held at a fixed rotation taken from camera.orientation. The burst button starts and
 * stops burst capture, and the HD button requests a single shot. Touches are consumed and dropped
 * while there is no preview surface, while the zoom slider is being dragged, and while focusing
 * unless the burst button was touched. The code shares static state in CameraCommon (burstRunning,
 * burstFramesLeft, frameCounter, stopAfterShot) and camera fields such as shutterPressed, focusing
 * and isZooming with the rest of the camera code.
 */
package com.zalvora.fastcamera;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;

import java.util.Calendar;

class CameraControlsTouchListener implements View.OnTouchListener {
	final CozyCamera camera;

	CameraControlsTouchListener(CozyCamera camera) {
		this.camera = camera;
	}

	@Override
	public boolean onTouch(View sender, MotionEvent event) {
		// With no preview surface yet, every touch is consumed and ignored, so no control reacts.
		if (this.camera.previewSurface == null)
			return true;
		AnimationSet as = new AnimationSet(false);
		ScaleAnimation sa = new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		sa.setFillAfter(false);
		sa.setDuration(200);
		// Orientation 0 keeps buttons upright; any other value holds them at -90 degrees, because
		// start and end angles match.
		RotateAnimation ra = this.camera.orientation == 0 ? new RotateAnimation(0, 0,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f) : new RotateAnimation(
				-90, -90, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		ra.setFillAfter(true);
		ra.setDuration(0);
		as.addAnimation(sa);
		as.addAnimation(ra);
		as.setDuration(200);
		as.setFillAfter(true);
		// The burst button spins eight full turns, 2880 degrees, in 500 ms instead of using the
		// press animation.
		RotateAnimation burst_anim = new RotateAnimation(0, 360 * 8,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		burst_anim.setDuration(500);

		// While focusing, any control except burst clears the flag; the touch is consumed and
		// dropped without blocking the UI thread.
		if (this.camera.focusing && sender.getId() != R.id.BtnBurst) {
			Log.d("camdebug", "*** mIsFocusing = TRUE ***");
			this.camera.focusing = false;
			return true;
		}
		// isZooming is set while the zoom slider is dragged, so every control, burst included, is
		// consumed and ignored during a drag; focusing is cleared as well.
		if (this.camera.isZooming) {
			Log.d("camdebug", "*** mIsZooming = TRUE ***");
			this.camera.focusing = false;
			return true;
		}
		// The burst case always returns true and consumes its touches. The other cases fall
		// through to return false, so their click listeners still run.
		switch (sender.getId()) {
		case R.id.BtnBurst:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// A second press during a running burst, or while a shot is pending, is not
				// consumed and starts nothing.
				if (CameraCommon.burstRunning)
					return false;
				if (this.camera.shutterPressed)
					return false;
				this.camera.burstButton.startAnimation(burst_anim);
				this.camera.slideOutControls(false);
				// Mode 6 runs a continuous burst through preview frames, and it does not set
				// burstRunning here; release ends it through stopContinuousBurst.
				if (CameraCommon.oneTouchBurst == 6) {
					this.camera.isContinuousBurst = true;
					this.camera.requestPreviewFrame(this.camera.isContinuousBurst);
				} else {
					this.camera.countLabel.clearAnimation();
					this.camera.countLabel.setVisibility(View.VISIBLE);
					if (CameraCommon.autoSave) {
						// With auto-save on and the source queue full, the controls slide back and
						// no burst starts.
						if (CameraCommon.sourceQueue.isFull()) {
							this.camera.slideInControls(false);
							return true;
						}
						this.camera.common.pauseAutoSave();
						CameraCommon.burstRunning = true;
						CameraCommon.frameCounter = 0;
						this.camera.startBurstCapture();
					} else {
						CameraCommon.burstRunning = true;
						CameraCommon.frameCounter = 0;
						// The frame budget comes from the mode: 3 gives 30 frames, 2 gives 20, 4
						// gives allocCount, and 1, 5 or any other value gives 10.
						switch (CameraCommon.oneTouchBurst) {
						case 3:
							CameraCommon.burstFramesLeft = 30;
							break;
						case 2:
							CameraCommon.burstFramesLeft = 20;
							break;
						case 4:
							CameraCommon.burstFramesLeft = CameraCommon.allocCount;
							break;
						case 1:
						case 5:
						default:
							CameraCommon.burstFramesLeft = 10;
							break;
						}
						// Press time is kept so that the release can tell a tap from a hold.
						this.camera.burstStartTime = Calendar.getInstance().getTimeInMillis();
						this.camera.startCapture();
					}
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_CANCEL) {
				long when = Calendar.getInstance().getTimeInMillis();
				// A continuous burst is stopped on release. Otherwise the release is ignored when
				// no burst runs, or in modes 1 to 4 when it comes within 500 ms of the press. For
				// example, a press at 1000 ms and a release at 1300 ms gives 300 < 500, so the
				// fixed-count burst keeps running and burstStartTime is reset to 0.
				if (this.camera.isContinuousBurst) {
					CameraCommon.isAutoSaving = true;
					this.camera.stopContinuousBurst();
				} else if (!CameraCommon.burstRunning
						|| (CameraCommon.oneTouchBurst == 1 || CameraCommon.oneTouchBurst == 2 || CameraCommon.oneTouchBurst == 3 || CameraCommon.oneTouchBurst == 4)
						&& when - this.camera.burstStartTime < 500) {
					this.camera.burstStartTime = 0;
					return true;
				}
				// Reached on a release that ends the burst. burstFramesLeft of -1 marks that no
				// frames remain to be counted.
				this.camera.burstButton.clearAnimation();
				CameraCommon.burstRunning = false;
				CameraCommon.burstFramesLeft = -1;
				// With auto-save, the counter hides and capture stops; without it, the burst
				// button stays disabled after the burst.
				if (CameraCommon.autoSave) {
					this.camera.countLabel.setVisibility(View.GONE);
					this.camera.capturing = false;
				} else
					this.camera.burstButton.setEnabled(false);
			}
			return true;
		case R.id.BtnSwitch:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				this.camera.switchButton.startAnimation(as);
				// Any pending message 26 is dropped and requeued 5000 ms later, so each press
				// restarts that delay.
				this.camera.handler.removeMessages(26);
				this.camera.handler.sendEmptyMessageDelayed(26, 5000);
			}
			break;
		case R.id.BtnDelay:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				this.camera.delayButton.startAnimation(as);
				this.camera.handler.removeMessages(26);
				this.camera.handler.sendEmptyMessageDelayed(26, 5000);
			}
			break;
		case R.id.BtnGrid:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				this.camera.gridButton.startAnimation(as);
				CameraCommon.showGrid = !CameraCommon.showGrid;
				this.camera.setGridOverlay(CameraCommon.showGrid);
			}
			// Unlike its neighbours, the grid button requeues message 26 on every touch action,
			// not only on ACTION_DOWN.
			this.camera.handler.removeMessages(26);
			this.camera.handler.sendEmptyMessageDelayed(26, 5000);
			break;
		case R.id.BtnBright:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				this.camera.brightButton.startAnimation(as);
				this.camera.handler.removeMessages(26);
				this.camera.handler.sendEmptyMessageDelayed(26, 5000);
			}
			break;
		case R.id.BtnEffect:
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				this.camera.effectButton.startAnimation(as);
			break;
		case R.id.BtnFocusType:
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				this.camera.focusTypeButton.startAnimation(as);
			break;
		case R.id.BtnTimer:
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				this.camera.timerButton.startAnimation(as);
			break;
		case R.id.BtnHD:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// A press while a shot is pending or a save is running is consumed with no
				// animation.
				if (this.camera.shutterPressed)
					return true;
				if (CameraCommon.isSaving)
					return true;
				this.camera.hdButton.startAnimation(as);
				// In timer mode the press is only animated and left for click handling; no shot is
				// requested here.
				if (this.camera.timerMode)
					return false;
				this.camera.shutterPressed = true;
				// Cleared on press and set again on release or cancel.
				CameraCommon.stopAfterShot = false;
				// shutterPressed is set before message 5 is sent, so any further press is consumed
				// until the flag is cleared elsewhere.
				this.camera.handler.sendEmptyMessage(5);
				break;
			} else if (event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_CANCEL) {
				CameraCommon.stopAfterShot = true;
			}
			break;
		case R.id.BtnShutterMode:
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				this.camera.shutterModeButton.startAnimation(as);
			break;
		case R.id.BtnFlashlight:
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				this.camera.flashlightButton.startAnimation(as);
			break;
		case R.id.BtnGifRewind:
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				this.camera.gifRewindButton.startAnimation(as);
			break;
		case R.id.BtnSettings:
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				this.camera.settingsButton.startAnimation(as);
			break;
		case R.id.BtnSave:
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				this.camera.saveButton.startAnimation(as);
			break;
		case R.id.BtnGallery:
			// Gallery, option and hide-option use the bare scale animation, so they are not held
			// at the orientation's rotation.
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				this.camera.galleryButton.startAnimation(sa);
			break;
		case R.id.BtnUpload:
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				this.camera.uploadButton.startAnimation(as);
			break;
		case R.id.BtnOption:
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				this.camera.optionButton.startAnimation(sa);
			break;
		case R.id.BtnHideOption:
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				this.camera.hideOptionButton.startAnimation(sa);
			break;
		case R.id.BtnHelp:
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				this.camera.helpButton.startAnimation(as);
			break;
		}
		return false;
	}
}
