/*
 * Maps each position to a section by walking mListSection in order, subtracting each section's
 * count until the position falls inside one. getItem, getItemViewType, isEnabled and getView all
 * repeat this walk. View types are made distinct by giving each new adapter an offset into one
 * shared range. A single observer forwards every section's changes to this adapter's own
 * observers.
 */
package com.garbenor.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * Shows several adapters (sections) as one list, in the order they were added. The same adapter
 * may be added more than once. Each section keeps its own range of view types, so a row is only
 * ever recycled within the section that built it.
 */
public class SectionAdapter extends BaseAdapter{
	
	private List<BaseAdapter> mListSection = new ArrayList<BaseAdapter>();
	
	/**
	 * First view type of each distinct section; a repeated section shares its range.
	 */
	private IdentityHashMap<BaseAdapter, Integer> mMapSectionToTypeOffset = new IdentityHashMap<BaseAdapter, Integer>();
	
	/**
	 * The total of the view type ranges handed out so far, which is also the offset the next new
	 * section receives.
	 */
	private int mViewTypeCount;
	
	/**
	 * Registered once on each distinct section, so a change in a section refreshes the lists
	 * showing this adapter.
	 */
	private DataSetObserver mSectionObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}
		
		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};
	
	public void addSection(BaseAdapter adapter){
		if(!mMapSectionToTypeOffset.containsKey(adapter)){
			mMapSectionToTypeOffset.put(adapter, mViewTypeCount);
			int nTypeCount = adapter.getViewTypeCount();
			// Example: sections with 1 and 3 types get offsets 0 and 1, and the count becomes 4. A
			// section reporting 0 or fewer types still reserves one slot, so offsets never
			// collide.
			mViewTypeCount += nTypeCount > 0 ? nTypeCount : 1;
			// Registered only on the first add, so a section added twice does not forward each
			// change twice.
			adapter.registerDataSetObserver(mSectionObserver);
		}
		mListSection.add(adapter);
		notifyDataSetChanged();
	}
	
	/**
	 * Removes every section. Lists still showing this adapter are told it is now empty.
	 */
	public void clear(){
		for(BaseAdapter adapter : mMapSectionToTypeOffset.keySet()){
			adapter.unregisterDataSetObserver(mSectionObserver);
		}
		mMapSectionToTypeOffset.clear();
		mListSection.clear();
		mViewTypeCount = 0;
		notifyDataSetChanged();
	}
	
	public int getSectionCount(){
		return mListSection.size();
	}

	@Override
	public int getCount() {
		int nCount = 0;
		for(BaseAdapter adapter : mListSection){
			nCount += adapter.getCount();
		}
		return nCount;
	}

	@Override
	public Object getItem(int position) {
		for(BaseAdapter adapter : mListSection){
			// Example: with counts 2 and 3, position 3 is not below 2, so it becomes 1 and the
			// second section answers its own item 1. A position past the end returns null.
			int nCount = adapter.getCount();
			if(position < nCount){
				return adapter.getItem(position);
			}
			position -= nCount;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions in the combined list, not the sections' own ids.
		return position;
	}
	
	@Override
	public int getViewTypeCount() {
		// Never below 1, because a list adapter must report at least one view type even when it
		// has no sections.
		return mViewTypeCount > 0 ? mViewTypeCount : 1;
	}
	
	@Override
	public int getItemViewType(int position) {
		for(BaseAdapter adapter : mListSection){
			int nCount = adapter.getCount();
			if(position < nCount){
				int nType = adapter.getItemViewType(position);
				if(nType < 0){
					// IGNORE_ITEM_VIEW_TYPE: the row is not recycled at all.
					return nType;
				}
				return mMapSectionToTypeOffset.get(adapter) + nType;
			}
			position -= nCount;
		}
		return IGNORE_ITEM_VIEW_TYPE;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		// Any section may disable rows, so the list has to ask isEnabled for each position.
		return false;
	}
	
	@Override
	public boolean isEnabled(int position) {
		for(BaseAdapter adapter : mListSection){
			int nCount = adapter.getCount();
			if(position < nCount){
				return adapter.isEnabled(position);
			}
			position -= nCount;
		}
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for(BaseAdapter adapter : mListSection){
			int nCount = adapter.getCount();
			if(position < nCount){
				// The convertView handed on comes from this section's own type range, so it
				// matches a view the section built itself.
				return adapter.getView(position, convertView, parent);
			}
			position -= nCount;
		}
		return null;
	}
}
