/*
 * Makes the frame picked in the popup the end of the range on a GIFCreatorFromBuffer, and pulls
 * the start down if needed.
 */
package com.zalvora.fastcamera;

import android.view.View;
import android.view.animation.Animation;
import android.widget.BaseAdapter;

class SetEndFrameListener implements View.OnClickListener {

    final GIFCreatorFromBuffer creator;
    private final Animation anim_show;

    SetEndFrameListener(GIFCreatorFromBuffer gifCreator, Animation animation) {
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
        // Setting -1 clears the selection, so notifyDataSetChanged redraws the gallery without the
        // outline.
        creator.selectedPosition = -1;
        ((BaseAdapter) creator.galleryAdapter).notifyDataSetChanged();
    }
}
