/*
 * Makes the frame picked in the popup the start of the range on a GIFCreatorFromBuffer, and pushes
 * the end up if needed.
 */
package com.zalvora.fastcamera;

import android.view.View;
import android.view.animation.Animation;
import android.widget.BaseAdapter;

class SetStartFrameListener implements View.OnClickListener {

    final GIFCreatorFromBuffer creator;
    private final Animation anim_show;

    SetStartFrameListener(GIFCreatorFromBuffer gifCreator, Animation animation) {
        creator = gifCreator;
        anim_show = animation;
    }

    public void onClick(View view) {
        creator.btnStart.startAnimation(anim_show);
        creator.startFrameIndex = creator.selectedPosition;
        // Keeps startFrameIndex <= endFrameIndex. For example, picking 9 while end is 5 moves both
        // to 9.
        if (creator.selectedPosition > creator.endFrameIndex) {
            creator.endFrameIndex = creator.selectedPosition;
        }
        creator.popupWindow.dismiss();
        // Setting -1 clears the selection, so the redraw shows only the start and end icons.
        creator.selectedPosition = -1;
        ((BaseAdapter) creator.galleryAdapter).notifyDataSetChanged();
    }
}
