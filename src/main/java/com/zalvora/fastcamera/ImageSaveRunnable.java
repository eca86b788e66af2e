package com.zalvora.fastcamera;

/**
 * Allocates frames 0 to allocCount minus 1 in order. It stops early if the activity is finishing,
 * the app is paused, or common is null.
 */
class ImageSaveRunnable implements Runnable
{
    private final CozyCamera camera;

    ImageSaveRunnable(final CozyCamera camera)
    {
        this.camera = camera;
    }

    @Override
    public void run()
    {
        for (int i = 0; i < CameraCommon.allocCount; ++i)
        {
            if (!camera.isFinishing() && !CameraCommon.burstRunning && (camera.common != null))
            {
                if (!camera.common.allocFrame(i))
                {
                    // A failure at frame i lowers allocCount to the i frames before it, for
                    // example failing at 7 leaves allocCount 7.
                    CameraCommon.allocCount = i;
                    break;
                }
            }
            else
            {
                break;
            }
        }
    }
}
