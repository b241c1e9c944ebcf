/*
 * setText stores the caption, and getView writes it on every call into the TextView inflated from
 * the user-info layout. A redraw therefore always shows the text stored last.
 */
package com.garbenor.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garbenor.activity.R;

/**
 * One caption row showing mText; the row is not clickable.
 */
public class OneTextAdapter extends BaseAdapter{
	
	private LayoutInflater mLayoutInflater;
	
	private String mText;
	
	public OneTextAdapter(Context context){
		mLayoutInflater = LayoutInflater.from(context);
	}
	
	/**
	 * 设置显示的文字
	 * @param strText
	 */
	public void setText(String strText){
		mText = strText;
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
		// The row is disabled, so it is neither highlighted nor clickable when it sits inside a
		// combined list.
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			// The layout's root must itself be a TextView, because getView casts the whole view to
			// one.
			convertView = mLayoutInflater.inflate(R.layout.textview_userinfoexpand, null);
		}
		((TextView)convertView).setText(mText);
		return convertView;
	}
	
	/**
	 * The text is set before the list is shown, so observers are not kept.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {}
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {}
}
