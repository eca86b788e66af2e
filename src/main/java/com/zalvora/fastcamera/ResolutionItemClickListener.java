package com.zalvora.fastcamera;

import android.view.View;
import android.widget.AdapterView;

/**
 * width and height are the size in use when the list was built. position must index
 * common.previewSizes.
 */
class ResolutionItemClickListener implements AdapterView.OnItemClickListener {
	private final int width;
	private final int height;
	final CozyCamera camera;

	ResolutionItemClickListener(CozyCamera camera, int width, int height) {
		this.camera = camera;
		this.width = width;
		this.height = height;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The preview restarts only when the chosen size differs; choosing the current size just
		// closes the dialog.
		if (this.width != this.camera.common.previewSizes.get(position).width || this.height != this.camera.common.previewSizes.get(position).height) {
			CameraCommon.previewWidth = this.camera.common.previewSizes.get(position).width;
			CameraCommon.previewHeight = this.camera.common.previewSizes.get(position).height;
			// Saved before the restart so that it reads the new size, which manualPreviewSize keeps.
			CameraCommon.manualPreviewSize = true;
			CameraCommon.saveSettings();
			this.camera.handler.removeMessages(22);
			try {
				this.camera.optionPopup.dismiss();
			} catch (IllegalArgumentException e) {
			}
			this.camera.restartCamera();
		} else {
			this.camera.handler.removeMessages(22);
			try {
				this.camera.optionPopup.dismiss();
			} catch (IllegalArgumentException e) {
			}
		}
	}
}
