/*
 * Shows two adapters as one list, the first adapter's rows followed by the second's. A position at
 * or past the first adapter's count maps to the second adapter at position minus that count, so
 * with 3 rows in the first, position 4 is the second's row 1; observers are registered with both
 * adapters, so a change in either reaches them.
 */
package com.garbenor.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class CombineAdapter extends BaseAdapter {

	private BaseAdapter mAdapterOne,mAdapterSecond;
	
	public CombineAdapter(BaseAdapter adapterOne,BaseAdapter adapterSecond){
		mAdapterOne=adapterOne;
		mAdapterSecond=adapterSecond;
	}
	
	public int getCount() {
		return mAdapterOne.getCount()+mAdapterSecond.getCount();
	}


	public Object getItem(int position) {
		int nCountOne=mAdapterOne.getCount();
		if(position>=nCountOne){
			return mAdapterSecond.getItem(position-nCountOne);
		}
		return mAdapterOne.getItem(position);
	}
	
	
	@Override
	public int getItemViewType(int position) {
		int nCountOne=mAdapterOne.getCount();
		int nViewType;
		if(position>=nCountOne){
			int nOneViewTypeCount=mAdapterOne.getViewTypeCount();
			if(nOneViewTypeCount>0){
				// Second-adapter types are shifted past the first's; with 2 first types, type 0 of
				// the second becomes 2.
				nViewType = nOneViewTypeCount+mAdapterSecond.getItemViewType(position-nCountOne);
			}else{
				nViewType = mAdapterSecond.getItemViewType(position-nCountOne);
			}
		}else{
			nViewType = mAdapterOne.getItemViewType(position);
		}
		
		return nViewType;
	}

	@Override
	public int getViewTypeCount() {
		int nCount = 0;
		int nOneTypeCount = mAdapterOne.getViewTypeCount();
		int nSecondTypeCount = mAdapterSecond.getViewTypeCount();
		
		// Each adapter counts for at least one type, so two single-type adapters give 2.
		nCount+=(nOneTypeCount>0)?nOneTypeCount:1;
		nCount+=(nSecondTypeCount>0)?nSecondTypeCount:1;
		
		return nCount;
	}
	
	
	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int nCountOne=mAdapterOne.getCount();
		if(position>=nCountOne){
			return mAdapterSecond.getView(position-nCountOne, convertView, parent);
		}
		return mAdapterOne.getView(position, convertView, parent);
	}


	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		mAdapterOne.registerDataSetObserver(observer);
		mAdapterSecond.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		mAdapterOne.unregisterDataSetObserver(observer);
		mAdapterSecond.unregisterDataSetObserver(observer);
	}
	
	
}
