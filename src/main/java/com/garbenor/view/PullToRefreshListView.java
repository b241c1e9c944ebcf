/*
 * A ListView with a pull-down refresh header. Every touch event goes first to a
 * PullToRefreshHelper, which receives the inflated refresh view. The helper reports back through
 * the OnPullToRefreshListener callbacks this class implements. Those callbacks update the header's
 * arrow, progress bar and labels. On entering RUN they notify the OnRefreshListener, and the
 * client finishes the refresh with endRefresh.
 */
package com.garbenor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garbenor.activity.R;
import com.garbenor.app.utils.ChatUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PullToRefreshListView extends ListView implements PullToRefreshHelper.OnPullToRefreshListener{
	
	public interface OnRefreshListener{
		public void onRefresh(PullToRefreshListView listView);
	}

	/**
	 * Month, day and hour are left unpadded; used only for the last-update label set in
	 * onRefreshEnded.
	 */
	private static final SimpleDateFormat DATEFORMAT_YMDHM = new SimpleDateFormat("yyyy-M-d H:mm");

	/**
	 * True while the arrow is turned to its release position. It gates the flip animations so each
	 * one starts only when the pull crosses the threshold. Any state other than RUN resets it.
	 */
	private boolean mPullToRefresh;
	
	
	private ProgressBar mProgressBarRefresh;
	private ImageView mImageViewArrow;
	private TextView mTextViewRefresh;
	private TextView mTextViewTime;
	private View mViewHeader;

	private Date mDateRefreshLast;

	private OnRefreshListener mOnRefreshListener;

	private RotateAnimation mRotateAnimationFlip;
	private RotateAnimation mRotateAnimationReverseFlip;

	private PullToRefreshHelper mPullToRefreshHelper;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PullToRefreshListView(Context context) {
		super(context);
		init();
	}

	private void init(){
		Context context = getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		View viewRefresh = inflater.inflate(R.layout.refreshview, null);
		
		mProgressBarRefresh = (ProgressBar) viewRefresh.findViewById(R.id.progressBarRefresh);
		mImageViewArrow = (ImageView)viewRefresh.findViewById(R.id.imageViewPullArrow);
		mTextViewRefresh = (TextView)viewRefresh.findViewById(R.id.textViewRefresh);
		mTextViewTime = (TextView)viewRefresh.findViewById(R.id.textViewTime);
		
		mPullToRefreshHelper = new PullToRefreshHelper();
		mPullToRefreshHelper.setOnPullToRefreshListener(this);
		mPullToRefreshHelper.onCreate(this, viewRefresh);
		
		// Both arrow animations turn about the image centre over 250 ms and keep their final
		// angle, so the arrow stays turned 180 degrees until the reverse animation or
		// clearAnimation resets it.
		mRotateAnimationFlip = new RotateAnimation(0.0f, -180f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		mRotateAnimationFlip.setDuration(250);
		mRotateAnimationFlip.setFillAfter(true);
		mRotateAnimationFlip.setFillEnabled(true);

		mRotateAnimationReverseFlip = new RotateAnimation(-180f, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		mRotateAnimationReverseFlip.setDuration(250);
		mRotateAnimationReverseFlip.setFillAfter(true);
		mRotateAnimationReverseFlip.setFillEnabled(true);
		
		this.setHorizontalScrollBarEnabled(false);
		this.setHeaderDividersEnabled(false);
		// The divider header is kept so removeAllHeaderView can drop it later; the footer adds 5dp
		// below the last row.
		View viewHeader = inflater.inflate(R.layout.section_divider, null);
		mViewHeader = viewHeader;
		viewHeader.setMinimumHeight(ChatUtils.dipToPixel(10));
		addHeaderView(viewHeader);
		
		View viewFooter = inflater.inflate(R.layout.section_divider, null);
		viewFooter.setMinimumHeight(ChatUtils.dipToPixel(5));
		addFooterView(viewFooter);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The helper sees every intercepted event, but the interception result is still ListView's
		// own.
		mPullToRefreshHelper.onInterceptTouchEvent(ev);
		return super.onInterceptTouchEvent(ev);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// When the helper returns true, ListView never sees the event. Any exception from either
		// handler is swallowed, and the event is reported as consumed.
		boolean bRet = true;
		try{
			if(mPullToRefreshHelper.onTouchEvent(event) == false){
				bRet =  super.onTouchEvent(event);
			}
		}catch(Exception e){
			
		}
		return bRet;
		
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override
	public void onRefreshStarted() {}

	@Override
	public void onRefreshEnded() {
		mDateRefreshLast = new Date();
		mTextViewTime.setText("最后更新:"+DATEFORMAT_YMDHM.format(mDateRefreshLast));
	}
	
	@Override
	public void clearPressState(MotionEvent event) {
		// Rewrites the caller's own event to ACTION_CANCEL and passes it straight to ListView's
		// handler, skipping the helper, so the list drops any pressed row.
		event.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(event);
	}
	
	public void removeAllHeaderView(){
		removeHeaderView(mViewHeader);
	}
	
	public ImageView getViewArrow(){
		return mImageViewArrow;
	}
	
	public TextView getViewRefresh(){
		return mTextViewRefresh;
	}
	
	public TextView getViewTime(){
		return mTextViewTime;
	}
	
	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	public void startRefresh(){
		mPullToRefreshHelper.startRefresh();
	}
	
	public void endRefresh(){
		mPullToRefreshHelper.endRefresh();
	}

	@Override
	public void onRefreshStateChanged(PullToRefreshHelper.RefreshState refreshState) {
		// RUN replaces the arrow with the progress bar and calls the refresh listener
		// synchronously; endRefresh is how the client later ends it.
		if ( refreshState == PullToRefreshHelper.RefreshState.RUN ){
			mProgressBarRefresh.setVisibility(View.VISIBLE);
			mTextViewRefresh.setText("加载中...");
			mImageViewArrow.clearAnimation();
			mImageViewArrow.setVisibility(View.GONE);
			if ( mOnRefreshListener != null ){
				mOnRefreshListener.onRefresh(this);
			}
		}else{
			mProgressBarRefresh.setVisibility(View.GONE);
			mImageViewArrow.setVisibility(View.VISIBLE);
			mPullToRefresh = false;
		}
	}
	
	@Override
	public void onRefreshViewPaddingChanged(int nPaddingTop, int nPaddingTopOld) {
		// Labels and arrow change only while the helper is in NONE. Example with a threshold of
		// 60: padding 40 shows the pull label and reverses the arrow if it was turned. Padding 70
		// shows the release label and flips the arrow once. A later padding of 75 changes nothing,
		// because mPullToRefresh is already true.
		PullToRefreshHelper.RefreshState refreshState = mPullToRefreshHelper.getRefreshState();
		if ( refreshState == PullToRefreshHelper.RefreshState.NONE ){
			if ( nPaddingTop < mPullToRefreshHelper.getRefreshPaddingTop() ){
				mTextViewRefresh.setText("下拉刷新");
				if ( mPullToRefresh ){
					mImageViewArrow.clearAnimation();
					mImageViewArrow.startAnimation(mRotateAnimationReverseFlip);
					mPullToRefresh = false;
				}
			}else{
				mTextViewRefresh.setText("松开即可刷新");
				if ( mPullToRefresh == false ){
					mPullToRefresh = true;
					mImageViewArrow.clearAnimation();
					mImageViewArrow.startAnimation(mRotateAnimationFlip);
				}
			}
		}
	}

}
