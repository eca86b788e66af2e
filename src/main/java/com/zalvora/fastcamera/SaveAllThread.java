/*
 * A background saver, reporting to the burst viewer's handler.
 */
package com.zalvora.fastcamera;

/**
 * Saves the burst frames not saved yet, from CameraCommon.lastFrameIndex to the end of
 * convertQueue, as JPEGs (the converter's frameAux) with EXIF and thumbnails. lastFrameIndex
 * advances with each frame, so the viewer's label counts the frames left.
 */
class SaveAllThread extends Thread {
	final BurstShotViewer viewer;

	SaveAllThread(BurstShotViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public void run() {
		// This stays true only if every save succeeds; one failure reports 0 in MSG_SAVE_DONE.
		boolean saved = true;
		while (CameraCommon.lastFrameIndex < CameraCommon.convertQueue.size()) {
			int pos = CameraCommon.lastFrameIndex;
			// frameAux is indexed by queue position, while frameInfos is indexed by the ring slot
			// that convertQueue.getIndex maps that position to.
			if (CameraCommon.saveBytesWithExif(CameraCommon.saveDir, CameraCommon.thumbDir, CameraCommon.frameAux[pos],
					CameraCommon.frameInfos[CameraCommon.convertQueue.getIndex(pos)]) == null)
				saved = false;
			// The index is advanced after each frame, so a later run starts at the first unsaved
			// frame.
			CameraCommon.lastFrameIndex = pos + 1;
			// With 5 queued frames, finishing position 2 sets lastFrameIndex to 3 and sends arg1
			// 2.
			viewer.handler.obtainMessage(BurstShotViewer.MSG_COUNT_DOWN,
					CameraCommon.convertQueue.size() - CameraCommon.lastFrameIndex, 0).sendToTarget();
		}
		// The thread itself travels as obj, so the handler can tell which job finished.
		viewer.handler.obtainMessage(BurstShotViewer.MSG_SAVE_DONE, saved ? 1 : 0, 0, this).sendToTarget();
	}
}
