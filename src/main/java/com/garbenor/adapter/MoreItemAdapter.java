/*
 * Renders a settings-style list of MoreItem rows, each ending in either a check box or an arrow.
 * Row backgrounds depend on position, so a sole row, the first, the middle ones and the last get
 * different drawables. A map from each recycled CheckBox to the MoreItem it shows lets the shared
 * check listener write the new state into that item and pass it to the
 * OnToggleCheckedChangeListener. Detaching an observer clears that map and the listener.
 */
package com.garbenor.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.activity.R;
import com.garbenor.app.ChatApplication;

import java.util.HashMap;
import java.util.Iterator;

public class MoreItemAdapter extends SetBaseAdapter<MoreItemAdapter.MoreItem> {
	
	/**
	 * mHasChecked picks a check box over an arrow; mId is the key that getMoreItem matches.
	 */
	public static class MoreItem{
		public String mTitle;
		public boolean mHasChecked;
		public boolean mCheckEnabled = true;
		public boolean mChecked;
		private int mId;
		
		public MoreItem(int nId){
			mId = nId;
		}
		
		public int getId(){
			return mId;
		}
	}
	
	public static interface OnToggleCheckedChangeListener{
		public void onCheckedChanged(MoreItem item);
	}

	private static class ViewHolder{
		TextView textViewTitle;
		ImageView imageViewArrow;
		CheckBox checkBox;
		View viewItemDivider;
		View viewBackground;
	}
	
	private OnToggleCheckedChangeListener mOnToggleCheckedChangeListener;
	
	private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The item's mChecked is written only when a toggle listener is set and the box is
			// mapped, so user toggles are not stored without a listener.
			if(mOnToggleCheckedChangeListener != null){
				MoreItem moreItem = mMapCheckBoxToMoreItem.get(buttonView);
				if(moreItem != null){
					moreItem.mChecked = isChecked;
					mOnToggleCheckedChangeListener.onCheckedChanged(moreItem);
				}
			}
		}
	};
	
	/**
	 * Keyed by the CheckBox instance, so each recycled box maps to at most one item at a time.
	 */
	private HashMap<CheckBox, MoreItem> mMapCheckBoxToMoreItem = new HashMap<CheckBox, MoreItem>();
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		
		if(convertView == null){
			
			ChatApplication app = ChatApplication.getInstance();
			convertView = app.getLayoutInflater().inflate(R.layout.more_item, null);
			holder = new ViewHolder();
			holder.textViewTitle = (TextView) convertView.findViewById(R.id.textViewTitle);
			holder.imageViewArrow = (ImageView) convertView.findViewById(R.id.imageViewArrow);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
			holder.viewItemDivider = convertView.findViewById(R.id.viewItemDivider);
			holder.viewBackground = convertView.findViewById(R.id.viewBackground);
			
			holder.checkBox.setOnCheckedChangeListener(mOnCheckedChangeListener);
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Trace: with one item, position 0 is also last and gets selector_item_one; with three,
		// positions 0, 1 and 2 get top, center and bottom, and only the last hides its divider.
		if(position == getCount() - 1){
			holder.viewItemDivider.setVisibility(View.GONE);
			if(position == 0){
				holder.viewBackground.setBackgroundResource(R.drawable.selector_item_one);
			}else{
				holder.viewBackground.setBackgroundResource(R.drawable.selector_item_bottom);
			}
		}else{
			holder.viewItemDivider.setVisibility(View.VISIBLE);
			if(position == 0){
				holder.viewBackground.setBackgroundResource(R.drawable.selector_item_top);
			}else{
				holder.viewBackground.setBackgroundResource(R.drawable.selector_item_center);
			}
		}
		
		MoreItem moreItem = (MoreItem) getItem(position);
		if(moreItem.mHasChecked){
			holder.checkBox.setVisibility(View.VISIBLE);
			holder.imageViewArrow.setVisibility(View.GONE);
			// Unmapped while the box takes the new item's state, so no item hears of the change.
			mMapCheckBoxToMoreItem.remove(holder.checkBox);
			holder.checkBox.setChecked(moreItem.mChecked);
			// Mapped again afterwards so later taps on this box update this item.
			mMapCheckBoxToMoreItem.put(holder.checkBox, moreItem);
			// A disabled box still shows the item's stored state.
			if(moreItem.mCheckEnabled){
				holder.checkBox.setEnabled(true);
			}else{
				holder.checkBox.setEnabled(false);
			}
		}else{
			holder.checkBox.setVisibility(View.GONE);
			holder.imageViewArrow.setVisibility(View.VISIBLE);
		}
		
		holder.textViewTitle.setText(moreItem.mTitle);
		return convertView;
	}
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		super.unregisterDataSetObserver(observer);
		// After this, toggles reach no item until getView maps boxes again, and the listener must
		// be set again.
		mMapCheckBoxToMoreItem.clear();
		mOnToggleCheckedChangeListener = null;
	}
	
	/**
	 * 获取相应的MoreItem
	 * @param nId MoreItem ID
	 * @return
	 */
	public MoreItem getMoreItem(int nId){
		
		// Linear scan; with duplicate ids the first match wins, and null is returned when no item
		// has nId.
		Iterator<MoreItem> iterator = mListObject.iterator();
		while(iterator.hasNext()){
			MoreItem item = iterator.next();
			if(item.getId() == nId){
				return item;
			}
		}
		return null;
	}
	
	/**
	 * 设置OnToggleCheckedChangeListener
	 * @param l
	 */
	public void setOnToggleCheckedChangeListener(OnToggleCheckedChangeListener l){
		mOnToggleCheckedChangeListener = l;
	}
}
