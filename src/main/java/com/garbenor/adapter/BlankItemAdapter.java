/*
 * Two setters hold the row count and the row height. getCount clamps the count at zero, and
 * getView inflates a blank layout once per recycled view, then forces full width and the stored
 * height on it. The rows are disabled, so they take no clicks.
 */
package com.garbenor.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.garbenor.activity.R;
import com.garbenor.app.ChatApplication;

/**
 * mBlankItemCount empty rows of mItemHeight pixels, filling a list up to a fixed number of rows.
 */
public class BlankItemAdapter extends BaseAdapter{
	
	private int mBlankItemCount;
	private int mItemHeight;
	
	/**
	 * 设置空白项个数，小于0按0算
	 * @param nCount
	 */
	public void setBlankItemCount(int nCount){
		mBlankItemCount = nCount;
	}
	
	/**
	 * 设置每项高度，单位px
	 * @param nHeight
	 */
	public void setItemHeight(int nHeight){
		mItemHeight = nHeight;
	}

	@Override
	public int getCount() {
		// Example: a count of -2 yields 0 rows, so an unset or negative count simply shows
		// nothing.
		return mBlankItemCount > 0 ? mBlankItemCount : 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = ChatApplication.getInstance().getLayoutInflater().inflate(R.layout.blank_item, null);
		}
		// Applied on every call, recycled views included, so a changed item height reaches each
		// row when it is next drawn.
		convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mItemHeight));
		return convertView;
	}
}
