/*
 * Central shared state and helpers for a camera app. The static fields cover settings, burst-shot
 * frame slots and queues, save folders, and popup state, so every caller sees one copy. Call
 * getInstance, then init, because init stores the context that the preference, media scanner,
 * audio and popup helpers read. Photos are saved by writing a JPEG, tagging its EXIF, announcing
 * it to the media scanner, then writing a 200x200 thumbnail beside it. destroyAll stops the worker
 * threads before it releases the frame arrays and clears the instance.
 */
package com.zalvora.fastcamera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.zalvora.Common.BurstQueue;
import com.zalvora.Common.PhotoInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

/**
 * Nearly all fields are static, so every instance shares the same buffers, queues and settings.
 * Each time the constructor runs it replaces the frame arrays and both queues, and getInstance
 * only builds a new instance when none exists.
 */
public class CameraCommon {

	private static CameraCommon instance = null;
	public OrientationEventListener orientationListener;
	public Activity activity;

	/**
	 * startBurstConverter creates this thread but does not start it. stopBurstConverter waits for
	 * it to end and then drops it.
	 */
	public BurstShotConverterThread converterThread = null;
	/**
	 * startBurstAutoSave creates this thread unstarted and resumeAutoSave starts it. pauseAutoSave
	 * stops it but keeps the object, so its handler and message codes can be handed to a
	 * replacement.
	 */
	public BurstShotAutoSaveThread autoSaveThread=  null;

	public List<Camera.Size> previewSizes;
	public ArrayList pendingFiles;

	public static Object lock = new Object();
	public Object saveLock = new Object();

	public static Bitmap lastBitmap;
	public static boolean isBusy = false;
	public Point screenSize = new Point();
	public Camera.Size previewSize = null;
	public static boolean nativeLoaded = false;
	public String selectedFileName = "";
	public String lastStatus = "";
	public String sceneMode;
	public String lastFileName;
	public String effectMode = "none";

	/**
	 * updateStoragePath can point this at a detected SD card instead.
	 */
	public static String saveDir = Environment
			.getExternalStorageDirectory().getAbsolutePath() + "/CozyCamera";
	/**
	 * This is computed once from the starting saveDir, so whatever changes saveDir must also
	 * recompute thumbDir, as updateStoragePath does.
	 */
	public static String thumbDir = saveDir + "/.thumbnails";

	//버스트 샷 관련 변수
	public static int bufferCount = 51;
	/**
	 * destroyAll uses this as the number of slots to release. It has to stay within bufferCount +
	 * 1, the length of the arrays the constructor makes.
	 */
	public static int allocCount = 51;
	/**
	 * This is the byte length allocFrame gives each new frame buffer. It stays zero until it is
	 * assigned.
	 */
	public static int frameBufferSize = 0;
	public static int frameIndex = 0;
	public static int exposure = 50;
	public static int previewWidth = 0;
	public static int previewHeight = 0;
	public static int zoom = 0;
	public static int runCount = 0;
	public static boolean gaveStar = false;
	/**
	 * Values below zero mean the window uses the system brightness rather than an override, so
	 * restoring this default hands control back to the system setting.
	 */
	public static float savedBrightness = -0.5f;
	public static int brightness = 0;
	public static boolean soundEnabled = false;
	public static boolean internalStorage = true;
	public static boolean hdVolumeUp = true;
	public static boolean showGrid = false;
	public static int collageType = 0;
	public static int oneTouchBurst = 0;
	public static boolean needFirstHelp = false;

	/**
	 * When nothing is stored, loadSettings falls back to 5, not this initial 10.
	 */
	public static int timerSeconds = 10;

	/**
	 * When nothing is stored, loadSettings falls back to 10.
	 */
	public static int burstNum = 5; //기본값 5로
	public static int timerCountdown = -1;
	public static int burstFramesLeft = -1;
	public static int savedVolume = 0;

	/**
	 * The constructor creates both queues and destroyAll sets them to null.
	 */
	public static BurstQueue sourceQueue = null;
	public static BurstQueue convertQueue = null;

	public static boolean autoSave = true;
	/**
	 * These are parallel per-slot arrays with bufferCount + 1 entries each. allocFrame fills
	 * frameData and frameInfos on demand; until then the entries are null.
	 */
	public static byte[][] frameData = null;
	public static PhotoInfo[] frameInfos = null;
	public static Bitmap bitmapCache = null;
	public static Bitmap[] bitmapSlots = null;
	public static boolean allocEnabled = true;
	public static byte[][] frameAux = null;

	public static int frameCounter = 0;
	public static int lastFrameIndex = 0;
	public static boolean isShooting = false;
	public static int totalCount = 0;

	public static boolean controlsShown = true;
	public static boolean optionsOpen = false;
	public static boolean mirrorAppInstalled = false;
	public static boolean popupShowing = false;

	public static boolean useCallbackBuffer = true;
	public static boolean burstRunning = false;
	public static boolean isSaving = false;
	public static boolean stopAfterShot = false;
	public static boolean isAutoSaving = false;
	public static boolean cancelConvert = false;

	public static int popupLayoutType = 0;
	public static int orientationMode = 1;
	public static PhotoInfo currentPhotoInfo = null;
	public static boolean frontCamera = false;
	public static boolean isMuted = false;
	public static int burstDelay = 0;
	public static boolean zoomSupported = false;
	public static boolean exposureSupported = false;
	public static boolean hasFlash = false;

	public static boolean restartPreviewOnExposure = false;
	public static boolean torchSupported = false;
	public static boolean isCapturing = false;
	public static String focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
	public static boolean autoFocus = true;
	public static boolean isTorchOn = false;
	public static boolean manualPreviewSize = false;
	public static boolean multiCamera = false;
	public static int cameraId = 0;
	public static boolean inForeground = false;
	public static int viewerOpacity = 100;
	public static int viewerRequestCode = 100;

	public static int lastOrientation = -2;

	/**
	 * init sets this and destroyAll clears it. Settings, audio, popups and the media scanner all
	 * read it, so they must run after init. Only scanFile checks it for null.
	 */
	static Context appContext;
	static PopupWindow popupWindow;
	static View popupView;
	static ImageView popupLogo;
	static ImageView popupOkButton;
	static ImageView popupCancelButton;
	static Animation popupAnimation;
	static Bitmap popupBitmap;
	static Handler popupHandler;
	static int popupOkWhat;
	static int popupCancelWhat;
	static int popupExtraWhat;
	/**
	 * readMountPoints and readVoldFstab share this scanner. Each one replaces it and closes it
	 * once its file has been read.
	 */
	private static Scanner mountScanner;

	/**
	 * When this is set, setResultImage writes the final JPEG here.
	 */
	public Uri outputUri;

	static {
		// loadLibrary reports a missing library as UnsatisfiedLinkError, which is an Error rather
		// than an Exception; catching Throwable lets the class load anyway, with nativeLoaded set
		// to false.
		try {
			System.loadLibrary("yuv2rgb");
			nativeLoaded = true;
		} catch (Throwable e) {
			nativeLoaded = false;
		}
	}

	/**
	 * Only the slot arrays are created here, with 52 entries for the default bufferCount of 51;
	 * each entry stays null until allocFrame fills it. Exposure and zoom go back to their
	 * defaults, so a later loadSettings call is needed to restore the stored exposure.
	 */
	public CameraCommon() {
		sourceQueue = new BurstQueue();
		convertQueue = new BurstQueue();

		frameData = new byte[bufferCount + 1][];
		frameInfos = new PhotoInfo[bufferCount + 1];
		bitmapSlots = new Bitmap[bufferCount + 1];
		frameAux = new byte[bufferCount + 1][];

		currentPhotoInfo = new PhotoInfo();

		exposure = 50;
		zoom = 0;
	}

	/**
	 * The bitmaps released here are static and shared by all instances, so collecting any instance
	 * frees them for everyone.
	 */
	@Override
	public void finalize() {
		if (bitmapCache != null) {
			bitmapCache.recycle();
			bitmapCache = null;
		}
		if (lastBitmap != null) {
			lastBitmap.recycle();
			lastBitmap = null;
		}
		if (popupBitmap != null) {
			popupBitmap.recycle();
			popupBitmap = null;
		}
	}

	/**
	 * The converter and auto-save threads are stopped first so they no longer touch the frame
	 * arrays when those are nulled. This method expects init to have run, because it disables the
	 * orientation listener that init created.
	 */
	public void destroyAll() {
		stopBurstConverter();
		stopAutoSave();

		appContext = null;
		activity = null;

		orientationListener.disable();
		orientationListener = null;

		// Bitmaps are recycled explicitly so their pixel memory is freed at once rather than
		// waiting for garbage collection.
		for (int i = 0; i < allocCount; i++) {
			frameData[i] = null;
			frameInfos[i] = null;
			frameAux[i] = null;
			if (bitmapSlots[i] != null) {
				bitmapSlots[i].recycle();
				bitmapSlots[i] = null;
			}
		}
		frameData = null;
		frameInfos = null;
		frameAux = null;
		bitmapSlots = null;

		sourceQueue = null;
		convertQueue = null;
		instance = null;
		Log.d("camlog", "CozyCommon destroyAll() has finished");
	}
	
	/**
	 * Must run before any static helper that uses appContext. An availability result of 0 is
	 * ConnectionResult.SUCCESS.
	 */
	public void init(Context c, Activity a) {
		appContext = c;
		activity = a;
		//화면 방향 변화 감지용 - 화면 회전에 따른 이미지 회전 방향에 사용
		initOrientationListener();
		
		//구글플레이 서비스를 사용할 수 있는지 확인
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(appContext) == 0) {
			playServicesReady = true;
		}
	}

	/**
	 * Lazily creates the shared instance. destroyAll clears it, so the next call builds a fresh
	 * one.
	 */
	public static synchronized CameraCommon getInstance() {
		if (instance == null) {
			instance = new CameraCommon();
		}
		return instance;
	}

	/**
	 * An SD card is used only when one has been chosen and findExternalStorage finds exactly one.
	 * Otherwise internalStorage is forced back to true, so the saved preference matches the folder
	 * actually in use.
	 */
	public void updateStoragePath() {
		if (!internalStorage) {
			if (findExternalStorage() != null) {
				saveDir = findExternalStorage() + "/CozyCamera";
				thumbDir = saveDir + "/.thumbnails";
				return;
			}
			internalStorage = true;
		}
		saveDir = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/CozyCamera";
		thumbDir = saveDir + "/.thumbnails";
	}

	/**
	 * The bitmap is recycled, but the view still holds the drawable, so it must not be drawn again
	 * before the view is given another image.
	 */
	public static void recycleImageView(ImageView imageView) {
		if (imageView != null) {
			
			android.graphics.drawable.Drawable drawable = imageView
					.getDrawable();
			if (drawable != null) {
				if (drawable instanceof BitmapDrawable) {
					Bitmap bitmap = ((BitmapDrawable) drawable)
							.getBitmap();
					if (bitmap != null)
						bitmap.recycle();
				}
				drawable.setCallback(null);
			}
		}
	}

	/**
	 * This counter goes 1 to 999 and then wraps to 0. As the last three digits of a name, it keeps
	 * up to 1000 files created in the same second apart.
	 */
	static int nameCounter = 0;

	public static String newJpgName() {
		return createNameWithExt("jpg");
	}

	public static String createNameWithExt(String ext) {
		Time now = new Time();
		now.setToNow();
		return formatFileName(now, ext);
	}

	//파일명 작성
	public static String formatFileName(Time time, String ext) {
		// Names follow the pattern CM yyMMdd-HHmmss, then the counter. Time.month starts at zero,
		// so one is added, and year % 100 keeps two digits. After the counter reaches 999, the
		// next name ends in 000.
		nameCounter = (nameCounter + 1) % 1000;
		return String.format(Locale.getDefault(),
				"CM%02d%02d%02d-%02d%02d%02d%03d." + ext, time.year % 100,
				time.month + 1, time.monthDay, time.hour, time.minute,
				time.second, nameCounter);
	}

	/**
	 * The flow is: save the raw JPEG bytes to srcDir, tag their EXIF, then build the thumbnail in
	 * dstDir. The return value is the thumbnail, or null. If tagging fails, the full file stays
	 * but no thumbnail is made.
	 */
	public static Bitmap saveBytesWithExif(String srcDir, String dstDir,
			byte[] data, PhotoInfo info) {
		Bitmap result = null;

		if (data != null) {
			String name = saveBytes(srcDir, data);
			if (name != null) {
				try {
					ExifInterface exif = new ExifInterface(srcDir + "/" + name);
					exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + info.getOrientation());
					exif.setAttribute(ExifInterface.TAG_DATETIME, info.getDateTime());
					exif.saveAttributes();
				} catch (Exception ignored) {
					return result;
				}

				result = compressAndCopy(srcDir, name, dstDir);
			}
		}
		return result;
	}

	//jpg파일로 저장
	public static String saveBytes(String dir, byte[] bytes) {
		String name = newJpgName();
		String fullPath = dir + "/" + name;
		File file = new File(fullPath);
		try (FileOutputStream outputStream = new FileOutputStream(file)) {
			outputStream.write(bytes);
			outputStream.flush();
		} catch (Exception ignored) {
			return null;
		}

		scanFile(fullPath);

		return name;
	}

	//썸네일을 만들어 dstDir에 저장
	public static Bitmap compressAndCopy(String srcDir, String name,
			String dstDir) {
		String dstFile = dstDir + "/" + name;
		Bitmap result = loadThumbnail(srcDir + "/" + name);
		if (result != null) {
			File file = new File(dstFile);
			try (FileOutputStream outputStream = new FileOutputStream(file)) {
				result.compress(CompressFormat.JPEG, 80, outputStream);
				outputStream.flush();
			} catch (Exception ignored) {
				result = null;
			}
		}
		return result;
	}

	public static Bitmap saveBitmapWithThumb(String dir, String thumbDir,
			Bitmap src, int rotateDegree, PhotoInfo info) {
		Time now = new Time();
		now.setToNow();
		return saveBitmapAt(now, dir, thumbDir, src, rotateDegree, info);
	}

	//bitmap 이미지를 jpg파일로 저장하고 썸네일 생성
	public static Bitmap saveBitmapAt(Time time, String dir, String thumbDir,
			Bitmap src, int rotateDegree, PhotoInfo info) {
		String name = formatFileName(time, "jpg");
		String fullPath = dir + "/" + name;
		String thumbPath = thumbDir + "/" + name;
		Bitmap bitmap = src;
		Bitmap result = null;

		if (bitmap != null) {
			if (rotateDegree != 0) {
				bitmap = rotateBitmap(bitmap, rotateDegree);
			}
			File file = new File(fullPath);
			try (FileOutputStream outputStream = new FileOutputStream(file)) {
				bitmap.compress(CompressFormat.JPEG, 100, outputStream);
				outputStream.flush();
			} catch (Exception e) {
				return result;
			}
			//각종 사진이 가진 별도의 정보들에 추가(가로, 세로방향, 날짜 등)
			try {
				ExifInterface exif = new ExifInterface(fullPath);
				exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + info.getOrientation());
				exif.setAttribute(ExifInterface.TAG_DATETIME, info.getDateTime());
				exif.saveAttributes();
			} catch (Exception e) {
				e.printStackTrace();
			}

			scanFile(fullPath);

			// The thumbnail is cut from the rotated bitmap, so it matches the saved orientation.
			Bitmap thumb = ThumbnailUtils.extractThumbnail(bitmap, 200, 200);
			File thumbFile = new File(thumbPath);
			try (FileOutputStream outputStream = new FileOutputStream(thumbFile)) {
				thumb.compress(CompressFormat.JPEG, 80, outputStream);
				outputStream.flush();
				result = thumb;
			} catch (Exception ignored) {
			}

		}
		return result;
	}

	//해당 경로의 파일이 추가, 변경, 삭제되었음을 알림
	public static void scanFile(String fullPath) {
		Intent mediaScan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri contentUri = Uri.fromFile(new File(fullPath));
		Log.i("camlog", "Scanned uri  = " + contentUri);
		mediaScan.setData(contentUri);
		if (appContext != null)
			appContext.sendBroadcast(mediaScan);
	}

	/**
	 * Adding 0.5 rounds to the nearest pixel. For example, 3dp at density 1.5 gives 4.5 + 0.5 =
	 * 5.0, which becomes 5.
	 */
	public static int dpToPx(Context c, float dp) {
		final float scale = c.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	//비트맵 회전 처리
	public static Bitmap rotateBitmap(Bitmap src, int degree) {
		Matrix rotMatrix = new Matrix();
		rotMatrix.postRotate(degree);
		Bitmap result = null;
		try {
			if (degree == 0) {
				result = src.copy(Bitmap.Config.ARGB_8888, false);
			} else {
				result = Bitmap.createBitmap(src, 0, 0, src.getWidth(),
						src.getHeight(), rotMatrix, true);
			}
		} catch (Throwable e) {
			Runtime.getRuntime().gc();
			result = null;
			Runtime.getRuntime().gc();
		}
		return result;
	}

	/**
	 * Returns the first desired value, in the caller's priority order, that the supported
	 * collection contains. Returns null if none match or if the collection is null.
	 */
	public static String pickSupportedValue(Collection<String> supported,
			String... desired) {
		Log.i("CozyMag", "Supported values: " + supported);
		String value = null;
		if (supported != null) {
			for (String i : desired) {
				if (supported.contains(i)) {
					value = i;
					break;
				}
			}
		}
		Log.i("CozyMag", "Settable value: " + value);
		return value;
	}

	/**
	 * ZOOM is saved but not read back, so zoom keeps its current value. AUTO_SAVE falls back to
	 * false here, while the field starts as true.
	 */
	public static void loadSettings() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(appContext);
		brightness = prefs.getInt("BRIGHT", 0);
		exposure = prefs.getInt("EXPOSURE", 50);
		runCount = prefs.getInt("RUN_COUNT", 0);
		gaveStar = prefs.getBoolean("GAVE_STAR", false);
		previewWidth = prefs.getInt("PREVIEW_WIDTH", 0);
		previewHeight = prefs.getInt("PREVIEW_HEIGHT", 0);
		autoSave = prefs.getBoolean("AUTO_SAVE", false);
		autoFocus = prefs.getBoolean("AUTO_FOCUS", true);
		burstDelay = prefs.getInt("BURST_DELAY", 0);
		frontCamera = prefs.getBoolean("FRONT_CAMERA", false);
		timerSeconds = prefs.getInt("TIMER_SEC", 5);
		burstNum = prefs.getInt("BURST_NUM", 10);
		soundEnabled = prefs.getBoolean("SOUND", false);
		internalStorage = prefs.getBoolean("INTERNAL_STORAGE", true);
		hdVolumeUp = prefs.getBoolean("HD_VOLUME_UP", true);
		showGrid = prefs.getBoolean("SHOW_GRID", false);
		collageType = prefs.getInt("COLLAGE_TYPE", 0);
		oneTouchBurst = prefs.getInt("ONE_TOUCH_BURST", 0);
		needFirstHelp = prefs.getBoolean("NEED_FIRST_HELP", true);
	}

	/**
	 * commit writes synchronously. Its success result is ignored.
	 */
	public static void saveSettings() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(appContext);
		SharedPreferences.Editor e = prefs.edit();
		e.putInt("BRIGHT", brightness);
		e.putInt("ZOOM", zoom);
		e.putInt("EXPOSURE", exposure);
		e.putInt("RUN_COUNT", runCount);
		e.putBoolean("GAVE_STAR", gaveStar);
		e.putInt("PREVIEW_WIDTH", previewWidth);
		e.putInt("PREVIEW_HEIGHT", previewHeight);
		e.putBoolean("AUTO_SAVE", autoSave);
		e.putBoolean("AUTO_FOCUS", autoFocus);
		e.putInt("BURST_DELAY", burstDelay);
		e.putBoolean("FRONT_CAMERA", frontCamera);
		e.putInt("TIMER_SEC", timerSeconds);
		e.putInt("BURST_NUM", burstNum);
		e.putBoolean("SOUND", soundEnabled);
		e.putBoolean("INTERNAL_STORAGE", internalStorage);
		e.putBoolean("HD_VOLUME_UP", hdVolumeUp);
		e.putBoolean("SHOW_GRID", showGrid);
		e.putInt("COLLAGE_TYPE", collageType);
		e.putInt("ONE_TOUCH_BURST", oneTouchBurst);
		e.putBoolean("NEED_FIRST_HELP", needFirstHelp);
		e.commit();
	}

	/**
	 * The file is decoded at about 200 pixels wide, then cropped around the center to 200x200.
	 * extractThumbnail returns a separate bitmap, so the decoded source can be recycled. Failures
	 * are swallowed, leaving null.
	 */
	public static Bitmap loadThumbnail(String path) {
		Bitmap result = null;
		Bitmap source = decodeScaledBitmap(path, 200);
		try {
			result = ThumbnailUtils.extractThumbnail(source, 200, 200);
			if (source != null)
				source.recycle();
		} catch (Exception ignored) {
		}

		return result;
	}

	/**
	 * Decoding takes two passes: the first reads only the dimensions, the second subsamples. For
	 * example, a width of 3264 with maxSize 200 gives 3264 / 200 = 16, so the image decodes about
	 * 204 pixels wide. An image narrower than maxSize gives a scale of 0, which the decoder treats
	 * as 1, so it loads at full size. A missing or empty file reports length 0 and returns null.
	 */
	public static Bitmap decodeScaledBitmap(String path, int maxSize) {
		File file = null;
		Bitmap bitmap = null;
		int scale = 1;
		try {
			file = new File(path);
			if (file.length() == 0) {
				return null;
			}
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			try {
				BitmapFactory.decodeFile(path, opts);
				scale = opts.outWidth / maxSize;
				opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = false;
				opts.inSampleSize = scale;
				opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

				Bitmap realImage = BitmapFactory.decodeFile(path, opts);
				if (realImage != null) {
					bitmap = realImage;
				}
			} catch (Throwable e) {
				Runtime.getRuntime().gc();
				Runtime.getRuntime().gc();
			}
		} catch (Exception e) {
			Runtime.getRuntime().gc();
			Runtime.getRuntime().gc();
		}
		return bitmap;
	}

	//최종 촬영된 사진 가져오기
	public static Bitmap loadLatestThumbnail() {
		Bitmap result = null;
		File dir = new File(saveDir);

		String[] thumbs = dir.list();
		if (thumbs != null && thumbs.length >= 1) {
			Arrays.sort(thumbs, new ReverseStringComparator());
			result = loadThumbnail(saveDir + "/" + thumbs[0]);
		}
		return result;
	}

	/**
	 * The whole image is encoded in memory at quality 100.
	 */
	public byte[] toJpegBytes(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(CompressFormat.JPEG, 100, out);
		return out.toByteArray();
	}

	/**
	 * The tracker receives this instance. enable starts sensor callbacks until destroyAll disables
	 * them.
	 */
	public void initOrientationListener() {
		orientationListener = new OrientationTracker(this, appContext,
				SensorManager.SENSOR_DELAY_NORMAL);
		orientationListener.enable();
	}

	//사용 가능한 메모리로 버스트 버퍼 개수 계산 (최대 bufferCount)
	public int calcBufferCount(int width, int height) {
		Runtime.getRuntime().gc();
		Runtime.getRuntime().gc();

		int frameSize = (width * height * 3) / 2;
		int previewSize = (width * height) / 2;
		int thumbnailSize = 384000;
		int maxMem = (int) Runtime.getRuntime().maxMemory();
		int deduction = (Build.VERSION.SDK_INT < 14) ? 10000000 : 8000000;

		int maxCount = (maxMem - deduction - width * height * 4 * 5)
				/ (frameSize + previewSize + thumbnailSize);
		if (maxCount > 50) {
			maxCount = (int) ((maxCount - 50) * 0.8) + 50;
		}
		int count = maxCount / 5 * 5 + 1;

		return count > bufferCount ? bufferCount : count;
	}

	public static void showConfirmPopup(LinearLayout rootView, Bitmap src,
			String question, Handler handler, int okWhat, int cancelWhat,
			int extraWhat, boolean dismissDialog) {
		// The handler and message codes are kept in statics, where the click and back-key
		// listeners can find them.
		popupHandler = handler;
		popupOkWhat = okWhat;
		popupCancelWhat = cancelWhat;
		popupExtraWhat = extraWhat;
		popupAnimation = new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		popupAnimation.setDuration(200);
		// Layout type 1 shows an unrotated copy. Any other type uses the alternate layout and an
		// image rotated by 90 degrees. Either way popupBitmap is a new bitmap that dismissPopup
		// recycles.
		if (popupLayoutType == 1) {
			popupView = View.inflate(appContext,
					R.layout.popup_ok_cancel, null);
			popupBitmap = src.copy(Bitmap.Config.ARGB_8888, true);
		} else {
			popupView = View.inflate(appContext,
					R.layout.popup_ok_cancel_r, null);
			Matrix rotMatrix = new Matrix();
			rotMatrix.postRotate(90);
			popupBitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(),
					src.getHeight(), rotMatrix, false);
		}
		// The popup's window takes the back key and hands it to the listener.
		popupWindow = new BackKeyPopupWindow(popupView, rootView.getWidth(),
				rootView.getHeight(), new BackKeyListener());
		popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
		TextView TextOXQuestion = (TextView) popupView
				.findViewById(R.id.TextOXQuestion);
		TextOXQuestion.setText(question);
		popupLogo = (ImageView) popupView.findViewById(R.id.imgLogo);
		popupLogo.setImageBitmap(popupBitmap);
		popupLogo.setBackgroundColor(Color.TRANSPARENT);
		popupOkButton = (ImageView) popupView.findViewById(R.id.BtnOk);
		popupOkButton.setOnClickListener(new ConfirmClickListener(dismissDialog));
		popupCancelButton = (ImageView) popupView
				.findViewById(R.id.BtnCancel);
		popupCancelButton
				.setOnClickListener(new CancelClickListener(dismissDialog));
	}

	/**
	 * The bitmap is recycled only after the window is dismissed, so the image view no longer draws
	 * it.
	 */
	public static void dismissPopup() {
		if (popupWindow != null) {
			popupWindow.dismiss();
			if (popupBitmap != null) {
				popupBitmap.recycle();
				popupBitmap = null;
			}
		}
	}

	public static Bitmap rotateMinus90(Bitmap src) {
		return rotateAndRecycle(src, -90);
	}

	//src recycle처리
	public static Bitmap rotateAndRecycle(Bitmap src, int rotateDegrees) {
		Matrix rotMatrix = new Matrix();
		rotMatrix.postRotate(rotateDegrees);
		Bitmap result = src;
		try {
			result = Bitmap.createBitmap(src, 0, 0, src.getWidth(),
					src.getHeight(), rotMatrix, true);
			if (src != null) {
				src.recycle();
			}
		} catch (Throwable e) {
			result = src;
		}
		return result;
	}

	/**
	 * A bitmap already in ARGB_8888 is returned as is. Otherwise a mutable copy replaces it and
	 * the original is recycled; if copying fails, the original is returned.
	 */
	public static Bitmap toArgb8888(Bitmap src) {
		if (src == null)
			return null;
		Bitmap result = src;
		if (src.getConfig() != Bitmap.Config.ARGB_8888) {
			try {
				result = src.copy(Bitmap.Config.ARGB_8888, true);
				if (src != null) {
					src.recycle();
				}
			} catch (Throwable e) {
				result = src;
			}
		}
		return result;
	}

	//결과 이미지를 outputUri에 jpg로 기록
	public void setResultImage(Activity a, Bitmap normalImage) {
		if (outputUri != null) {
			if (normalImage == null) {
				a.setResult(Activity.RESULT_CANCELED);
			} else {
				try (OutputStream os = appContext.getContentResolver()
						.openOutputStream(outputUri)) {
					os.write(toJpegBytes(normalImage));
					a.setResult(Activity.RESULT_OK);
				} catch (IOException ignored) {
					a.setResult(Activity.RESULT_CANCELED);
				}
				if (normalImage != null) {
					normalImage.recycle();
				}
			}
		}
	}

	/**
	 * Any existing converter is stopped and waited for first, so only one exists at a time. The
	 * new thread is a daemon, so it does not keep the process alive, and the caller must start it.
	 */
	public void startBurstConverter() {
		stopBurstConverter();
		converterThread = new BurstShotConverterThread(this);
		converterThread.setName("burstShotConverterThread");
		converterThread.setDaemon(true);
	}

	public void stopBurstConverter() {
		if (converterThread != null) {
			converterThread.stopAndWait();
			converterThread = null;
		}
	}

	/**
	 * Same pattern as startBurstConverter: the previous thread is stopped first, and the new one
	 * is left unstarted.
	 */
	public void startBurstAutoSave() {
		stopAutoSave();
		autoSaveThread = new BurstShotAutoSaveThread(this);
		autoSaveThread.setName("burstShotAutoSaveThread");
		autoSaveThread.setDaemon(true);
	}

	/**
	 * Passes on where the auto-save thread posts progress and completion messages. Does nothing
	 * when no thread exists.
	 */
	public void queueAutoSave(Handler handler, int messageWhat,
			int doneWhat) {
		if (autoSaveThread != null) {
			autoSaveThread.setup(handler, messageWhat, doneWhat);
		}
	}

	/**
	 * A thread that was never started simply starts. In every other case, including no thread at
	 * all or one that is still running, a new thread replaces it. If there was no previous thread,
	 * the new one starts without any handler set up.
	 */
	public void resumeAutoSave() {
		if (autoSaveThread != null && autoSaveThread.getState() == Thread.State.NEW) {
			autoSaveThread.start();
		} else {
			// A paused thread has ended and can't start again: a new one takes over its messages.
			BurstShotAutoSaveThread paused = autoSaveThread;
			startBurstAutoSave();
			if (paused != null)
				queueAutoSave(paused.handler, paused.messageWhat, paused.doneWhat);
			autoSaveThread.start();
		}
	}

	/**
	 * The thread object is kept, unlike stopAutoSave, which discards it; resumeAutoSave then
	 * starts a new one with its messages.
	 */
	public void pauseAutoSave() {
		if (autoSaveThread != null) {
			autoSaveThread.stopAndWait();
		}
	}

	public void stopAutoSave() {
		if (autoSaveThread != null) {
			autoSaveThread.stopAndWait();
			autoSaveThread = null;
		}
	}

	/**
	 * Level 0 gives full brightness, 1 gives 0.6 and 2 gives 0.2. Any other level gives -0.5,
	 * which returns control to the system brightness.
	 */
	public static void setBrightnessLevel(Activity a, int level) {
		float brightValue = -0.5f;
		switch (level) {
		case 0:
			brightValue = 1.0f;
			break;
		case 1:
			brightValue = 0.6f;
			break;
		case 2:
			brightValue = 0.2f;
			break;
		}
		setScreenBrightness(a, brightValue);
	}

	public static void setScreenBrightness(Activity a, float brightValue) {
		WindowManager.LayoutParams lp = a.getWindow().getAttributes();
		lp.screenBrightness = brightValue;
		a.getWindow().setAttributes(lp);
	}

	/**
	 * Pair this with restoreBrightness: save before overriding the brightness, restore when
	 * leaving.
	 */
	public static void saveBrightness(Activity a) {
		savedBrightness = a.getWindow().getAttributes().screenBrightness;
	}

	public static void restoreBrightness(Activity a) {
		setScreenBrightness(a, savedBrightness);
	}

	/**
	 * Synchronized so two threads cannot fill the same slot at once. index must be below
	 * bufferCount + 1. A slot that already has a buffer is kept, even if frameBufferSize has
	 * changed since, and true is returned.
	 */
	public synchronized boolean allocFrame(int index) {
		if (frameData[index] == null) {
			frameData[index] = new byte[frameBufferSize];
			if (frameData[index] == null) {
				Runtime.getRuntime().gc();
				Runtime.getRuntime().gc();
				return false;
			}
			frameInfos[index] = new PhotoInfo();
			Log.d("camlog", "Alloc [" + index + "]");
		}
		return true;
	}

	public static void rotateView(View viewToRotate, int imageOrientation) {
		animateRotation(viewToRotate, imageOrientation, true);
	}

	/**
	 * Orientation 0 turns the view from 0 to 90 degrees; any other value turns it back from 90 to
	 * 0. setFillAfter keeps the final angle after the animation ends, and a duration of 0 jumps
	 * straight there.
	 */
	public static void animateRotation(View viewToRotate,
			int imageOrientation, boolean animate) {
		Animation a = null;
		if (imageOrientation == 0) {
			a = new RotateAnimation(0, 90, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
		} else {
			a = new RotateAnimation(90, 0, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
		}
		a.setFillAfter(true);
		if (animate) {
			a.setDuration(400);
		} else {
			a.setDuration(0);
		}
		viewToRotate.startAnimation(a);
	}

	/**
	 * Rotates in the negative direction, the mirror of animateRotation. Without animation, the
	 * start and end angles are equal, so the view is set straight to its final angle.
	 */
	public static void animateRotationBack(View viewToRotate,
			int imageOrientation, boolean animate) {
		Animation a = null;
		if (animate) {
			if (imageOrientation == 0) {
				a = new RotateAnimation(-90, 0, Animation.RELATIVE_TO_SELF,
						0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			} else {
				a = new RotateAnimation(0, -90, Animation.RELATIVE_TO_SELF,
						0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			}
			a.setDuration(400);
		} else {
			if (imageOrientation == 0) {
				a = new RotateAnimation(0, 0, Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
			} else {
				a = new RotateAnimation(-90, -90, Animation.RELATIVE_TO_SELF,
						0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			}
			a.setDuration(0);
		}
		a.setFillAfter(true);
		viewToRotate.startAnimation(a);
	}

	/**
	 * Each vold.fstab candidate is kept only if its last path part appears in a current vold
	 * mount, it is an existing directory, it is not a system or primary path, and it holds at
	 * least 1e9 bytes. A path is returned only when exactly one candidate survives; none or
	 * several give null. i-- after each removal re-checks the element that moved into that index.
	 */
	public static String findExternalStorage() {
		String result = null;
		List mountPoints = readMountPoints();
		List actualPoints = readVoldFstab();

		try {
			for (int i = 0; i < actualPoints.size(); i++) {
				String str = (String) actualPoints.get(i);
				String name = str.substring(str.lastIndexOf('/') + 1);
				boolean contains = false;
				for (int j = 0; j < mountPoints.size(); j++) {
					if (((String) mountPoints.get(j)).contains(name)) {
						contains = true;
						break;
					}
				}
				if (!contains) {
					actualPoints.remove(i--);
				} else {
					File f = new File(str);
					if (!f.exists() || !f.isDirectory()) {
						actualPoints.remove(i--);
					} else if (!isUsableMount(str)) {
						actualPoints.remove(i--);
					} else if (!hasEnoughSpace(str)) {
						actualPoints.remove(i--);
					}
				}
			}
			if (actualPoints.size() == 1) {
				result = (String) actualPoints.get(0);
			}
		} catch (Exception ignored) {
		}
		return result;
	}

	/**
	 * Only lines for vold block devices are kept, and the second whitespace-separated field is the
	 * mount point. If the file cannot be read, the list is empty.
	 */
	private static List readMountPoints() {
		List result = new ArrayList();
		try {
			mountScanner = new Scanner(new File("/proc/mounts"));
			while (mountScanner.hasNext()) {
				String line = mountScanner.nextLine();
				if (line.startsWith("/dev/block/vold/")) {
					String[] lineElements = line.split("[ \t]+");
					String mountPoint = lineElements[1];
					result.add(mountPoint);
				}
			}
			mountScanner.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Only dev_mount lines are kept, taking their third field and dropping anything from the first
	 * colon on: a field x:y keeps x. If the file cannot be read, the list is empty, so
	 * findExternalStorage returns null.
	 */
	private static List readVoldFstab() {
		List result = new ArrayList();
		try {
			mountScanner = new Scanner(new File("/system/etc/vold.fstab"));
			while (mountScanner.hasNext()) {
				String line = mountScanner.nextLine();
				if (line.startsWith("dev_mount")) {
					String[] lineElements = line.split("[ \t]+");
					String mountPoint = lineElements[2];
					if (mountPoint.contains(":")) {
						mountPoint = mountPoint.substring(0,
								mountPoint.indexOf(":"));
					}
					result.add(mountPoint);
				}
			}
			mountScanner.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * This measures total capacity, not free space. Multiplying as long values keeps large cards
	 * from overflowing an int.
	 */
	private static boolean hasEnoughSpace(String s) {
		StatFs f = new StatFs(s);
		long t = (long) (f.getBlockSize()) * (long) (f.getBlockCount());
		return t >= (long)1000000000;
	}

	/**
	 * The check matches substrings, so any path containing one of these anywhere is rejected. The
	 * primary storage path is excluded too, so only a separate card can qualify.
	 */
	private static boolean isUsableMount(String mount) {
		String[] unusable = new String[] { "/dev", "/mnt/asec", "/mnt/obb",
				"/system", "/data", "/cache", "/efs", "/firmware" };
		for (String s : unusable) {
			if (mount.contains(s))
				return false;
		}
		String primary = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		if (primary.equals(mount))
			return false;
		return true;
	}

	public static int getVolume() {
		AudioManager audioManager = (AudioManager) appContext
				.getSystemService(Context.AUDIO_SERVICE);
		return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	public static void setVolume(int volume) {
		AudioManager audioManager = (AudioManager) appContext
				.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume,
				AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
	}

	/**
	 * The music stream is raised to its maximum before playback, and the completion listener
	 * receives the AudioManager. If the resource cannot be loaded, create returns null.
	 */
	public static void playSound(int resource) {
		AudioManager audioManager = (AudioManager) appContext
				.getSystemService(Context.AUDIO_SERVICE);
		int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max,
				AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

		MediaPlayer mp = MediaPlayer.create(appContext, resource);
		mp.setOnCompletionListener(new VolumeRestoreListener(
				audioManager));
		mp.start();
	}

	/**
	 * init sets this when the availability check succeeds. Nothing here sets it back to false.
	 */
	public static boolean playServicesReady = false;

	/**
	 * Asks for storage access when it is not granted yet.
	 */
	public static void checkAccess(Activity a, int requestCode) {
		String[] perms = { Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE };
		for (String p : perms) {
			if (a.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
				a.requestPermissions(perms, requestCode);
				return;
			}
		}
	}
	
	/**
	 * After a reset, the next generated name ends in 001.
	 */
	public static void resetNameCounter() {
		nameCounter = 0;
	}
	
}
