package com.zalvora.fastcamera;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zalvora.Common.ThumbnailView;

/** 그리드 뷰에 이미지를 보일 때 사용할 어댑터 */
public class EffectThumbnailAdapter extends BaseAdapter
{
	final CozyImgViewer viewer;
	
	/** 주요 환경정보를 가지고 있는 컨텍스트 */
	private Context context;
	
// 생성자 - 컨텍스트를 받아들인다
// ======================================================================
	public EffectThumbnailAdapter(CozyImgViewer viewer, Context context)
	{
		super();
		this.viewer= viewer;
		this.context= context;
	}
	
// BaseAdapter 부모 메소드 구현
// ======================================================================
	public int getCount() { return 70; } // 총 개수 리턴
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
			iv.setContentDescription("effect number " + position);
			// If rendering throws, the cell is left empty rather than keep a recycled view's bitmap.
			iv.setImageBitmap(viewer.applyEffect(viewer.thumbBitmap, position, true));
		}
		catch(Throwable e) { iv.setImageBitmap(null); }
		
		return iv;
	}
}
