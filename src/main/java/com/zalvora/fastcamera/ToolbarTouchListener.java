/*
 * Gives each toolbar button a press effect on touch-down: it scales from 80% to full size over 200
 * ms. A zero-length rotation with fill-after is combined with the scale so the button stays drawn
 * at 90 degrees in landscape and at 0 otherwise, during the effect and after it ends.
 */
package com.zalvora.fastcamera;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;

class ToolbarTouchListener implements View.OnTouchListener
{
	final CozyImgViewer viewer;
	
	ToolbarTouchListener(CozyImgViewer viewer)
	{
		this.viewer= viewer;
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent ev)
	{
		// The set is rebuilt on every touch event, though only ACTION_DOWN plays it.
		AnimationSet set= new AnimationSet(false);
		Animation scale= new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		set.setFillAfter(false);
		set.setDuration(200);
		Animation rotate;
		
		// orientationMode is the value the orientation listener keeps up to date.
		if(viewer.orientationMode== ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
			rotate= new RotateAnimation(90, 90, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		else
			rotate= new RotateAnimation(0, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setFillAfter(true);
		rotate.setDuration(0);
		set.addAnimation(scale);
		set.addAnimation(rotate);
		set.setDuration(200);
		set.setFillAfter(true);
		
		switch(ev.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			switch(v.getId())
			{
			case R.id.BtnUpload:
				viewer.btnUpload.startAnimation(set);
				break;
			case R.id.BtnRotate:
				viewer.btnRotate.startAnimation(set);
				break;
			case R.id.BtnViewSave:
				viewer.btnSave.startAnimation(set);
				break;
			case R.id.BtnViewShare:
				viewer.btnShare.startAnimation(set);
				break;
			case R.id.BtnViewEffect:
				viewer.btnEffect.startAnimation(set);
				break;
			case R.id.BtnCrop:
				viewer.btnCrop.startAnimation(set);
				break;
			case R.id.BtnGIF:
				viewer.btnGif.startAnimation(set);
				break;
			case R.id.BtnDelete:
				viewer.btnDelete.startAnimation(set);
				break;
			}
			break;
		}
		
		// Returning false leaves the event unconsumed, so the button's click listener still fires.
		return false;
	}
}
