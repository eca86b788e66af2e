package com.zalvora.fastcamera;

import android.view.View;
import android.widget.AdapterView;

/**
 * Picks a scene mode from previewSurface.modes. position must follow the list's order.
 */
class ListItemSelectListener implements AdapterView.OnItemClickListener {
	final CozyCamera camera;

	ListItemSelectListener(CozyCamera camera) {
		this.camera = camera;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Set before message 24 is sent, so the handler sees the chosen mode.
		this.camera.common.sceneMode = this.camera.previewSurface.modes.get(position);
		this.camera.handler.sendEmptyMessage(24);
		try {
			this.camera.optionPopup.dismiss();
		} catch (IllegalArgumentException e) {
		}
	}
}
