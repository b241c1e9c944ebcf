/*
 * Adapts a single header row whose text and background drawable are set through setters. getCount
 * always returns 1 and getItem returns the header text for any position. Observer registration is
 * emptied out, so no list is ever told of changes and new text or backgrounds appear only when the
 * row is drawn again.
 */
package com.garbenor.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garbenor.activity.R;
import com.garbenor.app.ChatApplication;

public class TVProgramHeadAdapter extends BaseAdapter{
	
	private String mHeadInfo;
	
	/**
	 * Default background when setBackgroundResourceId is never called.
	 */
	private int mBackgroundResourceId = R.drawable.background_deep_item_top;
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		if(convertView == null){
			convertView = ChatApplication.getInstance().getLayoutInflater().inflate(R.layout.tvprogram_head, null);
			holder = new ViewHolder();
			holder.textViewInfo = (TextView) convertView.findViewById(R.id.textView);
			holder.viewBackground = convertView.findViewById(R.id.viewBackground);
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.textViewInfo.setText(mHeadInfo);
		holder.viewBackground.setBackgroundResource(mBackgroundResourceId);
		
		return convertView;
	}
	
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {}
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {}

	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public Object getItem(int position) {
		return mHeadInfo;
	}

	@Override
	public long getItemId(int position) {
		// The single row always has id 0.
		return 0;
	}
	
	/**
	 * 设置背景资源id
	 * @param nId
	 */
	public void setBackgroundResourceId(int nId){
		mBackgroundResourceId = nId;
	}
	
	/**
	 * 设置显示的数据
	 * @param strInfo
	 */
	public void setHeadInfo(String strInfo){
		mHeadInfo = strInfo;
	}
	
	private static class ViewHolder{
		protected TextView textViewInfo;
		protected View viewBackground;
	}
}
