/*
 * Routes taps on the buffer editor's buttons to actions on the shared GIFCreatorFromBuffer.
 * Preview toggles a PreviewThread, direction cycles a mode that the preview and save threads read,
 * rotate runs RotateFramesTask on a new thread, and save stops any preview before it starts a
 * GifSaveThread. The threads report back through creator.handler: message 7 ends a preview, and
 * messages 5 and 4 end a save.
 */
package com.zalvora.fastcamera;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

class BufferButtonClickListener implements View.OnClickListener {

    /**
     * RotateFramesTask and NotifyAdapterRunnable reach the creator through this field.
     */
    final GIFCreatorFromBuffer creator;

    BufferButtonClickListener(GIFCreatorFromBuffer gifCreator) {
        creator = gifCreator;
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.BtnPreview:
                // A running preview means this tap is Stop. stopAndWait can block for up to about
                // one second, and the field is then cleared so the next tap starts a new thread.
                if (creator.previewer != null) {
                    creator.previewer.stopAndWait();
                    creator.previewer = null;
                } else {
                // The gallery stays hidden while the preview plays. Message 7 from the thread
                // brings it back and restores the button text.
                creator.layoutGallery.setVisibility(View.INVISIBLE);
                creator.previewer = new PreviewThread(creator);
                creator.previewer.setCompletionMessage(creator.handler, 7);
                creator.previewer.start();
                creator.btnPreview.setText(creator.getString(R.string.strStop));
            }
            break;
            case R.id.BtnDirection:
                creator.direction++;
                // Keeps direction cycling between 0 (forward) and 1 (reverse).
                creator.direction = creator.direction % 2;
                switch (creator.direction) {
                    case 0: //forward
                        creator.btnDirection.setImageResource(R.drawable.img_btn_forward);
                        break;
                    case 1: //reverse
                        creator.btnDirection.setImageResource(R.drawable.img_btn_reverse);
                        break;
                }
                break;
            case R.id.BtnRotate:
                // Progress stays visible until NotifyAdapterRunnable hides it. RotateFramesTask
                // posts that runnable back to the UI thread after its rotate loop ends.
                creator.showProgress();
                (new Thread(new RotateFramesTask(this))).start();
                break;
            case R.id.BtnSave:
                // The preview is stopped first so it does not play frames while they are being
                // encoded.
                if (creator.previewer != null) {
                    creator.previewer.stopAndWait();
                    creator.previewer = null;
                }
                // Countdown estimate: range 10..40 with the skip bar at 2 gives 30 / 3 + 1 = 11
                // frames, both ends included.
                creator.totalFrames = (creator.endFrameIndex - creator.startFrameIndex) / (creator.skipFramesBar.getProgress() + 1) + 1;
                creator.framesDone = 0;
                creator.worker = new GifSaveThread(creator);
                // As a daemon thread, the save does not keep the process alive on its own.
                creator.worker.setDaemon(true);
                creator.showProgress();
                creator.labelCountDown.setText("" + (creator.totalFrames - creator.framesDone));
                creator.labelCountDown.setVisibility(View.VISIBLE);
                creator.worker.start();
                break;
            case R.id.BtnAd:
                // Drops any pending message 8, which would show the ad. If no app handles the
                // market link, the exception is swallowed and the tap does nothing.
                creator.handler.removeMessages(8);
                Uri uri = Uri.parse("market://details?id=com.example.promotedapp");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.putExtra("com.android.browser.application_id", creator.getPackageName());

                try {
                    creator.context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
                break;
        }
    }
}
