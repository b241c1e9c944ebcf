/*
 * getView inflates the header layout once and wires its close button to the stored listener at
 * that moment. Later calls return the recycled view unchanged.
 */
package com.garbenor.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.garbenor.activity.R;
import com.garbenor.app.ChatApplication;

/**
 * The one header row above the bulletin list. Only its close button reports clicks, to the
 * listener set with setOnClickListener.
 */
public class BulletinHeadAdapter extends BaseAdapter{
	
	private View.OnClickListener mOnClickListener;
	
	/**
	 * 设置关闭按钮的监听，需在列表显示前设置
	 * @param l
	 */
	public void setOnClickListener(View.OnClickListener l){
		mOnClickListener = l;
	}

	@Override
	public int getCount() {
		// There is always exactly one row, whether a listener is set or not.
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
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = ChatApplication.getInstance().getLayoutInflater().inflate(R.layout.bulletin_head, null);
			// The listener is bound only when the view is created. A listener set afterwards never
			// reaches a row that already exists, which is why it must be set before the list is
			// shown.
			convertView.findViewById(R.id.buttonClose).setOnClickListener(mOnClickListener);
		}
		return convertView;
	}
	
	/**
	 * The row never changes, so observers are not kept.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {}
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {}
}
