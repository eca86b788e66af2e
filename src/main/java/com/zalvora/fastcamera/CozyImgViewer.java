/*
 * Shows the photos in the save directory one at a time, with a thumbnail strip, picture effects,
 * rotation, deletion, saving and GIF playback of burst runs. onResume lists the directory into
 * fileNames, builds the gallery and starts an ImageUpdateThread. Selecting an item sets
 * selectedPath, and loadCurrentImage decodes that file at a size near the screen's, rotates it and
 * sends message 1 to the handler. onPause stops the GIF and load threads before it releases the
 * controller and recycles the bitmaps. Neighbouring JPG names whose time stamps differ by at most
 * one second form a group, and a group of ten or more shows the GIF button.
 */
package com.zalvora.fastcamera;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.SensorManager;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.zalvora.Common.DirectoryWatcher;
import com.zalvora.Common.HImageUtils;
import com.zalvora.Common.ImageViewController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Set as the thumbnail gallery's item listener in onResume and saveImage; the effects strip has
 * its own listener, effectSelectedListener, so the two selections never mix.
 */
public class CozyImgViewer extends Activity implements AdapterView.OnItemSelectedListener {

	/**
	 * The bitmap now on screen; loadCurrentImage, rotateImage and refreshViewerBitmap replace it,
	 * and onPause recycles it.
	 */
	static Bitmap displayBitmap;
	/**
	 * With olderBitmap, keeps the two previously shown images alive for one and two more loads, so
	 * a bitmap still being drawn is not recycled the moment a new one arrives.
	 */
	static Bitmap prevBitmap;
	static Bitmap olderBitmap;
	/**
	 * Recycled in onPause while holding bitmapLock; rotateImage turns it a quarter turn into
	 * displayBitmap.
	 */
	static Bitmap sourceBitmap;
	/**
	 * Result of the last decode; it is either recycled after rotation or becomes displayBitmap
	 * itself.
	 */
	static Bitmap decodedBitmap;
	static boolean firstRun = true;

	/*************************
	 * UI Components
	 ************************/
	LinearLayout layoutViewer;
	FrameLayout layoutBtnFrame;
	LinearLayout layoutBtn;
	FrameLayout layoutEffects;
	ImageButton btnDelete;
	ImageButton btnShare;
	ImageButton btnEffect;
	ImageButton btnSave;
	ImageButton btnUpload;
	ImageButton btnRotate;
	ImageButton btnGif;
	ImageButton btnCrop;
	TextView textEffects;
	ImageView imageViewer;
	ImageViewController imageController;
	Gallery gallery;
	SpinnerAdapter galleryAdapter;
	Gallery effectsGallery;
	SpinnerAdapter effectsAdapter;

	/**
	 * Extra rotation in degrees for the selected photo; reset to 0 on every selection, and
	 * loadCurrentImage adds 90 to it.
	 */
	int rotation;

	/**
	 * Names in the save directory, in the order of ViewerReverseStringComparator; gallery
	 * positions index this list directly.
	 */
	ArrayList<String> fileNames;
	public MainMessageHandler handler;

	/**************************
	 * Variables
	 *************************/
	/** default exception handler */
	private Thread.UncaughtExceptionHandler defaultHandler;
	OrientationEventListener orientationListener = null;
	public CameraCommon settings;
	String cropFileName;
	int screenWidth, screenHeight, screenArea, orientationMode = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	/**
	 * groupEnd is the lower index and groupStart the higher one of the time-stamp group around
	 * selectedIndex; the prev pair lets onItemSelected notice when the group changes.
	 */
	int groupStart = -1, groupEnd = -1, prevGroupStart, prevGroupEnd, selectedIndex;
	boolean resumed = false;
	boolean drawing = false;
	String previousPath = "";
	Object imageLock = new Object();
	Object bitmapLock = new Object();
	Bitmap thumbBitmap;
	int thumbWidth, thumbHeight;
	int effectIndex = 0;

	/**
	 * The activity itself as a Context, passed to every HImageUtils effect call.
	 */
	Context context = this;
	Activity activity = this;
	/**
	 * Full path of the gallery selection; empty means nothing is selected, and loadCurrentImage
	 * then does nothing.
	 */
	String selectedPath = "";
	/**
	 * Path the last load pass finished with; clearing it forces the next pass to decode again,
	 * even for the same file.
	 */
	String lastLoadedPath = "";
	String currentPath = "";
	/*************************
	 * Class
	 ************************/
	ImageUpdateThread loadThread;
	GifPlaybackThread gifThread;

	/*************************
	 * Flags
	 ************************/
	boolean pendingEffect = false;
	/**
	 * True while the effects strip replaces the thumbnail strip; the back and menu keys act
	 * differently in this mode.
	 */
	boolean effectMode = false;
	public boolean storageError = false;

	/**
	 * Passing 0 for both animations turns off the closing transition, so the viewer disappears at
	 * once.
	 */
	public void finish() {
		super.finish();
		overridePendingTransition(0, 0);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, which Android rejects otherwise.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_image_viewer);
		layoutViewer = (LinearLayout) findViewById(R.id.layoutViewer);
		imageViewer = (ImageView) findViewById(R.id.imgViewer);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		settings = CameraCommon.getInstance();
		// Opened without the camera having run first (e.g. after a restart of the process).
		if (CameraCommon.appContext == null)
			settings.init(getApplicationContext(), this);
		// The pixel area of the display is the reference loadCurrentImage uses to pick a decode
		// sample size.
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		screenHeight = getResources().getDisplayMetrics().heightPixels;
		screenArea = screenWidth * screenHeight;

		// Starts in portrait; the same value is stored in popupLayoutType, so popups use the
		// matching layout.
		setRequestedOrientation(orientationMode);
		CameraCommon.popupLayoutType = orientationMode;

		handler = new MainMessageHandler(this);

		// ensure saving directories are ready to save images
		ensureDirs();
		System.gc();
		System.gc();

		// Created here but only enabled in onResume and disabled in onPause, so orientation
		// changes arrive only while the viewer is in the foreground.
		orientationListener = new DeviceOrientationListener(this, this, SensorManager.SENSOR_DELAY_NORMAL);

		effectsGallery = (Gallery) findViewById(R.id.effectsGallery);
		effectsGallery.setVisibility(View.GONE);
		effectsAdapter = new EffectThumbnailAdapter(this, this);
		effectsGallery.setAdapter(effectsAdapter);
		effectsGallery.setOnItemSelectedListener(effectSelectedListener);
		layoutEffects = (FrameLayout) findViewById(R.id.LayoutEffects);
		layoutBtnFrame = (FrameLayout) findViewById(R.id.LayoutBtnFrame);
		layoutBtn = (LinearLayout) findViewById(R.id.LayoutBtn);
		btnDelete = (ImageButton) findViewById(R.id.BtnDelete);
		btnShare = (ImageButton) findViewById(R.id.BtnViewShare);
		btnEffect = (ImageButton) findViewById(R.id.BtnViewEffect);

		// Effects are offered only on Honeycomb and later; on older devices the effect button
		// never shows.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			btnEffect.setVisibility(View.GONE);
		}
		btnSave = (ImageButton) findViewById(R.id.BtnViewSave);
		// The save button appears only in effect mode; enterEffectMode shows it and exitEffectMode
		// hides it again.
		btnSave.setVisibility(View.GONE);
		btnUpload = (ImageButton) findViewById(R.id.BtnUpload);
		btnRotate = (ImageButton) findViewById(R.id.BtnRotate);
		btnGif = (ImageButton) findViewById(R.id.BtnGIF);
		textEffects = (TextView) findViewById(R.id.textEffects);
		textEffects.setVisibility(View.GONE);
		btnCrop = (ImageButton) findViewById(R.id.BtnCrop);

		btnDelete.setOnClickListener(clickListener);
		btnShare.setOnClickListener(clickListener);
		btnEffect.setOnClickListener(clickListener);
		btnSave.setOnClickListener(clickListener);
		btnUpload.setOnClickListener(clickListener);
		btnRotate.setOnClickListener(clickListener);
		btnGif.setOnClickListener(clickListener);
		btnGif.setOnLongClickListener(longClickListener);
		btnCrop.setOnClickListener(clickListener);

		// Every toolbar button shares one touch listener and one click listener, which tell the
		// buttons apart themselves.
		btnDelete.setOnTouchListener(touchListener);
		btnShare.setOnTouchListener(touchListener);
		btnEffect.setOnTouchListener(touchListener);
		btnSave.setOnTouchListener(touchListener);
		btnUpload.setOnTouchListener(touchListener);
		btnRotate.setOnTouchListener(touchListener);
		btnGif.setOnTouchListener(touchListener);
		btnCrop.setOnTouchListener(touchListener);

		// The effect-preview thumbnail is a 60 dp square, converted to pixels for this display.
		thumbWidth = thumbHeight = CameraCommon.dpToPx(context, 60.0f);

		// onPause releases the controller and sets it to null, and onResume creates it again in
		// that case.
		if (imageController == null) {
			imageController = new ImageViewController(this, imageViewer);
			imageController.initialize(handler, 2, 3);
		}

	}

	/**
	 * Runs before any listing or saving, so later code can expect saveDir to exist when
	 * storageError is false.
	 */
	void ensureDirs() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) == false) {
			storageError = true;
		} else {
			try {
				File dir = new File(CameraCommon.saveDir);
				// A false return from mkdirs is not treated as failure; only an exception sets
				// storageError.
				if (!dir.exists()) {
					dir.mkdirs();
				}
			} catch (Exception e1) {
				storageError = true;
				return;
			}

			// A failure for the thumbnail directory is ignored and does not set storageError, so
			// viewing still works without it.
			try {
				File thumbDir = new File(CameraCommon.thumbDir);
				if (!thumbDir.exists()) {
					thumbDir.mkdirs();
				}
			} catch (Exception e1) {
			}
		}
	}

	View.OnTouchListener touchListener = new ToolbarTouchListener(this);

	@Override
	public void onStart() {

		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {

		super.onStop();
		// Marks the app as no longer in the foreground for code elsewhere that reads this shared
		// flag.
		CameraCommon.inForeground = false;
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * Frees the image view's drawable before super.onDestroy; settings is cleared afterwards, and
	 * onItemSelected checks it for null.
	 */
	public void onDestroy() {
		orientationListener = null;
		CameraCommon.recycleImageView(imageViewer);
		super.onDestroy();
		settings = null;
	}

	/**
	 * super.dispatchKeyEvent always runs first, so onKeyUp still receives back and menu keys; only
	 * the return value changes here.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = true;
		super.dispatchKeyEvent(event);
		// hardware camera keys stay consumed, other keys only on key up
		if (event.getAction() != KeyEvent.ACTION_UP) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_CAMERA:
			case KeyEvent.KEYCODE_FOCUS:
			case KeyEvent.KEYCODE_ZOOM_IN:
			case KeyEvent.KEYCODE_ZOOM_OUT:
				break;
			default:
				result = false;
				break;
			}
		}
		return result;
	}

	/**
	 * Applies the chosen effect to displayBitmap in place (copy is false) and shows the result;
	 * nothing happens while the controller is released.
	 */
	void refreshViewerBitmap() {
		if (imageController != null) {
			displayBitmap = applyEffect(displayBitmap, effectIndex, false);
			imageController.showBitmap(displayBitmap, -2, CameraCommon.viewerOpacity, 50, 1600);
		}
	}

	/**
	 * Maps an effect index to one HImageUtils filter with fixed settings; 0 and any index outside
	 * 1 to 69 return the bitmap unchanged. With copy false the filter receives the caller's own
	 * bitmap; with copy true it works on a mutable ARGB_8888 copy. For example, index 3 calls
	 * colorTone with 170.
	 */
	Bitmap applyEffect(Bitmap source, int effectType, boolean copy) {
		Bitmap ret;

		// A null source with copy set throws NullPointerException here; with copy false the null
		// check below returns null instead.
		if (copy) {
			ret = source.copy(Bitmap.Config.ARGB_8888, true);
		} else {
			ret = source;
		}
		// effect list & apply
		if (ret == null) {
			return null;
		} else {
			switch (effectType) {
			case 1:
				ret = HImageUtils.sepia(context, ret, false);
				break;
			case 2:
				ret = HImageUtils.colorTone(context, ret, 100, false);
				break;
			case 3:
				ret = HImageUtils.colorTone(context, ret, 170, false);
				break;
			case 4:
				ret = HImageUtils.colorTone(context, ret, 250, false);
				break;
			case 5:
				ret = HImageUtils.beautify(context, ret, 0.8f, 0.5f, 20, 0.07f, 0.0f, 0.0f,
						0.5f, false);
				break;
			case 6:
				ret = HImageUtils.beautify(context, ret, 0.8f, 0.5f, 20, 0.12f, 0.06f, 0.02f,
						0.5f, false);
				break;
			case 7:
				ret = HImageUtils.beautify(context, ret, 0.8f, 0.5f, 20, 0.05f, 0.05f, 0.07f,
						0.5f, false);
				break;
			case 8:
				ret = HImageUtils.beautify(context, ret, 0.8f, 0.5f, 20, 0.02f, 0.05f, 0.07f,
						0.5f, false);
				break;
			case 9:
				ret = HImageUtils.oilPaint(context, ret, 6, false);
				break;
			case 10:
				ret = HImageUtils.sketch(context, ret, 1.0f, false);
				break;
			case 11:
				ret = HImageUtils.vintage(context, ret, 50, false);
				break;
			case 12:
				ret = HImageUtils.vintage(context, ret, 70, false);
				break;
			case 13:
				ret = HImageUtils.blackAndWhite(context, ret, false);
				break;
			case 14:
				ret = HImageUtils.dynamicTone(context, ret, 0.5f, 0.7f, 20, false);
				break;
			case 15:
				ret = HImageUtils.dynamicTone(context, ret, 0.7f, 0.7f, 20, false);
				break;
			case 16:
				ret = HImageUtils.dynamicTone(context, ret, 1.0f, 0.7f, 20, false);
				break;
			case 17:
				ret = HImageUtils.mono(context, ret, 0.2f, false);
				break;
			case 18:
				ret = HImageUtils.mono(context, ret, 0.4f, false);
				break;
			case 19:
				ret = HImageUtils.miniature(context, ret, false);
				break;
			case 20:
				ret = HImageUtils.smooth(context, ret, 0.2f, false);
				break;
			case 21:
				ret = HImageUtils.smooth(context, ret, 0.5f, false);
				break;
			case 22:
				ret = HImageUtils.glow(context, ret, 6, false);
				break;
			case 23:
				ret = HImageUtils.glow(context, ret, 10, false);
				break;
			case 24:
				ret = HImageUtils.glow(context, ret, 20, false);
				break;
			case 25:
				ret = HImageUtils.toneFilter(context, ret, 1.0f, false);
				break;
			case 26:
				ret = HImageUtils.colorFilter(context, ret, 1.0f, false);
				break;
			case 27:
				ret = HImageUtils.snow(context, ret, 0.4f, false);
				break;
			case 28:
				ret = HImageUtils.snow(context, ret, 0.6f, false);
				break;
			case 29:
				ret = HImageUtils.motionBlur(context, ret, 0.15f, false);
				break;
			case 30:
				ret = HImageUtils.motionBlur(context, ret, 0.2f, false);
				break;
			case 31:
				ret = HImageUtils.motionBlur(context, ret, 0.5f, false);
				break;
			case 32:
				ret = HImageUtils.wave(context, ret, 5.0f, false);
				break;
			case 33:
				ret = HImageUtils.wave(context, ret, 10.0f, false);
				break;
			case 34:
				ret = HImageUtils.wave(context, ret, 20.0f, false);
				break;
			case 35:
				ret = HImageUtils.stretch(context, ret, 0, 1.05f, false);
				break;
			case 36:
				ret = HImageUtils.stretch(context, ret, 0, 1.5f, false);
				break;
			case 37:
				ret = HImageUtils.stretch(context, ret, 1, 0.5f, false);
				break;
			case 38:
				ret = HImageUtils.stretch(context, ret, 1, 1.05f, false);
				break;
			case 39:
				ret = HImageUtils.stretch(context, ret, 1, 1.5f, false);
				break;
			case 40:
				ret = HImageUtils.stretch(context, ret, 2, 1.05f, false);
				break;
			case 41:
				ret = HImageUtils.stretch(context, ret, 2, 1.5f, false);
				break;
			case 42:
				ret = HImageUtils.saturation(context, ret, -0.2f, false);
				break;
			case 43:
				ret = HImageUtils.saturation(context, ret, -0.1f, false);
				break;
			case 44:
				ret = HImageUtils.saturation(context, ret, 0.1f, false);
				break;
			case 45:
				ret = HImageUtils.saturation(context, ret, 0.2f, false);
				break;
			case 46:
				ret = HImageUtils.saturation(context, ret, 0.3f, false);
				break;
			case 47:
				ret = HImageUtils.saturation(context, ret, 0.4f, false);
				break;
			case 48:
				ret = HImageUtils.saturation(context, ret, 0.5f, false);
				break;
			case 49:
				ret = HImageUtils.penSketch(context, ret, 1, 1.4f, false);
				break;
			case 50:
				ret = HImageUtils.penSketch(context, ret, 2, 2.0f, false);
				break;
			case 51:
				ret = HImageUtils.penSketch(context, ret, 0, 1.4f, false);
				break;
			case 52:
				ret = HImageUtils.designSketch(context, ret, 2.0f, false);
				break;
			case 53:
				ret = HImageUtils.outlineSketch(context, ret, false);
				break;
			case 54:
				ret = HImageUtils.pureColor(context, ret, 0, false);
				break;
			case 55:
				ret = HImageUtils.pureColor(context, ret, 1, false);
				break;
			case 56:
				ret = HImageUtils.pureColor(context, ret, 2, false);
				break;
			case 57:
				ret = HImageUtils.channelBalance(context, ret, 0.8f, 1.15f, 1.05f, false);
				break;
			case 58:
				ret = HImageUtils.oldTv(context, ret, 0.5f, false);
				break;
			case 59:
				ret = HImageUtils.oldTv(context, ret, 1.5f, false);
				break;
			case 60:
				ret = HImageUtils.oldTv(context, ret, 3f, false);
				break;
			// INVERT works on the bitmap in place, so an immutable ret is copied first.
			case 61:
				ret = ret.isMutable() ? ret : ret.copy(Bitmap.Config.ARGB_8888, true);
				HImageUtils.INVERT(ret);
				break;
			case 62:
				// Each paper case loads its texture from the assets again on every call, so
				// effects 62 to 69 also read a file.
				ret = HImageUtils.applyPattern(context, ret, HImageUtils.loadAsset(context, "paper1.jpg"), false);
				break;
			case 63:
				ret = HImageUtils.applyPattern(context, ret, HImageUtils.loadAsset(context, "paper2.jpg"), false);
				break;
			case 64:
				ret = HImageUtils.applyPattern(context, ret, HImageUtils.loadAsset(context, "paper3.jpg"), false);
				break;
			case 65:
				ret = HImageUtils.applyPattern(context, ret, HImageUtils.loadAsset(context, "paper4.jpg"), false);
				break;
			case 66:
				ret = HImageUtils.applyPattern(context, ret, HImageUtils.loadAsset(context, "paper5.jpg"), false);
				break;
			case 67:
				ret = HImageUtils.applyPattern(context, ret, HImageUtils.loadAsset(context, "paper6.jpg"), false);
				break;
			case 68:
				ret = HImageUtils.applyPattern(context, ret, HImageUtils.loadAsset(context, "paper7.jpg"), false);
				break;
			case 69:
				ret = HImageUtils.blendPattern(context, ret, HImageUtils.loadAsset(context, "paper8.png"), 2, false);
				break;
			}
		}

		return ret;
	}

	/**
	 * The new bitmap swaps width and height for a quarter turn of sourceBitmap. The old one is
	 * recycled only after the new one is shown. Synchronized with loadCurrentImage, and a frame
	 * that arrives after the GIF was left is dropped, so it never replaces the next photo.
	 */
	synchronized void rotateImage() {
		// Acts only while both sourceBitmap and gifThread are set; otherwise it does nothing. For
		// a 640x480 source the new bitmap is 480x640.
		Bitmap oldBmp;
		if (imageController != null) {
			if (sourceBitmap != null && gifThread != null) {
				oldBmp = displayBitmap;
				displayBitmap = Bitmap.createBitmap(sourceBitmap
						.getHeight(), sourceBitmap.getWidth(),
						Bitmap.Config.ARGB_8888);
				if (displayBitmap != null) {
					HImageUtils.ROTATERIGHT(sourceBitmap, displayBitmap);
					imageController.showBitmap(displayBitmap, -2, 70,
							50, 1600);
					
					if (oldBmp != null) {
						oldBmp.recycle();
					}
				}
			}
		}
	}

	/**
	 * Hides the button frame while the popup is open; the three codes passed are messages the
	 * popup sends back through handler.
	 */
	void showDeleteDialog() {
		layoutBtnFrame.setVisibility(View.GONE);
		BitmapDrawable iconDelete = (BitmapDrawable) getResources()
				.getDrawable(R.drawable.img_btn_delete);
		CameraCommon.showConfirmPopup(layoutViewer, iconDelete.getBitmap(),
				getResources().getString(R.string.strDeleteImage), handler, 5, 6, 7,
				false);
	}

	View.OnClickListener clickListener = new ToolbarClickListener(this);

	/**
	 * The list index is read before the name is removed, so the selection can stay at the same
	 * position afterwards. The media id is looked up by absolute path before the file is deleted,
	 * and the store rows are removed only when an id was found. For example, deleting index 4 of 6
	 * leaves 5 names, and index 4 is selected again, which is the next photo. Deleting the last of
	 * 5 (index 4) leaves 4, so index 3 is selected. Any exception ends the method quietly.
	 */
	public void deleteCurrentImage() {
		try {
			if (!settings.selectedFileName.isEmpty()) {
				int index = indexOfFile(settings.selectedFileName);
				String _id = findMediaId(CameraCommon.saveDir + "/" + settings.selectedFileName);
				File deleteFile = new File(CameraCommon.saveDir + "/" + settings.selectedFileName);
				boolean result = deleteFile.delete();
				if (result) {
					// A second delete is tried when the file still exists after the first one
					// reported success.
					if (deleteFile.exists()) {
						deleteFile.delete();
					}
					// delete thumbnail
					deleteFile = new File(CameraCommon.thumbDir + "/" + settings.selectedFileName);
					deleteFile.delete();
					if (deleteFile.exists()) {
						deleteFile.delete();
					}

					// delete media record
					if (_id.length() > 0) {
						deleteMediaRecord(_id);
						deleteThumbnailRecord(_id);
					}

					fileNames.remove(settings.selectedFileName);
					fileNames.trimToSize();
					((BaseAdapter) galleryAdapter).notifyDataSetChanged();
					if (fileNames.size() > 0) {
						if (index >= fileNames.size()) {
							gallery.setSelection(fileNames.size() - 1);
						} else {
							if (index >= 0) {
								// Setting the adapter again makes the gallery rebuild its items
								// before the same index is selected.
								gallery.setAdapter(galleryAdapter);
								gallery.setSelection(index);
							}
						}
					} else {
						imageController.clear();
					}
					gallery.invalidate();
				}
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Saves whatever bitmap the controller shows, with any effect already applied, as a new file
	 * plus thumbnail. It then reloads the list and rebuilds the gallery adapter, so the new file
	 * appears. If settings.selectedFileName is not in the list, the selection passed is -1.
	 */
	synchronized void saveImage() {

		Bitmap saveBitmap;
		saveBitmap = imageController.getBitmap();

		if (saveBitmap != null) {
			CameraCommon.currentPhotoInfo.setOrientation(CameraCommon.orientationMode);
			CameraCommon.currentPhotoInfo.prepare();
			if (CameraCommon.saveBitmapWithThumb(CameraCommon.saveDir, CameraCommon.thumbDir, saveBitmap, 270,
					CameraCommon.currentPhotoInfo) != null) {
				Toast.makeText(
						activity,
						"[CozyCamera] "
								+ getString(R.string.strSuccessSave),
						Toast.LENGTH_SHORT).show();
				reloadFileList();
				if (fileNames != null) {
					galleryAdapter = new GalleryThumbnailAdapter(this,
							this);
					gallery.setAdapter(galleryAdapter);
					gallery.setOnItemSelectedListener(this);
					gallery.setSelection(indexOfFile(settings.selectedFileName));
					gallery.invalidate();
				}
			} else {
				Toast.makeText(activity, getString(R.string.strErrSave),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Arrays.sort is skipped for zero or one names. The .thumbnails entry is removed from the
	 * list, so the thumbnail folder is not offered as a photo.
	 */
	void reloadFileList() {
		File dir = new File(CameraCommon.saveDir);
		String[] names = dir.list();
		if (names != null) {
			if (names.length > 1) {
				Arrays.sort(names, new ViewerReverseStringComparator(this));
			}
			fileNames = new ArrayList<String>(Arrays.asList(names));
			int pos = fileNames.indexOf(".thumbnails");
			if (pos >= 0) {
				fileNames.remove(pos);
			}
		} else {
			// File.list returns null when the directory cannot be listed (e.g. storage access not
			// granted yet); the viewer then shows an empty gallery.
			fileNames = new ArrayList<String>();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Watching starts before the listing, and onPause stops it again.
		DirectoryWatcher.start(CameraCommon.saveDir, CameraCommon.thumbDir);
		// The list is rebuilt on every resume, so files added or removed while the viewer was
		// paused are picked up.
		reloadFileList();
		if (fileNames != null) {
			// Get and activate the gallery
			gallery = (Gallery) findViewById(R.id.gallery);
			galleryAdapter = new GalleryThumbnailAdapter(this, this);
			gallery.setAdapter(galleryAdapter);
			gallery.setOnItemSelectedListener(this);
		}
		// Resetting the previous group to -1 makes the first selection after a resume always count
		// as a group change.
		prevGroupStart = -1;
		prevGroupEnd = -1;

		// exception handler
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new ViewerCrashHandler(this));

		if (!storageError) {
			// The upload button shows only when an output URI was given to the app.
			if (settings.outputUri != null) {
				btnUpload.setVisibility(View.VISIBLE);
			} else {
				btnUpload.setVisibility(View.GONE);
			}

			if (imageController == null) {
				imageController = new ImageViewController(this, imageViewer);
				imageController.attachHandler(handler, 2);
			}

			// A remembered file that has gone meanwhile is not reselected.
			if (settings.selectedFileName.length() > 0 && indexOfFile(settings.selectedFileName) >= 0) {
				gallery.setAdapter(galleryAdapter);
				gallery.setSelection(indexOfFile(settings.selectedFileName));
			}
			// Full opacity and an empty lastLoadedPath make the new load thread decode the
			// selected image again, even if it was shown before the pause.
			CameraCommon.viewerOpacity = 100;
			lastLoadedPath = "";
			orientationListener.enable();
			loadThread = new ImageUpdateThread(this);
			loadThread.start();
			refreshViewerBitmap();

			CameraCommon.checkAccess(this, CameraCommon.viewerRequestCode);
			// Message 12 reaches the handler one second after the resume.
			handler.sendEmptyMessageDelayed(12, 1000);
		}
	}

	public void onPause() {
		super.onPause();
		// Restored first, so any later exception in onPause goes to the original handler.
		Thread.setDefaultUncaughtExceptionHandler(defaultHandler);

		orientationListener.disable();
		DirectoryWatcher.stop();
		
		// When storage was unavailable the process ends here, and none of the cleanup below runs.
		if (storageError) {
			System.exit(1);
		}
		
		// image thread
		
		if (gifThread != null) {
			gifThread.cancelled = true;
			gifThread = null;
		}
		
		if (loadThread != null) {
			loadThread.stopAndWait();
			loadThread = null;
		}

		if (imageController != null) {
			imageController.release();
			imageController = null;
		}

		// Recycled only after the controller is released, so the controller no longer holds the
		// bitmap when it is freed.
		if (displayBitmap != null) {
			displayBitmap.recycle();
			displayBitmap = null;
		}

		synchronized (bitmapLock) {
			if (sourceBitmap != null) {
				sourceBitmap.recycle();
				sourceBitmap = null;
			}
		}

	}

	/**
	 * Back first brings hidden panels back and only closes the viewer, or leaves effect mode, when
	 * they are already visible. Menu toggles the panels: in effect mode only the effects layout,
	 * otherwise the toolbar and the effects layout together. Any other key returns false, so the
	 * system handles it.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result;

		result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (effectMode) {
				if (layoutEffects.getVisibility() == View.GONE) {
					layoutEffects.setVisibility(View.VISIBLE);
				} else {
					exitEffectMode();
				}
			} else {
				if (layoutEffects.getVisibility() == View.GONE) {
					layoutEffects.setVisibility(View.VISIBLE);
					layoutBtn.setVisibility(View.VISIBLE);
					updateButtons(orientationMode, false);
				} else {
					finish();
				}
			}
			break;
		case KeyEvent.KEYCODE_MENU:
			if (effectMode) {
				if (layoutEffects.getVisibility() != View.GONE) {
					layoutEffects.setVisibility(View.GONE);
				} else {
					layoutEffects.setVisibility(View.VISIBLE);
					updateButtons(orientationMode, false);
				}
			} else {
				if (layoutBtn.getVisibility() == View.VISIBLE) {
					layoutBtn.setVisibility(View.GONE);
					layoutEffects.setVisibility(View.GONE);
				} else {
					layoutBtn.setVisibility(View.VISIBLE);
					layoutEffects.setVisibility(View.VISIBLE);
					updateButtons(orientationMode, false);
				}
			}
			break;

		default:
			result = false;
			break;
		}

		return result;
	}

	@Override
	public void onItemSelected(AdapterView parent, View v, int position, long id) {
		try {
			if (settings != null) {
				settings.selectedFileName = fileNames.get(position);
				selectedPath = CameraCommon.saveDir + "/"
						+ fileNames.get(position);
				rotation = 0;
				selectedIndex = position;

				groupStart = findGroupStart(position);
				groupEnd = findGroupEnd(position);

				if (groupStart != prevGroupStart || groupEnd != prevGroupEnd) {
					prevGroupStart = groupStart;
					prevGroupEnd = groupEnd;

					btnGif.clearAnimation();
					btnGif.setVisibility(View.GONE);

					((BaseAdapter) galleryAdapter).notifyDataSetChanged();
				}
			} else {
				btnGif.clearAnimation();
				btnGif.setVisibility(View.GONE);
				return;
			}
		} catch (NullPointerException e) {
			if (settings != null) {
				settings.selectedFileName = "";
				selectedPath = "";
			} else {
				return;
			}
		}

		// groupStart is at or above the position and groupEnd at or below it, so with a start of
		// 14 and an end of 5 the count is 10 and the button shows.
		int imageCount = Math.abs(groupStart - groupEnd) + 1;
		if (imageCount >= 10) {
			if (position <= groupStart && position >= groupEnd
					&& !btnGif.isShown()) {
				btnGif.setVisibility(View.VISIBLE);

				Animation animation;
				if (orientationMode == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
					// With zero duration and fillAfter, the animation just holds the button at a
					// fixed angle: 90 degrees in landscape, 0 in portrait.
					animation = new RotateAnimation(90f, 90f,
							Animation.RELATIVE_TO_SELF, 0.5f,
							Animation.RELATIVE_TO_SELF, 0.5f);
				} else {
					animation = new RotateAnimation(0f, 0f,
							Animation.RELATIVE_TO_SELF, 0.5f,
							Animation.RELATIVE_TO_SELF, 0.5f);
				}
				animation.setFillAfter(true);
				animation.setDuration(0);
				btnGif.startAnimation(animation);
			}
		} else {
			btnGif.clearAnimation();
			btnGif.setVisibility(View.GONE);
		}

	}

	@Override
	public void onNothingSelected(AdapterView parent) {

	}

	/**
	 * Decodes the selected file at a size near the screen's. It shifts the bitmap history one step
	 * (older recycled, prev to older, display to prev), stores the rotated result in displayBitmap
	 * and sends message 1. lastLoadedPath is set only after success, so a failed decode is tried
	 * again on the next call. It is synchronized with rotateImage and saveImage.
	 */
	synchronized void loadCurrentImage() {
		currentPath = new String(selectedPath);
		if (currentPath.equalsIgnoreCase(""))
			return;
		if (currentPath.equalsIgnoreCase(lastLoadedPath)) {
			return;
		}
		// Removes a pending message 8 first, so a GIF start queued for the previous file cannot
		// fire after the selection has moved on.
		handler.removeMessages(8);
		runOnUiThread(new HideViewRunnable(this));

		// clean gif (if needed)
		if (gifThread != null) {
			gifThread.cancelled = true;
			gifThread = null;
		}

		// animation gif processing
		if (currentPath.contains(".gif")) {
			lastLoadedPath = currentPath;
			handler.sendEmptyMessageDelayed(8, 200);
		} else {
			try {
				BitmapFactory.Options bmOptions = new BitmapFactory.Options();
				File imageFile = new File(selectedPath);
				// An empty file is marked loaded in advance, so if its decode fails it is not
				// tried again on every pass.
				if (imageFile.length() == 0) {
					lastLoadedPath = currentPath;
				}
				// The first pass reads only the image size, without allocating pixels.
				bmOptions.inJustDecodeBounds = true;
				bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
				try {
					BitmapFactory.decodeFile(selectedPath, bmOptions);

					int imageArea = bmOptions.outHeight * bmOptions.outWidth;

					bmOptions = new BitmapFactory.Options();
					bmOptions.inJustDecodeBounds = false;
					// The sample size is the square root of the area ratio. A 4000x3000 image on a
					// 1080x1920 screen gives sqrt(12000000 / 2073600) = 2.4, so 2. A result of 1
					// becomes 2 when the image exceeds 1.5 times the screen area, and 3 becomes 4.
					if (imageArea > screenArea) {
						bmOptions.inSampleSize = (int) (Math.sqrt(imageArea
								/ Double.valueOf(screenArea)));
						if (bmOptions.inSampleSize == 1
								&& imageArea > (int) (1.5 * screenArea)) {
							bmOptions.inSampleSize = 2;
						}
						if (bmOptions.inSampleSize == 3) {
							bmOptions.inSampleSize = 4;
						}
					} else {
						bmOptions.inSampleSize = 1;
					}

					decodedBitmap = BitmapFactory.decodeFile(
							selectedPath, bmOptions);
					if (decodedBitmap != null) {
						// Both sides are rounded down to a multiple of 4, so 1001x750 becomes
						// 1000x748. The bitmap is rescaled to that size only when a side is larger
						// than the first preview size.
						int destWidth = (decodedBitmap.getWidth() / 4) * 4;
						int destHeight = (decodedBitmap.getHeight() / 4) * 4;

						if (settings.previewSizes != null && !settings.previewSizes.isEmpty()
								&& (destWidth > settings.previewSizes.get(0).width
								|| destHeight > settings.previewSizes.get(0).height)) {
							Bitmap bm = decodedBitmap;
							decodedBitmap = Bitmap.createScaledBitmap(
									decodedBitmap, destWidth, destHeight, true);
							if (bm != null) {
								// createScaledBitmap can return its input when the size is
								// unchanged, so the source is recycled only when it is a different
								// object.
								if (bm != decodedBitmap) {
									bm.recycle();
								}
							}
						}

						if (olderBitmap != null)
							if (!decodedBitmap.equals(prevBitmap)) {
								olderBitmap.recycle();
								olderBitmap = null;
							}
						olderBitmap = prevBitmap;
						prevBitmap = displayBitmap;

						// Since rotation is reset to 0 on selection, a fresh image is normally
						// turned 90 degrees.
						displayBitmap = CameraCommon.rotateBitmap(decodedBitmap,
								(rotation + 90) % 360);
						// When rotation produced a separate bitmap, the decoded one is freed.
						// Otherwise the decoded bitmap itself is shown, and both paths send
						// message 1.
						if (displayBitmap != null
								&& !decodedBitmap.equals(displayBitmap)
								&& !decodedBitmap.equals(prevBitmap)) {
							decodedBitmap.recycle();
							decodedBitmap = null;
							handler.sendEmptyMessage(1);
						} else {
							displayBitmap = decodedBitmap;
							handler.sendEmptyMessage(1);
						}
					}
				} catch (Throwable e) {
					System.gc();
					System.gc();
					try {
						Thread.sleep(400);
					} catch (InterruptedException e1) {
						return;
					}
					return;
				}
			} catch (Exception e) {
				System.gc();
				System.gc();
				try {
					Thread.sleep(400);
				} catch (InterruptedException e1) {
					return;
				}
				return;
			}
		}
		lastLoadedPath = currentPath;
	}

	/**
	 * Linear search that ignores case; returns -1 when the name is missing.
	 */
	int indexOfFile(String fileName) {
		for (int i = 0; i < fileNames.size(); i++) {
			if (fileNames.get(i).equalsIgnoreCase(fileName)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Looks up the media store row whose DATA column equals the given absolute path. It returns an
	 * empty string when there is no match or no cursor, and it always closes a cursor it got.
	 */
	String findMediaId(String selected) {
		String _id = "";
		Cursor imagecursor;
		String[] projection = { MediaStore.Images.Media._ID };
		imagecursor = getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
				MediaStore.Images.Media.DATA + "=?", new String[] { selected },
				null);
		if (imagecursor != null && imagecursor.moveToFirst()) {
			_id = imagecursor.getString(imagecursor
					.getColumnIndex(projection[0]));
		}
		if (imagecursor != null)
			imagecursor.close();
		return _id;
	}

	/**
	 * Deletes the media store image row with that id; deleteThumbnailRecord below removes the
	 * thumbnail rows that point to the same image id.
	 */
	public void deleteMediaRecord(String _id) {
		getContentResolver().delete(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				MediaStore.Images.Media._ID + " = ?", new String[] { "" + _id });
	}

	public void deleteThumbnailRecord(String _id) {
		getContentResolver().delete(
				MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
				MediaStore.Images.Thumbnails.IMAGE_ID + " = ?",
				new String[] { "" + _id });
	}
	
	/**
	 * Only buttons currently shown are rotated, so hidden ones keep their old angle until they are
	 * shown and this runs again. The gallery adapter is then notified, so its items are redrawn
	 * for the new orientation.
	 */
	void updateButtons(int orientation, boolean animate) {

		if (btnDelete.isShown()) {
			CameraCommon.animateRotation(btnDelete, orientation, animate);
		}
		if (btnShare.isShown()) {
			CameraCommon.animateRotation(btnShare, orientation, animate);
		}
		if (btnSave.isShown()) {
			CameraCommon.animateRotation(btnSave, orientation, animate);
		}
		if (btnUpload.isShown()) {
			CameraCommon.animateRotation(btnUpload, orientation, animate);
		}
		if (btnEffect.isShown()) {
			CameraCommon.animateRotation(btnEffect, orientation, animate);
		}
		if (btnRotate.isShown()) {
			CameraCommon.animateRotation(btnRotate, orientation, animate);
		}
		if (btnCrop.isShown()) {
			CameraCommon.animateRotation(btnCrop, orientation, animate);
		}
		if (btnGif.isShown()) {
			CameraCommon.animateRotation(btnGif, orientation, animate);
		}
		((BaseAdapter) galleryAdapter).notifyDataSetChanged();			
		
	}

	AdapterView.OnItemSelectedListener effectSelectedListener = new GalleryItemSelectedListener(this);

	/**
	 * Resets to effect 0 and clears lastLoadedPath, so the next load pass decodes the photo again
	 * without an effect. The thumbnail is cut from displayBitmap before the effects adapter is
	 * refreshed.
	 */
	void enterEffectMode() {

		effectMode = true;
		// reset
		effectIndex = 0;
		lastLoadedPath = "";
		
		thumbBitmap = ThumbnailUtils.extractThumbnail(displayBitmap,
				thumbWidth, thumbHeight);
		
		((BaseAdapter) effectsAdapter).notifyDataSetChanged();
		effectsGallery.setSelection(effectIndex);
		textEffects.setVisibility(View.VISIBLE);
		layoutBtn.setVisibility(View.GONE);
		gallery.setVisibility(View.GONE);
		effectsGallery.setVisibility(View.VISIBLE);
		btnSave.setVisibility(View.VISIBLE);
		CameraCommon.animateRotation(btnSave, orientationMode, false);
		updateButtons(orientationMode, true);
	}

	/**
	 * Also resets effectIndex and lastLoadedPath, so the next load pass shows the photo again
	 * without the effect.
	 */
	void exitEffectMode() {
		effectMode = false;
		// reset
		effectIndex = 0;
		lastLoadedPath = "";
		textEffects.setVisibility(View.GONE);
		layoutBtn.setVisibility(View.VISIBLE);
		effectsGallery.setVisibility(View.GONE);
		gallery.setVisibility(View.VISIBLE);
		btnSave.clearAnimation();
		btnSave.setVisibility(View.GONE);
		updateButtons(orientationMode, true);
	}

	View.OnLongClickListener longClickListener = new GifLongClickListener(this);

	/**
	 * The previous playback thread is only flagged to stop and is not joined, so for a short time
	 * both threads can be running.
	 */
	public void startGifThread() {
		if (gifThread != null) {
			gifThread.cancelled = true;
			gifThread = null;
		}
		gifThread = new GifPlaybackThread(this);
		gifThread.start();
	}

	/**
	 * Reads in 1 KB chunks until read returns -1. On IOException it returns the bytes read so far.
	 * The stream is not closed here, so the caller still owns it.
	 */
	static byte[] readAllBytes(InputStream inputStream) {
		final int bufLen = 1024;
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream(bufLen);
		byte[] buf = new byte[bufLen];
		int readLen;

		try {
			while ((readLen = inputStream.read(buf)) >= 0) {
				outputStream.write(buf, 0, readLen);
			}
		} catch (IOException e) {
			// keep what was read so far
		}
		return outputStream.toByteArray();
	}

	/**
	 * Walks forward from index while each following name is a JPG whose time stamp is within one
	 * second of the one before, and returns the last index that matched. The first step compares
	 * the index with itself (difference 0). Names whose stamp cannot be parsed are skipped rather
	 * than ending the walk, and a non-JPG index returns index unchanged.
	 */
	private int findGroupStart(int index) {
		int result = index;
		String path, fileName;
		long nextTime, prevTime;
		path = fileNames.get(index);

		if (isJpg(path)) {
			try {
				// The time stamp is the day (characters 6-7) and HHmmss (characters 9-14) in
				// seconds, so neighbours across a minute, hour or day boundary differ by 1.
				prevTime = timeStamp(path);
			} catch (NumberFormatException e) {
				return result;
			}
			for (int i = index; i < fileNames.size(); i++) {
				fileName = fileNames.get(i);
				try {
					nextTime = timeStamp(fileName);
				} catch (NumberFormatException e) {
					// names without a time stamp are skipped
					continue;
				}
				if (!isJpg(fileName) || Math.abs(nextTime - prevTime) > 1) {
					break;
				}
				prevTime = nextTime;
				result = i;
			}
		}

		return result;
	}

	/**
	 * Mirrors findGroupStart but walks backwards toward index 0, so the result is at or below
	 * index.
	 */
	private int findGroupEnd(int index) {
		int result = index;
		String path, fileName;
		long nextTime, prevTime;
		path = fileNames.get(index);

		if (isJpg(path)) {
			// build last filename
			try {
				prevTime = timeStamp(path);
			} catch (NumberFormatException e) {
				return result;
			}
			for (int i = index - 1; i >= 0; i--) {
				fileName = fileNames.get(i);

				// build file name to check
				try {
					nextTime = timeStamp(fileName);
				} catch (NumberFormatException e) {
					// names without a time stamp are skipped
					continue;
				}

				if (!isJpg(fileName) || Math.abs(nextTime - prevTime) > 1) {
					break;
				}
				prevTime = nextTime;
				result = i;
			}
		}

		return result;
	}

	/**
	 * For example, characters 6-7 of "05" and 9-14 of "143059" give 5*86400 + 14*3600 + 30*60 + 59
	 * = 484259. Names shorter than 15 characters, or with non-digits in those places, throw
	 * NumberFormatException.
	 */
	static long timeStamp(String name) {
		if (name.length() < 15)
			throw new NumberFormatException(name);
		return Integer.valueOf(name.substring(6, 8)) * 86400L + Integer.valueOf(name.substring(9, 11)) * 3600
				+ Integer.valueOf(name.substring(11, 13)) * 60 + Integer.valueOf(name.substring(13, 15));
	}

	/**
	 * The extension is everything after the first dot, so "a.b.jpg" gives "b.jpg" and is not a
	 * JPG. A name without a dot is compared as a whole, so only "JPG" itself, in any case,
	 * matches.
	 */
	final boolean isJpg(String fileName) {
		boolean result = false;
		String ext = fileName.substring(fileName.indexOf(".") + 1);
		if (ext.compareToIgnoreCase("JPG") == 0) {
			result = true;
		}
		return result;
	}

}
