/*
 * A chat message list that adds pull-to-load behaviour through PullToRefreshHelper, using an
 * inflated load-more view and a 10 dip header spacer. Touches are offered to an optional intercept
 * listener and to the helper before the ListView's own handling. When the helper reports the RUN
 * state, the list calls OnLoadListener.onLoad and ends the refresh at once. A list showing its
 * last row is kept there across size changes.
 */
package com.garbenor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.garbenor.activity.R;
import com.garbenor.app.utils.ChatUtils;

public class ChatListView extends ListView implements PullToRefreshHelper.OnPullToRefreshListener{
	
	public interface OnInterceptTouchListener{
		public void onInterceptTouch(MotionEvent ev);
	}
	
	public interface OnLoadListener{
		public void onLoad();
	}
	
	private View mViewLoad;
	private PullToRefreshHelper mPullToRefreshHelper;
	private OnLoadListener mOnLoadListener;
	private OnInterceptTouchListener mOnInterceptTouchListener;

	public ChatListView(Context context){
		super(context);
		init();
	}

	public ChatListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		Context context = getContext();
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		View viewFooter = layoutInflater.inflate(R.layout.listviewheader_loadmore, null);
		mViewLoad = viewFooter.findViewById(R.id.viewLoad);
		
		mPullToRefreshHelper = new PullToRefreshHelper();
		mPullToRefreshHelper.setOnPullToRefreshListener(this);
		mPullToRefreshHelper.onCreate(this, viewFooter);
		
		setFadingEdgeLength(0);
		setDivider(null);
		
		View viewHeader = layoutInflater.inflate(R.layout.section_divider, null);
		viewHeader.setMinimumHeight(ChatUtils.dipToPixel(10));
		addHeaderView(viewHeader);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		//如果ListView在底部的时候，大小状态变化时，强制定位至底部
		if(oldw > 0 && getLastVisiblePosition() == getCount() - 1){
			setSelection(getCount() - 1);
		}
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(mOnInterceptTouchListener != null){
			mOnInterceptTouchListener.onInterceptTouch(ev);
		}
		mPullToRefreshHelper.onInterceptTouchEvent(ev);
		return super.onInterceptTouchEvent(ev);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try{
			// The helper gets the event first; any exception during handling is swallowed and the
			// event is reported as consumed.
			return mPullToRefreshHelper.onTouchEvent(ev) ? true:super.onTouchEvent(ev);
		}catch(Exception e){
			return true;
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mOnInterceptTouchListener = null;
	}

	public void setCanLoad(boolean bCanLoad){
		mPullToRefreshHelper.setCanLoad(bCanLoad);
		if(bCanLoad){
			mViewLoad.setVisibility(View.VISIBLE);
		}else{
			mViewLoad.setVisibility(View.GONE);
		}
	}

	@Override
	public void onRefreshViewPaddingChanged(int nPaddingTop, int nPaddingTopOld) {
	}

	@Override
	public void onRefreshStarted() {
	}

	@Override
	public void onRefreshEnded() {
	}

	@Override
	public void clearPressState(MotionEvent ev) {
		// Turns the event into a cancel and passes it to the ListView's own handling to clear the
		// pressed row; the caller's event object is changed in place.
		ev.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(ev);
	}

	@Override
	public void onRefreshStateChanged(PullToRefreshHelper.RefreshState state) {
		if(state == PullToRefreshHelper.RefreshState.RUN){
			if(mOnLoadListener != null){
				mOnLoadListener.onLoad();
			}
			// The refresh is ended as soon as onLoad returns, whether or not loading has finished.
			mPullToRefreshHelper.endRefresh();
		}
	}
	
	public void setOnLoadListener(OnLoadListener listener){
		mOnLoadListener = listener;
	}
	
	public void setOnInterceptTouchListener(OnInterceptTouchListener listener){
		mOnInterceptTouchListener = listener;
	}
}
