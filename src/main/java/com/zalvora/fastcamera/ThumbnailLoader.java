/*
 * Reloads every pending file into the shared bitmap slots, rotating each by the owner's rotation.
 * It reports progress to the owner's handler after each file, then posts the final cleanup.
 */
package com.zalvora.fastcamera;

import android.graphics.Bitmap;
import android.os.Message;

class ThumbnailLoader implements Runnable {

	final GIFCreatorFromFiles owner;

	ThumbnailLoader(GIFCreatorFromFiles owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		for (int i = 0; i < GIFCreatorFromFiles.session.pendingFiles.size(); i++) {
			if (CameraCommon.bitmapSlots[i] != null) {
				CameraCommon.bitmapSlots[i].recycle();
				CameraCommon.bitmapSlots[i] = null;
			}
			Bitmap bmp = CameraCommon.decodeScaledBitmap(CameraCommon.saveDir
					+ "/" + GIFCreatorFromFiles.session.pendingFiles.get(i), 400);
			Bitmap rotated = CameraCommon.rotateBitmap(bmp, owner.rotation);
			CameraCommon.bitmapSlots[i] = rotated;
			if (bmp != null) {
				bmp.recycle();
			}
			Message msg = new Message();
			// arg1 counts the files left, including this one; with 5 files it goes 5,4,3,2,1.
			msg.arg1 = GIFCreatorFromFiles.session.pendingFiles.size() - i;
			msg.what = 3;
			owner.handler.sendMessage(msg);
		}

		owner.handler.post(new PostLoadRunnable(this));
	}
}
