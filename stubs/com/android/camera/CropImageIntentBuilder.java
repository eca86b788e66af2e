// Stand-in for the crop request builder of the android-cropimage library (not served by Maven
// Central), as ToolbarClickListener calls it. It hands the request on to
// the served android-crop library (com.soundcloud.android:android-crop), whose CropImageActivity
// crops the source image and writes the chosen part as a JPEG to the output Uri.
package com.android.camera;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.soundcloud.android.crop.Crop;

/**
 * Only the source, save Uri, aspect and output size reach the crop request; the three boolean and
 * quality setters drop their arguments.
 */
public class CropImageIntentBuilder {
	private final int aspectX;
	private final int aspectY;
	private final int outputX;
	private final int outputY;
	private final Uri saveUri;
	private Uri sourceImage;

	public CropImageIntentBuilder(int aspectX, int aspectY, int outputX, int outputY, Uri saveUri) {
		this.aspectX = aspectX;
		this.aspectY = aspectY;
		this.outputX = outputX;
		this.outputY = outputY;
		this.saveUri = saveUri;
	}

	/** The image to crop. */
	public CropImageIntentBuilder setSourceImage(Uri sourceImage) {
		this.sourceImage = sourceImage;
		return this;
	}

	/** Whether the crop may be scaled: the crop screen always scales it to fit the output size. */
	public CropImageIntentBuilder setScale(boolean scale) {
		return this;
	}

	/** Whether a small crop is scaled up: the crop screen never scales one up. */
	public CropImageIntentBuilder setScaleUpIfNeeded(boolean scaleUpIfNeeded) {
		return this;
	}

	/** JPEG quality of the result: the crop screen keeps its own. */
	public CropImageIntentBuilder setOutputQuality(int outputQuality) {
		return this;
	}

	/** The crop screen's request. 0 for aspect or output means free aspect and no output size. */
	public Intent getIntent(Context context) {
		Crop crop = Crop.of(sourceImage, saveUri);
		if (aspectX > 0 && aspectY > 0)
			crop = crop.withAspect(aspectX, aspectY);
		if (outputX > 0 && outputY > 0)
			crop = crop.withMaxSize(outputX, outputY);
		return crop.getIntent(context);
	}
}
