/*
 * Handles the image delivered by a still capture, which is shown only while shutterPressed is set.
 * A front-camera JPEG is decoded and mirrored into the static rotatedBitmap. A back-camera image
 * is handed to showCapturedBytes as bytes. Message 14 follows once an image is shown, and message
 * 25 is sent after every capture, shown or not. sourceBitmap and rotatedBitmap are static on
 * CozyCamera, so the previous rotatedBitmap is recycled before a new front-camera frame is built.
 */
package com.zalvora.fastcamera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;

class PictureSaveCallback implements Camera.PictureCallback
{
    private final CozyCamera camera;

    PictureSaveCallback(final CozyCamera camera)
    {
        this.camera = camera;
    }

    @Override
    public void onPictureTaken(byte[] data, Camera device)
    {
        synchronized (Object.class)
        {
            // The photo info takes the current orientation mode and is prepared before the shutter
            // check, so it is updated even when the image is not shown.
            CameraCommon.currentPhotoInfo.setOrientation(CameraCommon.orientationMode);
            CameraCommon.currentPhotoInfo.prepare();

            if (camera.shutterPressed)
            {
                if (CameraCommon.frontCamera)
                {
                    if (CozyCamera.rotatedBitmap != null)
                    {
                        CozyCamera.rotatedBitmap.recycle();
                        CozyCamera.rotatedBitmap = null;
                    }

                    try {
                        CozyCamera.sourceBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    }
                    catch (Throwable t)
                    {
                        // A failed decode leaves no source, so the flip below fails and nothing
                        // is saved; the capture still ends and message 25 restarts the preview.
                        CozyCamera.sourceBitmap = null;
                    }

                    // The mirror matrix depends on isMuted. When isMuted is false, x is flipped
                    // with scale (-1, 1). When it is true, both axes flip only if orientation is
                    // 1; otherwise the matrix stays identity.
                    Matrix flipMat = new Matrix();
                    if (CameraCommon.isMuted)
                    {
                        if (camera.orientation == 1)
                            flipMat.setScale(-1, -1);
                    }
                    else
                    {
                        flipMat.setScale(-1, 1);
                    }

                    try {
                        CozyCamera.rotatedBitmap = Bitmap.createBitmap(CozyCamera.sourceBitmap, 0, 0,
                                                            CozyCamera.sourceBitmap.getWidth(), CozyCamera.sourceBitmap.getHeight(),
                                                            flipMat, true);
                    }
                    catch (Throwable t)
                    {
                        CozyCamera.rotatedBitmap = null;

                        System.gc();
                        System.gc();
                    }

                    camera.hideLoading();

                    if (CozyCamera.rotatedBitmap != null)
                    {
                        camera.showCapturedBitmap(CozyCamera.rotatedBitmap, CameraCommon.currentPhotoInfo);
                        camera.handler.sendEmptyMessage(14);

                        // sourceBitmap is recycled only after rotatedBitmap has been shown; if the
                        // flip failed, it is left as it is.
                        if (CozyCamera.sourceBitmap != null)
                        {
                            CozyCamera.sourceBitmap.recycle();
                            CozyCamera.sourceBitmap = null;
                        }
                    }
                }
                else
                {
                    camera.hideLoading();
                    // awaitingPhoto is cleared only on the back-camera path.
                    camera.awaitingPhoto = false;

                    camera.showCapturedBytes(data);
                    camera.handler.sendEmptyMessage(14);
                }

                // After a single shot, shutterPressed is cleared here. While the HD button is
                // held, message 5 is posted after 50 ms for the next shot.
                if (CameraCommon.stopAfterShot == true)
                    camera.shutterPressed = false;
                else
                    camera.handler.sendEmptyMessageDelayed(5, 50);
            }
        }
        camera.handler.sendEmptyMessage(25);
    }
}
