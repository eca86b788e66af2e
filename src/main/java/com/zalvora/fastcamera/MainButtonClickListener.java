/*
 * Routes clicks from the main camera screen's buttons to CozyCamera actions and to static
 * CameraCommon settings. Every click is ignored when there is no cameraHolder, or while the camera
 * is locked, focusing or has the shutter pressed. This keeps a button action from overlapping a
 * focus run or a capture. Some cases only open dialogs. Others flip a shared setting and update an
 * icon, send handler messages, restart the camera or start the burst converter thread.
 */
package com.zalvora.fastcamera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Toast;

class MainButtonClickListener implements View.OnClickListener
{
    private final CozyCamera camera;

    MainButtonClickListener(final CozyCamera camera)
    {
        this.camera = camera;
    }

    @Override
    public void onClick(View view)
    {
        if (camera.cameraHolder == null || camera.isLocked || camera.focusing || camera.shutterPressed)
            return;

        switch (view.getId())
        {
            case R.id.BtnSettings:
                camera.showSettingsDialog(camera.surfaceLayout);
                break;
            case R.id.BtnHelp:
                camera.showHelpDialog(camera.surfaceLayout);
                break;
            case R.id.BtnEffect:
                camera.showEffectDialog(camera.surfaceLayout);
                break;
            case R.id.BtnGallery:
                // With auto-save on, the gallery does not open while sourceQueue still holds
                // frames.
                if (CameraCommon.autoSave && (CameraCommon.sourceQueue.size() > 0))
                    break;

                Intent intent = new Intent(camera.context, CozyImgViewer.class);
                if (intent != null)
                {
                    intent.putExtra("CALLED", true);
                    camera.startActivity(intent);
                    camera.overridePendingTransition(0, 0);
                }
                break;
            case R.id.BtnSwitch:
                // Switching cameras first cancels pending message 26. It then flips frontCamera
                // and resets the stored preview size to zero before saving settings, so the saved
                // settings hold the new camera with no preview size when restartCamera runs.
                camera.handler.removeMessages(26);
                CameraCommon.frontCamera = !CameraCommon.frontCamera;
                CameraCommon.previewHeight = 0;
                CameraCommon.previewWidth = 0;
                    
                CameraCommon.saveSettings();
                camera.restartCamera();
                break;
            case R.id.BtnTimer:
                // Marks the controls hidden and clears the preview before the timer dialog
                // opens.
                CameraCommon.controlsShown = false;
                camera.resetCaptureUi();
                camera.showTimerDialog(camera.surfaceLayout);
                break;
            case R.id.BtnFlashlight:
                camera.toggleFlashlight();
                break;
            case R.id.BtnShutterMode:
                camera.showShutterModeDialog(camera.surfaceLayout);
                break;
            case R.id.BtnOption:
                // optionsOpen serves here as the options-shown toggle; showing the options also
                // cancels a pending message 26.
                if (CameraCommon.optionsOpen)
                {
                    CameraCommon.optionsOpen = false;
                    camera.hideOptions();
                }
                else
                {
                    camera.handler.removeMessages(26);
                    CameraCommon.optionsOpen = true;
                    camera.showOptions();
                }
                break;
            case R.id.BtnSave:
                // Saving needs a taken photo and a non-null renderer bitmap. The photo info takes
                // the current orientation and is prepared before the bitmap is shown, and message
                // 14 is sent after that.
                if (camera.photoTaken)
                {
                    Bitmap bitmap = camera.previewRenderer.getBitmap();
        
                    if (bitmap != null)
                    {
                        CameraCommon.currentPhotoInfo.setOrientation(CameraCommon.orientationMode);
                        CameraCommon.currentPhotoInfo.prepare();
        
                        camera.showCapturedBitmap(bitmap, CameraCommon.currentPhotoInfo);
                        camera.handler.sendEmptyMessage(14);
                    }
                }
                break;
            case R.id.BtnUpload:

                // A result is returned only when the caller gave an output URI. The activity
                // finishes right after the image is set.
                if (camera.common.outputUri != null)
                {
                    Bitmap retImage = camera.previewRenderer.getBitmap();

                    if (retImage != null)
                    {
                        camera.common.setResultImage(camera.activity, retImage);
                        CameraCommon.popupShowing = true;
                        camera.finish();
                    }
                }
                break;
            case R.id.BtnBright:
                // Brightness cycles through 0 to 3; from 3, (3 + 1) % 4 gives 0. The level is
                // applied, then the controls are rotated to the current orientation.
                CameraCommon.brightness = (CameraCommon.brightness + 1) % 4;
                CameraCommon.setBrightnessLevel(camera, CameraCommon.brightness);
                camera.rotateControls(camera.orientation);
                break;
            case R.id.BtnDelay:
            // The burst delay cycles 0, 100, 200 and back to 0, and any other value resets to 0.
            // The toast then names the new mode: 0 is burst shot, 100 fast shot and 200 normal
            // shot.
            if (CameraCommon.burstDelay == 0)
                CameraCommon.burstDelay = 100;
            else if (CameraCommon.burstDelay == 100)
                CameraCommon.burstDelay = 200;
            else if (CameraCommon.burstDelay == 200)
                CameraCommon.burstDelay = 0;
            else
                CameraCommon.burstDelay = 0;

            camera.updateDelayIcon();

            String message = "";
            switch (CameraCommon.burstDelay)
            {
                case 0:
                    message = camera.getResources().getString(R.string.strBurstShot); break;
                case 100:
                    message = camera.getResources().getString(R.string.strFastShot); break;
                case 200:
                    message = camera.getResources().getString(R.string.strNormalShot); break;
                case -1:
                    message = camera.getResources().getString(R.string.strOneShot); break;
            }
            Toast.makeText(camera, message, Toast.LENGTH_SHORT).show();
            break;
            case R.id.BtnFocusType:
                // Without autofocus support, the button only calls camera.autoFocus(). Otherwise
                // it toggles CameraCommon.autoFocus, swaps the button icon and shows a toast.
                // Turning auto off focuses once right away; turning it on posts message 7 after
                // 500 ms.
                if (!PreviewSurface.supportsAutoFocus())
                {
                    camera.autoFocus();
                }
                else
                {
                    if (CameraCommon.autoFocus)
                    {
                        CameraCommon.autoFocus = false;
                        camera.focusTypeButton.setImageResource(R.drawable.img_btn_manual_focus);
        
                        camera.autoFocus();
        
                        Toast.makeText(camera, camera.getResources().getString(R.string.strManualFocus), Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        CameraCommon.autoFocus = true;
                        camera.focusTypeButton.setImageResource(R.drawable.img_btn_auto_focus);
                        camera.handler.sendEmptyMessageDelayed(7, 500);
        
                        Toast.makeText(camera, camera.getResources().getString(R.string.strAutoFocus), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.BtnHideOption:
                // Removing message 26 before sending it leaves exactly one copy of it queued.
                camera.handler.removeMessages(26);
                camera.handler.sendEmptyMessage(26);
                    break;
            case R.id.BtnGifRewind:
                // Rewind needs frames in convertQueue; with none, a toast says there are no burst
                // shots.
                if (CameraCommon.convertQueue.size() > 0)
                {
                    camera.resetCaptureUi();
                    camera.hideControls();
                    camera.gaugeLayout.setVisibility(View.VISIBLE);
            
                    // The converter is created by startBurstConverter and set up with the handler
                    // and the values 9 and 11. It is started only after isShooting is cleared.
                    camera.common.startBurstConverter();
                    camera.common.converterThread.setup(camera.handler, 9, 11);

                    CameraCommon.isShooting = false;
                    camera.common.converterThread.start();
                }
                else
                {
                    Toast.makeText(camera, camera.getResources().getString(R.string.strNoBurstShots), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
