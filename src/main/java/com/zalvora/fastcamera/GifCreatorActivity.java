/*
 * The common base of the two GIF-maker activities. It holds the views, the handler, the frame
 * range, the selection and the locks that their listeners and threads reach through the activity.
 * It also gives them idempotent show and hide calls for the progress dialog, and a frame-progress
 * call that posts message 3.
 */
package com.zalvora.fastcamera;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

/**
 * What the two GIF makers (GIFCreatorFromBuffer, GIFCreatorFromFiles) share: the state their
 * twin helpers read and write, and the progress, ad and countdown calls they make.
 */
abstract class GifCreatorActivity extends Activity {

	/** Source of a frame delay for message 2. */
	interface ImageLoader {
		int getFrameDelay();
	}

	Context context;
	Handler handler;
	SpinnerAdapter galleryAdapter;
	PopupWindow popupWindow;
	View btnStart, btnEnd;
	Button btnPreview;
	ImageButton btnDirection;
	View layoutGallery;
	TextView labelCountDown;
	SeekBar delayBar;
	TextView delayText;
	SeekBar skipFramesBar;
	TextView skipFramesText;
	/**
	 * renderPreview runs under drawLock.
	 */
	final Object drawLock = new Object();
	final Object slotLock = new Object();
	/**
	 * These fields are volatile because the UI thread writes them and worker threads read them. -1
	 * means nothing is selected or shown.
	 */
	volatile int selectedPosition = -1, selectedImage = -1, newImage, currentImage = -1;
	volatile int startFrameIndex, endFrameIndex, direction;
	/**
	 * These fields are not volatile. sendFrameProgress updates framesDone on the saving thread.
	 */
	int totalFrames, framesDone;
	ImageLoader imageLoader;
	int frameDelay;

	ImageView previewImage;
	View adButton;
	Dialog progressDialog;
	Thread.UncaughtExceptionHandler defaultHandler;

	@Override
	protected void onDestroy() {
		// The dialog and the popup are closed before super.onDestroy, so neither stays attached to
		// a window that is going away.
		hideProgress();
		popupWindow.dismiss();
		super.onDestroy();
	}

	void showProgress() {
		// The isShowing checks make repeated show or hide calls harmless.
		if (!progressDialog.isShowing())
			progressDialog.show();
	}

	void hideProgress() {
		if (progressDialog.isShowing())
			progressDialog.dismiss();
	}

	void showAd() {
		adButton.setVisibility(View.VISIBLE);
	}

	/** Called by the save thread after each frame: counts down through message 3. */
	void sendFrameProgress() {
		framesDone++;
		// arg1 holds the frames still to do. With totalFrames 10, the third call sends 7.
		handler.sendMessage(handler.obtainMessage(3, totalFrames - framesDone, 0));
	}
}
