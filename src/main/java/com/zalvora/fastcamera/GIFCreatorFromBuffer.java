/*
 * An activity that builds an animated GIF from the frames of the last burst. onCreate finds the
 * views, fits one click and one touch listener to the main buttons and the seek-bar listeners to
 * the bars, and sets the range to every frame. A gallery tap records the frame and opens a popup
 * whose two buttons set the range ends. onResume installs a crash handler and starts an
 * image-update thread. onPause undoes both and stops any running preview thread before the
 * activity leaves the foreground.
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
 * Makes an animated GIF from the burst frames in CameraCommon.bitmapSlots[0..totalCount).
 */
public class GIFCreatorFromBuffer extends GifCreatorActivity {

	/**
	 * Static, so every instance shares it; each onCreate overwrites it with
	 * CameraCommon.getInstance().
	 */
	static CameraCommon session;
	static Bitmap previewBitmap;
	/**
	 * renderPreview shows this bitmap and does nothing while it is null.
	 */
	static Bitmap gifBitmap;

	/**
	 * View-typed aliases of btnPreview and btnDirection; onCreate assigns them right after the
	 * typed fields.
	 */
	View previewButton;
	View directionButton, rotateButton, saveButton;
	/**
	 * Null when no preview runs; onPause stops it, waits for it and clears it.
	 */
	PreviewThread previewer;
	GifSaveThread worker;

	/**
	 * A new thread is made in every onResume and stopped in onPause, so it runs only while the
	 * activity is resumed.
	 */
	private BufferGifImageUpdateThread imageUpdater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		session = CameraCommon.getInstance();
		// context and handler are set before any listener or thread is created, since each of
		// those is handed this activity.
		context = this;
		handler = new CreatorMessageHandler(this);

		setContentView(R.layout.gif_creator);
		btnPreview = (Button) findViewById(R.id.BtnPreview);
		previewButton = btnPreview;
		btnDirection = (ImageButton) findViewById(R.id.BtnDirection);
		directionButton = btnDirection;
		rotateButton = findViewById(R.id.BtnRotate);
		saveButton = findViewById(R.id.BtnSave);
		adButton = findViewById(R.id.BtnAd);
		layoutGallery = findViewById(R.id.LayoutGallery);
		labelCountDown = (TextView) findViewById(R.id.LabelCountDown);
		delayBar = (SeekBar) findViewById(R.id.BarDelay);
		delayText = (TextView) findViewById(R.id.TextDelay);
		skipFramesBar = (SeekBar) findViewById(R.id.BarSkip);
		skipFramesText = (TextView) findViewById(R.id.TextSkip);
		previewImage = (ImageView) findViewById(R.id.ImgGifPreview);

		BufferButtonClickListener clickListener = new BufferButtonClickListener(this);
		BufferButtonTouchListener touchListener = new BufferButtonTouchListener(this);
		// The four main buttons share one click listener and one touch listener. The ad button
		// gets only the click listener.
		for (View v : new View[] { btnPreview, btnDirection, rotateButton, saveButton }) {
			v.setOnClickListener(clickListener);
			v.setOnTouchListener(touchListener);
		}
		adButton.setOnClickListener(clickListener);
		delayBar.setOnSeekBarChangeListener(new DelaySeekListener(this));
		skipFramesBar.setOnSeekBarChangeListener(new FrameCountSeekListener(this));
		// Seek-bar progress p is shown as p*10+10 ms. The multiplication and the int addition
		// happen before the string concatenation, so progress 4 reads "50 ms" and progress 0 reads
		// "10 ms".
		delayText.setText(delayBar.getProgress() * 10 + 10 + " ms");
		skipFramesText.setText(skipFramesBar.getProgress() + " frame(s)");

		startFrameIndex = 0;
		// The range starts as the whole burst: with totalCount 12 it is 0..11. With no frames the
		// end is -1.
		endFrameIndex = CameraCommon.totalCount - 1;

		galleryAdapter = new FrameThumbnailAdapter(this, this);
		Gallery gallery = (Gallery) findViewById(R.id.GalleryFrames);
		gallery.setAdapter(galleryAdapter);
		final View root = findViewById(R.id.LayoutGifRoot);
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Both fields take the tapped position. The popup's buttons read selectedPosition
				// to set a range end.
				selectedPosition = position;
				selectedImage = position;
				((BaseAdapter) galleryAdapter).notifyDataSetChanged();
				popupWindow.showAtLocation(root, Gravity.CENTER, 0, 0);
			}
		});

		View popupView = View.inflate(this, R.layout.popup_gif_frame, null);
		// A grow from 80% to full size around the centre, over 200 ms. The same instance serves
		// both popup buttons.
		Animation anim = new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration(200);
		btnStart = popupView.findViewById(R.id.BtnStartFrame);
		btnStart.setOnClickListener(new SetStartFrameListener(this, anim));
		btnEnd = popupView.findViewById(R.id.BtnEndFrame);
		btnEnd.setOnClickListener(new SetEndFrameListener(this, anim));
		// The popup is sized to its content, and its back key is routed to
		// BufferGifBackKeyListener.
		popupWindow = new BackKeyPopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, new BufferGifBackKeyListener(this));

		// The progress dialog can be cancelled; the cancel goes to DialogCancelListener.
		progressDialog = new VolumeKeyBlockingDialog(this, this, R.style.NewDialog);
		progressDialog.setContentView(new ProgressBar(this));
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogCancelListener(this));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The previous handler is saved before it is replaced, so that onPause can restore exactly
		// it.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new BufferGifCrashHandler(this));
		imageUpdater = new BufferGifImageUpdateThread(this);
		imageUpdater.start();
	}

	@Override
	protected void onPause() {
		// The handler is restored first. Then the preview thread is stopped and waited for and the
		// field is nulled, so that a later pause does not stop it a second time.
		Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
		if (previewer != null) {
			previewer.stopAndWait();
			previewer = null;
		}
		// stopAndWait blocks until the updater has stopped, so it cannot touch the views after the
		// pause.
		imageUpdater.stopAndWait();
		super.onPause();
	}

	/** Shows gifBitmap in the preview; called on the UI thread under drawLock. */
	void renderPreview() {
		if (gifBitmap != null)
			previewImage.setImageBitmap(gifBitmap);
	}
}
