/*
 * Takes the height from either constructor or from setDividerHeight and pushes it into the row's
 * layout params on every getView. The layout itself is inflated only once per recycled view.
 */
package com.garbenor.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.garbenor.activity.R;
import com.garbenor.app.ChatApplication;
import com.garbenor.app.utils.ChatUtils;

/**
 * One empty row of mDividerHeight pixels: the gap between two sections of a list. Keeps no
 * per-list state, so one instance may be added several times.
 */
public class SectionDividerAdapter extends BaseAdapter{
	
	private int mDividerHeight;
	
	public SectionDividerAdapter(){
		// The default gap is 10 dip, converted to pixels once when the adapter is built.
		this(ChatUtils.dipToPixel(10));
	}
	
	public SectionDividerAdapter(int nDividerHeight){
		mDividerHeight = nDividerHeight;
	}
	
	/**
	 * 设置分隔高度，单位px
	 * @param nHeight
	 */
	public void setDividerHeight(int nHeight){
		mDividerHeight = nHeight;
	}

	@Override
	public int getCount() {
		return 1;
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
			convertView = ChatApplication.getInstance().getLayoutInflater().inflate(R.layout.section_divider, null);
		}
		// Applied on every call, so setDividerHeight takes effect the next time the row is drawn,
		// recycled views included.
		convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mDividerHeight));
		return convertView;
	}
	
	/**
	 * The row never changes while shown, so observers are not kept.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {}
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {}
}
