/*
 * Holds an orientation code, 1 by default, and a capture time that is set at construction and
 * reset by each prepare call, so prepare belongs at the moment of capture.
 */
package com.zalvora.Common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * What is stamped into a saved photo's EXIF: the orientation code (1, 3, 6 or 8, from the
 * orientation tracker) and the capture time.
 */
public class PhotoInfo {

	private int orientation = 1;
	private Date date = new Date();

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public int getOrientation() {
		return orientation;
	}

	/** Stamps the capture time. */
	public void prepare() {
		date = new Date();
	}

	/** The capture time in EXIF form, yyyy:MM:dd HH:mm:ss. */
	public String getDateTime() {
		// Locale.US keeps the digits ASCII whatever the device locale.
		return new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(date);
	}
}
