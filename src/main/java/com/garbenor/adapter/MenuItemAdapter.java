/*
 * Rows use the platform's select_dialog_item layout and show each MenuItem's name. Lookups by id
 * scan the list from the start. Every change goes through the base list and is followed by
 * notifyDataSetChanged, so an open dialog redraws.
 */
package com.garbenor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Iterator;

/**
 * Rows of a dialog menu: one text row per MenuItem, in insertion order. Ids need not be unique;
 * the id lookups act on the first item with the id.
 */
public class MenuItemAdapter extends SetBaseAdapter<MenuItemAdapter.MenuItem>{
	
	public static class MenuItem{
		/**
		 * The label is public and mutable so that replaceString can relabel an entry in place
		 * without rebuilding the list.
		 */
		public String mName;
		private int mId;
		
		public MenuItem(int nId,String strName){
			mId = nId;
			mName = strName;
		}
		
		public int getId(){
			return mId;
		}
	}
	
	private LayoutInflater mLayoutInflater;
	
	public MenuItemAdapter(Context context){
		mLayoutInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			// The row is inflated against the parent with attachToRoot false, so it gets the
			// parent's layout params while the list still adds it itself.
			convertView = mLayoutInflater.inflate(android.R.layout.select_dialog_item, parent, false);
		}
		TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
		textView.setText(((MenuItem)getItem(position)).mName);
		return convertView;
	}
	
	public void addItem(int nIndex,MenuItem item){
		// Inserts at nIndex and shifts later entries down. An index outside 0..size throws
		// IndexOutOfBoundsException from the list.
		mListObject.add(nIndex, item);
		notifyDataSetChanged();
	}
	
	/**
	 * 按ID删除菜单项
	 * @param nId MenuItem ID
	 */
	public void removeItem(int nId){
		MenuItem item = getMenuItem(nId);
		if(item != null){
			// Calls the base removeItem with the exact object found. That removes the first entry
			// with this id and refreshes; later duplicates of the id stay.
			removeItem(item);
		}
	}
	
	/**
	 * 获取相应的MenuItem
	 * @param nId MenuItem ID
	 * @return 第一个有此ID的菜单项，没有则返回null
	 */
	public MenuItem getMenuItem(int nId){
		Iterator<MenuItem> iterator = mListObject.iterator();
		while(iterator.hasNext()){
			MenuItem item = iterator.next();
			if(item.getId() == nId){
				return item;
			}
		}
		return null;
	}
	
	/**
	 * 替换菜单项的文字
	 * @param nId MenuItem ID
	 * @param strName
	 */
	public void replaceString(int nId,String strName){
		MenuItem item = getMenuItem(nId);
		if(item != null){
			item.mName = strName;
			notifyDataSetChanged();
		}
	}
}
