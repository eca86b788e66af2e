/*
 * Wraps one android.hardware.Camera: open picks a camera id by facing after releasing any camera
 * held before, prepare and the setters change parameters by reading getParameters, editing and
 * writing back, and release frees the camera. Every write goes through setParameters, which
 * swallows RuntimeException, so a rejected change leaves the camera as it was with no error. Every
 * method but open and release needs an open camera, since getParameters reads camera directly.
 * cameraOpened is static and follows the last open or release of any holder.
 */
package com.zalvora.fastcamera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;

import java.util.List;

/**
 * Owns the opened android.hardware.Camera: opens it by facing, chooses and applies the preview
 * size and parameters, and records what the camera can do in CameraCommon.
 */
public class CameraHolder {

	public static boolean cameraOpened = false;

	public Camera camera = null;
	public Camera.Size previewSize = null;
	/** Set while a focus holds the auto-exposure lock; unlock releases it. */
	boolean focusLocked = false;

	Context context;

	public CameraHolder(Context context) {
		this.context = context;
	}

	/**
	 * Opens the camera with the given facing (CameraInfo.CAMERA_FACING_*), or the first camera
	 * when none reports that facing.
	 */
	public boolean open(CozyCamera owner, int facing) {
		release();
		int count = Camera.getNumberOfCameras();
		int id = 0;
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < count; i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				id = i;
				break;
			}
		}
		camera = Camera.open(id);
		if (camera == null) return false;

		// On success the id and whether the device has more than one camera are recorded in
		// CameraCommon.
		CameraCommon.cameraId = id;
		CameraCommon.multiCamera = count > 1;
		cameraOpened = true;
		return true;
	}

	public List<Camera.Size> getPreviewSizes() {
		return getParameters().getSupportedPreviewSizes();
	}

	/**
	 * The size that fits the landscape screen (x the long side) with the aspect ratio nearest the
	 * screen's, the largest of those; null if no size fits.
	 */
	public Camera.Size chooseBestSize(Point screen, List<Camera.Size> sizes) {
		if (sizes == null || screen == null || screen.x <= 0 || screen.y <= 0) return null;
		// Example: a 1920x1080 screen has ratio 1.78; of 1920x1080, 1280x720, 1440x1080 and
		// 2560x1440, the last is too big, the first two match exactly and 1440x1080 (ratio 1.33)
		// is 0.44 off, so bestDiff is 0 and 1920x1080 wins by area.
		double screenRatio = (double) screen.x / screen.y;
		double bestDiff = Double.MAX_VALUE;
		for (Camera.Size s : sizes) {
			if (s.width <= screen.x && s.height <= screen.y)
				bestDiff = Math.min(bestDiff, Math.abs((double) s.width / s.height - screenRatio));
		}
		Camera.Size best = null;
		for (Camera.Size s : sizes) {
			if (s.width > screen.x || s.height > screen.y) continue;
			// Sizes within 0.01 of the best gap also qualify; among them the largest area wins,
			// and an equal area keeps the earlier size.
			if (Math.abs((double) s.width / s.height - screenRatio) > bestDiff + 0.01) continue;
			if (best == null || s.width * s.height > best.width * best.height) best = s;
		}
		return best;
	}

	public void setPreviewSize(int width, int height) {
		Camera.Parameters params = getParameters();
		params.setPreviewSize(width, height);
		setParameters(params);
		// The size is read back instead of taken from the arguments, since a rejected
		// setParameters leaves the old size in place.
		previewSize = getParameters().getPreviewSize();
	}

	/**
	 * Applies an NV21 preview and a focus mode, and records the capabilities the screen reads:
	 * zoom (zoomSupported), an exposure range (exposureSupported) and a torch (torchSupported).
	 */
	public void prepare() {
		Camera.Parameters params = getParameters();
		params.setPreviewFormat(ImageFormat.NV21);
		// When pickSupportedValue yields null, the focus mode is left unchanged.
		String focus = CameraCommon.pickSupportedValue(params.getSupportedFocusModes(),
				Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_MACRO,
				Camera.Parameters.FOCUS_MODE_FIXED, Camera.Parameters.FOCUS_MODE_INFINITY);
		if (focus != null) params.setFocusMode(focus);

		CameraCommon.zoomSupported = params.isZoomSupported();
		// Both bounds are 0 on a camera without exposure compensation, so equal bounds mean no
		// compensation.
		CameraCommon.exposureSupported = params.getMinExposureCompensation() != params.getMaxExposureCompensation();
		List<String> flashModes = params.getSupportedFlashModes();
		// getSupportedFlashModes returns null on a camera without flash, hence the null check.
		CameraCommon.torchSupported = flashModes != null
				&& flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
		setParameters(params);
	}

	public void setAutoFlash(boolean auto) {
		Camera.Parameters params = getParameters();
		String mode = auto ? Camera.Parameters.FLASH_MODE_AUTO : Camera.Parameters.FLASH_MODE_OFF;
		List<String> flashModes = params.getSupportedFlashModes();
		if (flashModes != null && flashModes.contains(mode)) {
			params.setFlashMode(mode);
			setParameters(params);
		}
	}

	/** Nothing to do: CameraCommon allocates the burst buffers, one per frame slot. */
	public void configureBuffers(int bytes, Camera.Size size) {
	}

	public String getFocusMode() {
		return getParameters().getFocusMode();
	}

	public int getMaxZoom() {
		return getParameters().getMaxZoom();
	}

	public Camera.Parameters getParameters() {
		return camera.getParameters();
	}

	public void setParameters(Camera.Parameters params) {
		try {
			camera.setParameters(params);
		} catch (RuntimeException e) {
		}
	}

	public void setSceneMode(String mode) {
		Camera.Parameters params = getParameters();
		params.setSceneMode(mode);
		setParameters(params);
	}

	public void setEffect(String effect) {
		Camera.Parameters params = getParameters();
		params.setColorEffect(effect);
		setParameters(params);
	}

	public void startPreview() {
		try {
			camera.startPreview();
		} catch (RuntimeException e) {
		}
	}

	public void stopPreview() {
		try {
			camera.stopPreview();
		} catch (RuntimeException e) {
		}
	}

	/** Releases the auto-exposure lock a focus took. */
	public void unlock() {
		// Does nothing unless a lock is recorded and a camera is held; the flag is cleared before
		// the write, so a failed write is not retried.
		if (!focusLocked || camera == null) return;
		focusLocked = false;
		Camera.Parameters params = getParameters();
		params.setAutoExposureLock(false);
		setParameters(params);
	}

	public void release() {
		if (camera != null) {
			// Errors from the camera are ignored here so that camera and cameraOpened are still
			// reset below.
			try {
				camera.stopPreview();
				camera.setPreviewCallback(null);
				camera.release();
			} catch (RuntimeException e) {
			}
		}
		camera = null;
		cameraOpened = false;
	}
}
