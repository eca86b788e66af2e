/*
 * Gives the burst viewer's buttons a press animation. On ACTION_DOWN, the touched view's id picks
 * which viewer button plays a 200 ms shrink-to-full-size scale. The scale is combined with a fixed
 * rotation chosen from viewer.orientation. It always returns false, so the touch is never consumed
 * and the buttons' own click handling still runs.
 */
package com.zalvora.fastcamera;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;

class BurstButtonTouchListener implements View.OnTouchListener {
	final BurstShotViewer viewer;

	BurstButtonTouchListener(BurstShotViewer viewer) {
		this.viewer = viewer;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View sender, MotionEvent event) {
		AnimationSet as = new AnimationSet(false);
		ScaleAnimation sa = new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		as.setFillAfter(false);
		as.setDuration(200);
		// The start and end angles are equal, so this rotation never turns visibly. With
		// fill-after it just holds the button at 90 degrees when orientation is 0, and upright
		// otherwise.
		RotateAnimation ra = this.viewer.orientation == 0 ?
							 new RotateAnimation(90, 90, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f) :
							 new RotateAnimation(0, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		ra.setFillAfter(true);
		ra.setDuration(0);
		as.addAnimation(sa);
		as.addAnimation(ra);
		// An AnimationSet's duration is applied to its children, so the rotation also spans 200
		// ms; since its angles match, that changes nothing on screen.
		as.setDuration(200);
		as.setFillAfter(true);
		// The animation is built on every event but started only on ACTION_DOWN, and an id not
		// listed below plays nothing.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			switch (sender.getId()) {
			case R.id.BtnBurstSave:
				this.viewer.saveButton.startAnimation(as);
				break;
			case R.id.BtnBurstSaveAll:
				this.viewer.saveAllButton.startAnimation(as);
				break;
			case R.id.BtnGallery:
				this.viewer.galleryButton.startAnimation(as);
				break;
			case R.id.BtnSaveCollage:
				this.viewer.collageButton.startAnimation(as);
				break;
			case R.id.BtnAnimatedGIF:
				this.viewer.animatedGifButton.startAnimation(as);
				break;
			case R.id.BtnUpload:
				this.viewer.uploadButton.startAnimation(as);
				break;
			}
		}
		return false;
	}

}
