/*
 * A surface view that shows the camera preview. It also carries the callbacks that turn preview
 * frames into a single shot or store them as burst frames. setCamera records what the camera
 * supports and attaches the display once the surface exists, and surfaceCreated covers the case
 * where the surface comes later. Focus, torch and live-preview changes go through the CameraHolder
 * set by setHolder, while autoFocus and the display go to the Camera directly. Both callbacks
 * report back through owner.handler: message 3 for a shot, message 4 for a burst frame.
 */
package com.zalvora.fastcamera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zalvora.Common.HImageUtils;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * The view that shows the camera preview. It also holds the preview-frame callbacks of the single
 * shot and of the burst, and what the camera offers (colour effects, scene modes, auto focus).
 */
public class PreviewSurface extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Static, so the last setCamera result applies to every instance. supportsAutoFocus reads it.
	 */
	static boolean autoFocusSupported = false;

	final CozyCamera owner;
	/**
	 * Must be set before setTorch or setLive is called, because neither of them checks for null.
	 */
	CameraHolder cameraHolder;
	public Camera camera;
	boolean frontCamera = false;

	/** Supported colour effects (one list, two names). */
	public List<String> effects;
	/**
	 * Holds the same list reference as effects.
	 */
	public List<String> effectList;
	/** Supported scene modes. */
	public List<String> modes;

	public PreviewSurface(CozyCamera owner) {
		super(owner);
		this.owner = owner;
		getHolder().addCallback(this);
	}

	public static boolean supportsAutoFocus() {
		return autoFocusSupported;
	}

	public void setHolder(CameraHolder holder) {
		cameraHolder = holder;
	}

	public void setCamera(Camera camera) {
		this.camera = camera;
		Camera.Parameters params = camera.getParameters();
		List<String> focusModes = params.getSupportedFocusModes();
		// getSupportedFocusModes may return null, which counts as no autofocus.
		autoFocusSupported = focusModes != null
				&& focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
		effects = params.getSupportedColorEffects();
		effectList = effects;
		// The Camera API returns null for the effect and scene-mode lists when the feature is not
		// supported.
		modes = params.getSupportedSceneModes();
		// The display is attached here only if the surface is already valid. Otherwise
		// surfaceCreated attaches it, so either order works.
		if (getHolder().getSurface() != null && getHolder().getSurface().isValid()) attachDisplay(getHolder());
	}

	public void setFrontCamera(boolean front) {
		frontCamera = front;
	}

	void attachDisplay(SurfaceHolder holder) {
		// Until setCamera runs, camera is null and this call does nothing.
		if (camera == null) return;
		try {
			// A failing setPreviewDisplay is swallowed, and the preview then stays blank.
			camera.setPreviewDisplay(holder);
		} catch (Exception e) {
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		attachDisplay(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/** Starts a focus; with lock the auto-exposure stays locked until CameraHolder.unlock. */
	public void focus(boolean lock, Camera.AutoFocusCallback callback) {
		// The auto-exposure lock is set only with lock, a holder and device support. focusLocked
		// records that the lock was set.
		if (lock && cameraHolder != null) {
			Camera.Parameters params = cameraHolder.getParameters();
			if (params.isAutoExposureLockSupported()) {
				params.setAutoExposureLock(true);
				cameraHolder.setParameters(params);
				cameraHolder.focusLocked = true;
			}
		}
		// This call uses the Camera directly, so setCamera must have run first.
		camera.autoFocus(callback);
	}

	public void setTorch(boolean on) {
		Camera.Parameters params = cameraHolder.getParameters();
		// on selects torch mode and off switches the flash off, replacing whatever flash mode was
		// set before.
		params.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
		cameraHolder.setParameters(params);
	}

	/** With false the view keeps the last frame instead of the live preview. */
	public void setLive(boolean live) {
		if (live) cameraHolder.startPreview();
		else cameraHolder.stopPreview();
	}

	/**
	 * One frame for the single shot: it is converted into bitmapCache, stamped, and message 3
	 * shows or saves it.
	 */
	public Camera.PreviewCallback singleCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera cam) {
			// The frame is converted into the preallocated bitmapCache. Without it, or without
			// data, the frame is dropped.
			Bitmap target = CameraCommon.bitmapCache;
			if (data == null || target == null) return;
			try {
				if (CameraCommon.nativeLoaded) {
					// The image is mirrored only for the front camera, when the device has one
					// camera or the active id is 1.
					boolean mirror = frontCamera && (!CameraCommon.multiCamera || CameraCommon.cameraId == 1);
					HImageUtils.YUV2RGBHV(target, data, mirror, false);
				} else {
					// The fallback goes through JPEG: NV21 is compressed at quality 90, decoded,
					// and its pixels are copied into the target. The target is taken to have the
					// preview size.
					int w = target.getWidth(), h = target.getHeight();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					new YuvImage(data, ImageFormat.NV21, w, h, null).compressToJpeg(new Rect(0, 0, w, h), 90, out);
					Bitmap decoded = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
					if (decoded == null) return;
					// This array holds one int per pixel, so a 640x480 frame needs 307200 ints.
					int[] pixels = new int[w * h];
					decoded.getPixels(pixels, 0, w, 0, 0, w, h);
					target.setPixels(pixels, 0, w, 0, 0, w, h);
					decoded.recycle();
				}
			} catch (Throwable t) {
				return;
			}
			CameraCommon.currentPhotoInfo.setOrientation(CameraCommon.orientationMode);
			CameraCommon.currentPhotoInfo.prepare();
			owner.handler.sendEmptyMessage(3);
		}
	};

	/**
	 * One burst frame: it lands in frameData[frameCounter] (copied there when the camera handed
	 * over another array) and is stamped; the watchdog (message 15) is cancelled and message 4
	 * counts the frame down (burstFramesLeft) and goes on through handleShutter.
	 */
	public Camera.PreviewCallback burstCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera cam) {
			// A negative frameCounter means there is no slot to fill.
			int index = CameraCommon.frameCounter;
			if (data != null && index >= 0 && CameraCommon.frameData != null) {
				byte[] slot = CameraCommon.frameData[index];
				// No copy is needed when the camera filled the slot array itself. Otherwise at
				// most the shorter length is copied.
				if (slot != data && slot != null)
					System.arraycopy(data, 0, slot, 0, Math.min(slot.length, data.length));
				if (CameraCommon.frameInfos[index] != null) {
					CameraCommon.frameInfos[index].setOrientation(CameraCommon.orientationMode);
					CameraCommon.frameInfos[index].prepare();
				}
			}
			// Messages 15 and 4 are sent even for a frame that was not stored, so the burst keeps
			// going.
			owner.handler.removeMessages(15);
			owner.handler.sendEmptyMessage(4);
		}
	};
}
