/*
 * Makes the frame picked in the popup the end of the GIF range on a GIFCreatorFromFiles, and pulls
 * the start down if needed.
 */
package com.zalvora.fastcamera;

import android.view.View;
import android.view.animation.Animation;
import android.widget.BaseAdapter;

class FilesSetEndFrameListener implements View.OnClickListener {
    final GIFCreatorFromFiles creator;
    private final Animation anim_show;

    FilesSetEndFrameListener(GIFCreatorFromFiles gifCreator, Animation animation) {
        creator = gifCreator;
        anim_show = animation;
    }

    public void onClick(View view) {
        creator.btnEnd.startAnimation(anim_show);
        creator.endFrameIndex = creator.selectedPosition;
        // Keeps startFrameIndex <= endFrameIndex. For example, picking 3 while start is 7 leaves
        // both at 3.
        if (creator.selectedPosition < creator.startFrameIndex) {
            creator.startFrameIndex = creator.selectedPosition;
        }
        creator.popupWindow.dismiss();
        // Setting -1 clears the selection, so the redraw drops the green outline.
        creator.selectedPosition = -1;
        ((BaseAdapter) creator.galleryAdapter).notifyDataSetChanged();
    }
}
