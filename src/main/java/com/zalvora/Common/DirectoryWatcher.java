/*
 * Mirrors changes in an image folder into its thumbnail folder through an Android FileObserver
 * that reacts to deletions, moves and finished writes. Only one observer is active at a time, and
 * it stays active until stop is called.
 */
package com.zalvora.Common;

import android.os.FileObserver;

import com.zalvora.fastcamera.CameraCommon;

import java.io.File;

/**
 * While started, keeps the thumbnail folder in step with the image folder: a thumbnail goes when
 * its image is deleted or moved away, and is made when an image is written or moved in.
 */
public class DirectoryWatcher {

	// Held statically so the observer is not collected while it watches.
	static FileObserver observer;

	public static synchronized void start(final String imageDir, final String thumbDir) {
		// Any earlier observer is stopped first, so that events are never handled twice.
		stop();
		observer = new FileObserver(imageDir, FileObserver.DELETE | FileObserver.MOVED_FROM
				| FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO) {
			@Override
			public void onEvent(int event, String name) {
				// Events without a name and hidden dot-files are ignored.
				if (name == null || name.startsWith(".")) {
					return;
				}
				// A delete or a move out removes the matching thumbnail; a finished write or a
				// move in makes a new one.
				if ((event & (FileObserver.DELETE | FileObserver.MOVED_FROM)) != 0) {
					new File(thumbDir, name).delete();
				} else {
					CameraCommon.compressAndCopy(imageDir, name, thumbDir);
				}
			}
		};
		observer.startWatching();
	}

	public static synchronized void stop() {
		if (observer != null) {
			observer.stopWatching();
			observer = null;
		}
	}
}
