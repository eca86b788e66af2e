/*
 * Starts a scale animation on one of four GIFCreatorFromBuffer buttons, picked by the touched
 * view's id, each time that button is pressed down. A new 200 ms animation is built on every touch
 * event, and the touch is never consumed.
 */
package com.zalvora.fastcamera;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

/**
 * Gives the GIFCreatorFromBuffer buttons a press animation that shrinks them to 80% and grows them
 * back over 200 ms.
 */
class BufferButtonTouchListener implements View.OnTouchListener
{
	final GIFCreatorFromBuffer buffer;
	
	BufferButtonTouchListener(GIFCreatorFromBuffer buffer)
	{
		this.buffer= buffer;
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent ev)
	{
		// Scales from 80% to full size around the view's center (pivot 0.5, 0.5 relative to
		// itself), so the button grows back out from a smaller size.
		Animation scale= new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scale.setDuration(200);
		// Views with any other id get no animation; the animation runs on the buffer's field for
		// that button, not on v.
		switch(v.getId())
		{
		case R.id.BtnPreview:
			// The animation starts only on ACTION_DOWN.
			if(ev.getAction()== MotionEvent.ACTION_DOWN)
			{
				buffer.previewButton.startAnimation(scale);
			}
			break;
		case R.id.BtnDirection:
			if(ev.getAction()== MotionEvent.ACTION_DOWN)
			{
				buffer.directionButton.startAnimation(scale);
			}
			break;
		case R.id.BtnRotate:
			if(ev.getAction()== MotionEvent.ACTION_DOWN)
			{
				buffer.rotateButton.startAnimation(scale);
			}
			break;
		case R.id.BtnSave:
			if(ev.getAction()== MotionEvent.ACTION_DOWN)
			{
				buffer.saveButton.startAnimation(scale);
			}
			break;
		}
		// Returning false leaves the touch to the buttons' click listeners.
		return false;
	}
}
