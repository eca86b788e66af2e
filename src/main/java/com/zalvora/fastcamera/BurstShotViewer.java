/*
 * Activity that starts the burst converter on create, follows its progress on a main-looper
 * handler, and shows the selected frame full size. The gallery's selection writes selectedIndex;
 * an ImageUpdater thread polls it, decodes that frame's JPEG from CameraCommon.frameAux, turns it
 * 90 degrees and posts it as MSG_SHOW_FRAME, and the handler shows it and recycles the previous
 * one. The updater is stopped in onPause and rebuilt in onResume and after every save. Save tasks
 * report with MSG_SAVE_DONE, carrying themselves in obj and success in arg1.
 */
package com.zalvora.fastcamera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvora.Common.ImageViewController;
import com.zalvora.Common.PhotoInfo;

/**
 * Shows the frames of a finished burst (converted here from CameraCommon.convertQueue) and saves
 * one, all of them or a collage of them.
 */
public class BurstShotViewer extends Activity implements AdapterView.OnItemSelectedListener {

	// what codes of the viewer's own handler
	static final int MSG_CONVERT_PROGRESS = 1;
	static final int MSG_CONVERT_DONE = 2;
	static final int MSG_COUNT_DOWN = 3;
	static final int MSG_SAVE_DONE = 4;
	static final int MSG_SHOW_FRAME = 5;

	static CameraCommon state;
	Context context;
	// 0: device held on its side, 1: upright
	int orientation = 1;

	View saveButton;
	View saveAllButton;
	View galleryButton;
	ImageView collageButton;
	View animatedGifButton;
	View uploadButton;
	TextView countDownLabel;
	Gallery gallery;
	BaseAdapter galleryAdapter;
	ImageViewController viewController;
	Bitmap shownBitmap;
	// queue position of the frame shown, the index of bitmapSlots and frameAux
	int selectedIndex = 0;
	ImageUpdater imageUpdater;
	SaveCollageThread collageTask;
	SaveAllThread saveAllTask;
	BurstViewerDialog progressDialog;
	OrientationListener orientationListener;

	final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Messages still queued when the activity is destroyed are dropped, so no view of a
			// dead activity is touched.
			if (isDestroyed())
				return;
			switch (msg.what) {
			case MSG_CONVERT_PROGRESS:
				galleryAdapter.notifyDataSetChanged();
				// falls through to the label
			case MSG_COUNT_DOWN:
				// arg1 is what is left to do
				countDownLabel.setText("" + msg.arg1);
				countDownLabel.setVisibility(View.VISIBLE);
				break;
			case MSG_CONVERT_DONE:
				galleryAdapter.notifyDataSetChanged();
				hideProgress();
				break;
			case MSG_SAVE_DONE:
				// Only the task that sent the message is cleared, compared by identity with obj,
				// so a finished collage leaves a running save-all in place.
				if (msg.obj == saveAllTask)
					saveAllTask = null;
				if (msg.obj == collageTask)
					collageTask = null;
				hideProgress();
				showSaveToast(msg.arg1 != 0);
				// A fresh updater starts with shownIndex -1, so the current frame is decoded and
				// shown again.
				startImageUpdate();
				break;
			case MSG_SHOW_FRAME:
				// -2 keeps the controller's orientation and 100 gives full opacity.
				viewController.showBitmap((Bitmap) msg.obj, -2, 100, 50, 1600);
				// The new frame is set on the view before the old one is recycled, so the view
				// never holds a recycled bitmap; this handler owns every frame the updater sends.
				if (shownBitmap != null)
					shownBitmap.recycle();
				shownBitmap = (Bitmap) msg.obj;
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		state = CameraCommon.getInstance();
		context = this;
		setContentView(R.layout.activity_burst_viewer);

		saveButton = findViewById(R.id.BtnBurstSave);
		saveAllButton = findViewById(R.id.BtnBurstSaveAll);
		galleryButton = findViewById(R.id.BtnGallery);
		collageButton = (ImageView) findViewById(R.id.BtnSaveCollage);
		animatedGifButton = findViewById(R.id.BtnAnimatedGIF);
		uploadButton = findViewById(R.id.BtnUpload);
		countDownLabel = (TextView) findViewById(R.id.TextBurstCount);

		BurstShotClickListener clickListener = new BurstShotClickListener(this);
		BurstButtonTouchListener touchListener = new BurstButtonTouchListener(this);
		// One click listener and one touch listener are shared by all six buttons from buttons().
		for (View v : buttons()) {
			v.setOnClickListener(clickListener);
			v.setOnTouchListener(touchListener);
		}
		collageButton.setOnLongClickListener(new CollageToggleListener(this));
		// collageType picks the icon: 0 shows 2x2, 2 shows 4x4, any other value 3x3.
		collageButton.setImageResource(CameraCommon.collageType == 0 ? R.drawable.img_btn_2x2
				: CameraCommon.collageType == 2 ? R.drawable.img_btn_4x4 : R.drawable.img_btn_3x3);
		// Returning the frame is only offered to a caller that asked for a picture.
		uploadButton.setVisibility(state.outputUri != null ? View.VISIBLE : View.GONE);

		viewController = new ImageViewController(this, (ImageView) findViewById(R.id.imgBurstFrame));
		gallery = (Gallery) findViewById(R.id.GalleryBurst);
		galleryAdapter = new FrameStripAdapter();
		gallery.setAdapter(galleryAdapter);
		gallery.setOnItemSelectedListener(this);

		orientationListener = new OrientationListener(this, this, SensorManager.SENSOR_DELAY_NORMAL);

		// The progress dialog holds only a large spinner that fills it; showProgress and
		// hideProgress open and close it.
		progressDialog = new BurstViewerDialog(this, this, R.style.NewDialog);
		progressDialog.addContentView(new ProgressBar(this, null, android.R.attr.progressBarStyleLarge),
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// The frames the camera left in convertQueue become thumbnails and JPEGs here.
		showProgress();
		state.startBurstConverter();
		state.converterThread.setup(handler, MSG_CONVERT_PROGRESS, MSG_CONVERT_DONE);
		state.converterThread.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		orientationListener.enable();
		startImageUpdate();
	}

	@Override
	protected void onPause() {
		orientationListener.disable();
		// Stopped while paused so no frames are decoded for a hidden view; onResume starts a new
		// updater.
		if (imageUpdater != null)
			imageUpdater.stop();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		state.stopBurstConverter();
		// The dialog is dismissed so its window does not outlive the finishing activity.
		progressDialog.dismiss();
		super.onDestroy();
	}

	View[] buttons() {
		return new View[] { saveButton, saveAllButton, galleryButton, collageButton, animatedGifButton, uploadButton };
	}

	public void setButtonsState(int orientation) {
		for (View v : buttons())
			CameraCommon.animateRotation(v, orientation, true);
	}

	void showProgress() {
		progressDialog.show();
	}

	void hideProgress() {
		progressDialog.dismiss();
		countDownLabel.setVisibility(View.GONE);
	}

	/**
	 * The shown frame is turned by 90 degrees, so it is turned back by 270 to be saved.
	 */
	void saveBitmapWithToast(Bitmap bitmap, PhotoInfo info) {
		showSaveToast(CameraCommon.saveBitmapWithThumb(CameraCommon.saveDir, CameraCommon.thumbDir, bitmap, 270,
				info) != null);
	}

	void showSaveToast(boolean saved) {
		Toast.makeText(this, getString(saved ? R.string.strSuccessSave : R.string.strErrSave), Toast.LENGTH_SHORT)
				.show();
	}

	void startImageUpdate() {
		if (imageUpdater != null)
			imageUpdater.stop();
		imageUpdater = new ImageUpdater();
		Thread t = new Thread(imageUpdater, "BurstShotViewer-ImgUpThread");
		// As a daemon, this thread never keeps the process alive on its own.
		t.setDaemon(true);
		t.start();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Only the index is stored here; the updater thread picks it up within its 50 ms poll.
		selectedIndex = position;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Decodes the selected frame's JPEG whenever the selection changes and hands it to the
	 * handler to be shown. stop() only ends its loop.
	 */
	class ImageUpdater implements Runnable {
		volatile boolean running = true;
		int shownIndex = -1;

		void stop() {
			running = false;
		}

		@Override
		public void run() {
			while (running) {
				int index = selectedIndex;
				// A frame is decoded only when the index has changed, lies below totalCount and
				// has a JPEG in frameAux; otherwise the loop just sleeps.
				if (index != shownIndex && index < CameraCommon.totalCount && CameraCommon.frameAux[index] != null) {
					byte[] jpeg = CameraCommon.frameAux[index];
					Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
					// If decoding fails shownIndex keeps its old value, so the same frame is tried
					// again 50 ms later.
					if (frame != null) {
						Bitmap shown = CameraCommon.rotateBitmap(frame, 90);
						// The decoded frame is recycled here and only the turned bitmap travels to
						// the handler, which recycles it once the next frame replaces it.
						frame.recycle();
						shownIndex = index;
						handler.obtainMessage(MSG_SHOW_FRAME, shown).sendToTarget();
					}
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/** The frame strip: one thumbnail from CameraCommon.bitmapSlots per converted frame. */
	class FrameStripAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return CameraCommon.totalCount;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reused cells get the thumbnail, an 80 by 60 dp size and fit-center scaling set anew
			// each time.
			ImageView cell = convertView != null ? (ImageView) convertView : new ImageView(context);
			Bitmap thumb = CameraCommon.bitmapSlots[position];
			// GIF makers may have recycled or replaced the slots meanwhile.
			cell.setImageBitmap(thumb != null && !thumb.isRecycled() ? thumb : null);
			cell.setLayoutParams(new Gallery.LayoutParams(CameraCommon.dpToPx(context, 80), CameraCommon.dpToPx(context, 60)));
			cell.setScaleType(ImageView.ScaleType.FIT_CENTER);
			return cell;
		}
	}
}
