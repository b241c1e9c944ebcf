/*
 * Shows one horizontally paged, pull-to-refresh list of TV programs for each day given by the
 * application's currently chosen event-notice tab, opening on the page index passed to launch.
 * Pages load lazily: when a page becomes current without data, starting its refresh asks
 * TVProgramManager for that day, and the day observer stores the result on the page whose day key
 * matches and calls update. update runs the stored programs through one shared TVProgramFilter,
 * set by two spinners, and picks an adapter for the list. A slide prompt is appended below each
 * list until the page-change callback has fired more than once. Both manager observers are
 * registered in onCreate and removed in onDestroy.
 */
package com.garbenor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.garbenor.adapter.PromptLoadFailAdapter;
import com.garbenor.adapter.PromptNoEventAdapter;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.adapter.TVProgramAdapter;
import com.garbenor.api.EventNotice;
import com.garbenor.api.EventNoticeTab;
import com.garbenor.api.TVProgram;
import com.garbenor.api.TVProgramFilter;
import com.garbenor.api.TVStation;
import com.garbenor.api.TVTypeAndColumn;
import com.garbenor.app.ChatApplication;
import com.garbenor.app.TVProgramManager;
import com.garbenor.app.utils.ChatUtils;
import com.garbenor.app.utils.PromptRoomHelper;
import com.garbenor.view.PageHorizontalView;
import com.garbenor.view.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DayEventNoticeActivity extends BaseActivity{
	
	/**
	 * Intent extra holding the index of the page to open first; initDayPage reads it with a
	 * default of 0.
	 */
	private static final String EXTRA_CHOOSE = "choose";
	
	private int mChoosePosition;
	private TextView mTextViewTitle;
	private View mViewPromptEventNotFull1;
	private View mViewPromptEventNotFull2;
	private PageHorizontalView mPageHorizontalView;
	/**
	 * Lets the single shared refresh listener, which only receives the list view, find the DayPage
	 * and day to request.
	 */
	private HashMap<PullToRefreshListView, DayPage> mMapListViewToDayPage;
	private List<DayPage> mListDayPage;
	/**
	 * Counts page-change callbacks only until mHasHideSlidePrompt is set; after that the slide
	 * prompt is never added again.
	 */
	private int mPageChangedTimes;
	private boolean mHasHideSlidePrompt;

	/**
	 * One filter shared by every page, so a spinner choice also applies to any other page the next
	 * time its update runs.
	 */
	private TVProgramFilter mTVProgramFilter = new TVProgramFilter();
	
	private PromptSlideAdatper mPromptSlideAdapter = new PromptSlideAdatper();
	/**
	 * The same section adapter is cleared and refilled by whichever page updates, so it only ever
	 * holds the sections of the last page that used it.
	 */
	private SectionAdapter mSectionAdapter = new SectionAdapter();
	private PromptLoadFailAdapter mPromptLoadFailAdapter = new PromptLoadFailAdapter();
	private PromptNoEventAdapter mPromptNoEventAdapter = new PromptNoEventAdapter();
	
	/**
	 * Day-normalized start from the tab, or null when the tab gives an empty value; pages whose
	 * day is on or after it show the not-full prompt views.
	 */
	private String mEventNotFullStartTime;
	
	private InternalOnPageChangeListener mOnPageChangeListener;
	private InternalOnRefreshListener mOnRefreshListener;
	private InternalDayTVProgramObserver mDayTVProgramObserver;
	private TVProgramManager mTVProgramManager;
	
	private PromptRoomHelper mPromptRoomHelper = new PromptRoomHelper();
	private InternalTVProgramChatRoomObserver mTVProgramChatRoomObserver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dayeventnotice);
		
		mTVProgramManager = TVProgramManager.getInstance();
		mDayTVProgramObserver = new InternalDayTVProgramObserver();
		// The same instances are kept in fields so onDestroy can remove exactly these observers.
		mTVProgramManager.addDayTVProgramObserver(mDayTVProgramObserver);
		mTVProgramChatRoomObserver = new InternalTVProgramChatRoomObserver();
		mTVProgramManager.addTVProgramChatRoomObserver(mTVProgramChatRoomObserver);
		
		mTextViewTitle = ChatUtils.addCommonTitleText(mRelativeLayoutTitle, "");
		mPromptNoEventAdapter.setPromptInfo(getString(R.string.has_no_event));
		
		// finish() only schedules the close, so setup continues when there is no tab; initDayPage
		// still creates the empty page list and map that onDestroy iterates.
		initFilter();
		initDayPage();
		
		mPromptRoomHelper.onCreate(this);
	}
	
	protected void onDestroy() {
		super.onDestroy();
		
		mPromptRoomHelper.onDestroy();
		
		mOnPageChangeListener = null;
		mTVProgramManager.removeDayTVProgramObserver(mDayTVProgramObserver);
		mDayTVProgramObserver = null;
		mTVProgramManager.removeTVProgramChatRoomObserver(mTVProgramChatRoomObserver);
		mTVProgramChatRoomObserver = null;
		
		// Each page detaches and cleans its adapter before the list and the list-to-page map are
		// emptied.
		for (DayPage page : mListDayPage) {
			page.destroy();
		}
		mListDayPage.clear();
		mMapListViewToDayPage.clear();
	}
	
	protected void onResume() {
		super.onResume();
		mPromptRoomHelper.onResume();
	}
	
	public static void launch(Context context,int choose){
		Intent it = new Intent(context, DayEventNoticeActivity.class);
		it.putExtra(EXTRA_CHOOSE, choose);
		context.startActivity(it);
	}
	
	private void initDayPage(){
		mPageHorizontalView = (PageHorizontalView) findViewById(R.id.pageHorizontalView);
		mPageHorizontalView.setWatchPage(true);
		
		mListDayPage = new ArrayList<DayPage>();
		mMapListViewToDayPage = new HashMap<PullToRefreshListView, DayPage>();
		
		mPageChangedTimes = 0;
		mHasHideSlidePrompt = false;
		mOnRefreshListener = new InternalOnRefreshListener();
		// Used both as the first page to show and later as the page whose slide prompt is removed.
		mChoosePosition = getIntent().getIntExtra(EXTRA_CHOOSE, 0);
		
		EventNoticeTab tab = mApplication.getCurrentChooseEventNoticeTab();
		if(tab == null){
			finish();
		}else{
			List<EventNotice> list = tab.buildEventNotice();
			// With no tab or no notices the activity finishes and no page-change listener is
			// created.
			if(list == null || list.isEmpty()){
				finish();
			}else{
				mOnPageChangeListener = new InternalOnPageChangeListener();
				String startNotFullTime = tab.getNotFullStartTime();
				if(TextUtils.isEmpty(startNotFullTime)){
					mEventNotFullStartTime = null;
				}else{
					// Normalized with the same ChatUtils.getDayTime call as each page's mDayTime
					// so the two can be compared as strings.
					mEventNotFullStartTime = ChatUtils.getDayTime(startNotFullTime);
				}
				mViewPromptEventNotFull1 = findViewById(R.id.view);
				mViewPromptEventNotFull2 = findViewById(R.id.viewPromptEventNotFull);
				for(EventNotice eventNotice : list){
					DayPage page = new DayPage();
					// This day key is what refresh requests send and what observer callbacks are
					// matched against.
					page.mDayTime = ChatUtils.getDayTime(eventNotice.getTime());
					page.mEventNotice = eventNotice;
					
					mListDayPage.add(page);
					mPageHorizontalView.addPage(page);
				}
				
				mPageHorizontalView.setOnPageChangeListener(mOnPageChangeListener);
				mPageHorizontalView.setCurrentPage(mChoosePosition);
			}
		}
	}
	
	private void initFilter(){
		Resources res = getResources();
		
		Spinner spinnerTVStation = (Spinner)findViewById(R.id.spinnerTVStation);
		Spinner spinnerType = (Spinner)findViewById(R.id.spinnerType);
		
		spinnerTVStation.setOnItemSelectedListener(mOnItemSelectedListener);
		spinnerType.setOnItemSelectedListener(mOnItemSelectedListener);
		
		final EventNoticeTab tab = mApplication.getCurrentChooseEventNoticeTab();
		if(tab == null){
			finish();
		}else{
			List<TVStation> list = tab.getAllTVStation();
			List<String> listString = new ArrayList<String>();
			// Entry 0 is the "all" choice, so spinner position n is station n-1 of the tab; the
			// selection listener turns position 0 into a null filter.
			listString.add(res.getString(R.string.all_tvstation));
			for(TVStation tvStation : list){
				listString.add(tvStation.getName());
			}
			ArrayAdapter<String> spinnerTVStationAdapter = new ArrayAdapter<String>(
					this,R.layout.spinner_textview,listString);
			spinnerTVStation.setAdapter(spinnerTVStationAdapter);
			spinnerTVStationAdapter.setDropDownViewResource(R.layout.dropdownview);
			// The prompt is the first item, the "all" entry.
			spinnerTVStation.setPrompt(spinnerTVStationAdapter.getItem(0));
			
			List<TVTypeAndColumn> list1 = tab.getAllTVTypeAndColumn();
			listString = new ArrayList<String>();
			listString.add(res.getString(R.string.all_activity));
			for(TVTypeAndColumn typeAndColumn : list1){
				listString.add(typeAndColumn.getName());
			}
			
			ArrayAdapter<String> spinnerTypeAdapter = new ArrayAdapter<String>(
					this,R.layout.spinner_textview,listString);
			spinnerTypeAdapter.setDropDownViewResource(R.layout.dropdownview);
			spinnerType.setAdapter(spinnerTypeAdapter);
			spinnerType.setPrompt(spinnerTypeAdapter.getItem(0));
		}
	}
	
	private String generateTitle(int pageNum){
		DayPage page = mListDayPage.get(pageNum);
		// Title is the notice's show text; a null page entry gives an empty title.
		return page != null ? page.mEventNotice.getShow() : "";
	}
	
	private class InternalOnPageChangeListener implements PageHorizontalView.OnPageChangeListener{
		
		@Override
		public void onCurrentPageChanged(int currentPage) {
			mTextViewTitle.setText(generateTitle(currentPage));
			DayPage page = mListDayPage.get(currentPage);
			if(page != null){
				// Day keys are compared with String.compareTo; for example, a page whose day key
				// equals the start key gives 0 and shows both prompt views.
				if(!TextUtils.isEmpty(mEventNotFullStartTime) 
						&& page.mDayTime.compareTo(mEventNotFullStartTime) >= 0){
					mViewPromptEventNotFull1.setVisibility(View.VISIBLE);
					mViewPromptEventNotFull2.setVisibility(View.VISIBLE);
				}else{
					mViewPromptEventNotFull1.setVisibility(View.GONE);
					mViewPromptEventNotFull2.setVisibility(View.GONE);
				}
				
				// No stored list means the page was never loaded or its last load failed, since a
				// failure stores null; starting the refresh triggers onRefresh and a new request,
				// otherwise the page is redrawn with the current filter.
				if(page.mListTVProgramAll == null){
					page.mListView.startRefresh();
				}else{
					page.update();
				}
				
				// once the user has slid to another page, drop the slide prompt for good
				if(!mHasHideSlidePrompt){
					mPageChangedTimes++;
					if(mPageChangedTimes > 1){
						// The counter counts callbacks, so the second one hides the prompt; only
						// the initially chosen page is rebound here to its plain program adapter,
						// while the other pages keep their last adapter until their next update.
						page = mListDayPage.get(mChoosePosition);
						mSectionAdapter.clear();
						page.mListView.setAdapter(page.mAdapter);
						mHasHideSlidePrompt = true;
					}
				}
			}
		}
		
	}
	
	/**
	 * One day of the pager: mListTVProgramAll stays null until a successful load, and mDownloaded
	 * turns true after any load result for this day.
	 */
	private class DayPage extends PageHorizontalView.Page{
		String mDayTime;
		EventNotice mEventNotice;
		TVProgramAdapter mAdapter;
		PullToRefreshListView mListView;
		List<TVProgram> mListTVProgramAll;
		boolean mDownloaded;
		
		public View getView(PageHorizontalView parent, int pageNum, int recycleWidth,
				int recycleHeight) {
			// The list view and its adapter are made once per page and reused; the map entry lets
			// onRefresh find this page again.
			if(mListView == null){
				mListView = new PullToRefreshListView(parent.getContext());
				mListView.setCacheColorHint(Color.TRANSPARENT);
				mListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
				mListView.setDivider(null);
				mListView.setFadingEdgeLength(0);
				
				mAdapter = new TVProgramAdapter();
				mAdapter.setUseTopRoundCorner(true);
				mAdapter.setJustShowTime(true);
				mListView.setAdapter(mAdapter);
				
				mMapListViewToDayPage.put(mListView, this);
			}
			// Listeners are reattached on every getView call, including when the existing list
			// view is reused.
			mListView.setOnItemClickListener(mOnItemClickListener);
			mListView.setOnRefreshListener(mOnRefreshListener);
			
			return mListView;
		}
		
		public void destroy(){
			if(mListView != null){
				mListView.setAdapter(null);
				// mAdapter exists only if the list view was created, so both are released
				// together.
				mAdapter.clean();
			}
			if(mListTVProgramAll != null){
				mListTVProgramAll.clear();
			}
		}
		
		public void update(){
			// Before any load result nothing is changed; after a failed load the load-fail prompt
			// is shown, followed by the slide prompt while it is still visible.
			if(mListTVProgramAll == null){
				if(mDownloaded){
					mListView.setAdapter(null);
					if(mHasHideSlidePrompt){
						mListView.setAdapter(mPromptLoadFailAdapter);
					}else{
						mSectionAdapter.clear();
						mSectionAdapter.addSection(mPromptLoadFailAdapter);
						mSectionAdapter.addSection(mPromptSlideAdapter);
						mListView.setAdapter(mSectionAdapter);
					}
				}
			}else{
				if(mListTVProgramAll.size() > 0){
					List<TVProgram> list = mTVProgramFilter.filter(mListTVProgramAll);
					// The program adapter receives the filtered list even when it is empty, so it
					// already holds the current result if it is bound later.
					mAdapter.replaceAll(list);
					if(mHasHideSlidePrompt){
						if(list.size() == 0){
							mListView.setAdapter(mPromptNoEventAdapter);
						}else{
							mListView.setAdapter(mAdapter);
						}
					}else{
						// The list is unbound before the shared section adapter is cleared and
						// refilled, then bound to it again.
						mListView.setAdapter(null);
						mSectionAdapter.clear();
						if(list.size() == 0){
							mSectionAdapter.addSection(mPromptNoEventAdapter);
						}else{
							mSectionAdapter.addSection(mAdapter);
						}
						mSectionAdapter.addSection(mPromptSlideAdapter);
						mListView.setAdapter(mSectionAdapter);
					}
				}else{
					// A successful load with no programs shows the no-event prompt, plus the slide
					// prompt while it is still visible.
					if(mHasHideSlidePrompt){
						mListView.setAdapter(mPromptNoEventAdapter);
					}else{
						mSectionAdapter.clear();
						mSectionAdapter.addSection(mPromptNoEventAdapter);
						mSectionAdapter.addSection(mPromptSlideAdapter);
						mListView.setAdapter(mSectionAdapter);
					}
				}
			}
		}
	}
	
	/**
	 * A single-row adapter showing the slide prompt layout; it has no items and ignores observer
	 * registration, so it never reports data changes.
	 */
	private static class PromptSlideAdatper extends BaseAdapter{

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
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if(view == null){
				// Inflated without a parent; a recycled view is returned unchanged because the row
				// has no data to bind.
				view = ChatApplication.getInstance().getLayoutInflater().inflate(R.layout.prompt_slide, null);
			}
			return view;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {}
		
	}
	
	private class InternalOnRefreshListener implements PullToRefreshListView.OnRefreshListener{

		@Override
		public void onRefresh(PullToRefreshListView list) {
			DayPage page = mMapListViewToDayPage.get(list);
			// The answer arrives through InternalDayTVProgramObserver, which ends the refresh and
			// updates the page.
			mTVProgramManager.requestTVProgram(TVProgramManager.TVPROGRAMSET_TYPE_DAY, page.mDayTime);
		}
		
	}
	
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Rows whose item is null, such as the slide prompt whose getItem returns null, are
			// ignored.
			TVProgram tvProgram = (TVProgram) parent.getItemAtPosition(position);
			if(tvProgram != null){
				ChatRoomListActivity.launch(DayEventNoticeActivity.this, tvProgram);
			}
		}
	};
	
	private AdapterView.OnItemSelectedListener mOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			// Only the current page is redrawn now; other pages apply the new filter when their
			// update next runs.
			int pageNum = mPageHorizontalView.getCurrentPage();
			DayPage dayPage = mListDayPage.get(pageNum);
			
			if(parent.getId() == R.id.spinnerTVStation){
				// Position 0 clears the station filter; any other position stores that entry's
				// name, for example position 2 stores the tab's second station.
				mTVProgramFilter.mTVStation = position == 0 ? null 
						: (String) parent.getItemAtPosition(position);
			}else{
				mTVProgramFilter.mTVTypeAndColumn = position == 0 ? null
						: (String) parent.getItemAtPosition(position);
			}
			
			dayPage.update();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {}
	};
	
	private class InternalDayTVProgramObserver implements TVProgramManager.DayTVProgramObserver{

		@Override
		public void onDayTVProgramChanged(String dayTime, List<TVProgram> listTVProgram,boolean success) {
			int size = mListDayPage.size();
			DayPage dayPage = null;
			// Linear search by day key; only the first matching page is updated.
			for(int i = 0 ; i < size; ++i){
				dayPage = mListDayPage.get(i);
				if(dayPage.mDayTime.equals(dayTime)){
					dayPage.mDownloaded = true;
					// A failure stores null, so the page refreshes again the next time it becomes
					// current, while mDownloaded lets update show the load-fail prompt.
					dayPage.mListTVProgramAll = success ? listTVProgram : null;
					// If the page's view was never created, the result is only stored and shown
					// when the page becomes current.
					if(dayPage.mListView != null){
						dayPage.mListView.endRefresh();
						dayPage.update();
					}
					break;
				}
			}
		}
		
	}
	
	private class InternalTVProgramChatRoomObserver implements TVProgramManager.TVProgramChatRoomObserver{

		@Override
		public void onChatRoomChanged(List<TVProgram> listTVProgram,
				boolean success) {
			try {
				DayPage page = mListDayPage.get(mPageHorizontalView.getCurrentPage());
				if(page != null){
					// Turns on member counts for the current page's adapter and redraws its rows;
					// any exception, for example from a page whose view and adapter were never
					// created, is ignored.
					page.mAdapter.setShowMemberCount(true);
					page.mListView.invalidateViews();
				}
			} catch (Exception e) {}
		}
		
	}
}
