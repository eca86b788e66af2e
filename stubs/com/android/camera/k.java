// Stand-in for the crop request builder of the android-cropimage library (not served by Maven
// Central), as ToolbarClickListener calls it under its obfuscated names. Cropping itself is done
// by the device's crop app, a host outside this app: this only builds that request, an Intent
// with action com.android.camera.action.CROP, the source image as data, the output Uri as
// MediaStore.EXTRA_OUTPUT and the options as the usual crop extras.
package com.android.camera;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

public class k {
	private final int aspectX;
	private final int aspectY;
	private final int outputX;
	private final int outputY;
	private final Uri saveUri;
	private Uri sourceImage;
	private boolean scale = true;
	private boolean scaleUpIfNeeded = true;
	private int outputQuality = 100;

	public k(int aspectX, int aspectY, int outputX, int outputY, Uri saveUri) {
		this.aspectX = aspectX;
		this.aspectY = aspectY;
		this.outputX = outputX;
		this.outputY = outputY;
		this.saveUri = saveUri;
	}

	/** The image to crop. */
	public k a(Uri sourceImage) {
		this.sourceImage = sourceImage;
		return this;
	}

	/** Whether the crop may be scaled. */
	public k a(boolean scale) {
		this.scale = scale;
		return this;
	}

	/** Whether a small crop is scaled up to the output size. */
	public k b(boolean scaleUpIfNeeded) {
		this.scaleUpIfNeeded = scaleUpIfNeeded;
		return this;
	}

	/** JPEG quality of the result. */
	public k a(int outputQuality) {
		this.outputQuality = outputQuality;
		return this;
	}

	/** The crop request. 0 for aspect or output means free aspect and no output scaling. */
	public Intent a(Context context) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(sourceImage, "image/*");
		intent.putExtra("crop", "true");
		if (aspectX > 0 && aspectY > 0) {
			intent.putExtra("aspectX", aspectX);
			intent.putExtra("aspectY", aspectY);
		}
		if (outputX > 0 && outputY > 0) {
			intent.putExtra("outputX", outputX);
			intent.putExtra("outputY", outputY);
		}
		intent.putExtra("scale", scale);
		intent.putExtra("scaleUpIfNeeded", scaleUpIfNeeded);
		intent.putExtra("outputQuality", outputQuality);
		intent.putExtra("outputFormat", "JPEG");
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, saveUri);
		return intent;
	}
}
