/*
 * Shows drawable resource ids as square ImageViews whose side comes from a dimension resource
 * unless setImageSize sets it.
 */
package com.garbenor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.garbenor.activity.R;

public class ImageAdapter extends SetBaseAdapter<Integer>{
	
	private Context mContext;
	private int mImageSize;
	
	public ImageAdapter(Context context)
    {
		mContext = context;
		mImageSize = context.getResources().getDimensionPixelSize(R.dimen.imageview_expression_size);
    }

	@Override
	public void addItem(Integer e) {
		// No refresh is triggered here; callers call notifyDataSetChanged after adding.
		mListObject.add(e);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if(convertView == null){
			
			convertView = new ImageView(mContext);
			// Only newly created views get the size, so setImageSize affects views made after the
			// call, not recycled ones.
			convertView.setLayoutParams(new AbsListView.LayoutParams(mImageSize,mImageSize));
		}
		
		ImageView imageView = (ImageView) convertView;
		// Each item is a drawable resource id.
		imageView.setImageResource(((Integer)getItem(position)).intValue());
		
		return convertView;
	}
	
	/**
	 * 设置图片大小，单位px
	 * @param nSize
	 */
	public void setImageSize(int nSize){
		mImageSize = nSize;
	}
}
