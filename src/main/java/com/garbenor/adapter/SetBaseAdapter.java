/*
 * Subclasses supply getView and read mListObject directly. The methods here change the list and
 * then call notifyDataSetChanged. Positions are list indexes and also serve as item ids.
 */
package com.garbenor.adapter;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List-backed adapter: keeps the items in insertion order, subclasses only build the rows. Every
 * change refreshes the attached lists.
 */
public abstract class SetBaseAdapter<E> extends BaseAdapter{
	
	protected List<E> mListObject = new ArrayList<E>();
	
	public void addItem(E e){
		mListObject.add(e);
		notifyDataSetChanged();
	}
	
	public void addAllItem(List<E> list){
		mListObject.addAll(list);
		notifyDataSetChanged();
	}
	
	public void removeItem(E e){
		// Removes only the first equal element. A missing element leaves the list unchanged but
		// still triggers a refresh.
		mListObject.remove(e);
		notifyDataSetChanged();
	}
	
	/**
	 * The items are copied: the adapter never keeps the caller's list, so the caller may clear it
	 * afterwards and later changes here leave it alone.
	 */
	public void replaceAll(List<E> list){
		mListObject.clear();
		mListObject.addAll(list);
		notifyDataSetChanged();
	}
	
	public void clean(){
		mListObject.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mListObject.size();
	}

	@Override
	public Object getItem(int position) {
		return mListObject.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
