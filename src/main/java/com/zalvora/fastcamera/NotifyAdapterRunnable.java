/*
 * Runs on the UI thread after RotateFramesTask has finished its rotate loop. It refreshes the
 * gallery, resets currentImage to -1 and hides the progress shown when rotation began.
 */
package com.zalvora.fastcamera;

import android.widget.BaseAdapter;

class NotifyAdapterRunnable implements Runnable {

    final RotateFramesTask rotateTask;

    NotifyAdapterRunnable(RotateFramesTask task) {
        rotateTask = task;
    }

    public void run() {
        ((BaseAdapter) rotateTask.clickListener.creator.galleryAdapter).notifyDataSetChanged();
        rotateTask.clickListener.creator.currentImage = -1;
        rotateTask.clickListener.creator.hideProgress();
    }
}
