package com.zalvora.fastcamera;

import android.content.Context;
import android.os.Build;
import android.view.OrientationEventListener;

class OrientationTracker extends OrientationEventListener {
    final CameraCommon state;

    OrientationTracker(CameraCommon burstShotViewer, Context context, int i) {
        super(context, i);
        this.state = burstShotViewer;
    }

    @Override // android.view.OrientationEventListener
    public void onOrientationChanged(int i) {
        // On this one device the angle is shifted by 270 first, so 100 becomes 10; the unknown
        // angle (device lying flat) is not.
        if (Build.DEVICE.equalsIgnoreCase("lt03wifikx") && i != ORIENTATION_UNKNOWN) {
            i = (i + 270) % 360;
        }
        // The bands are: 225-319 gives 1, 45-134 gives 3, 135-224 gives 8, and 320-359 or 0-44
        // give 6. A negative angle leaves the mode unchanged.
        if (i >= 225 && i < 320) {
            CameraCommon.orientationMode = 1;
        } else if (i < 320 && (i < 0 || i >= 45)) {
            if (i >= 45 && i < 135) {
                CameraCommon.orientationMode = 3;
            } else if (i >= 135 && i < 225) {
                CameraCommon.orientationMode = 8;
            }
        } else {
            CameraCommon.orientationMode = 6;
        }
    }
}
