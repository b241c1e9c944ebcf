/*
 * Binds AddItem rows to the add_item layout. Every row shows the same image and the item's name,
 * plus a divider whose visibility is set by one switch for the whole list.
 */
package com.garbenor.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.activity.R;
import com.garbenor.app.ChatApplication;

public class AddAdapter extends SetBaseAdapter<AddAdapter.AddItem>{

	/**
	 * Holds a fixed id given at construction and a display name that callers set directly on the
	 * field.
	 */
	public static class AddItem{
		public String mName;
		
		private int mId;
		
		public AddItem(int id){
			mId = id;
		}
		
		public int getId() {
			return mId;
		}

		
	}
	
	private int mImageResId;
	private boolean mShowDivider;
	
	/**
	 * @param nImageResId 每项显示的图片资源
	 */
	public AddAdapter(int nImageResId) {
		mImageResId = nImageResId;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			final ChatApplication application = ChatApplication.getInstance();
			convertView = application.getLayoutInflater().inflate(R.layout.add_item, null);
			viewHolder = new ViewHolder();
			viewHolder.textViewName = (TextView)convertView.findViewById(R.id.textViewName);
			viewHolder.mViewDivider = convertView.findViewById(R.id.viewItemDivider);
			
			ImageView imageViewPic = (ImageView)convertView.findViewById(R.id.imageViewPic);
			// The image is set only when a row is first inflated, because every row uses the same
			// resource and recycled rows keep it.
			imageViewPic.setImageResource(mImageResId);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		
		final AddItem addItem = (AddItem)getItem(position);
		viewHolder.textViewName.setText(addItem.mName);
		// Applied on every bind, because a recycled row may still carry the visibility from an
		// earlier setting.
		if(mShowDivider){
			viewHolder.mViewDivider.setVisibility(View.VISIBLE);
		}else{
			viewHolder.mViewDivider.setVisibility(View.GONE);
		}
		return convertView;
	}

	public void setShowDivider(boolean bShow){
		mShowDivider = bShow;
	}
	
	private static class ViewHolder {
		TextView textViewName;
		
		View mViewDivider;
	}
}
