/*
 * Toggles the licence text in the help popup on each tap.
 */
package com.zalvora.fastcamera;

import android.view.View;
import android.widget.TextView;

/**
 * Shows or hides the licence text in the help popup.
 */
class LicenseClickListener implements View.OnClickListener {
	final CozyCamera camera;
	private final TextView license;

	LicenseClickListener(CozyCamera camera, TextView license) {
		this.camera = camera;
		this.license = license;
	}

	@Override
	public void onClick(View v) {
		// Only VISIBLE hides the text. GONE or INVISIBLE both become VISIBLE. GONE also frees the
		// text's space in the layout.
		if (this.license.getVisibility() == View.VISIBLE)
			this.license.setVisibility(View.GONE);
		else
			this.license.setVisibility(View.VISIBLE);
	}
}
