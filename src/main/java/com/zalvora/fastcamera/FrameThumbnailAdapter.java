/*
 * Supplies the frame gallery with scaled thumbnails of CameraCommon.bitmapSlots, one item per slot
 * up to CameraCommon.totalCount. Each view draws a green outline on the creator's
 * selectedPosition, plus start and end icons on startFrameIndex and endFrameIndex. This is why
 * listeners that change those fields call notifyDataSetChanged.
 */
package com.zalvora.fastcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zalvora.Common.ThumbnailView;

public class FrameThumbnailAdapter extends BaseAdapter {
    final GIFCreatorFromBuffer creator;
    private Context context;

    public FrameThumbnailAdapter(GIFCreatorFromBuffer gifCreator, Context context) {
        super();
        creator = gifCreator;
        this.context = context;
    }

    public int getCount() {
        return CameraCommon.totalCount;
    }

    public Object getItem(int i) {
        return Integer.valueOf(i);
    }

    public long getItemId(int i) {
        return i;
    }

    public View getView(int i, View view, ViewGroup viewgroup) {
        ThumbnailView imageview;
        if (view == null)
            imageview = new ThumbnailView(context);
        else
            imageview = (ThumbnailView) view;
        // Any exception, such as a null slot, is swallowed and the view is returned as it was.
        try {
            // The height comes from dpToPx for 60, capped at 150 px, and the width keeps the
            // frame's aspect ratio. For example, a height of 120 with a 640x480 frame gives
            // 160x120.
            int thumbHeight = CameraCommon.dpToPx(context, 60F);
            if (thumbHeight > 150)
                thumbHeight = 150;
            int thumbWidth = (int) (thumbHeight * (CameraCommon.bitmapSlots[i].getWidth() / (float) CameraCommon.bitmapSlots[i].getHeight()));
            Bitmap thumb = ThumbnailUtils.extractThumbnail(CameraCommon.bitmapSlots[i], thumbWidth, thumbHeight);
            imageview.setImageBitmap(thumb);
            Canvas canvas = new Canvas(thumb);
            if (i == creator.selectedPosition) {
                Paint paint = new Paint();
                paint.setColor(0xff50a000);
                paint.setStrokeWidth(2.0F);
                paint.setStyle(android.graphics.Paint.Style.STROKE);
                canvas.drawRect(0.0F, 0.0F, thumb.getWidth() - 1, thumb.getHeight() - 1, paint);
            }
            // The icons are squares sized to the thumbnail's shorter side, with start at the
            // top-left and end at the bottom-right. One frame can show both.
            int iconWidth = thumb.getWidth() >= thumb.getHeight() ? thumb.getHeight() : thumb.getWidth();
            if (i == creator.startFrameIndex) {
                Drawable drawable = creator.getResources().getDrawable(R.drawable.img_start);
                drawable.setBounds(0, 0, iconWidth, iconWidth);
                drawable.draw(canvas);
            }
            if (i == creator.endFrameIndex) {
                Drawable drawable = creator.getResources().getDrawable(R.drawable.img_end);
                drawable.setBounds(thumb.getWidth() - iconWidth, thumb.getHeight() - iconWidth, thumb.getWidth(), thumb.getHeight());
                drawable.draw(canvas);
            }
            imageview.setImageBitmap(thumb);
        } catch (Throwable throwable) {
        }
        return imageview;
    }
}
