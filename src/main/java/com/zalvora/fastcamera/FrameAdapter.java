/*
 * Supplies the gallery strip with one thumbnail per pending file, drawn from the shared bitmap
 * slot at the same position. Each thumbnail is marked in place: a green border shows the owner's
 * selected position, and icons show the start and end frames of the playback range.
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

public class FrameAdapter extends BaseAdapter {

	private Context context;
	final GIFCreatorFromFiles owner;

	public FrameAdapter(GIFCreatorFromFiles owner, Context context) {
		super();
		this.owner = owner;
		this.context = context;
	}

	@Override
	public int getCount() {
		// The count follows the session's pending file list; a runtime failure while reading it
		// shows an empty strip.
		int size = 0;

		try {
			size = GIFCreatorFromFiles.session.pendingFiles.size();
		} catch (RuntimeException ex) {
		}

		return size;
	}

	@Override
	public Object getItem(int position) {

		return position;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		com.zalvora.Common.ThumbnailView imageView;

		if (convertView == null) {
			imageView = new com.zalvora.Common.ThumbnailView(context);
		} else {
			imageView = (com.zalvora.Common.ThumbnailView) convertView;
		}

		try {
			// Thumbnails are 60 dp tall, capped at 150 px, with the width kept to the slot's
			// aspect ratio; a 400x300 slot at 150 px gives 200x150.
			int maxSize = CameraCommon.dpToPx(context, 60.0f);
			if (maxSize > 150) {
				maxSize = 150;
			}

			int calcHeight = maxSize;
			int calcWidth = (int) (CameraCommon.bitmapSlots[position].getWidth()
					/ (float) CameraCommon.bitmapSlots[position].getHeight() * calcHeight);

			Bitmap bmp = ThumbnailUtils.extractThumbnail(
					CameraCommon.bitmapSlots[position], calcWidth, calcHeight);
			imageView.setImageBitmap(bmp);
			Canvas canvas = new Canvas(bmp);
			if (position == owner.selectedPosition) {
				Paint paint = new Paint();
				paint.setColor(0xff50a000);
				paint.setStrokeWidth(2);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawRect(0, 0, bmp.getWidth() - 1, bmp.getHeight() - 1,
						paint);
			}

			// Icons are square and sized to the thumbnail's shorter side; the start icon sits
			// top-left and the end icon bottom-right, so both show when start equals end.
			int iconWidth = 0;
			if (bmp.getWidth() < bmp.getHeight()) {
				iconWidth = bmp.getWidth();
			} else {
				iconWidth = bmp.getHeight();
			}
			if (position == owner.startFrameIndex) {
				Drawable draw = owner.getResources().getDrawable(R.drawable.img_start);
				draw.setBounds(0, 0, iconWidth, iconWidth);
				draw.draw(canvas);
			}
			if (position == owner.endFrameIndex) {
				Drawable draw = owner.getResources().getDrawable(R.drawable.img_end);
				draw.setBounds(bmp.getWidth() - iconWidth, bmp.getHeight()
						- iconWidth, bmp.getWidth(), bmp.getHeight());
				draw.draw(canvas);
			}

			imageView.setImageBitmap(bmp);
		} catch (Throwable e) {
		}

		return imageView;
	}
}
