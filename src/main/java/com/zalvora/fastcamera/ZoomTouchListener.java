/*
 * Turns touches on the preview into focus and zoom. A one-finger press starts autofocus, and a
 * two-finger pinch drives the zoom bar. The pinching flag stops the finger left after a pinch from
 * focusing. Every touch is consumed, and it is ignored when there is no camera or preview, or
 * while the shutter is pressed.
 */
package com.zalvora.fastcamera;

import android.view.MotionEvent;
import android.view.View;

class ZoomTouchListener implements View.OnTouchListener
{
    private final CozyCamera camera;

    ZoomTouchListener(final CozyCamera camera)
    {
        this.camera = camera;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        if ((camera.cameraHolder == null) || (camera.previewSurface == null) || camera.shutterPressed)
            return true;

        int fingers = event.getPointerCount();

        if (fingers == 1)
        {
            int action = event.getAction();
            int actionCode = action & MotionEvent.ACTION_MASK;

            // Lifting the last finger of a pinch ends it, so the next tap focuses.
            if (actionCode == MotionEvent.ACTION_UP)
                camera.pinching = false;

            if (!camera.isLocked)
            {
                if (actionCode == MotionEvent.ACTION_DOWN)
                {
                    // A down while the pinch flag is still set (its last finger's up never came)
                    // only clears the flag.
                    if (camera.pinching)
                    {
                        camera.pinching = false;
                    }
                    else
                    {
                        // Before a new focus, pending messages 7 and 29 are removed. A focus still
                        // running is cancelled, followed by a 100 ms sleep before autoFocus is
                        // called.
                        camera.handler.removeMessages(7);
                        camera.handler.removeMessages(29);

                        if (camera.focusing)
                        {
                            camera.focusing = false;
                            camera.cancelFocus();

                            try {
                                Thread.sleep(100);
                            } catch (Exception e) {
                            }
                        }

                        camera.autoFocus();
                    }
                }
            }
        }
        else if (fingers == 2)
        {
            camera.pinching = true;

            int action = event.getAction();
            int actionCode = action & MotionEvent.ACTION_MASK;

            if (actionCode == MotionEvent.ACTION_POINTER_DOWN)
            {
                camera.pinchStartDistance = pointerDistance(event);
                camera.pinchStartZoom = CameraCommon.zoom;
            }
            else
            {
                // The zoom moves by the change in finger distance as a percentage of screen width,
                // clamped to 0 through 100. For example, with screen width 1080, start zoom 20 and
                // fingers 540 px farther apart, 540 * 100 / 1080 = 50, giving 70.
                int cur = pointerDistance(event) - camera.pinchStartDistance;
                int scale = (cur * 100 / camera.common.screenSize.x) + camera.pinchStartZoom;

                if (scale < 0)      scale = 0;
                else if (scale > 100)   scale = 100;

                camera.zoomBar.setProgress(scale);
            }
        }
        return true;
    }

    /**
     * Returns the distance between the first two pointers; each axis difference is truncated to
     * int before squaring.
     */
    int pointerDistance(MotionEvent event)
    {
        int dX = (int) (event.getX(0) - event.getX(1));
        int dY = (int) (event.getY(0) - event.getY(1));

        return (int) Math.sqrt(dX * dX + dY * dY);
    }
}
