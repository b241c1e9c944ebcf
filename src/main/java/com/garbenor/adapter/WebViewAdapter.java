/*
 * getCount depends on whether a WebView is set. getView hands back that same view object for the
 * single row and never uses a recycled one.
 */
package com.garbenor.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;

/**
 * A list whose only row is the current WebView, so the page scrolls inside a pull-to-refresh
 * list. No row while no WebView is set.
 */
public class WebViewAdapter extends BaseAdapter{
	
	private WebView mWebView;
	
	/**
	 * 设置显示的WebView，需在列表未显示本adapter时设置
	 * @param webView
	 */
	public void setWebView(WebView webView){
		mWebView = webView;
	}

	@Override
	public int getCount() {
		return mWebView == null ? 0 : 1;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Never recycled: each WebView is only ever the row of its own tab.
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Returns the held view. When it is null, getCount is 0 and the list never asks for a row.
		return mWebView;
	}
}
