/*
 * getView builds an ImageView sized by mImageSize and fills it with the bitmap that
 * UserInfoManager returns for the item's file name. setImageSize has to run before the first row
 * is built.
 */
package com.garbenor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.garbenor.app.UserInfoManager;

/**
 * Shows built-in avatars, given by file name, as square ImageViews of mImageSize pixels.
 */
public class AvatarAdapter extends SetBaseAdapter<String>{
	
	private Context mContext;
	private int mImageSize;
	
	public AvatarAdapter(Context context){
		mContext = context;
	}

	@Override
	public void addItem(String e) {
		// No refresh is triggered; the items are added before the adapter is attached.
		mListObject.add(e);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = new ImageView(mContext);
			// The size is fixed only when a view is created, so a recycled view keeps the size it
			// was built with, and a later setImageSize leaves existing rows unchanged.
			convertView.setLayoutParams(new AbsListView.LayoutParams(mImageSize,mImageSize));
		}
		
		ImageView imageView = (ImageView) convertView;
		imageView.setImageBitmap(UserInfoManager.getInstance().getBitmapByInternalAvatarFilename((String)getItem(position)));
		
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
