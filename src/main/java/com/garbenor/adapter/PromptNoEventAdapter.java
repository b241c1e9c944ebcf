/*
 * setPromptInfo stores the text, and getView copies it into the layout's text view on every call.
 * The layout is inflated only when no recycled view is given.
 */
package com.garbenor.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garbenor.activity.R;
import com.garbenor.app.ChatApplication;

/**
 * One fixed row telling that there are no events, with the text set by setPromptInfo. It keeps
 * no per-list state, so one instance may be shown by several lists at once.
 */
public class PromptNoEventAdapter extends BaseAdapter{
	
	private String mPromptInfo;
	
	/**
	 * 设置提示文字，需在列表显示前设置
	 * @param strInfo
	 */
	public void setPromptInfo(String strInfo){
		mPromptInfo = strInfo;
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
		// Disabled: the prompt carries information only and takes no clicks.
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = ChatApplication.getInstance().getLayoutInflater().inflate(R.layout.prompt_no_event, null);
		}
		((TextView)convertView.findViewById(R.id.textView)).setText(mPromptInfo);
		return convertView;
	}
	
	/**
	 * The text is only set while no list shows the row, so observers are not kept.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {}
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {}
}
