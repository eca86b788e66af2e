/*
 * Builds one gallery cell per name in viewer.fileNames. Each cell reads the file's thumbnail from
 * thumbDir, first creating it from saveDir when it is missing. It then decodes the thumbnail
 * downsampled, crops it to thumbWidth by thumbHeight and turns it 90 degrees. Overlays follow: a
 * GIF badge for .gif files outside a marked group, or, inside a marked group of ten or more, a
 * countdown number and start/end markers.
 */
package com.zalvora.fastcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zalvora.Common.ThumbnailView;

import java.io.File;

/** 그리드 뷰에 이미지를 보일 때 사용할 어댑터 */
public class GalleryThumbnailAdapter extends BaseAdapter
{
	final CozyImgViewer viewer;
	
	/** 주요 환경정보를 가지고 있는 컨텍스트 */
	private Context context;
	
// 생성자 - 컨텍스트를 받아들인다
// ======================================================================
	public GalleryThumbnailAdapter(CozyImgViewer viewer, Context context)
	{
		super();
		this.viewer= viewer;
		this.context= context;
	}
	
// BaseAdapter 부모 메소드 구현
// ======================================================================
	public int getCount() { return viewer.fileNames.size(); } // 총 개수 리턴
	public Object getItem(int pos) { return pos; } // 해당 아이템 리턴
	public long getItemId(int pos) { return pos; } // 해당 아이템 ID 리턴
	
	@Override
// 그리드 뷰 각각의 셀을 만드는 메소드
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ThumbnailView iv;
		
		if(convertView== null)
			iv= new ThumbnailView(context);
		else
			iv= (ThumbnailView)convertView;
		
		try
		{
			String fileName= viewer.fileNames.get(position);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			Bitmap bitmapThumb= null;
			try
			{
				iv.setContentDescription(fileName + " file");
				String path= CameraCommon.thumbDir + "/" + fileName;
				File file= new File(path);
				// create the thumbnail when it is missing, before its size is read
				if(!file.exists())
					CameraCommon.compressAndCopy(CameraCommon.saveDir, fileName, CameraCommon.thumbDir);
				// The bounds-only decode fills opts.outWidth without allocating pixels; the same
				// options then drive the real decode.
				opts.inJustDecodeBounds=true;
				BitmapFactory.decodeFile(path, opts);
				final int requiredWidth= viewer.thumbWidth;
				opts.inJustDecodeBounds = false;
				// Sample size is the integer ratio of stored width to thumbWidth, e.g. 1600 / 400
				// gives 4, a quarter-width decode; a zero thumbWidth throws into the catch below.
				opts.inSampleSize = Math.round(opts.outWidth/ requiredWidth);
				path= CameraCommon.thumbDir + "/" + fileName;
				bitmapThumb= BitmapFactory.decodeFile(path, opts);

			}
			catch(Exception e)
			{
				// Any load failure leaves the cell empty.
				iv.setImageBitmap(null);
				return iv;
			}
			Bitmap bm= ThumbnailUtils.extractThumbnail(bitmapThumb, viewer.thumbWidth, viewer.thumbHeight);
			
			if(bm!= null)
			{
				Bitmap rotated= CameraCommon.rotateBitmap(bm, 90);
				if(rotated!= null)
				{
					Paint paint= new Paint();
					Canvas compositeCanvas= new Canvas(rotated);
					int r= rotated.getWidth();
					paint.setAntiAlias(true);
					// Group size is |groupStart - groupEnd| + 1; only cells from groupEnd to
					// groupStart of a group of 10 or more take the numbered branch, e.g.
					// groupStart 20 and groupEnd 8 make 13 such cells.
					if(Math.abs(viewer.groupStart- viewer.groupEnd)+ 1< 10 || position< viewer.groupEnd || position> viewer.groupStart)
					{
						String ext= fileName.substring(fileName.indexOf(".")+ 1);
						if(ext.compareToIgnoreCase("GIF")== 0)
						{
							// popupLayoutType 0 equals SCREEN_ORIENTATION_LANDSCAPE, the value the
							// orientation listener stores; there the badge is turned 90 degrees
							// about (r/2, r/2) and restore undoes the turn.
							if(CameraCommon.popupLayoutType== 0)
							{
								compositeCanvas.save();
								compositeCanvas.rotate(90, r/ 2, r/ 2);
								Drawable icon= viewer.getResources().getDrawable(R.drawable.img_btn_gif);
								// r is the rotated width; the badge covers its middle half, e.g. r
								// = 200 gives 50 to 150.
								icon.setBounds(r/ 4, r/ 4, r- r/ 4, r- r/ 4);
								icon.draw(compositeCanvas);
								compositeCanvas.restore();
							}
							else
							{
								Drawable icon= viewer.getResources().getDrawable(R.drawable.img_btn_gif);
								icon.setBounds(r/ 4, r/ 4, r- r/ 4, r- r/ 4);
								icon.draw(compositeCanvas);
							}
						}
					}
					else
					{
						paint.setStrokeWidth(2);
						markers:
					{
						paint.setStyle(Style.FILL);
						paint.setTextSize(CameraCommon.dpToPx(context, 20));
						paint.setColor(Color.BLACK);
						if(CameraCommon.popupLayoutType== 0)
						{
							compositeCanvas.save();
							compositeCanvas.rotate(90, r/ 2, r/ 2);
							// The label counts down from groupStart, so position 18 with
							// groupStart 20 shows 3; black is drawn first, then light gray one
							// pixel up and left over it.
							compositeCanvas.drawText(String.valueOf(viewer.groupStart- position+ 1), 11, r- 7, paint);
							paint.setColor(0xffd0d0d0);
							compositeCanvas.drawText(String.valueOf(viewer.groupStart- position+ 1), 10, r- 8, paint);
							compositeCanvas.restore();
						}
						else
						{
							compositeCanvas.drawText(String.valueOf(viewer.groupStart- position+ 1), 11, r- 5, paint);
							paint.setColor(0xffd0d0d0);
							compositeCanvas.drawText(String.valueOf(viewer.groupStart- position+ 1), 10, r- 6, paint);
						}
						// Markers need a group of 10 or more: img_start fills the cell at groupEnd
						// and img_end at groupStart, drawn over the number; break markers ends the
						// block after either.
						if(Math.abs(viewer.groupStart- viewer.groupEnd)+ 1>= 10)
						{
							paint.setColor(0xffffa000);
							paint.setStrokeWidth(10);
							paint.setStyle(Style.FILL);
							if(position== viewer.groupEnd)
							{
								Drawable icon= viewer.getResources().getDrawable(R.drawable.img_start);
								icon.setBounds(0, 0, r, r);
								icon.draw(compositeCanvas);
								break markers;
							}
							if(position== viewer.groupStart)
							{
								Drawable icon= viewer.getResources().getDrawable(R.drawable.img_end);
								icon.setBounds(0, 0, r, r);
								icon.draw(compositeCanvas);
								break markers;
							}
							
						}
					}
					}
					iv.setImageBitmap(rotated);
					// The unrotated crop is recycled only when rotateBitmap returned a new bitmap.
					if(!bm.equals(rotated))
						bm.recycle();
				}
				else
					iv.setImageBitmap(bm);
			}
			else
				iv.setImageBitmap(null);
		}
		catch(Throwable e)
		{
			// A failure (e.g. low memory) leaves the cell empty, not with a recycled cell's image.
			iv.setImageBitmap(null);
		}
		
		return iv;
	}
}
