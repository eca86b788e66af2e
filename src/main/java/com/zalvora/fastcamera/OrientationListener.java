package com.zalvora.fastcamera;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.OrientationEventListener;

class OrientationListener extends OrientationEventListener {

    final BurstShotViewer burstshotviewer;

    OrientationListener(BurstShotViewer viewer, Context context, int rate) {
        super(context, rate);
        burstshotviewer = viewer;
    }

    public void onOrientationChanged(int i) {
        // On this one device the sensor angle is shifted by 270 degrees before the checks below;
        // the unknown reading (-1, lying flat) is kept, so it changes nothing.
        if (Build.DEVICE.equalsIgnoreCase("lt03wifikx") && i != ORIENTATION_UNKNOWN)
            i = (i + 270) % 360;
        int j = burstshotviewer.orientation;
        // Leaving landscape needs within 30 degrees of upright or upside down; leaving portrait
        // needs within 30 of a side. Angles in between keep the current value.
        if (burstshotviewer.orientation == 0) {
            if ((i >= 0 && i < 30) || i > 330 || (i > 150 && i < 210)) {
                j = 1;
                Log.d("CamDebug", "Rotate to PORTRAIT");
            }
        } else if ((i > 240 && i < 300) || (i > 60 && i < 120)) {
            j = 0;
            Log.d("CamDebug", "Rotate to LANDSCAPE");
        }
        // Only a real change updates the popup layout and the buttons.
        if (burstshotviewer.orientation != j) {
            burstshotviewer.orientation = j;
            CameraCommon.popupLayoutType = j;
            burstshotviewer.setButtonsState(burstshotviewer.orientation);
        }
        burstshotviewer.orientation = j;
    }
}
