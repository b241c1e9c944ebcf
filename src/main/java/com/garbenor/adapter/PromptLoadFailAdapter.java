/*
 * Inflates the prompt layout once through the application's inflater, sizes it to full width and
 * to a height from a dimension resource, and then reuses it. Nothing in the row depends on
 * position or state.
 */
package com.garbenor.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.garbenor.activity.R;
import com.garbenor.app.ChatApplication;

/**
 * One fixed "load failed" row. It keeps no per-list state, so one instance may be shown by
 * several lists at once.
 */
public class PromptLoadFailAdapter extends BaseAdapter{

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
		// Disabled, so tapping the prompt does nothing.
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			ChatApplication app = ChatApplication.getInstance();
			convertView = app.getLayoutInflater().inflate(R.layout.prompt_load_fail, null);
			// Full width and a fixed height from resources. They are set only at creation because
			// neither value can change afterwards.
			convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 
					app.getResources().getDimensionPixelSize(R.dimen.prompt_load_fail_height)));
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
