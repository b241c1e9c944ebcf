/*
 * Shows two tabs of TV program lists in a pull-to-refresh list, with an auto-advancing slide
 * banner at the top of the first tab. A tab switch and every program download result both lead to
 * changeTVProgramSet. It clears mSectionAdapter and rebuilds the sections from the cached list for
 * the selected tab, where a null list means a failed download. The loaded flags tell "never
 * fetched" apart from that failure. Slide data comes in through InternalSlideObserver and goes to
 * SlidePageAdapter, whose pages fetch bitmaps and report loading or timeout state to
 * SlideFigureAdapter, the first list section on tab 0. Lifecycle methods pair observer
 * registration with removal, and auto-slide start with stop.
 */
package com.garbenor.activity;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.mobclick.android.UmengUpdateListener;
import com.garbenor.adapter.PromptNoEventAdapter;
import com.garbenor.adapter.SectionDividerAdapter;
import com.garbenor.adapter.TVProgramAdapter;
import com.garbenor.adapter.TVProgramHeadAdapter;
import com.garbenor.api.Slide;
import com.garbenor.api.TVProgram;
import com.garbenor.app.ChatApplication;
import com.garbenor.app.TVProgramManager;
import com.garbenor.app.utils.ChatUtils;
import com.garbenor.app.utils.TVProgramAssortHelper;
import com.garbenor.view.PageIndicator;
import com.garbenor.view.TabLinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HomeActivity extends PullToRefreshActivity
		implements
		TVProgramManager.OnTalkingTVProgramChangeListener,
		TVProgramManager.OnHotRecentlyTVProgramChangeListener
{
	/**
	 * Two strings per play-state group: entry 2n is the heading when group n has programs, and
	 * entry 2n+1 is the heading shown alone when it has none.
	 */
	private static final String[] HEADINFO = {"正在进行","暂无正在进行的比赛","尚未开始","暂无尚未开始的比赛","刚结束","暂无刚结束的比赛"};
	/**
	 * Entry 0 is the empty prompt for the today tab and entry 1 the one for the hot tab.
	 */
	private static final String[] PROMPT_NO_EVENT = {"今日暂无赛事","近期暂无热门比赛"};
	/**
	 * Must equal HEADINFO.length / 2, because changeTVProgramSet reads HEADINFO[nIndex*2+1] for
	 * each of these adapters.
	 */
	private static final int TALKING_TYPE_COUNT = 3;
	
	/**
	 * Set once the first hot result arrives, whether it succeeded or failed; while false, that tab
	 * starts a refresh instead of building rows.
	 */
	private boolean mHotRecentlyLoaded;
	/**
	 * While false, tab 0 shows only the slide banner.
	 */
	private boolean mTalkingLoaded;
	/**
	 * Starts at -1, which matches neither tab, so the first setCurrentChoose call always rebuilds;
	 * 0 means today, any other value means hot.
	 */
	private int mCurrentChoose;
	/**
	 * True from onCreate or onResume until onPause, so an update dialog appears only while the
	 * screen is in front.
	 */
	private boolean mPopupUpdate;
	/**
	 * Cleared by the first onRefreshStart, which also requests slides. A failed today download
	 * sets it again, so the next refresh requests slides again too.
	 */
	private boolean mFirstRefresh;
	private UmengUpdateListener mUmengUpdateListener = new UmengUpdateListener() {
        
        @Override
        public void onUpdateReturned(int status) {
            // Status 0 is the only case that opens the dialog; every other status is ignored.
            switch (status) {
			case 0:
				if(mPopupUpdate)
					MobclickAgent.showUpdateDialog(HomeActivity.this);
				break;
			default:
				break;
			}
        }
    };
    private TVProgramManager mTVProgramManager;
	private List<TVProgram> mListHotRecently;
	private List<TVProgram> mListTalking;
	private TVProgramTabChangeListener mTVProgramTabChangeListener;
	private InternalTVProgramChatRoomObserver mTVProgramChatRoomObserver;
	private SectionDividerAdapter mSectionDividerAdapter;
	private PromptNoEventAdapter mPromptNoEventAdapter;
    private SectionDividerAdapter mHeaderAdapter;
    private SlideFigureAdapter mSlideFigureAdapter;
    private List<TVProgramAdapter> mListTVProgramAdapterTalking;
    private List<TVProgramAdapter> mListTVProgramAdapterHot;
    private Handler mHandler;
    /**
     * Both times are recorded only when startRequest(false) sends a request for that tab, and
     * changeTVProgramSet passes them to checkTimeToRefresh.
     */
    private long mTimeLastRefreshTalking;
    private long mTimeLastRefreshHotRecently;
    private InternalSlideObserver mSlideObserver;
    /**
     * Compared against one hour in onResume to decide whether to request slides again.
     */
    private long mSlideRefreshLastTime;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	mSetBackground = false;
    	mAddBackButton = false;
    	setContentView(R.layout.home);
    	mHandler = mApplication.getHandler();

        // Automatic popup is off, so the listener above decides whether to show the dialog, based
        // on mPopupUpdate.
        MobclickAgent.updateAutoPopup = false;
    	MobclickAgent.update(this);
    	MobclickAgent.setUpdateListener(mUmengUpdateListener);
    	mPopupUpdate = true;
    	
    	mTVProgramManager = TVProgramManager.getInstance();
    	mTVProgramChatRoomObserver = new InternalTVProgramChatRoomObserver();
    	
    	mCurrentChoose = -1;
    	mHotRecentlyLoaded = false;
    	mTalkingLoaded = false;
    	mSectionDividerAdapter = new SectionDividerAdapter();
    	mPromptNoEventAdapter = new PromptNoEventAdapter();
    	mSlideFigureAdapter = new SlideFigureAdapter();
    	// A separate divider instance that gives the hot tab 10 dip of top spacing.
    	mHeaderAdapter = new SectionDividerAdapter();
    	
    	mHeaderAdapter.setDividerHeight(ChatUtils.dipToPixel(10));
    	
    	mFirstRefresh = true;
    	mSlideObserver = new InternalSlideObserver();
    	mApplication.addSlideObserver(mSlideObserver);
    	
    	// One adapter per play-state group (0 started, 1 any other state, 2 ended), created once
    	// and emptied with clean() before each regroup.
    	mListTVProgramAdapterTalking = new ArrayList<TVProgramAdapter>();
    	for(int nIndex = 0;nIndex < TALKING_TYPE_COUNT;++nIndex){
    		mListTVProgramAdapterTalking.add(new TVProgramAdapter());
    	}
    	
    	initTitle();
    	mTVProgramManager.setOnTalkingTVProgramChangeListener(this);
    	mTVProgramManager.setOnHotRecentlyTVProgramChangeListener(this);
    	mListView.removeAllHeaderView();
    }
    

    @Override
	protected void onDestroy(){
		super.onDestroy();

        // Listeners are removed first so later manager callbacks no longer reach this activity.
        mTVProgramManager.setOnTalkingTVProgramChangeListener(null);
        mTVProgramManager.setOnHotRecentlyTVProgramChangeListener(null);
        mListTalking = null;
        mListHotRecently = null;
        mTVProgramChatRoomObserver = null;
        mListView.setAdapter(null);
        for(TVProgramAdapter adapter : mListTVProgramAdapterTalking){
        	adapter.clean();
        }

        // The hot adapters stay null until the hot tab has been built once.
        if(mListTVProgramAdapterHot != null){
        	for(TVProgramAdapter adapter : mListTVProgramAdapterHot){
            	adapter.clean();
            }
        }
		
		mApplication.removeSlideObserver(mSlideObserver);
		mSlideObserver = null;
		
        // Pages are dropped before the pager is detached, and the adapter reference is then
        // released.
        mSlideFigureAdapter.mPageAdapter.clear();
        mSlideFigureAdapter.mViewPager.setAdapter(null);
        mSlideFigureAdapter = null;
    }
    
    
    @Override
	protected void onResume(){
		super.onResume();
        // The chat room observer is registered only while resumed, matching its removal in
        // onPause.
        mTVProgramManager.addTVProgramChatRoomObserver(mTVProgramChatRoomObserver);
    	mPopupUpdate = true;
    
    	mSlideFigureAdapter.startAutoSlide();
    	long lCurTime = System.currentTimeMillis();
    	// The first slide request is made by onRefreshStart; after that, resuming requests slides
    	// again only when an hour or more has passed since the last request.
    	if(!mFirstRefresh && lCurTime - mSlideRefreshLastTime >= DateUtils.HOUR_IN_MILLIS){
    		//如果不是第一次刷新,并且已经过了一小时,则刷新
    		mApplication.requestSlideSet();
    		mSlideRefreshLastTime = lCurTime;
    	}
    }
    
    @Override
	protected void onPause(){
		super.onPause();
        mTVProgramManager.removeTVProgramChatRoomObserver(mTVProgramChatRoomObserver);
    	mPopupUpdate = false;
        mSlideFigureAdapter.stopAutoSlide();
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
    
    private void initTitle(){
	    mTVProgramTabChangeListener = new TVProgramTabChangeListener();
	    TabLinearLayout tabLinearLayout = (TabLinearLayout)mApplication.getLayoutInflater().inflate(R.layout.tablinearlayout_forcenter,
	    			mRelativeLayoutTitle).findViewById(R.id.tabLinearLayout);
	    Resources res = getResources();
	    tabLinearLayout.addTab(res.getString(R.string.today_program));
	    tabLinearLayout.addTab(res.getString(R.string.hot_recently));
	    tabLinearLayout.setOnTabChangeListener(mTVProgramTabChangeListener);
	    tabLinearLayout.setCurrentSelect(0);
    }
    
    /**
     * Detaches the list adapter before clearing the sections so the list never sees a half-built
     * set; each branch attaches it again once its sections are added.
     */
    private void changeTVProgramSet(){
		mListView.setAdapter(null);
    	mSectionAdapter.clear();
    	
    	if(mCurrentChoose == 0){//0为今日赛事
			// Stop before start keeps only one pending auto-slide callback, since run re-posts
			// itself.
			mSlideFigureAdapter.stopAutoSlide();
    		mSlideFigureAdapter.startAutoSlide();
			mSectionAdapter.addSection(mSlideFigureAdapter);
    		if(mTalkingLoaded){
    			checkTimeToRefresh(mTimeLastRefreshTalking);
				
    			// Null marks a failed download (see onTalkingProgramChanged).
    			if(mListTalking == null){
    				//获取数据失败
    				mFirstRefresh = true;
    				mSectionAdapter.addSection(mPromptLoadFailAdapter);
			    	mListView.setAdapter(mSectionAdapter);
    			}else{
    				if(mListTalking.size() > 0){
    					//按比赛状态分组: 正在进行、尚未开始、刚结束
    					for(TVProgramAdapter adapter : mListTVProgramAdapterTalking){
    						adapter.clean();
    					}
    					// Grouping by play state: STARTING goes to adapter 0, END to adapter 2,
    					// anything else to 1. For example, programs in states [END, STARTING,
    					// other] land in adapters 2, 0 and 1.
    					int nIndex = 0;
    					for(TVProgram tvProgram : mListTalking){
    						final int nPlayState = tvProgram.getPlayState();
    						if(nPlayState == TVProgram.PLAYSTATE_STARTING){
    							nIndex = 0;
    						}else if(nPlayState == TVProgram.PLAYSTATE_END){
    							nIndex = 2;
    						}else{
    							nIndex = 1;
    						}
    						
    						mListTVProgramAdapterTalking.get(nIndex).addItem(tvProgram);
    					}
    					
    					// Each group adds a heading and then its adapter, or only an empty-group
    					// heading, followed by a divider. If group 1 is empty, HEADINFO[3] is
    					// shown with the single-item background.
    					nIndex = 0;
    					for(TVProgramAdapter adapter : mListTVProgramAdapterTalking){
    						TVProgramHeadAdapter headAdapter = new TVProgramHeadAdapter();
    						if(adapter.getCount() > 0){
    							headAdapter.setHeadInfo(HEADINFO[nIndex*2]);
    							headAdapter.setBackgroundResourceId(R.drawable.background_deep_item_top);
    							mSectionAdapter.addSection(headAdapter);
    							mSectionAdapter.addSection(adapter);
    						}else{
    							headAdapter.setHeadInfo(HEADINFO[nIndex*2+1]);
    							headAdapter.setBackgroundResourceId(R.drawable.background_deep_item_one);
    							mSectionAdapter.addSection(headAdapter);
    						}
    						mSectionAdapter.addSection(mSectionDividerAdapter);
    						++nIndex;
    					}
    					mListView.setAdapter(mSectionAdapter);
    				}else{
    					//今日没有比赛
    					mPromptNoEventAdapter.setPromptInfo(PROMPT_NO_EVENT[0]);
    					mSectionAdapter.addSection(mPromptNoEventAdapter);
    					mListView.setAdapter(mSectionAdapter);
    				}
    			}
    		}
    	}else{
			mSlideFigureAdapter.stopAutoSlide();
    		// The header is added and the list attached at once, so the spacing shows even while
    		// nothing is loaded.
    		mSectionAdapter.addSection(mHeaderAdapter);
    		mListView.setAdapter(mSectionAdapter);
    		if(mHotRecentlyLoaded){
    			checkTimeToRefresh(mTimeLastRefreshHotRecently);
        		//近日
    			if(mListHotRecently == null){
	    			mSectionAdapter.addSection(mPromptLoadFailAdapter);
			    	mListView.setAdapter(mSectionAdapter);
    			}else{
	    			if(mListHotRecently.size() <= 0){
	    				mPromptNoEventAdapter.setPromptInfo(PROMPT_NO_EVENT[1]);
	        			mSectionAdapter.addSection(mPromptNoEventAdapter);
	        			mListView.setAdapter(mSectionAdapter);
	    			}else{
	    				// The old hot adapters are emptied before assort replaces them with new
	    				// ones.
	    				if(mListTVProgramAdapterHot != null){
	        				for(TVProgramAdapter adapter : mListTVProgramAdapterHot){
	            				adapter.clean();
	            			}
	    				}
	    				
	        			// Member counts are turned on here only when hot adapters already existed
	        			// before this rebuild; on the first build they are left to the chat room
	        			// observer.
	        			boolean bShowMemberCount = false;
	        			if(mListTVProgramAdapterHot != null){
	        				bShowMemberCount = true;
	        			}
	        			// assort adds its sections, using the shared divider, into mSectionAdapter
	        			// and returns the adapters it created, kept so later rebuilds and the
	        			// observer can reach them.
	        			mListTVProgramAdapterHot = TVProgramAssortHelper.assort(mSectionAdapter, mSectionDividerAdapter, mListHotRecently);
	        			if(mSectionAdapter.getSectionCount() > 0)
	        				mListView.setAdapter(mSectionAdapter);
	        			
	        			if(bShowMemberCount){
	        				for(TVProgramAdapter adapter : mListTVProgramAdapterHot){
	            				adapter.setShowMemberCount(true);
	            			}
	        			}
	    			}
    			}
    		}else{
    			//尚未加载过,开始刷新
    			mListView.startRefresh();
    		}
    	}
    }
    
    /**
     * With bAll both sets are requested and no refresh time is recorded; otherwise only the
     * selected tab's set is requested and its time stamped.
     */
    private void startRequest(boolean bAll){
    	if(bAll){
        	mTVProgramManager.requestTVProgram(TVProgramManager.TVPROGRAMSET_TYPE_TALKING, null);
        	mTVProgramManager.requestTVProgram(TVProgramManager.TVPROGRAMSET_TYPE_HOT, null);
    	}else{
    		if(mCurrentChoose == 0){
            	mTVProgramManager.requestTVProgram(TVProgramManager.TVPROGRAMSET_TYPE_TALKING, null);
            	mTimeLastRefreshTalking = System.currentTimeMillis();
    		}
    		else{
            	mTVProgramManager.requestTVProgram(TVProgramManager.TVPROGRAMSET_TYPE_HOT, null);
            	mTimeLastRefreshHotRecently = System.currentTimeMillis();
    		}
    	}
    }
    
    private void setCurrentChoose(int nChoose){
    	// Selecting the tab already shown does not rebuild the list.
    	if(mCurrentChoose != nChoose){
    		mCurrentChoose = nChoose;
        	changeTVProgramSet();
    	}
    }
    
	private class TVProgramTabChangeListener implements TabLinearLayout.OnTabChangeListener{
		
		@Override
		public void onTabChanged(int nPosition) {
			setCurrentChoose(nPosition);
		}
	}
	
	@Override
	public void onHotRecentlyTVProgramChanged(List<TVProgram> listTVProgram,boolean bDownloadSuccess) {
		// A failed download is stored as null so changeTVProgramSet shows the load-fail section.
		mListHotRecently = bDownloadSuccess ? listTVProgram : null;
		mHotRecentlyLoaded = true;
		// Rebuilds only when the hot tab is showing; otherwise the list is kept for the next tab
		// switch.
		if(mCurrentChoose == 1){
			changeTVProgramSet();
		}
		mListView.endRefresh();
	}
	
	@Override
	public void onTalkingProgramChanged(List<TVProgram> listTVProgram, boolean bDownloadSuccess){
		mListTalking = bDownloadSuccess ? listTVProgram : null;
		if(!mTalkingLoaded)
			mTalkingLoaded = true;
		if(mCurrentChoose == 0){
			changeTVProgramSet();
		}
		mListView.endRefresh();
	}
	
	@Override
	protected void onRefreshStart(){
		super.onRefreshStart();
		startRequest(false);
		
		if(mFirstRefresh){
			mFirstRefresh = false;
			mApplication.requestSlideSet();
			mSlideRefreshLastTime = System.currentTimeMillis();
		}else if(mCurrentChoose == 0){
			//当前页面为今日赛事tab,顺便刷新一下幻灯片
			if(mSlideFigureAdapter.mPageAdapter.getCount() == 0){
				//如果幻灯片数据为空,则需要去尝试,如果失败再说
				mApplication.requestSlideSet();
			}else{
				if(mSlideFigureAdapter.mPageAdapter.needRefresh()){
					//如果有图片获取失败的,就需要重新设置一下
					mSlideFigureAdapter.mViewPager.setAdapter(null);
					mSlideFigureAdapter.mViewPager.setAdapter(mSlideFigureAdapter.mPageAdapter);
				}
			}
			
		}
	}
	
	@Override
	protected void onListViewItemClick(View view,int position,long id){
		// Rows may be headings, dividers or prompts; only TVProgram rows open a chat room list.
		Object obj = mListView.getItemAtPosition(position);
		if(obj != null && obj instanceof TVProgram){
			TVProgram tvProgram = (TVProgram)obj;
			ChatRoomListActivity.launch(this, tvProgram);
		}
	}
	
	/**
	 * mDownloading is set while a bitmap request is pending. mDownloaded is set only by the request
	 * callback; mDownloadSuccess also when the bitmap is there at once, so such a page counts as
	 * normal.
	 */
	private static class PageItem{
		public Slide mSlide;
		public ImageView mImageView;
		public boolean mDownloaded;
		public boolean mDownloadSuccess;
		public boolean mDownloading;
		
		public PageItem(Slide slide,ImageView imageView){
			mSlide = slide;
			mImageView = imageView;
			mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			mDownloaded = false;
		}
	}
	
	/**
	 * Pager adapter over the slide pages. Each page owns one ImageView that serves as both the
	 * page view and its key object.
	 */
	private class SlidePageAdapter extends PagerAdapter implements ChatApplication.OnBitmapRequestListener{
		
		private List<PageItem> mListPageItem = new ArrayList<PageItem>();
		/**
		 * Holds only pages still waiting for a bitmap callback; each entry is removed once its
		 * callback is handled.
		 */
		private HashMap<String, Integer> mMapUrlToPosition = new HashMap<String, Integer>();
		
		public void replaceAllSlide(List<Slide> listSlide){
			// The pager is detached while the page list is swapped and attached again afterwards,
			// so it never reads a list that is being changed.
			mSlideFigureAdapter.mViewPager.setAdapter(null);
			// The URL map goes too, so a late bitmap of an old slide does not land on the new page
			// at its position.
			clear();
			for(Slide slide : listSlide){
				PageItem pageItem = new PageItem(slide, new ImageView(HomeActivity.this));
				mListPageItem.add(pageItem);
			}
			
			mSlideFigureAdapter.mViewPager.setAdapter(this);
		}
		
		public void clear(){
			mListPageItem.clear();
			mMapUrlToPosition.clear();
		}
		
		public PageItem getItem(int nPosition){
			// Out-of-range positions return null, which every caller treats as having no page.
			if(nPosition >= 0 && nPosition < mListPageItem.size()){
				return mListPageItem.get(nPosition);
			}else{
				return null;
			}
		}
		
		/**
		 * True when any page's callback has already reported a failed bitmap; pages still waiting
		 * do not count.
		 */
		public boolean needRefresh(){
			boolean bRet = false;
			for(PageItem pageItem : mListPageItem){
				if(pageItem.mDownloaded && !pageItem.mDownloadSuccess){
					//已经下载过了，并且下载失败了，需要刷新
					bRet = true;
					break;
				}
			}
			return bRet;
		}
		
		@Override
		public int getCount() {
			return mListPageItem.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * The View-based overload does nothing; pages are removed in the ViewGroup overload below.
		 */
		@Override
		public void destroyItem(View container,int position, Object object) {
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			PageItem pageItem = getItem(position);
			if(pageItem != null){
				ViewPager viewPager = (ViewPager)container;
				viewPager.removeView(pageItem.mImageView);
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container,int position){
			ImageView imageView = null;
			PageItem pageItem = getItem(position);
			if(pageItem != null){
				ViewPager viewPager = (ViewPager)container;
				imageView = pageItem.mImageView;
				
				String strUrl = pageItem.mSlide.getImgUrl();
				// A null bitmap here means it is not available yet, so the page waits for
				// onBitmapRequested.
				Bitmap bmp = mApplication.requestSlideBitmap(strUrl, true);
				imageView.setImageBitmap(bmp);
				if(bmp == null){
					//尝试重取
					mApplication.addOnBitmapRequestListener(strUrl, this);
					mMapUrlToPosition.put(strUrl, position);
					pageItem.mDownloading = true;

					// Only the page on screen changes the banner state; other pages get theirs in
					// onPageSelected.
					if(position == viewPager.getCurrentItem()){
						//当前正在显示的无图片，显示loading
						mSlideFigureAdapter.setState(SlideFigureAdapter.STATE_LOADING);
					}
				}else{
					// A bitmap that failed before and is there now clears the failure.
					pageItem.mDownloadSuccess = true;
					if(position == viewPager.getCurrentItem()){
						mSlideFigureAdapter.setState(SlideFigureAdapter.STATE_NORMAL);
					}
				}
				viewPager.addView(imageView);
			}
			return imageView;
		}
		
		@Override
		public void onBitmapRequested(String strUrl) {
			// Looks the URL up to find its page. A missing entry means the list was cleared or the
			// callback was already handled. A position past the end of a shorter list throws, and
			// the catch swallows it.
			Integer pos = mMapUrlToPosition.get(strUrl);
			try{
				if(pos != null){
					final PageItem pageItem = mListPageItem.get(pos);
					if(pageItem != null){
						ImageView imageView = pageItem.mImageView;
						// Requested with false this time; a null result is treated as a failed
						// download and shows the timeout prompt on the current page.
						Bitmap bmp = mApplication.requestSlideBitmap(strUrl, false);
						imageView.setImageBitmap(bmp);
						
						pageItem.mDownloaded = true;
						pageItem.mDownloading = false;
						pageItem.mDownloadSuccess = (bmp != null);
						
						if(mSlideFigureAdapter.mViewPager.getCurrentItem() == pos){
							//当前显示的位置为这个位置,更新状态
							if(pageItem.mDownloadSuccess){
								mSlideFigureAdapter.setState(SlideFigureAdapter.STATE_NORMAL);
							}else{
								mSlideFigureAdapter.setState(SlideFigureAdapter.STATE_LOADTIMEOUT);
							}
						}
					}
					// Removing the entry makes a repeat callback for the same URL do nothing.
					mMapUrlToPosition.remove(strUrl);
				}
			}catch(Exception e){}
		}
	}
	
	/**
	 * List adapter with a single row, the slide banner view. It also listens to page changes and
	 * touches, and as a Runnable it advances the pages on the shared handler.
	 */
	private class SlideFigureAdapter extends BaseAdapter implements ViewPager.OnPageChangeListener,
				View.OnTouchListener,Runnable{

		/**
		 * mState starts at 0, which matches none of these, so the first setState always updates
		 * the views.
		 */
		public static final int STATE_LOADING = 1;
		public static final int STATE_LOADTIMEOUT = 2;
		public static final int STATE_NORMAL = 3;
		
		private View mView;
		private SlidePageAdapter mPageAdapter;
		private ViewPager mViewPager;
		private PageIndicator mPageIndicator;
		private GestureDetector mGestureDetector;
		private TextView mTextViewPrompt;
		private View mViewLoad;
		private int mState;
		
		
		public SlideFigureAdapter(){
			mState = 0;
			mView = LayoutInflater.from(HomeActivity.this).inflate(R.layout.slidefigure, null);
			View view = mView;
			mViewPager = (ViewPager)view.findViewById(R.id.viewPager);
			mViewLoad = view.findViewById(R.id.progressBar);
			mPageIndicator = (PageIndicator)view.findViewById(R.id.pageIndicator);
			mTextViewPrompt = (TextView)view.findViewById(R.id.textView);
			mTextViewPrompt.setVisibility(View.GONE);
			mViewLoad.setVisibility(View.GONE);
			mPageIndicator.setIndicatorSpacing(ChatUtils.dipToPixel(5));
			mPageIndicator.setSelectColor(0xffffc93d);
			mPageIndicator.setNormalColor(0xff4a4a4a);
			
			mPageAdapter = new SlidePageAdapter();
			mViewPager.setAdapter(mPageAdapter);
			mViewPager.setOnPageChangeListener(this);
			mViewPager.setOnTouchListener(this);
			
			mGestureDetector = new GestureDetector(HomeActivity.this, new GestureDetector.SimpleOnGestureListener(){
				
				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					PageItem pageItem = mPageAdapter.getItem(mViewPager.getCurrentItem());
					if(pageItem != null){
						Slide slide = pageItem.mSlide;
						if(slide != null){
							final int nType = slide.getType();
							if(nType == Slide.TYPE_LINK){
								ChatUtils.startBrowser(HomeActivity.this, slide.getContent());
							}else if(nType == Slide.TYPE_LINK2){
								ChatUtils.startBrowser(HomeActivity.this, slide.getContent());
							}else if(nType == Slide.TYPE_TVPROGRAM){
								TVProgram tvProgram = slide.getTVProgram();
								if(tvProgram != null){
									ChatRoomListActivity.launch(HomeActivity.this, tvProgram, true);
								}
							}
						}
					}
					
					return super.onSingleTapUp(e);
				}
			});
		}
		
		@Override
		public int getCount() {
			// Always exactly one row, the banner, whether or not any slides exist.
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
		public View getView(int position, View convertView, ViewGroup parent) {
			return mView;
		}
		
		public void setState(int nState){
			// Repeating the current state does nothing. LOADING shows the progress view,
			// LOADTIMEOUT shows the prompt, and any other state hides both.
			if(mState != nState){
				mState = nState;
				if(nState == STATE_LOADING){
					mViewLoad.setVisibility(View.VISIBLE);
					mTextViewPrompt.setVisibility(View.GONE);
				}else if(nState == STATE_LOADTIMEOUT){
					mViewLoad.setVisibility(View.GONE);
					mTextViewPrompt.setVisibility(View.VISIBLE);
				}else{
					mViewLoad.setVisibility(View.GONE);
					mTextViewPrompt.setVisibility(View.GONE);
				}
			}
		}
		
		public void startAutoSlide(){
			// With zero or one page there is nothing to advance, so no callback is posted.
			if(mPageAdapter.getCount() > 1){
				mHandler.postDelayed(this, 5000);
			}
		}
		
		public void stopAutoSlide(){
			mHandler.removeCallbacks(this);
		}
		
		@Override
		public void onPageScrollStateChanged(int nState) {
			switch(nState){
			case ViewPager.SCROLL_STATE_DRAGGING://按下拖动
				// Stops the enclosing list from taking over the touch while the banner is dragged
				// sideways.
				mViewPager.requestDisallowInterceptTouchEvent(true);
				break;
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			mPageIndicator.setPageCurrent(position);
			PageItem pageItem = mPageAdapter.getItem(position);
			if(pageItem != null){
				// A pending download shows loading even if an earlier attempt failed.
				if(pageItem.mDownloading){
					setState(STATE_LOADING);
				}else{
					if(pageItem.mDownloaded && !pageItem.mDownloadSuccess){
						//曾经尝试过下载过并且下载失败了
						setState(STATE_LOADTIMEOUT);
					}else{
						setState(STATE_NORMAL);
					}
				}
			}else{
				setState(STATE_NORMAL);
			}
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Every event goes to the tap detector, and false is returned so the pager still
			// handles the swipe.
			mGestureDetector.onTouchEvent(event);
			int nAction = event.getAction();
			switch(nAction){
			case MotionEvent.ACTION_DOWN:
				//按下
				stopAutoSlide();
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			// Release, cancel and any other action restart the timer, so the next advance comes 5
			// seconds after the finger lifts.
			default://放开等
				stopAutoSlide();
				startAutoSlide();
				break;
			}
			return false;
		}
		
		@Override
		public void run() {
			final ViewPager viewPager = mViewPager;
			int nCurrentPage = viewPager.getCurrentItem();
			// Wraps at the end. With 3 pages, page 2 jumps to 0 without animation, while page 0
			// scrolls to 1 with animation. With no pages, 0 >= -1 also takes the jump branch.
			if(nCurrentPage >= mPageAdapter.getCount()-1){
				viewPager.setCurrentItem(0,false);
			}else {
				mViewPager.setCurrentItem(nCurrentPage+1,true);
			}
			// Re-posts itself; stopAutoSlide removes this pending callback.
			mHandler.postDelayed(this, 5000);
		}
	}
	
	private class InternalSlideObserver implements ChatApplication.SlideObserver{

		@Override
		public void onSlideChanged(List<Slide> listSlide) {
			// A null list keeps the current slides unchanged.
			if(listSlide != null){
				mSlideFigureAdapter.mPageIndicator.setPageCount(listSlide.size());
				mSlideFigureAdapter.mPageAdapter.replaceAllSlide(listSlide);
				mSlideFigureAdapter.mViewPager.setCurrentItem(0);
				mSlideFigureAdapter.mPageIndicator.setPageCurrent(0);
				// The timer restarts, so the next advance comes 5 seconds after new slides arrive.
				mSlideFigureAdapter.stopAutoSlide();
				mSlideFigureAdapter.startAutoSlide();
			}
		}
		
	}
	
	private class InternalTVProgramChatRoomObserver implements TVProgramManager.TVProgramChatRoomObserver{

		@Override
		public void onChatRoomChanged(List<TVProgram> listTVProgram,boolean bSuccess) {
			List<TVProgramAdapter> listAdapter;
			// Tab 0 updates the talking adapters, and any other tab updates the hot ones, which
			// stay null until the hot tab has been built.
			if(mCurrentChoose == 0){
				listAdapter = mListTVProgramAdapterTalking;
			}else{
				listAdapter = mListTVProgramAdapterHot;
			}
			if(listAdapter != null){
				for(TVProgramAdapter adapter : listAdapter){
					adapter.setShowMemberCount(bSuccess);
				}
				// Redraws the visible rows so the changed member-count setting shows.
				mListView.invalidateViews();
			}
		}
		
	}
}
