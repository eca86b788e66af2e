/*
 * Picture callback whose onPictureTaken does nothing with the image data it is handed.
 */
package com.zalvora.fastcamera;

import android.hardware.Camera;

class NullPictureCallback implements Camera.PictureCallback
{
    private final CozyCamera camera;

    NullPictureCallback(final CozyCamera camera)
    {
        this.camera = camera;
    }

    @Override
    public void onPictureTaken(byte[] data, Camera device) { }
}
