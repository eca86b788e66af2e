/*
 * Starts a short press scale animation on four editor buttons of a GIFCreatorFromFiles screen when
 * a finger goes down on them.
 */
package com.zalvora.fastcamera;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

class ButtonPressAnimListener implements View.OnTouchListener {

    final GIFCreatorFromFiles creator;

    ButtonPressAnimListener(GIFCreatorFromFiles gifCreator) {
        creator = gifCreator;
    }

    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View view, MotionEvent motionevent) {
        // Scales from 80% back to full size over 200 ms around the view's centre.
        Animation animation = new ScaleAnimation(0.8F, 1.0F, 0.8F, 1.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        animation.setDuration(200L);
        // Each id is matched to its own button field on the creator. A view with any other id gets
        // no animation.
        switch (view.getId()) {
            case R.id.BtnPreview:
                // Only the press animates.
                if (motionevent.getAction() == MotionEvent.ACTION_DOWN) {
                    creator.btnPreview.startAnimation(animation);
                }
                break;
            case R.id.BtnDirection:
                if (motionevent.getAction() == MotionEvent.ACTION_DOWN) {
                    creator.btnDirection.startAnimation(animation);
                }
                break;
            case R.id.BtnRotate:
                if (motionevent.getAction() == MotionEvent.ACTION_DOWN) {
                    creator.btnRotate.startAnimation(animation);
                }
                break;
            case R.id.BtnSave:
                if (motionevent.getAction() == MotionEvent.ACTION_DOWN) {
                    creator.btnSave.startAnimation(animation);
                }
                break;
        }
        // Returning false leaves the touch unconsumed, so the button's click handling still runs.
        return false;
    }
}
