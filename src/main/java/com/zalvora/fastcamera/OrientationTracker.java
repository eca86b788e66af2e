package com.zalvora.fastcamera;

import android.content.Context;
import android.media.ExifInterface;
import android.os.Build;
import android.view.OrientationEventListener;

class OrientationTracker extends OrientationEventListener {
    final CameraCommon state;

    OrientationTracker(CameraCommon common, Context context, int rate) {
        super(context, rate);
        this.state = common;
    }

    @Override
    public void onOrientationChanged(int i) {
        // On this one device the angle is shifted by 270 first, so 100 becomes 10; the unknown
        // angle (device lying flat) is not.
        if (Build.DEVICE.equalsIgnoreCase("lt03wifikx") && i != ORIENTATION_UNKNOWN) {
            i = (i + 270) % 360;
        }
        // The bands are: 225-319 gives normal, 45-134 gives 180, 135-224 gives 270, and 320-359
        // or 0-44 give 90 (EXIF orientations 1, 3, 8 and 6). A negative angle leaves the mode
        // unchanged.
        if (i >= 225 && i < 320) {
            CameraCommon.orientationMode = ExifInterface.ORIENTATION_NORMAL;
        } else if (i < 320 && (i < 0 || i >= 45)) {
            if (i >= 45 && i < 135) {
                CameraCommon.orientationMode = ExifInterface.ORIENTATION_ROTATE_180;
            } else if (i >= 135 && i < 225) {
                CameraCommon.orientationMode = ExifInterface.ORIENTATION_ROTATE_270;
            }
        } else {
            CameraCommon.orientationMode = ExifInterface.ORIENTATION_ROTATE_90;
        }
    }
}
