/*
 * An activity that builds an animated GIF from saved picture files. Its setup matches the
 * buffer-based maker: it finds the views, fits the shared listeners, and a gallery tap opens a
 * popup whose buttons set the start and end of the frame range. The range spans
 * session.pendingFiles. onCreate also drops the static preview bitmaps, shows the progress dialog
 * and starts ThumbnailLoader on a new thread to fill the slots. onResume and onPause install and
 * remove a crash handler and start and stop the image-update thread.
 */
package com.zalvora.fastcamera;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Makes an animated GIF from the saved files named in session.pendingFiles, loaded into
 * CameraCommon.bitmapSlots by ThumbnailLoader.
 */
public class GIFCreatorFromFiles extends GifCreatorActivity {

	/**
	 * Static and shared across instances; it is reassigned in every onCreate.
	 */
	static CameraCommon session;
	static Bitmap previewBitmap;
	/**
	 * renderPreview shows this bitmap. onCreate clears it together with previewBitmap before the
	 * loader runs.
	 */
	static Bitmap gifBitmap;

	View btnRotate, btnSave;
	/**
	 * Null when no animation thread runs; onPause waits for it to stop and then clears it.
	 */
	AnimationThread previewer;
	GifWriterThread worker;
	/**
	 * Starts at 0 for each new activity.
	 */
	int rotation = 0;

	/**
	 * A new thread is made in each onResume and stopped in onPause.
	 */
	private FilesGifImageUpdateThread imageUpdater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		session = CameraCommon.getInstance();
		context = this;
		// context and handler are set before the listeners and threads that are handed this
		// activity.
		handler = new UiHandler(this);

		setContentView(R.layout.gif_creator);
		btnPreview = (Button) findViewById(R.id.BtnPreview);
		btnDirection = (ImageButton) findViewById(R.id.BtnDirection);
		btnRotate = findViewById(R.id.BtnRotate);
		btnSave = findViewById(R.id.BtnSave);
		adButton = findViewById(R.id.BtnAd);
		layoutGallery = findViewById(R.id.LayoutGallery);
		labelCountDown = (TextView) findViewById(R.id.LabelCountDown);
		delayBar = (SeekBar) findViewById(R.id.BarDelay);
		delayText = (TextView) findViewById(R.id.TextDelay);
		skipFramesBar = (SeekBar) findViewById(R.id.BarSkip);
		skipFramesText = (TextView) findViewById(R.id.TextSkip);
		previewImage = (ImageView) findViewById(R.id.ImgGifPreview);

		FilesButtonClickListener clickListener = new FilesButtonClickListener(this);
		ButtonPressAnimListener touchListener = new ButtonPressAnimListener(this);
		// One click listener and one touch listener serve all four main buttons. The ad button
		// only gets clicks.
		for (View v : new View[] { btnPreview, btnDirection, btnRotate, btnSave }) {
			v.setOnClickListener(clickListener);
			v.setOnTouchListener(touchListener);
		}
		adButton.setOnClickListener(clickListener);
		delayBar.setOnSeekBarChangeListener(new DelayListener(this));
		skipFramesBar.setOnSeekBarChangeListener(new FrameCountListener(this));
		// Progress p reads as p*10+10 ms, so progress 9 shows "100 ms".
		delayText.setText(delayBar.getProgress() * 10 + 10 + " ms");
		skipFramesText.setText(skipFramesBar.getProgress() + " frame(s)");

		startFrameIndex = 0;
		// With 5 pending files the range is 0..4. An empty list leaves the end at -1.
		endFrameIndex = session.pendingFiles.size() - 1;

		galleryAdapter = new FrameAdapter(this, this);
		Gallery gallery = (Gallery) findViewById(R.id.GalleryFrames);
		gallery.setAdapter(galleryAdapter);
		final View root = findViewById(R.id.LayoutGifRoot);
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The popup's start and end buttons act on selectedPosition.
				// FilesSetStartFrameListener resets it to -1.
				selectedPosition = position;
				selectedImage = position;
				((BaseAdapter) galleryAdapter).notifyDataSetChanged();
				popupWindow.showAtLocation(root, Gravity.CENTER, 0, 0);
			}
		});

		View popupView = View.inflate(this, R.layout.popup_gif_frame, null);
		// A 200 ms grow from 80% to full size around the centre, shared by both popup buttons.
		Animation anim = new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration(200);
		btnStart = popupView.findViewById(R.id.BtnStartFrame);
		btnStart.setOnClickListener(new FilesSetStartFrameListener(this, anim));
		btnEnd = popupView.findViewById(R.id.BtnEndFrame);
		btnEnd.setOnClickListener(new FilesSetEndFrameListener(this, anim));
		// The popup is sized to its content; the back key goes to FilesGifBackKeyListener.
		popupWindow = new BackKeyPopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, new FilesGifBackKeyListener(this));

		// A cancelable progress dialog; cancelling it reaches CancelListener.
		progressDialog = new VolumeKeyDialog(this, this, R.style.NewDialog);
		progressDialog.setContentView(new ProgressBar(this));
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new CancelListener(this));

		// The slots are refilled from the files; earlier preview bitmaps may be among them.
		previewBitmap = null;
		gifBitmap = null;
		// The dialog is shown before the loader thread starts, so it is up for the whole load.
		showProgress();
		// The loader thread is kept in no field, so onPause does not stop it.
		new Thread(new ThumbnailLoader(this)).start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The current handler is saved first, so that onPause can put it back.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new FilesGifCrashHandler(this));
		imageUpdater = new FilesGifImageUpdateThread(this);
		imageUpdater.start();
	}

	@Override
	protected void onPause() {
		Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
		if (previewer != null) {
			// waitForStop blocks until the animation thread ends. Nulling the field keeps a later
			// pause from waiting on it again.
			previewer.waitForStop();
			previewer = null;
		}
		imageUpdater.waitForStop();
		super.onPause();
	}

	/** Shows gifBitmap in the preview; called on the UI thread under drawLock. */
	void renderPreview() {
		// Nothing is shown until gifBitmap has been set.
		if (gifBitmap != null)
			previewImage.setImageBitmap(gifBitmap);
	}
}
