/*
 * Shows three quiz web pages (quiz list, ranking, the user's own quizzes) behind a three-tab title
 * bar, each in its own WebView held by a WebViewWrapper. The selected tab's WebView is handed to
 * WebViewAdapter and shown as the only row of the pull-to-refresh list. A pull, the refresh
 * button, or switching to or resuming on an unloaded tab while logged in leads to refresh(), which
 * builds that tab's URL and loads it. onPageFinished then ends the pull, hides the loading view
 * and marks the wrapper loaded. A login-id change clears every loaded flag so each tab loads
 * again.
 */
package com.garbenor.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;

import com.garbenor.adapter.WebViewAdapter;
import com.garbenor.app.LoginManager;
import com.garbenor.app.UserInfoManager;
import com.garbenor.app.utils.ChatUtils;
import com.garbenor.app.utils.URLUtils;
import com.garbenor.app.utils.WebViewHelper;
import com.garbenor.view.TabLinearLayout;

import java.net.URLDecoder;

public class GuessCenterActivity extends PullToRefreshActivity 
							implements TabLinearLayout.OnTabChangeListener,View.OnClickListener,
											UserInfoManager.SparkLoginIdObserver{

	private TabLinearLayout mTabLinearLayout;
	private WebViewWrapper mWebViewWrapperGuess;
	private WebViewWrapper mWebViewWrapperRanking;
	private WebViewWrapper mWebViewWrapperMyGuess;
	
	private WebViewAdapter mAdapter;
	
	private View mViewLoad;
	
	/**
	 * True while a pull-started refresh is running; requestShowViewLoad checks it so the loading
	 * view never covers the pull indicator, and onPageFinished or a refused refresh() clears it.
	 */
	private boolean mPullRefresh;
	
	private WebChromeClient mWebChromeClient = new WebChromeClient(){
	};
	
	private WebViewClient mWebViewClient = new WebViewClient(){
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every path returns true, so the WebView never navigates by itself and only the
			// explicit loadUrl or reload calls below change a page; an exception is printed and
			// the link is still consumed.
			try {
				// Only the localfun links are percent-encoded for the app; page links load as given.
				String decode = url.startsWith("localfun") ? URLDecoder.decode(url, "UTF-8") : url;
				if(decode.startsWith("localfun")){
					//处理用户自定义的扩展协议
					String strFun = WebViewHelper.getFunString(decode);
					String strParams = WebViewHelper.getParamsString(decode);
					WebViewHelper.processOpenJincaiBrowser(GuessCenterActivity.this, strFun, strParams);
				}else if(decode.startsWith("http://activity.quiz.example"))
				{
					// Links on the quiz host load in the same WebView that raised them, not in the
					// tab's own URL.
					view.loadUrl(decode);
				}
				else{
					// any other link reloads the page of the tab it came from
					if(mWebViewWrapperGuess.mWebView == view){
						mWebViewWrapperGuess.mLoaded = false;
						mWebViewWrapperGuess.load();
					}else if(mWebViewWrapperRanking.mWebView == view){
						mWebViewWrapperRanking.mLoaded = false;
						mWebViewWrapperRanking.load();
					}else{
						mWebViewWrapperMyGuess.mLoaded = false;
						mWebViewWrapperMyGuess.load();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// Runs for whichever of the three WebViews finished, even one whose tab is not
			// showing, so it also ends a pull started on the current tab.
			mListView.endRefresh();
			mPullRefresh = false;
			mViewLoad.setVisibility(View.GONE);
			if(mWebViewWrapperGuess.mWebView == view){
				mWebViewWrapperGuess.mLoaded = true;
			}else if(mWebViewWrapperRanking.mWebView == view){
				mWebViewWrapperRanking.mLoaded = true;
			}else if(mWebViewWrapperMyGuess.mWebView == view){
				mWebViewWrapperMyGuess.mLoaded = true;
			}
			// Lets the list rebind its single row now that the page has content.
			mAdapter.notifyDataSetChanged();
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Link-driven page starts show the loading view too, unless a pull is running.
			requestShowViewLoad();
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// These base-class flags are set before super.onCreate so they are in place when it runs.
		mSetBackground = false;
		mAddBackButton = false;
		mCheckProcessInfo = false;
		mSetBackground = false;
		mCreateRefresh = false;
		mTimerRefresh = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guesscenter);
		
		// The title-bar button calls onClick, which refreshes only the current tab.
		ChatUtils.addImageButton(mRelativeLayoutTitle, R.drawable.selector_btn_refresh, 
				getResources().getDimensionPixelSize(R.dimen.margin_top_back)).setOnClickListener(this);
		
		mViewLoad = findViewById(R.id.viewLoad);
		mViewLoad.setVisibility(View.GONE);
		
		// The wrappers and adapter exist before initTitle, so any tab callback it triggers finds
		// them.
		mWebViewWrapperGuess = new WebViewWrapper();
		mWebViewWrapperRanking = new WebViewWrapper();
		mWebViewWrapperMyGuess = new WebViewWrapper();
		mAdapter = new WebViewAdapter();
		
		mListView.setFocusable(false);
		
		
		initTitle();
		// With headers removed, the adapter's WebView is the list's only content.
		mListView.removeAllHeaderView();
		
		// Paired with the removal in onDestroy.
		UserInfoManager.getInstance().addSparkLoginIdObserver(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Destroyed WebViews stop loading and call no client back after the fields below are cleared.
		mWebViewWrapperGuess.mWebView.destroy();
		mWebViewWrapperRanking.mWebView.destroy();
		mWebViewWrapperMyGuess.mWebView.destroy();
		mAdapter = null;
		mWebViewWrapperGuess = null;
		mWebViewWrapperRanking = null;
		mWebViewWrapperMyGuess = null;
		
		UserInfoManager.getInstance().removeSparkLoginIdObserver(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		boolean bNeedRefresh = false;
		// Positions 0, 1 and 2 follow the addTab order in initTitle: guess, ranking, my guess.
		int nPosition = mTabLinearLayout.getCurrentSelect();
		
		if(nPosition == 0){
			if(!mWebViewWrapperGuess.mLoaded){
				bNeedRefresh = true;
			}
		}else if(nPosition == 1){
			if(!mWebViewWrapperRanking.mLoaded){
				bNeedRefresh = true;
			}
		}else if(nPosition == 2){
			if(!mWebViewWrapperMyGuess.mLoaded){
				bNeedRefresh = true;
			}
		}
		
		// For example, coming back on tab 1 after a login-id change finds mLoaded false and starts
		// a refresh, but only for a logged-in user.
		if(bNeedRefresh && LoginManager.getInstance().isLogined()){
			mListView.startRefresh();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// mCheckProcessInfo is true only between onStart and onStop.
		mCheckProcessInfo = true;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		mCheckProcessInfo = false;
	}
	
	private void initTitle(){
		mTabLinearLayout = ChatUtils.addCommonTabLinearLayout(mRelativeLayoutTitle);
		mTabLinearLayout.setMaxChildWidth(ChatUtils.dipToPixel(70));
		mTabLinearLayout.addTab(getString(R.string.guess));
		mTabLinearLayout.addTab(getString(R.string.ranking));
		mTabLinearLayout.addTab(getString(R.string.myguess));
		mTabLinearLayout.setOnTabChangeListener(this);
		mTabLinearLayout.setCurrentSelect(0);
	}
	
	private void refresh(){
		// When canEnterChat is false nothing loads, and the pull state is ended at once so the
		// indicator does not hang.
		if(mApplication.canEnterChat()){
			int nPosition = mTabLinearLayout.getCurrentSelect();
			if(nPosition == 0){
				// The URL is rebuilt on each refresh, wrapped first with user data and then with
				// the device UUID; load() reloads the current page if mLoaded is true, so the new
				// URL takes effect only when the flag is false.
				mWebViewWrapperGuess.mUrl =	URLUtils.CompletionDeviceUUID(mApplication,	URLUtils.CompletionAndEncryptUserURL(mApplication,	"http://activity.quiz.example/quiz/index.php?action=quizlisting"));
				mWebViewWrapperGuess.load();
			}else if(nPosition == 1){
				mWebViewWrapperRanking.mUrl = URLUtils.CompletionDeviceUUID(mApplication,		URLUtils.CompletionAndEncryptUserURL(mApplication,	"http://activity.quiz.example/quiz/index.php?action=topwealth"));
				mWebViewWrapperRanking.load();
			}else if(nPosition == 2){
				mWebViewWrapperMyGuess.mUrl = URLUtils.CompletionDeviceUUID(mApplication,	URLUtils.CompletionAndEncryptUserURL(mApplication,	"http://activity.quiz.example/quiz/index.php?action=myquiz"));
				mWebViewWrapperMyGuess.load();
			}
			
			// Covers button-started refreshes; pull-started ones keep the overlay hidden.
			requestShowViewLoad();
		}else{
			mPullRefresh = false;
			mListView.endRefresh();
		}
	}
	
	@Override
	protected void onRefreshStart() {
		// Set before refresh() so its requestShowViewLoad call leaves the overlay hidden.
		mPullRefresh = true;
		refresh();
	}
	
	private void requestShowViewLoad(){
		if(!mPullRefresh){
			mViewLoad.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onClick(View v) {
		refresh();
	}
	
	@Override
	public void onTabChanged(int nPosition) {
		boolean bLogined = LoginManager.getInstance().isLogined();
		
		// The adapter is detached, pointed at the new tab's WebView, then attached again so the
		// list rebuilds its row with that view.
		mListView.setAdapter(null);
		if(nPosition == 0){
			if(!mWebViewWrapperGuess.mLoaded && bLogined){
				mListView.startRefresh();
			}	
			mAdapter.setWebView(mWebViewWrapperGuess.mWebView);
		}else if(nPosition == 1){
			if(!mWebViewWrapperRanking.mLoaded && bLogined){
				mListView.startRefresh();
			}
			mAdapter.setWebView(mWebViewWrapperRanking.mWebView);
		}else if(nPosition == 2){
			if(!mWebViewWrapperMyGuess.mLoaded && bLogined){
				mListView.startRefresh();
			}
			mAdapter.setWebView(mWebViewWrapperMyGuess.mWebView);
		}
		mListView.setAdapter(mAdapter);
	}

	@Override
	public void onLoginIdChanged(String strLoginIdNew) {
		// Only the flags are cleared; the next onResume or tab switch does the reloading.
		mWebViewWrapperGuess.mLoaded = false;
		mWebViewWrapperRanking.mLoaded = false;
		mWebViewWrapperMyGuess.mLoaded = false;
	}
	
	/**
	 * Holds one tab's WebView, its last built URL and whether a page has finished loading in it.
	 */
	private class WebViewWrapper{
		WebView mWebView;
		String mUrl;
		boolean mLoaded;
		
		public WebViewWrapper(){
			mWebView = new WebView(GuessCenterActivity.this);
			// AbsListView layout params because the WebView is shown as a list row through the
			// adapter.
			mWebView.setLayoutParams(new  AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			mWebView.setFocusable(true);
			mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			mWebView.getSettings().setJavaScriptEnabled(true); // 可用JavaScript
			mWebView.getSettings().setLightTouchEnabled(false);
			mWebView.getSettings().setNeedInitialFocus(false);
			// All three share one client, which is why its callbacks tell the tabs apart by
			// comparing the WebView.
			mWebView.setWebViewClient(mWebViewClient);
			mWebView.setWebChromeClient(mWebChromeClient);
			mWebView.setBackgroundColor(Color.TRANSPARENT);
			mLoaded = false;
		}
		
		/**
		 * Reloads an already loaded page, otherwise loads mUrl, which refresh() must have set
		 * first.
		 */
		public void load(){
			if(mLoaded){
				mWebView.reload();
			}else{
				mWebView.loadUrl(mUrl);
			}
		}
	}
}
