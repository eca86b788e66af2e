/*
 * Turns integer message codes posted to the camera activity into UI and camera actions. It reads
 * and writes shared burst, timer and capture state in CameraCommon static fields and calls back
 * into the activity. Several cases post further messages to camera.handler and so form chains: 1
 * posts autofocus (6) after 500 ms, 3 posts the gallery pulse (14), 4 and 22 can post 17 to
 * restore the controls, 27 reposts itself each second and then posts 28, and 29 posts its own arg1
 * 1 follow-up. Progress cases take their counts from msg.arg1, and freeze switches the preview to
 * a still of the cached capture.
 */
package com.zalvora.fastcamera;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Toast;

import java.util.Random;

class CameraMessageHandler extends Handler {
    CozyCamera camera;

    public CameraMessageHandler(CozyCamera activity) {
        this.camera = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        // A null camera drops every message. Any Exception thrown inside a case is caught by the
        // outer catch, so a failing step just ends that message; a failed picture call (message 5)
        // also ends its capture, so later captures are still taken.
        if (this.camera != null) {
            try {
                switch (msg.what) {
                    case 0:
                        // Case 0 shows one of five hint strings, each with chance 1/5.
                        switch (new Random().nextInt(5)) {
                            case 0:
                                Toast.makeText(this.camera.context, "<Tip> " + this.camera.getString(R.string.strHint1), Toast.LENGTH_LONG).show();
                                return;
                            case 1:
                                Toast.makeText(this.camera.context, "<Tip> " + this.camera.getString(R.string.strHint2), Toast.LENGTH_LONG).show();
                                return;
                            case 2:
                                Toast.makeText(this.camera.context, "<Tip> " + this.camera.getString(R.string.strHint3), Toast.LENGTH_LONG).show();
                                return;
                            case 3:
                                Toast.makeText(this.camera.context, "<Tip> " + this.camera.getString(R.string.strHint4), Toast.LENGTH_LONG).show();
                                return;
                            case 4:
                                Toast.makeText(this.camera.context, "<Tip> " + this.camera.getString(R.string.strHint5), Toast.LENGTH_LONG).show();
                                return;
                            default:
                                return;
                        }
                    // If the camera fails to open, the front-camera flag is cleared and the
                    // preview size is zeroed and saved. The error dialog stays up, and its buttons
                    // close the screen. The next launch therefore starts without those values.
                    case 1:
                        if (!this.camera.startApp()) {
                            CameraCommon.frontCamera = false;
                            CameraCommon.previewHeight = 0;
                            CameraCommon.previewWidth = 0;
                            CameraCommon.saveSettings();
                            return;
                        }
                        // On success the preview session starts, and autofocus (message 6) follows
                        // 500 ms later.
                        this.camera.startSession();
                        this.camera.updateShutterIcon();
                        this.camera.handler.sendEmptyMessageDelayed(6, 500L);
                        return;
                    case 2:
                        this.camera.exitRequested = false;
                        return;
                    case 3:
                        // A pending freeze takes precedence over showing the capture.
                        if (this.camera.freezeRequested) {
                            freeze();
                            return;
                        }
                        // An auto-save run ends here, so the preview frame requested below is not
                        // continuous.
                        if (CameraCommon.isAutoSaving) {
                            this.camera.isContinuousBurst = false;
                            CameraCommon.isAutoSaving = false;
                        }
                        // The cached capture is shown, the gallery button pulses (message 14) and
                        // the next preview frame is requested. Without a cached bitmap nothing
                        // happens.
                        if (CameraCommon.bitmapCache != null) {
                            this.camera.showCapturedBitmap(CameraCommon.bitmapCache, CameraCommon.currentPhotoInfo);
                            this.camera.handler.sendEmptyMessage(14);
                            this.camera.requestPreviewFrame(this.camera.isContinuousBurst);
                            return;
                        }
                        return;
                    // burstFramesLeft is used as a countdown here. Above 0 it drops by one, 0
                    // becomes -1, and -1 stays -1. For example, 2 goes to 1, then 0, then -1 over
                    // three messages. At the step to -1 with burstStartTime 0, the burst unpauses
                    // and message 17 is posted.
                    case 4:
                        // With a negative burstDelay and the countdown already at -1, the burst
                        // flag is cleared and handleShutter runs without counting.
                        if (CameraCommon.burstDelay < 0 && CameraCommon.burstFramesLeft == -1) {
                            CameraCommon.burstRunning = false;
                            this.camera.handleShutter();
                            return;
                        }
                        if (CameraCommon.burstFramesLeft > 0) {
                            CameraCommon.burstFramesLeft--;
                        } else if (CameraCommon.burstFramesLeft == 0) {
                            CameraCommon.burstFramesLeft = -1;
                            if (this.camera.burstStartTime == 0) {
                                CameraCommon.burstRunning = false;
                                this.camera.handler.sendEmptyMessage(17);
                            }
                        }
                        this.camera.handleShutter();
                        return;
                    case 5:
                        // A capture starts only when none is in progress and the preview is
                        // running. takingPicture stays true until message 25 or the catch below
                        // clears it.
                        if (!this.camera.takingPicture && this.camera.previewRunning) {
                            this.camera.takingPicture = true;
                            // The preview callback is removed before takePicture, so no preview
                            // frames are delivered during the capture.
                            this.camera.cameraHolder.camera.setPreviewCallback(null);
                            this.camera.showLoading();
                            if (CameraCommon.hasFlash) {
                                this.camera.cameraHolder.camera.takePicture(null, this.camera.pictureCallback, this.camera.jpegPictureCallback);
                                return;
                            } else {
                                this.camera.cameraHolder.camera.takePicture(null, this.camera.pictureCallback, this.camera.jpegPictureCallback);
                                return;
                            }
                        }
                        return;
                    case 6:
                        this.camera.autoFocus();
                        return;
                    case 7:
                        // Case 7 refocuses only when autofocus is enabled, then clears focusing.
                        if (CameraCommon.autoFocus) {
                            this.camera.autoFocus();
                            this.camera.focusing = false;
                            return;
                        }
                        return;
                    case 8:
                        this.camera.hideLoading();
                        return;
                    case 9:
                        // Progress is shown against capacity minus one; for example, arg1 12 with
                        // capacity 31 reads "12/30".
                        String preview = msg.arg1 + "/" + (CameraCommon.sourceQueue.capacity() - 1);
                        this.camera.bufferLabel.setText(preview);
                        this.camera.bufferBar.setProgress(msg.arg1);
                        this.camera.countLabel.setText("" + msg.arg1);
                        return;
                    case 10:
                        // Case 10 resets the frame counters and re-enables allocation, then opens
                        // the viewer with CALLED set and no transition animation.
                        CameraCommon.allocEnabled = true;
                        CameraCommon.lastFrameIndex = 0;
                        CameraCommon.totalCount = 0;
                        this.camera.countLabel.setVisibility(View.GONE);
                        Intent viewerIntent = new Intent(this.camera.context, BurstShotViewer.class);
                        if (viewerIntent != null) {
                            viewerIntent.putExtra("CALLED", true);
                            this.camera.startActivity(viewerIntent);
                            this.camera.overridePendingTransition(0, 0);
                        }
                        // The gallery button then shows the newest saved thumbnail.
                        this.camera.galleryButton.setImageBitmap(CameraCommon.loadLatestThumbnail());
                        return;
                    case 11:
                        this.camera.hideLoading();
                        this.camera.countLabel.setVisibility(View.GONE);
                        // Case 11 hides the loading view and opens the GIF creator without a
                        // transition.
                        Intent gifIntent = new Intent(this.camera.context, GIFCreatorFromBuffer.class);
                        if (gifIntent != null) {
                            this.camera.startActivity(gifIntent);
                            this.camera.overridePendingTransition(0, 0);
                        }
                        this.camera.galleryButton.setImageBitmap(CameraCommon.loadLatestThumbnail());
                        return;
                    case 12:
                        this.camera.animateRotation(this.camera.orientation, true);
                        return;
                    case 14:
                        AnimationSet aniSet = new AnimationSet(true);
                        // The thumbnail grows from 70% to full size around its centre in 50 ms.
                        aniSet.addAnimation(new ScaleAnimation(0.7f, 1.0f, 0.7f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
                        aniSet.setDuration(50L);
                        this.camera.galleryButton.startAnimation(aniSet);
                        return;
                    case 15:
                        this.camera.countLabel.setVisibility(View.GONE);
                        // With auto-save on, the source queue is reset and the shutter fires
                        // again, starting another round. Otherwise capture ends, frameCounter
                        // becomes -1 and the controls slide back.
                        if (CameraCommon.autoSave) {
                            CameraCommon.sourceQueue.reset();
                            this.camera.handleShutter();
                            return;
                        }
                        this.camera.capturing = false;
                        CameraCommon.burstRunning = false;
                        CameraCommon.frameCounter = -1;
                        this.camera.slideInControls(CameraCommon.controlsShown);
                        return;
                    case 17:
                        // Only the first message after the screen becomes unavailable does
                        // anything. While controlsShown is true, further 17s are ignored.
                        if (!CameraCommon.controlsShown) {
                            CameraCommon.controlsShown = true;
                            if (CameraCommon.controlsShown) {
                                this.camera.showControls();
                            } else {
                                this.camera.hideControls();
                            }
                            this.camera.burstButton.setEnabled(true);
                            this.camera.burstButton.setVisibility(View.VISIBLE);
                            return;
                        }
                        return;
                    case 18:
                        // Case 18 updates the buffer progress from arg1, shows lastBitmap on the
                        // gallery button and pulses it from 90% over 10 ms.
                        this.camera.bufferLabel.setText(msg.arg1 + "/" + (CameraCommon.sourceQueue.capacity() - 1));
                        this.camera.bufferBar.setProgress(msg.arg1);
                        this.camera.galleryButton.setImageBitmap(CameraCommon.lastBitmap);
                        AnimationSet savedPulse = new AnimationSet(true);
                        savedPulse.addAnimation(new ScaleAnimation(0.9f, 1.0f, 0.9f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
                        savedPulse.setDuration(10L);
                        this.camera.galleryButton.startAnimation(savedPulse);
                        return;
                    case 19:
                        // The rewind button appears only while the controls are shown, while the
                        // timer button always does.
                        if (CameraCommon.controlsShown) {
                            this.camera.gifRewindButton.setVisibility(View.VISIBLE);
                        }
                        this.camera.timerButton.setVisibility(View.VISIBLE);
                        this.camera.slideInControls(CameraCommon.controlsShown);
                        return;
                    case 21:
                        this.camera.needsReinit = false;
                        // The bar's maximum matches the capacity minus one used by the progress
                        // labels, and its position is the current queue size.
                        this.camera.bufferBar.setMax(CameraCommon.sourceQueue.capacity() - 1);
                        this.camera.bufferBar.setProgress(CameraCommon.sourceQueue.size());
                        return;
                    case 22:
                        // An IllegalArgumentException from dismiss is ignored, so message 17 is
                        // still posted to bring back the controls.
                        try {
                            this.camera.optionPopup.dismiss();
                        } catch (IllegalArgumentException e) {
                        }
                        this.camera.handler.sendEmptyMessage(17);
                        return;
                    case 23:
                        // Cases 23 and 24 swap between effect and scene: 23 sets scene auto and
                        // applies the chosen effect, and 24 clears the effect and applies the
                        // chosen scene.
                        this.camera.cameraHolder.setSceneMode("auto");
                        this.camera.cameraHolder.setEffect(this.camera.common.effectMode);
                        return;
                    case 24:
                        this.camera.cameraHolder.setEffect("none");
                        this.camera.cameraHolder.setSceneMode(this.camera.common.sceneMode);
                        return;
                    case 25:
                        // takingPicture is cleared last, so with flash another 200 ms pass on this
                        // thread before a new capture is accepted. If anything here throws, it is
                        // cleared all the same.
                        try {
                            this.camera.cameraHolder.startPreview();
                            this.camera.previewSurface.setLive(this.camera.liveView);
                            if (CameraCommon.hasFlash) {
                                Thread.sleep(200L);
                            }
                            this.camera.takingPicture = false;
                            // Started for another app, the next frame is reviewed before it is
                            // handed back.
                            if (this.camera.common.outputUri != null) {
                                this.camera.reviewNextFrame();
                            }
                            return;
                        } catch (Throwable th) {
                            this.camera.takingPicture = false;
                            return;
                        }
                    case 26:
                        this.camera.hideOptions();
                        return;
                    // This countdown reposts itself every second while timerCountdown is above 1.
                    // From 3 it shows "2", then "1" with the focus sound, and the next tick starts
                    // the burst.
                    case 27:
                        if (CameraCommon.timerCountdown > 1) {
                            CameraCommon.timerCountdown--;
                            String message = CameraCommon.timerCountdown + "";
                            this.camera.countDownLabel.setText(message);
                            this.camera.countDownLabel.setVisibility(View.VISIBLE);
                            this.camera.handler.sendEmptyMessageDelayed(27, 1000L);
                            if (CameraCommon.timerCountdown == 1) {
                                if (CameraCommon.soundEnabled) {
                                    // The current volume is stored in savedVolume so that
                                    // message 28 can restore it 500 ms after the burst starts.
                                    CameraCommon.savedVolume = CameraCommon.getVolume();
                                    CameraCommon.playSound(R.raw.camera_focus);
                                    return;
                                }
                                return;
                            }
                            return;
                        }
                        // The last tick, with timerCountdown at 1 or less, starts the burst.
                        if (CameraCommon.soundEnabled) {
                            CameraCommon.playSound(R.raw.camera_click);
                        }
                        this.camera.countDownLabel.setVisibility(View.GONE);
                        this.camera.countLabel.setVisibility(View.VISIBLE);
                        CameraCommon.timerCountdown = -1;
                        CameraCommon.burstRunning = true;
                        CameraCommon.frameCounter = 0;
                        // With burstStartTime at 0, case 4 clears burstRunning and posts message
                        // 17 when burstFramesLeft steps from 0 to -1.
                        this.camera.burstStartTime = 0L;
                        this.camera.startCapture();
                        // Only a volume saved with the sound on is restored.
                        if (CameraCommon.soundEnabled) {
                            this.camera.handler.sendEmptyMessageDelayed(28, 500L);
                        }
                        return;
                    case 28:
                        // Restores the volume stored in case 27 when the focus sound played.
                        CameraCommon.setVolume(CameraCommon.savedVolume);
                        return;
                    case 29:
                        // Pending 29s are removed first so repeated fades don't queue up. A 29
                        // starts the 300 ms fade and posts the 29 with arg1 1 that hides the hint
                        // after it.
                        this.camera.handler.removeMessages(29);
                        if (msg.arg1 == 1) {
                            this.camera.focusImage.clearAnimation();
                            this.camera.focusImage.setVisibility(View.GONE);
                            return;
                        }
                        // The hint fades to fully transparent over 300 ms and stays so until the
                        // follow-up hides it.
                        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                        alphaAnimation.setDuration(300L);
                        alphaAnimation.setFillAfter(true);
                        this.camera.focusImage.startAnimation(alphaAnimation);
                        this.camera.handler.sendMessageDelayed(this.camera.handler.obtainMessage(29, 1, 0), 300L);
                        return;
                    default:
                        return;
                }
            } catch (Exception e) {
                if (msg.what == 5) {
                    this.camera.takingPicture = false;
                    this.camera.shutterPressed = false;
                    this.camera.hideLoading();
                }
            }
        }
    }

    /**
     * Does nothing while finishing, while taking a picture, or without a preview view. If
     * showBitmap throws, the view stays live.
     */
    public void freeze() {
        if (!this.camera.isFinishing() && !this.camera.takingPicture && this.camera.previewSurface != null) {
            // The zoom bar appears only when zoom is supported.
            if (CameraCommon.zoomSupported) {
                this.camera.zoomBar.setVisibility(View.VISIBLE);
            }
            Toast.makeText(this.camera, this.camera.getString(R.string.strFreeze) + " - " + this.camera.getString(R.string.strPinchToZoom), Toast.LENGTH_SHORT).show();
            this.camera.rotateControls(this.camera.orientation);
            // Without a cached bitmap, only the toast and the control rotation happen, and the
            // view stays live.
            if (CameraCommon.bitmapCache != null) {
                try {
                    this.camera.previewRenderer.showBitmap(CameraCommon.bitmapCache, -2, 100, 50, 1600);
                } catch (Throwable th) {
                    System.gc();
                    System.gc();
                    return;
                }
                // Only after showBitmap succeeds does the view leave live mode and the save button
                // appear.
                this.camera.liveView = false;
                this.camera.previewSurface.setLive(this.camera.liveView);
                this.camera.saveButton.setVisibility(View.VISIBLE);
            }
        }
    }
}
