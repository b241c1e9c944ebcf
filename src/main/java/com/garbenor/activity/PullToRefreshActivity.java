/*
 * Base screen for lists that refresh by pulling down. A subclass calls setContentView with a
 * layout holding a PullToRefreshListView with id listView. That call must come after
 * super.onCreate, because the refresh listener it attaches is created there. A refresh starts when
 * the content is set, if mCreateRefresh is on, and on resume when the last one is more than
 * INTERVAL_REFRESH old, if mTimerRefresh is on. Each refresh records its time and calls the
 * onRefreshStart hook. Item clicks reach onListViewItemClick.
 */
package com.garbenor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.garbenor.adapter.PromptLoadFailAdapter;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.view.PullToRefreshListView;

public abstract class PullToRefreshActivity extends BaseActivity{

	/**
	 * Sixty seconds, in milliseconds.
	 */
	protected static final long	INTERVAL_REFRESH = 1000*60;
	
	protected PullToRefreshListView	mListView;
	
	private InternalOnRefreshListener	mOnRefreshListener;
	
	protected PromptLoadFailAdapter		mPromptLoadFailAdapter;
	
	protected SectionAdapter			mSectionAdapter;
	
	private long	mTimeLastRefresh;
	
	/**
	 * Subclasses can turn these flags off before setContentView or onResume run to skip the
	 * automatic refreshes.
	 */
	protected boolean mTimerRefresh = true;
	protected boolean mCreateRefresh = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mOnRefreshListener = new InternalOnRefreshListener();
		
		mSectionAdapter = new SectionAdapter();
		mPromptLoadFailAdapter = new PromptLoadFailAdapter();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// This stops any refresh in progress before the adapter is detached and cleared.
		mListView.endRefresh();
		
		mOnRefreshListener = null;
		mListView.setAdapter(null);
		mSectionAdapter.clear();
		mSectionAdapter = null;
		mPromptLoadFailAdapter = null;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (mTimerRefresh) {
			checkTimeToRefresh(mTimeLastRefresh);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	protected void checkTimeToRefresh(long lTimeLastRefresh){
		// With no refresh recorded, mTimeLastRefresh is still 0, so the gap exceeds the interval
		// and a refresh starts. A refresh 30000 ms ago gives 30000, which is not above 60000, so
		// nothing happens.
		if ((System.currentTimeMillis() - lTimeLastRefresh) > INTERVAL_REFRESH) {
			mListView.startRefresh();
		}
	}
	
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		
		mListView = (PullToRefreshListView)findViewById(R.id.listView);
		mListView.setDivider(null);
		mListView.setFadingEdgeLength(0);
		mListView.setOnRefreshListener(mOnRefreshListener);
		mListView.setOnItemClickListener(mOnItemClickListener);
		if (mCreateRefresh) {
			mListView.startRefresh();
		}
	}
	
	/**
	 * Created with the instance, so it already exists when setContentView attaches it.
	 */
	private AdapterView.OnItemClickListener	mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			onListViewItemClick(view, position, id);
		}
	};
	
	protected void onListViewItemClick(View view, int position, long id){
		
	}
	
	protected void onRefreshStart(){
		
	}
	
	private class InternalOnRefreshListener implements PullToRefreshListView.OnRefreshListener{

		@Override
		public void onRefresh(PullToRefreshListView listView) {
			// The time is stamped before the subclass hook runs, which keeps the resume check
			// measuring from the start of this refresh.
			mTimeLastRefresh = System.currentTimeMillis();
			onRefreshStart();
		}
		
	}
}
