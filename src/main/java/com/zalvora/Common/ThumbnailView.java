/*
 * Builds a square thumbnail cell of 60 dp times the screen density (120 px at density 2.0) that
 * fills the square by center crop, inside 2 px of padding.
 */
package com.zalvora.Common;

import android.content.Context;
import android.widget.Gallery;
import android.widget.ImageView;

/**
 * One cell of a thumbnail strip: a square image scaled to fit.
 */
public class ThumbnailView extends ImageView {

	public ThumbnailView(Context context) {
		super(context);
		setScaleType(ImageView.ScaleType.CENTER_CROP);
		int size = (int) (60 * context.getResources().getDisplayMetrics().density);
		setLayoutParams(new Gallery.LayoutParams(size, size));
		setPadding(2, 2, 2, 2);
	}
}
