/*
 * Shows event notices in a pull-to-refresh list whose title bar becomes a tab strip when the
 * application holds more than one notice tab. A pull calls onRefreshStart, which asks the
 * application for the tab set. The answer arrives in TabObserver, which ends the refresh, rebuilds
 * the title and refills the list from the chosen tab. Picking a tab stores its position in the
 * application and refills the list.
 */
package com.garbenor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garbenor.adapter.EventNoticeAdapter;
import com.garbenor.api.EventNotice;
import com.garbenor.api.EventNoticeTab;
import com.garbenor.app.ChatApplication;
import com.garbenor.app.utils.ChatUtils;
import com.garbenor.app.utils.ToastManager;
import com.garbenor.view.TabLinearLayout;

import java.util.List;

public class EventNoticeActivity extends PullToRefreshActivity {
	
	
	private EventNoticeAdapter mAdapter;
	
	private TabObserver mTabObserver;
	
	private TextView mTextViewTitle;
	private View mLinearLayoutForTabCenter;
	private TabLinearLayout mTabLinearLayout;
	private EventNoticeTabChangeListener mEventNoticeTabChangeListener;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The base-class flags are cleared before setContentView, and process-info checking is
		// switched back on only between onStart and onStop.
		mSetBackground = false;
		mCheckProcessInfo = false;
		mTimerRefresh = false;
		mAddBackButton = false;
		
		setContentView(R.layout.simple_pull_to_refresh);
		
		mAdapter = new EventNoticeAdapter();
		mListView.setAdapter(mAdapter);
		
		mTabObserver = new TabObserver();
		mApplication.addEventNoticeTabObserver(mTabObserver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		mAdapter.clean();
		mListView.setAdapter(null);
		
		mApplication.removeEventNoticeTabObserver(mTabObserver);
		mTabObserver = null;
		
		// The tab strip and its listener exist only after a title rebuild with more than one tab,
		// hence the null check.
		if(mTabLinearLayout != null){
			mTabLinearLayout.setOnTabChangeListener(null);
			mEventNoticeTabChangeListener = null;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		mCheckProcessInfo = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		mCheckProcessInfo = false;
	}
	
	private class TabObserver implements ChatApplication.EventNoticeTabObserver{

		@Override
		public void onEventNoticeTabChanged(List<EventNoticeTab> listEventNoticeTab) {
			mListView.endRefresh();
			// An empty tab set is reported as a network failure, but the title and list are still
			// rebuilt, which falls back to the plain title text.
			if(listEventNoticeTab.size() == 0){
				ToastManager.show(EventNoticeActivity.this, R.string.prompt_network_unavailable);
			}
			updateTitle(listEventNoticeTab);
		}
		
	}
	
	private void updateListView(){
		mAdapter.clean();
		
		// With no chosen tab, the list shows the load-fail prompt adapter instead of the notice
		// adapter that was just emptied.
		EventNoticeTab tab = mApplication.getCurrentChooseEventNoticeTab();
		if(tab != null){
			List<EventNotice> listEventNotice = tab.buildEventNotice();			
			if(listEventNotice != null){
				mAdapter.replaceAll(listEventNotice);
			}
			mListView.setAdapter(mAdapter);
		}else{
			mListView.setAdapter(mPromptLoadFailAdapter);
		}
	}
	
	private void updateTitle(List<EventNoticeTab> listTab){
		// The previous title view of either kind is removed first, so repeated observer callbacks
		// never stack tab strips or titles.
		if(mLinearLayoutForTabCenter != null){
			mRelativeLayoutTitle.removeView(mLinearLayoutForTabCenter);
			mLinearLayoutForTabCenter = null;
			mTabLinearLayout.removeAllViews();
			mTabLinearLayout = null;
		}
		if(mTextViewTitle != null){
			mRelativeLayoutTitle.removeView(mTextViewTitle);
			mTextViewTitle = null;
		}
		if(listTab != null && listTab.size() > 1){
			int nCurrentSelect = mApplication.getCurrentChooseEventNoticeTabPosition();
			// Inflating with the title bar as root returns the title bar, so the strip is fetched by id.
			mLinearLayoutForTabCenter = mApplication.getLayoutInflater().inflate(R.layout.tablinearlayout_forcenter, mRelativeLayoutTitle)
					.findViewById(R.id.tabLinearLayout);
			mEventNoticeTabChangeListener = new EventNoticeTabChangeListener();
			mTabLinearLayout = (TabLinearLayout)mLinearLayoutForTabCenter.findViewById(R.id.tabLinearLayout);
			mTabLinearLayout.setOnTabChangeListener(mEventNoticeTabChangeListener);
			
			int nTabCount = listTab.size();
			// Each tab gets an equal share of the screen width minus 100dp. For example, a width
			// of 720 px, with 100dp converting to 200 px, gives two tabs 260 px each.
			mTabLinearLayout.setMaxChildWidth((ChatUtils.sMaxWidth - ChatUtils.dipToPixel(100)) / nTabCount);
			for(EventNoticeTab eventNoticeTab : listTab){
				mTabLinearLayout.addTab(eventNoticeTab.getTabName());
			}
			mTabLinearLayout.setCurrentSelect(nCurrentSelect);
		}else{
			mTextViewTitle = ChatUtils.addCommonTitleText(mRelativeLayoutTitle, R.string.event_notice);
		}
		updateListView();		
	}
	
	private class EventNoticeTabChangeListener implements TabLinearLayout.OnTabChangeListener{
		@Override
		public void onTabChanged(int nPosition) {
			mApplication.setCurrentChooseEventNoticeTab(nPosition);
			updateListView();
		}
    }

	@Override
	protected void onRefreshStart() {
		mApplication.requestEventNoticeTabSet();
	}

	@Override
	protected void onListViewItemClick(View v, int position, long id) {
		// Positions below 2 open nothing, and position 5 opens the day view at index 3.
		if(position >= 2){
			DayEventNoticeActivity.launch(this, position - 2);
		}
	}
	
}
