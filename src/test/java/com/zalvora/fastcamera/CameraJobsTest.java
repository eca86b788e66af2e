/*
 * Exercises the camera activity's features end to end under Robolectric. It covers HD and
 * preview-frame saving, failures during capture, fast and timed bursts, popups and their timeouts,
 * focus, zoom, exposure and torch, the option tray, the back-key exit flows and a camera that
 * fails to open. Each test launches the activity through CameraStartTest.launch with the
 * DeviceCamera shadow and drives it with keys, clicks and touches. It checks camera parameters,
 * JPEGs in the save directory, icons by resource id and the shared CameraCommon state. Timed
 * behaviour is stepped with idle and later on the main looper, and static switches on the shadows
 * are reset in finally blocks so they don't leak into later tests.
 */
package com.zalvora.fastcamera;

import static com.zalvora.fastcamera.CameraStartTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.UiAutomation;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraStartTest.DeviceCamera.class)
public class CameraJobsTest {

	@After
	public void dropCrashHandler() {
		// Clears any default handler a test left in place, so it doesn't outlive that test.
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void later(int ms) {
		// Advances the main looper's clock by ms and runs everything that falls due, which drives
		// the countdowns and the popup timeouts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static File[] photos() {
		File[] f = new File(CameraCommon.saveDir).listFiles((d, n) -> n.endsWith(".jpg"));
		// listFiles gives null when the directory doesn't exist yet, which here counts as no
		// photos.
		return f == null ? new File[0] : f;
	}

	static void touch(View v, int action) {
		// Unlike calling a listener directly, this goes through the view's own dispatch, at (10,
		// 10).
		v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, 10, 0));
	}

	static View popup() {
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Only the most recently created popup is checked, and one that was dismissed counts as
		// none.
		return p.isShowing() ? p.getContentView() : null;
	}

	static int iconOf(ImageView v) {
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	static void backAndFrontCameras() {
		Camera.CameraInfo back = new Camera.CameraInfo(), front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		// Camera 0 faces back and camera 1 faces front, so a switch has a second camera to open.
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
	}

	static Camera.Parameters params(CozyCamera c) {
		// Reads the parameters back from the camera, so assertions see what the activity actually
		// set.
		return c.cameraHolder.camera.getParameters();
	}

	@Test
	public void volumeKeyTakesHdPictureSavedWithExifAndThumbnail() throws Exception {
		CozyCamera c = launch().get();
		c.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		idle();

		File[] saved = photos();
		assertEquals(1, saved.length);
		// The saved JPEG is the full picture, 64 pixels wide under the device shadow. The
		// thumbnail and the gallery button's image are 200 wide.
		assertEquals(64, BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
		ExifInterface exif = new ExifInterface(saved[0].getPath());
		// The EXIF orientation tag carries the current orientation mode, and a date-time stamp is
		// written too.
		assertEquals("" + CameraCommon.orientationMode, exif.getAttribute(ExifInterface.TAG_ORIENTATION));
		assertNotNull(exif.getAttribute(ExifInterface.TAG_DATETIME));
		assertEquals(200, BitmapFactory.decodeFile(CameraCommon.thumbDir + "/" + saved[0].getName()).getWidth());
		assertEquals(200, ((BitmapDrawable) c.galleryButton.getDrawable()).getBitmap().getWidth());
		// message 25 restarted the preview and a next picture may be taken
		assertTrue(shadowOf(c.cameraHolder.camera).isPreviewing());
		assertFalse(c.takingPicture || c.shutterPressed);
	}

	/** The device's JPEG decoder, run out of memory by a frame too large for it. */
	@Implements(BitmapFactory.class)
	public static class FullMemoryDecoder extends ShadowBitmapFactory {
		/**
		 * Static, so it holds across calls until the test sets it back, which it does in finally.
		 */
		static boolean full;

		@Implementation
		protected static Bitmap decodeByteArray(byte[] data, int offset, int length) {
			// OutOfMemoryError is an Error, not an Exception, so only a catch that covers Errors
			// lets the capture end as the test expects.
			if (full) throw new OutOfMemoryError();
			return ShadowBitmapFactory.decodeByteArray(data, offset, length);
		}
	}

	@Test
	@Config(shadows = FullMemoryDecoder.class)
	public void aFailedPictureEndsItsCaptureAndTheNextIsTaken() {
		// Both cameras are registered so the switch to the front camera has one to open.
		backAndFrontCameras();
		CozyCamera c = launch().get();
		KeyEvent shutter = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
		try {
			CameraStartTest.DeviceCamera.refusing = true; // the picture call throws
			c.dispatchKeyEvent(shutter);
			idle();
			// Both failures, a thrown picture call and a decoder out of memory, leave the capture
			// flags cleared (the second also restarts the preview), so the next key press saves a
			// photo.
			assertFalse(c.takingPicture || c.shutterPressed);
			CameraStartTest.DeviceCamera.refusing = false;
			c.dispatchKeyEvent(shutter);
			idle();
			assertEquals(1, photos().length);

			c.switchButton.performClick();
			idle();
			assertTrue(CameraCommon.frontCamera);
			FullMemoryDecoder.full = true; // the front camera's picture can't be decoded
			c.dispatchKeyEvent(shutter);
			idle();
			assertFalse(c.takingPicture || c.shutterPressed);
			assertTrue(shadowOf(c.cameraHolder.camera).isPreviewing());
			FullMemoryDecoder.full = false;
			c.dispatchKeyEvent(shutter);
			idle();
			assertEquals(2, photos().length);
		} finally {
			// Resets both switches even when an assertion fails, so later tests see a working
			// camera and decoder.
			CameraStartTest.DeviceCamera.refusing = FullMemoryDecoder.full = false;
		}
	}

	@Test
	public void heldFastShotSavesPreviewFramesUntilReleased() {
		CozyCamera c = launch().get();
		c.optionButton.performClick();
		c.shutterModeButton.performClick();
		// The save-12 choice sets a one-touch burst of 6 and swaps the shutter-mode icon.
		popup().findViewById(R.id.BtnSave12).performClick();
		assertEquals(6, CameraCommon.oneTouchBurst);
		assertEquals(R.drawable.img_btn_save_12, iconOf(c.shutterModeButton));

		ShadowCamera cam = shadowOf(c.cameraHolder.camera);
		// A blank buffer of the preview's size. Only the number of saved frames and whether they
		// decode are checked.
		byte[] frame = new byte[CameraCommon.frameBufferSize];
		touch(c.burstButton, MotionEvent.ACTION_DOWN);
		// While the button is held, every delivered frame is saved at once: two frames make two
		// photos.
		cam.invokePreviewCallback(frame);
		idle();
		cam.invokePreviewCallback(frame);
		idle();
		assertEquals(2, photos().length);
		touch(c.burstButton, MotionEvent.ACTION_UP);
		// The frame delivered after release is still saved, making 3, and continuous burst is then
		// off.
		cam.invokePreviewCallback(frame);
		idle();
		assertEquals(3, photos().length);
		assertFalse(c.isContinuousBurst);
		assertNotNull(BitmapFactory.decodeFile(photos()[0].getPath()));
	}

	@Test
	public void reviewSavesTheFrameAndHandsItToTheCallingApp() {
		// the calling app's output
		Uri uri = Uri.parse("content://caller/out.jpg");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(uri, out);
		// Under a capture intent, the HD picture is followed by the save and upload buttons.
		CozyCamera c = launch(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)).get();
		c.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		idle();
		assertEquals(View.VISIBLE, c.saveButton.getVisibility());
		assertEquals(View.VISIBLE, c.uploadButton.getVisibility());
		// The next preview frame is shown as the cached bitmap and the preview stops, which
		// freezes that frame for review.
		shadowOf(c.cameraHolder.camera).invokePreviewCallback(new byte[CameraCommon.frameBufferSize]);
		idle();
		assertEquals(CameraCommon.bitmapCache, ((BitmapDrawable) c.previewImage.getDrawable()).getBitmap());
		assertFalse(shadowOf(c.cameraHolder.camera).isPreviewing());

		c.saveButton.performClick();
		assertEquals(2, photos().length); // the HD picture and the reviewed frame
		c.uploadButton.performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
		assertTrue(c.isFinishing());
		// The caller gets the reviewed frame at preview width, not the HD picture.
		assertEquals(CameraCommon.previewWidth, BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size()).getWidth());
	}

	@Test
	public void selfTimerCountsDownAndShoots() {
		// Gives every media source a 100 ms length and no preparation delay, so the timer's sounds
		// can play under the shadow player.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
		CozyCamera c = launch().get();
		c.timerButton.performClick();
		View p = popup();
		p.findViewById(R.id.BtnSoundSwitch).performClick();
		assertTrue(CameraCommon.soundEnabled);
		for (int i = 0; i < 3; i++)
			p.findViewById(R.id.BtnTimerSec).performClick(); // 5 -> 10 -> 15 -> 2
		assertEquals(2, CameraCommon.timerSeconds);
		SeekBar bar = p.findViewById(R.id.seekBarBurst);
		// The seek bar's progress is the burst count minus one, so progress 4 shows 5.
		assertEquals(CameraCommon.burstNum - 1, bar.getProgress());
		bar.setProgress(4);
		assertEquals("5", ((TextView) p.findViewById(R.id.textViewBurst)).getText().toString());

		// Start shows the full count and lowers it once a second. At zero the label hides and
		// capture begins with one callback buffer queued.
		p.findViewById(R.id.BtnTimerStart).performClick();
		idle();
		assertEquals("2", c.countDownLabel.getText().toString());
		later(1000);
		assertEquals("1", c.countDownLabel.getText().toString());
		later(1000);
		assertEquals(View.GONE, c.countDownLabel.getVisibility());
		assertTrue(c.capturing);
		assertEquals(1, shadowOf(c.cameraHolder.camera).getAddedCallbackBuffers().size());

		// A long press switches to timer mode, which hides the burst button.
		c.timerButton.performLongClick();
		assertTrue(c.timerMode);
		assertEquals(View.GONE, c.burstButton.getVisibility());
	}

	@Test
	public void zoomExposureFocusAndTorch() {
		CozyCamera c = launch().get();
		// a tap focuses
		touch(c.focusButton, MotionEvent.ACTION_DOWN);
		ShadowCamera cam = shadowOf(c.cameraHolder.camera);
		assertTrue(cam.hasRequestedAutoFocus());
		// Idling delivers the shadow's auto-focus result, which shows the good-focus ring and
		// clears focusing.
		idle();
		assertEquals(R.drawable.img_good_focus, iconOf(c.focusImage));
		assertFalse(c.focusing);
		// a control touched while focusing only ends the focus, without stalling the screen
		c.focusing = true;
		long start = System.nanoTime();
		touch(c.gridButton, MotionEvent.ACTION_DOWN);
		touch(c.gridButton, MotionEvent.ACTION_MOVE);
		// Even with focusing set, the touch returns within half a second and the grid stays off.
		assertTrue(System.nanoTime() - start < 500_000_000L);
		assertFalse(c.focusing || CameraCommon.showGrid);
		ShadowChoreographer.setPaused(true); // animation frames don't move the clock
		later(500); // the ring fades out, then hides
		assertEquals(View.VISIBLE, c.focusImage.getVisibility());
		assertTrue(c.focusImage.getAnimation() instanceof AlphaAnimation);
		later(300);
		assertEquals(View.GONE, c.focusImage.getVisibility());

		c.focusTypeButton.performClick();
		// One click on the focus-type button turns auto focus off.
		assertFalse(CameraCommon.autoFocus);
		assertEquals(R.drawable.img_btn_manual_focus, iconOf(c.focusTypeButton));
		idle();

		// pinch on the preview area
		MotionEvent.PointerProperties[] pp = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		pp[1].id = 1;
		MotionEvent.PointerCoords[] pc = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		pc[1].x = 10;
		// ACTION_POINTER_DOWN with index 1 shifted left by 8 marks the second pointer going down,
		// 10 pixels from the first.
		c.focusButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
		// Spreading the fingers by half the screen width puts the zoom bar at 50 and the camera
		// zoom at 15. A zoom-in key then raises the zoom to 21.
		pc[1].x = 10 + c.common.screenSize.x / 2;
		c.focusButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
		assertEquals(50, c.zoomBar.getProgress());
		assertEquals(15, params(c).getZoom());
		c.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ZOOM_IN));
		assertEquals(21, params(c).getZoom());

		c.exposureBar.setProgress(100);
		// A full exposure bar gives compensation 6.
		assertEquals(6, params(c).getExposureCompensation());

		c.flashlightButton.performClick();
		assertEquals("torch", params(c).getFlashMode());
		assertEquals(R.drawable.img_btn_light_on, iconOf(c.flashlightButton));
		// The volume-down key turns the torch off again.
		c.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals("off", params(c).getFlashMode());
	}

	@Test
	public void switchBrightnessGridDelayAndOptionTray() {
		backAndFrontCameras();
		CozyCamera c = launch().get();

		int[] bright = { R.drawable.img_btn_bright_mid, R.drawable.img_btn_bright_low, R.drawable.img_btn_bright_user, R.drawable.img_btn_bright_full };
		// Screen brightness after each step: mid, low, user and full.
		float[] level = { 0.6f, 0.2f, -0.5f, 1.0f };
		for (int i = 0; i < 4; i++) {
			c.brightButton.performClick();
			assertEquals(bright[i], iconOf(c.brightButton));
			assertEquals(level[i], c.getWindow().getAttributes().screenBrightness, 0.001f);
		}
		int[] delay = { R.drawable.img_btn_delay_normal, R.drawable.img_btn_delay_slow, R.drawable.img_btn_delay_burst };
		// Each delay step shows its own toast, and after three steps burstDelay is 0.
		int[] toast = { R.string.strFastShot, R.string.strNormalShot, R.string.strBurstShot };
		for (int i = 0; i < 3; i++) {
			c.delayButton.performClick();
			assertEquals(delay[i], iconOf(c.delayButton));
			assertEquals(c.getString(toast[i]), ShadowToast.getTextOfLatestToast());
		}
		assertEquals(0, CameraCommon.burstDelay);

		c.optionButton.performClick();
		assertTrue(CameraCommon.optionsOpen);
		assertTrue(c.optionLayout.getVisibility() != View.GONE);
		// With the tray open, touching the grid button gives the focus area a bitmap background.
		touch(c.gridButton, MotionEvent.ACTION_DOWN);
		assertTrue(c.focusButton.getBackground() instanceof BitmapDrawable);

		// The switch builds a new preview surface and puts it first in the layout, with no
		// re-initialisation left pending.
		Object firstSurface = c.previewSurface;
		c.switchButton.performClick();
		idle();
		assertTrue(CameraCommon.frontCamera);
		assertEquals(1, CameraCommon.cameraId);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(c.previewSurface != firstSurface && c.surfaceLayout.getChildAt(0) == c.previewSurface);
		assertFalse(c.needsReinit);

		// The option tray closes itself within 5 seconds of opening.
		later(5000); // the tray closes by itself
		assertEquals(View.GONE, c.optionLayout.getVisibility());
		assertFalse(CameraCommon.optionsOpen);
	}

	@Test
	public void sceneEffectAndSettingsPopups() {
		CozyCamera c = launch().get();
		c.effectButton.performLongClick();
		ListView modes = popup().findViewById(R.id.listViewModes);
		// Item 1 of the scene list sets the night scene, resets the colour effect to none and
		// closes the popup. Picking an effect likewise resets the scene to auto.
		modes.performItemClick(null, 1, 1);
		idle();
		assertEquals("night", params(c).getSceneMode());
		assertEquals("none", params(c).getColorEffect());
		assertNull(popup());

		c.effectButton.performClick();
		ListView effects = popup().findViewById(R.id.listViewEffects);
		effects.performItemClick(null, 2, 2);
		idle();
		assertEquals("sepia", params(c).getColorEffect());
		assertEquals("auto", params(c).getSceneMode());

		c.optionButton.performClick();
		c.settingsButton.performClick();
		View p = popup();
		// With no external card, the storage button falls back to internal storage and shows a
		// toast.
		p.findViewById(R.id.BtnStorage).performClick();
		assertEquals(c.getString(R.string.strNoExtSD), ShadowToast.getTextOfLatestToast());
		assertTrue(CameraCommon.internalStorage);
		// This turns the volume-up key from HD picture to flashlight, and the collage button then
		// steps its label to 3x3.
		p.findViewById(R.id.BtnVolumeUp).performClick();
		assertFalse(CameraCommon.hdVolumeUp);
		assertEquals(c.getString(R.string.strFlashlight), ((Button) p.findViewById(R.id.BtnVolumeUp)).getText().toString());
		p.findViewById(R.id.BtnCollage).performClick();
		assertEquals(c.getString(R.string.str3x3), ((Button) p.findViewById(R.id.BtnCollage)).getText().toString());
		// the volume-down key now takes the HD picture
		c.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		idle();
		assertEquals(1, photos().length);
	}

	@Test
	public void popupsCloseOnBackAndAfterTheirTimeout() {
		CozyCamera c = launch().get();
		c.effectButton.performClick();
		later(4900);
		assertNotNull(popup());
		later(200);
		assertNull(popup());

		c.effectButton.performLongClick();
		pressBack();
		assertNull(popup());
		c.optionButton.performClick();
		c.shutterModeButton.performClick();
		later(5100); // back took the scene popup's timeout with it
		assertNotNull(popup());
		pressBack();
		assertNull(popup());

		// back on the timer popup brings the hidden controls back
		c.timerButton.performClick();
		assertFalse(CameraCommon.controlsShown);
		pressBack();
		idle();
		assertNull(popup());
		assertTrue(CameraCommon.controlsShown);
		assertEquals(View.VISIBLE, c.burstButton.getVisibility());
	}

	@Test
	public void settingsOpenThePreviewSizeAndSaveModePopups() {
		CozyCamera c = launch().get();
		c.optionButton.performClick();
		c.settingsButton.performClick();
		// Choosing the auto-save radio button sets autoSave and closes the popup.
		popup().findViewById(R.id.BtnAutoSave).performClick();
		popup().findViewById(R.id.radioAutoSave).performClick();
		assertTrue(CameraCommon.autoSave);
		assertNull(popup());

		c.settingsButton.performClick();
		popup().findViewById(R.id.BtnPreviewSize).performClick();
		ListView sizes = popup().findViewById(R.id.listViewPreviewSizes);
		// Picks the last listed size. That size becomes the camera's preview size, and its label
		// starts with "W x H ".
		String last = (String) sizes.getAdapter().getItem(sizes.getCount() - 1);
		sizes.performItemClick(null, sizes.getCount() - 1, 0);
		idle();
		assertTrue(CameraCommon.manualPreviewSize);
		Camera.Size size = params(c).getPreviewSize();
		assertTrue(last.startsWith(size.width + " x " + size.height + " "));
	}

	@Test
	public void helpPopupLicenceStoreLinksAndFirstRunHelp() {
		CozyCamera c = launch().get();
		// first run: the help shows once and closes with OK
		View first = popup();
		assertNotNull(first.findViewById(R.id.BtnOk));
		first.findViewById(R.id.BtnOk).performClick();
		assertNull(popup());
		assertFalse(CameraCommon.needFirstHelp);

		ShadowActivity sa = shadowOf(c);
		// Rate and Plus open store pages. Contact sends a chooser that wraps an ACTION_SEND
		// intent, so its check looks inside EXTRA_INTENT.
		String[] expect = { "market://details?id=com.zalvora.fastcamera", null, "market://details?id=com.zalvora.fastcameraPlus" };
		int[] buttons = { R.id.BtnRateIt, R.id.BtnContact, R.id.BtnPlus };
		for (int i = 0; i < 3; i++) {
			c.helpButton.performClick();
			View p = popup();
			TextView license = p.findViewById(R.id.textLicense);
			// The licence text stays hidden until its button is pressed, and each link button
			// closes the help popup.
			assertEquals(View.GONE, license.getVisibility());
			p.findViewById(R.id.btnLicense).performClick();
			assertEquals(View.VISIBLE, license.getVisibility());
			assertTrue(license.getText().length() > 0);
			p.findViewById(buttons[i]).performClick();
			assertNull(popup());
			Intent sent = sa.getNextStartedActivity();
			if (expect[i] != null)
				assertEquals(expect[i], sent.getDataString());
			else
				assertEquals(Intent.ACTION_SEND, ((Intent) sent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		}
		// Rate sets gaveStar, and none of the links finishes the camera.
		assertTrue(CameraCommon.gaveStar);
		assertFalse(c.isFinishing());
	}

	/** Back as a device delivers it: to the focused window on top, the popup's own. */
	static void pressBack() {
		// Idles first so a popup still being shown has its window up. The down and up events are
		// injected so they reach the popup's window rather than the activity.
		idle();
		UiAutomation device = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().getUiAutomation();
		device.injectInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK), true);
		device.injectInputEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK), true);
	}

	static void back(CozyCamera c) {
		// Dispatches straight to the activity and skips any popup window.
		c.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		c.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void secondBackWithinTwoSecondsExits() {
		CozyCamera c = launch().get();
		// A run count of 0 keeps the exit dialogs away, so back only asks and then exits.
		CameraCommon.runCount = 0;
		back(c);
		assertEquals(c.getString(R.string.strWantFinish), ShadowToast.getTextOfLatestToast());
		// This is past the 2-second window, so the next back counts as a first press again.
		later(2100);
		back(c); // too late: asks again
		assertFalse(c.isFinishing());
		back(c);
		assertTrue(c.isFinishing());
	}

	@Test
	public void backStillWorksAfterTheCameraRefusedAZoom() {
		CozyCamera c = launch().get();
		// The shadow camera throws on this zoom, and the activity must still handle keys
		// afterwards.
		CameraStartTest.DeviceCamera.failing = true;
		try {
			c.zoomBar.setProgress(50);
		} finally {
			CameraStartTest.DeviceCamera.failing = false;
		}
		back(c);
		assertEquals(c.getString(R.string.strWantFinish), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void exitCounterShowsPurchaseAndRatingDialogs() {
		CozyCamera c = launch().get();
		// At run count 11, a second back shows the Plus offer instead of exiting. The offer can't
		// be dismissed for 2 seconds, and its negative button exits.
		CameraCommon.runCount = 11;
		back(c);
		back(c);
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(c.getString(R.string.strBuyPlus), shadowOf(d).getMessage().toString());
		assertFalse(shadowOf(d).isCancelable());
		later(2000);
		assertTrue(shadowOf(d).isCancelable());
		assertFalse(c.isFinishing());
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(c.isFinishing());

		c = launch().get();
		// At run count 7 with no rating yet, the second back asks for a rating. Yes records
		// gaveStar, opens the store page and exits.
		CameraCommon.runCount = 7;
		CameraCommon.gaveStar = false;
		back(c);
		back(c);
		d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(c.getString(R.string.strGiveRatingQuestion), shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(CameraCommon.gaveStar);
		assertEquals("market://details?id=com.zalvora.fastcamera", shadowOf(c).getNextStartedActivity().getDataString());
		assertTrue(c.isFinishing());
	}

	@Test
	@Config(shadows = BrokenCamera.class)
	public void cameraThatFailsToOpenShowsErrorDialogUntilAnswered() {
		CozyCamera c = launch().get();
		// The open failure shows a dialog that keeps the activity alive until answered. Its
		// neutral button sends a chooser and its positive button exits.
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertFalse(c.isFinishing());
		d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(c).getNextStartedActivity().getAction());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(c.isFinishing());
	}

	@Implements(Camera.class)
	public static class BrokenCamera extends CameraStartTest.DeviceCamera {
		@Implementation
		protected static Camera open(int id) {
			// Every open throws, so the activity never gets a camera.
			throw new RuntimeException("camera in use");
		}
	}

	@Test
	public void optionsMenuOpensStoreLinksAndIgnoresAMissingStore() {
		CozyCamera c = launch().get();
		ShadowActivity sa = shadowOf(c);
		String[] ids = { "com.zalvora.fastcameraPlus", "com.zalvora.CozyMag", "com.zalvora.Mirror4Selfie" };
		for (int i = 0; i < 3; i++) {
			// Menu items 1 to 3 each open the store page for a different app id.
			sa.clickMenuItem(i + 1);
			assertEquals("market://details?id=" + ids[i], sa.getNextStartedActivity().getDataString());
		}
		// From here on, starting an activity that nothing resolves fails, as on a device without a
		// store app. Item 1 must then start nothing and not crash.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		sa.clickMenuItem(1);
		assertNull(sa.getNextStartedActivity());
	}
}
