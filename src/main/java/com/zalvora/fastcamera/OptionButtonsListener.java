/*
 * Keeps each option button's label in step with the static flag it controls. For storage, it also
 * refreshes camera.common's storage path. The button views are passed in at construction, so any
 * click can relabel them without looking them up.
 */
package com.zalvora.fastcamera;

import android.view.View;
import android.widget.Button;
import android.widget.Toast;

/**
 * Handles the option panel buttons. Each button flips or cycles a static CameraCommon setting and
 * relabels the buttons to match; the preview-size and save-mode buttons open their popups.
 */
class OptionButtonsListener implements View.OnClickListener
{
    private final Button storageButton;
    private final Button volumeUpButton;
    private final Button volumeDownButton;
    private final Button collageButton;
    private final CozyCamera camera;

    OptionButtonsListener(final CozyCamera camera, final Button storageButton, final Button volumeUpButton,
        final Button volumeDownButton, final Button collageButton)
    {
        this.camera = camera;
        this.storageButton = storageButton;
        this.volumeUpButton = volumeUpButton;
        this.volumeDownButton = volumeDownButton;
        this.collageButton = collageButton;
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.BtnStorage:
                if (CameraCommon.internalStorage)
                {
                    // Switching to external storage is refused with a toast when
                    // findExternalStorage returns null. In that case internalStorage and the label
                    // stay unchanged and the path update is skipped.
                    if (CameraCommon.findExternalStorage() == null)
                    {
                        Toast.makeText(camera,
                                camera.getResources().getString(R.string.strNoExtSD), Toast.LENGTH_SHORT).show();
                        break;
                    }

                    CameraCommon.internalStorage = false;
                    storageButton.setText(R.string.strExternal);
                }
                else
                {
                    CameraCommon.internalStorage = true;
                    storageButton.setText(R.string.strInternal);
                }

                // updateStoragePath runs after every successful switch in either direction, but
                // not after a refused one.
                camera.common.updateStoragePath();
                break;
            case R.id.BtnVolumeUp:
            // Both volume buttons toggle the same flag. The two labels are swapped between
            // volumeUpButton and volumeDownButton.
            case R.id.BtnVolumeDown:
                // With hdVolumeUp true, volumeUpButton reads HD picture and volumeDownButton reads
                // flashlight. A click on either button sets the opposite pairing.
                if (CameraCommon.hdVolumeUp)
                {
                    CameraCommon.hdVolumeUp = false;
                    volumeUpButton.setText(R.string.strFlashlight);
                    volumeDownButton.setText(R.string.strHDPicture);
                }
                else
                {
                    CameraCommon.hdVolumeUp = true;
                    volumeUpButton.setText(R.string.strHDPicture);
                    volumeDownButton.setText(R.string.strFlashlight);
                }
                break;
            case R.id.BtnCollage:
                // collageType cycles 0, 1, 2; from 2, (2 + 1) % 3 gives 0. Labels map 0 to 2x2, 1
                // to 3x3 and 2 to 4x4, and the default branch also shows 3x3.
                CameraCommon.collageType = (CameraCommon.collageType + 1) % 3;

                switch (CameraCommon.collageType)
                {
                    case 0:
                        collageButton.setText(R.string.str2x2); break;
                    case 2:
                        collageButton.setText(R.string.str4x4); break;
                    case 1:
                    default:
                        collageButton.setText(R.string.str3x3); break;
                }
                break;
            // These two buttons change no setting here; they only open their dialogs on
            // camera.surfaceLayout.
            case R.id.BtnPreviewSize:
                camera.showPreviewSizeDialog(camera.surfaceLayout);
                break;
            case R.id.BtnAutoSave:
                camera.showAutoSaveDialog(camera.surfaceLayout);
                break;
        }
    }
}
