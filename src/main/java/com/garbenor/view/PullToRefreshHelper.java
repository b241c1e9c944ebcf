/*
 * Adds pull-to-refresh to a ListView by placing a header view in it and sliding that header
 * through its top padding. At the minimum padding the header is hidden above the list, at its
 * starting padding it is fully shown, and it can be pulled up to 60 dp further. The host view
 * passes in its intercept and touch events: a downward drag from the list top, halved for
 * resistance, moves the padding, and release either starts a refresh or springs back. Scroller
 * animations move the padding between these positions, and the state goes NONE, START, RUN, END
 * and back to NONE as they are reached. onCreate must run before any other call.
 */
package com.garbenor.view;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ListView;
import android.widget.Scroller;

import com.garbenor.app.utils.ChatUtils;

public class PullToRefreshHelper {
	
	private ListView mListView;
	
	private Scroller mScrollerRebound;
	private Handler mHandler;
	/**
	 * Steps the padding animation once per posted message; the Scroller's x value is the padding,
	 * and the runnable reposts itself until the scroll finishes.
	 */
	private Runnable mRunnableReboundRefreshView = new Runnable() {
		
		@Override
		public void run() {
			if(mScrollerRebound.computeScrollOffset()){
				setRefreshViewPaddingTop(mScrollerRebound.getCurrX());
				mHandler.post(this);
			}
		}
	};
	
	private View mRefreshView;
	private int  mRefreshViewPaddingTop;
	private int  mRefreshViewPaddingTopMax;
	private int  mRefreshViewPaddingTopMin;
	private int  mRefreshViewPaddingLeft;
	private int  mRefreshViewPaddingRight;
	private int  mRefreshViewPaddingBottom;
	/**
	 * mCanHandleRefreshView is armed on a DOWN at the list top. mHandleRefreshView is set once the
	 * drag passes the threshold, and from then on the header follows the finger.
	 */
	private boolean mHandleRefreshView;
	private boolean mCanHandleRefreshView;
	/**
	 * mDisYTotal sums halved downward movement until it exceeds this threshold.
	 */
	private float   mDisYStartHandleRefresh;
	private float   mDisYTotal;
	private float   mPointerLastY;
	
	private RefreshState   mRefreshState;
	
	private boolean mCanLoad = true;
	
	private OnPullToRefreshListener mOnPullToRefreshListener;
	
	public enum RefreshState{
		NONE,START,RUN,END
	}
	
	public static interface OnPullToRefreshListener{
		/**
		 * when call startRefresh and drop down refreshView
		 */
		public void onRefreshStarted();
		public void clearPressState(MotionEvent ev);
		public void onRefreshViewPaddingChanged(int nPaddingTopCur,int nPaddintTopLast);
		public void onRefreshEnded();
		public void onRefreshStateChanged(RefreshState refreshState);
	}
	
	public void onCreate(ListView listView,View view) {
		mScrollerRebound = new Scroller(listView.getContext(), new AccelerateDecelerateInterpolator());
		mHandler = new Handler();
		mListView = listView;
		mRefreshView = view;
		mListView.addHeaderView(view);
		// Measuring first makes getMeasuredHeight valid before the list has laid the header out.
		measureRefreshView();
		mRefreshViewPaddingLeft = view.getPaddingLeft();
		mRefreshViewPaddingTop = view.getPaddingTop();
		mRefreshViewPaddingRight = view.getPaddingRight();
		mRefreshViewPaddingBottom = view.getPaddingBottom();
		int nViewHeight = view.getMeasuredHeight();
		int nViewHeightMax = nViewHeight + ChatUtils.dipToPixel(60);
		// Example: a header 100 px tall with top padding 0, where dipToPixel(60) gives 120, yields
		// a maximum of 120 and a minimum of -100, which hides the header above the list.
		mRefreshViewPaddingTopMax = mRefreshViewPaddingTop + nViewHeightMax - nViewHeight;
		mRefreshViewPaddingTopMin = mRefreshViewPaddingTop - nViewHeight;
		mDisYStartHandleRefresh = ChatUtils.dipToPixel(10.0f);
		setRefreshViewPaddingTop(mRefreshViewPaddingTopMin);
		mHandleRefreshView = false;
		// Cleared so the next call counts as a change and reports NONE, even if the padding step
		// above already set it.
		mRefreshState = null;
		setRefreshState(RefreshState.NONE);
	}
	
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returns true for every DOWN and false for every other action. Pulling is armed only when
		// no refresh is under way and the first list item is showing.
		boolean bRet = true;
		if(ev.getAction() == MotionEvent.ACTION_DOWN){
			if(mRefreshState == RefreshState.NONE && mListView.getFirstVisiblePosition() == 0){
				mCanHandleRefreshView = true;
				mPointerLastY = ev.getY();
			}
		}else{
			bRet = false;
		}
		return bRet;
	}
	
	public boolean onTouchEvent(MotionEvent ev) {
		boolean bRet = true;
		float nPointerCurY = ev.getY();
		int nAction = ev.getAction();
		if(nAction == MotionEvent.ACTION_MOVE){
			float nDiffY;
			if(mCanHandleRefreshView && !mHandleRefreshView){
				// Finger travel is halved: a 30 px move adds 15.
				nDiffY = (nPointerCurY - mPointerLastY)/2;
				mPointerLastY = nPointerCurY;
				if(nDiffY > 0){
					mDisYTotal += nDiffY;
					if(mDisYTotal > mDisYStartHandleRefresh){
						mListView.setVerticalScrollBarEnabled(false);
						ViewParent viewParent=mListView.getParent();
						if(viewParent!=null){
							viewParent.requestDisallowInterceptTouchEvent(true);
						}
						if(mOnPullToRefreshListener != null){
							mOnPullToRefreshListener.clearPressState(ev);
						}
						// From here the helper owns the gesture: the scroll bar is hidden, the
						// parent may not intercept, and the listener can clear pressed rows. The
						// same event then reaches the block below with a zero difference, because
						// the last Y was just updated.
						mHandleRefreshView = true;
					}else{
						// still below the drag threshold, keep consuming
						return bRet;
					}
				}else if(nDiffY < 0){
					// Any upward move before the threshold disarms pulling until the next DOWN.
					mDisYTotal = 0;
					mCanHandleRefreshView = false;
				}
			}
			
			if(mHandleRefreshView){
				nDiffY = (nPointerCurY - mPointerLastY)/2;
				mPointerLastY = nPointerCurY;
				int nPaddingTopLast = mRefreshView.getPaddingTop();
				int nPaddingTop = (int) (nPaddingTopLast + nDiffY);
				if(nDiffY > 0){
					// These checks skip moves once the padding is at a bound;
					// setRefreshViewPaddingTop clamps everything else.
					if(nPaddingTopLast < mRefreshViewPaddingTopMax){
						setRefreshViewPaddingTop(nPaddingTop);
					}
				}else if(nDiffY < 0){
					if(nPaddingTopLast > mRefreshViewPaddingTopMin){
						setRefreshViewPaddingTop(nPaddingTop);
					}
				}
			}else{
				bRet = false;
			}
		}else if(nAction == MotionEvent.ACTION_DOWN){
			bRet = false;
		}else{
			// UP, CANCEL and any other action end the gesture. An end other than UP snaps the
			// header straight to hidden, skipping the animation and the padding and state
			// callbacks.
			mCanHandleRefreshView = false;
			mDisYTotal = 0;
			if(mHandleRefreshView){
				mHandleRefreshView = false;
				mListView.setVerticalScrollBarEnabled(true);
				if(nAction == MotionEvent.ACTION_UP){
					if(mCanLoad){
						// If the header is released no further down than its fully shown padding,
						// it hides; if it was pulled past that, a refresh starts. With loading off
						// it always hides.
						if(mRefreshView.getPaddingTop() <= mRefreshViewPaddingTop){
							hideRefreshView();
						}else{
							startRefresh();
						}
					}else{
						hideRefreshView();
					}
				}else{
					//reset padding
					mRefreshView.setPadding(mRefreshViewPaddingLeft, mRefreshViewPaddingTopMin, 
							mRefreshViewPaddingRight, mRefreshViewPaddingBottom);
				}
			}else{
				bRet = false;
			}
		}
		return bRet;
	}
	
	public void setOnPullToRefreshListener(OnPullToRefreshListener listener) {
		mOnPullToRefreshListener = listener;
	}
	
	public void setCanLoad(boolean bCan) {
		mCanLoad = bCan;
	}
	
	public RefreshState getRefreshState() {
		return mRefreshState;
	}
	
	public int getRefreshPaddingTop() {
		return mRefreshViewPaddingTop;
	}
	
	/**
	 * Start refresh and display the refresh view.
	 */
	public void startRefresh(){
		// Ignored while a refresh runs. START turns into RUN only when the animation lands on the
		// fully shown padding in setRefreshViewPaddingTop.
		if(mRefreshState != RefreshState.RUN){
			setRefreshState(RefreshState.START);
			//keep the refresh view at full show position
			//stop rebound animation
			endChangeRefreshViewPaddingTop();
			//set animation to full show refresh view position
			startChangeRefreshViewPaddingTop(mRefreshViewPaddingTop);
			if(mOnPullToRefreshListener != null){
				mOnPullToRefreshListener.onRefreshStarted();
			}
		}
	}
	
	/**
	 * end refresh, remove refreshView
	 */
	public void endRefresh(){
		// The header animates to hidden, and reaching the minimum padding moves END on to NONE.
		if(mRefreshState != RefreshState.NONE){
			setRefreshState(RefreshState.END);
			hideRefreshView();
			if(mOnPullToRefreshListener != null){
				mOnPullToRefreshListener.onRefreshEnded();
			}
		}
	}
	
	private void setRefreshState(RefreshState refreshState){
		// The listener hears only real changes.
		if(mRefreshState != refreshState){
			mRefreshState = refreshState;
			if(mOnPullToRefreshListener != null){
				mOnPullToRefreshListener.onRefreshStateChanged(mRefreshState);
			}
		}
	}
	
	/**
	 * rebound animation
	 * @param nPaddingTop: from cur to dst
	 */
	private void startChangeRefreshViewPaddingTop(int nPaddingTop){
		int nStartY = mRefreshView.getPaddingTop();
		// Only the x axis of the Scroller is used, and it carries padding values.
		mScrollerRebound.startScroll(nStartY, 0, nPaddingTop - nStartY, 0);
		mHandler.post(mRunnableReboundRefreshView);
	}
	
	private void endChangeRefreshViewPaddingTop(){
		mScrollerRebound.forceFinished(false);
		// Removing the posted step keeps a new animation from running alongside an old stepping
		// loop.
		mHandler.removeCallbacks(mRunnableReboundRefreshView);
	}
	
	private void hideRefreshView(){
		endChangeRefreshViewPaddingTop();
		startChangeRefreshViewPaddingTop(mRefreshViewPaddingTopMin);
	}
	
	private void setRefreshViewPaddingTop(int nPadding){
		// Clamps to the range from min to max; with the example in onCreate, 150 becomes 120 and
		// -130 becomes -100.
		if(nPadding > mRefreshViewPaddingTopMax){
			nPadding = mRefreshViewPaddingTopMax;
		}else if(nPadding < mRefreshViewPaddingTopMin){
			nPadding = mRefreshViewPaddingTopMin;
		}
		int nPaddintTopLast = mRefreshView.getPaddingTop();
		// When the clamped value equals the current padding, nothing happens, not even a callback.
		if(nPaddintTopLast != nPadding){
			mRefreshView.setPadding(mRefreshViewPaddingLeft, nPadding, 
					mRefreshViewPaddingRight, mRefreshViewPaddingBottom);
			//compute the refresh start or stoped
			if(mRefreshState == RefreshState.START && 
					(mRefreshView.getPaddingTop() == mRefreshViewPaddingTop)){
				setRefreshState(RefreshState.RUN);
			}else if(mRefreshView.getPaddingTop() == mRefreshViewPaddingTopMin){
				setRefreshState(RefreshState.NONE);
			}
			if(mOnPullToRefreshListener != null){
				mOnPullToRefreshListener.onRefreshViewPaddingChanged(nPadding, nPaddintTopLast);
			}
		}
	}
	
	private void measureRefreshView(){
		ViewGroup.LayoutParams layoutParams = mRefreshView.getLayoutParams();
		if(layoutParams == null){
		    layoutParams = new ViewGroup.LayoutParams(
		            ViewGroup.LayoutParams.MATCH_PARENT,
		            ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		int lpWidth = layoutParams.width;
		// The width spec comes from a zero-size parent spec and the header's width param.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0 + 0, lpWidth);
		int lpHeight = layoutParams.height;
		int childHeightSpec;
		// Only a fixed positive height is measured exactly. MATCH_PARENT and WRAP_CONTENT are
		// negative constants, so both let the header take its natural height.
		if (lpHeight > 0) {
		    childHeightSpec = View.MeasureSpec.makeMeasureSpec(lpHeight, View.MeasureSpec.EXACTLY);
		} else {
		    childHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		}

		mRefreshView.measure(childWidthSpec, childHeightSpec);
	}
}
