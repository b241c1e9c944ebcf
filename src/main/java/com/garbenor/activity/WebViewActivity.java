/*
 * Shows a web page under a title bar with a refresh button and a loading indicator, and turns
 * "localfun" links clicked in the page into app actions. launch passes the title and URL as intent
 * extras, and onCreate builds the views and loads that URL. The page client takes over every
 * navigation. Plain links are loaded into the same WebView. Localfun links are split into a
 * function name and parameters, then either shared through the share popup or handed to
 * WebViewHelper.
 */
package com.garbenor.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.garbenor.app.utils.ChatUtils;
import com.garbenor.app.utils.UMPopupShareHelper;
import com.garbenor.app.utils.WebViewHelper;

import java.net.URLDecoder;

public class WebViewActivity extends BaseActivity implements View.OnClickListener{

	private static final String EXTRA_TITLE = "title";
	private static final String EXTRA_URL = "url";
	
	private WebView mWebView;
	private View mViewLoad;
	private ImageButton mButtonRefresh;
	
	private String mUrl;
	
	private UMPopupShareHelper mUMPopupShareHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the value is already in place when the base class's
		// onCreate runs.
		mSetBackground = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		
		final Intent intent = getIntent();
		mUrl = intent.getStringExtra(EXTRA_URL);
		if(!mUrl.startsWith("http://") && !mUrl.startsWith("https://")){
			mUrl = "http://"+mUrl;
		}
		ChatUtils.addCommonTitleText(mRelativeLayoutTitle, intent.getStringExtra(EXTRA_TITLE));
		mButtonRefresh = ChatUtils.addImageButton(mRelativeLayoutTitle, R.drawable.selector_btn_refresh, getResources().getDimensionPixelSize(R.dimen.margin_top_back));
		mButtonRefresh.setOnClickListener(this);
		
		mWebView = (WebView)findViewById(R.id.webView);
		WebViewHelper.buildWebViewCommonProperty(mWebView);
		mWebView.setWebViewClient(mWebViewClient);
		mWebView.setWebChromeClient(new WebChromeClient());
		mViewLoad = findViewById(R.id.viewLoad);
		// Starts hidden; onPageStarted shows it and onPageFinished hides it again.
		mViewLoad.setVisibility(View.GONE);
		mWebView.loadUrl(mUrl);
		
		mUMPopupShareHelper = new UMPopupShareHelper(LayoutInflater.from(this).inflate(R.layout.umeng_share_shareto, null), this);
		
	}
	protected void onDestroy() {
		super.onDestroy();
	};
	
	public static void launch(Activity activity,String title,String url){
		// A null or empty URL starts nothing, so onCreate is reached through here only with a URL
		// to load.
		if(!TextUtils.isEmpty(url)){
			Intent intent = new Intent(activity, WebViewActivity.class);
			intent.putExtra(EXTRA_TITLE, title);
			intent.putExtra(EXTRA_URL, url);
			activity.startActivity(intent);
		}
	}
	
	private WebViewClient mWebViewClient = new WebViewClient(){
		
		// Always returns true, so the WebView never follows a link by itself; a failure such as a
		// bad percent-encoding is only printed and the page stays where it was.
		public boolean shouldOverrideUrlLoading(WebView view, String url) {  
	        try {
	        	// only the localfun links are percent-encoded for the app; page links load as given
	        	url = url.startsWith("localfun") ? URLDecoder.decode(url, "UTF-8") : url;
	            if (url.startsWith("localfun")) { //处理自定义的scheme链接  
	                String fun = WebViewHelper.getFunString(url);  
	                String params = WebViewHelper.getParamsString(url);
	                if("setjincaiscore".equals(fun)){
	                	WebViewHelper.processSetJincaiScore(params, false, null);
	                	// Index 2 of the parameters holds the share text, and the popup opens only
	                	// when it is non-empty.
	                	String content = WebViewHelper.getValue(params, 2);
	                	if(!TextUtils.isEmpty(content)){
	                		mUMPopupShareHelper.setUsePicture(false);
							mUMPopupShareHelper.setUseStencil(true);
							mUMPopupShareHelper.setInfo(content);
							mUMPopupShareHelper.show(mWebView);
	                	}
	                }else if("sharetosns".equals(fun)){
	                	// Unlike setjincaiscore, the first parameter is shared even when it is
	                	// empty.
	                	String content = WebViewHelper.getValue(params, 0);
	                	mUMPopupShareHelper.setUsePicture(false);
						mUMPopupShareHelper.setUseStencil(true);
						mUMPopupShareHelper.setInfo(content);
						mUMPopupShareHelper.show(mWebView);
	                }else if(!WebViewHelper.processOpenBrowser(WebViewActivity.this, fun, params)){
	                	if("setjincaiother".equals(fun)){
		                	WebViewHelper.processSetJincaiOther(params, false,null);
		                }else{
	                		WebViewHelper.processOpenJincaiBrowser(WebViewActivity.this, fun, params);
	                	}
	                }
	            }else{
	            	mWebView.loadUrl(url);
	            }
	        } catch (Exception e) {  
	            e.printStackTrace();
	        }
	        return true;  
		};
		
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			mViewLoad.setVisibility(View.VISIBLE);
		};
		
		@Override
		public void onPageFinished(WebView view, String url) {
			mViewLoad.setVisibility(View.GONE);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
		}
		
	};
	
	@Override
	public void onClick(View v) {
		// Any other clicked view is taken as a choice in the share popup: its id picks the share
		// target, and then the popup is closed.
		if(v == mButtonRefresh){
			mWebView.reload();
		}else{
			mUMPopupShareHelper.processShare(this, v.getId(), null);
			mUMPopupShareHelper.hide();
		}
	}
	
}
