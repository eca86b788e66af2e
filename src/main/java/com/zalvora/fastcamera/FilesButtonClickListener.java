/*
 * Routes taps on the file-based editor's buttons to a GIFCreatorFromFiles. Preview toggles an
 * AnimationThread that is given files.handler and message 7, and direction cycles 0 and 1. Rotate
 * runs RotateFilesFramesTask on a new thread. Save ends any preview, sets the countdown and starts
 * a daemon GifWriterThread. The ad button drops pending message 8 and opens the store page.
 */
package com.zalvora.fastcamera;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

class FilesButtonClickListener implements View.OnClickListener {

    final GIFCreatorFromFiles files;

    FilesButtonClickListener(GIFCreatorFromFiles files) {
        this.files = files;
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.BtnPreview:
                // A non-null previewer means this tap stops it. Clearing the field lets the next
                // tap create a new thread.
                if (files.previewer != null) {
                    files.previewer.waitForStop();
                    files.previewer = null;
                } else {
                files.layoutGallery.setVisibility(View.INVISIBLE);
                files.previewer = new AnimationThread(files);
                // The notify target is registered before start, so it is set before the thread
                // runs.
                files.previewer.setNotifyTarget(files.handler, 7);
                files.previewer.start();
                files.btnPreview.setText(files.getString(R.string.strStop));
            }
            break;
            case R.id.BtnDirection:
                files.direction++;
                // Keeps direction cycling between 0 (forward) and 1 (reverse).
                files.direction = files.direction % 2;
                switch (files.direction) {
                    case 0: //forward
                        files.btnDirection.setImageResource(R.drawable.img_btn_forward);
                        break;
                    case 1: //reverse
                        files.btnDirection.setImageResource(R.drawable.img_btn_reverse);
                        break;
                }
                break;
            case R.id.BtnRotate:
                files.showProgress();
                (new Thread(new RotateFilesFramesTask(this))).start();
                break;
            case R.id.BtnSave:
                // Any preview is ended before saving, so the two threads do not walk the frames at
                // the same time.
                if (files.previewer != null) {
                    files.previewer.waitForStop();
                    files.previewer = null;
                }
                // Countdown estimate: range 0..20 with the skip bar at 1 gives 20 / 2 + 1 = 11 frames.
                files.totalFrames = (files.endFrameIndex - files.startFrameIndex) / (files.skipFramesBar.getProgress() + 1) + 1;
                files.framesDone = 0;
                files.worker = new GifWriterThread(files);
                // As a daemon, the writer does not keep the process alive on its own.
                files.worker.setDaemon(true);
                files.showProgress();
                files.labelCountDown.setText("" + (files.totalFrames - files.framesDone));
                files.labelCountDown.setVisibility(View.VISIBLE);
                files.worker.start();
                break;
            case R.id.BtnAd:
                // Clears pending message 8 before opening the store page. If no app handles the
                // market link, the exception is caught and nothing happens.
                files.handler.removeMessages(8);
                Uri uri = Uri.parse("market://details?id=com.example.promotedapp");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.putExtra("com.android.browser.application_id", files.getPackageName());

                try {
                    files.context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
                break;
        }
    }
}
