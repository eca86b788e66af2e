package com.zalvora.fastcamera;

import android.view.View;
import android.widget.AdapterView;

/**
 * Effect picker. The list position indexes previewSurface.effects, so the adapter must list the
 * effects in that same order.
 */
class CameraItemClickListener implements AdapterView.OnItemClickListener
{
    private final CozyCamera camera;

    CameraItemClickListener(final CozyCamera camera)
    {
        this.camera = camera;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id)
    {
        // The mode is stored before message 23 is posted, so the handler reads the new value.
        camera.common.effectMode = camera.previewSurface.effects.get(position);
        camera.handler.sendEmptyMessage(23);

        camera.handler.removeMessages(22);
        try {
            camera.optionPopup.dismiss();
        }
        catch (IllegalArgumentException e) { }
    }
}
