/*
 * Shows a list of caller-supplied Page objects one full-width page at a time, using a Gallery
 * placed inside a HorizontalScrollView, and reports the selected page to an OnPageChangeListener.
 * The outer view forwards touches to the Gallery, whose own touch entry point swallows events. A
 * fast fling becomes a single left or right key step, so one fling moves at most one page. An
 * adapter reads the page list and sizes each page view to this view's width. With page watching
 * on, the change report waits until the selected page has settled near the left edge.
 */
package com.garbenor.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;

import java.util.ArrayList;
import java.util.List;

public class PageHorizontalView extends HorizontalScrollView{
	
	private Handler mHandler;
	
	/**
	 * Polls every 200 ms while watching: it reports mPageWatch only once the watched page view's
	 * left edge is within 20 px of zero, so the listener fires after the slide settles instead of
	 * at selection time.
	 */
	private Runnable mRunnableWatchPage = new Runnable() {
		
		@Override
		public void run() {
			int nLeft = mViewWatch.getLeft();
			if(Math.abs(nLeft) < 20){
				if(mOnPageChangeListener != null){
					mOnPageChangeListener.onCurrentPageChanged(mPageWatch);
				}
			}else{
				mHandler.postDelayed(mRunnableWatchPage, 200);
			}
		}
	};
	private boolean mWatchPage;
	private int mPageWatch;
	private View mViewWatch;
	
	private InternalGallery mGallery;
	private List<Page> mListPage;
	private GalleryAdapter mAdapter;
	
	/**
	 * With watching on, each new selection replaces the watched page and restarts the poll, so a
	 * quick series of selections ends in one report for the last one.
	 */
	private AdapterView.OnItemSelectedListener mOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			if(mWatchPage){
				mPageWatch = position;
				mViewWatch = view;
				mHandler.removeCallbacks(mRunnableWatchPage);
				mHandler.postDelayed(mRunnableWatchPage, 200);
			}else{
				if(mOnPageChangeListener != null){
					mOnPageChangeListener.onCurrentPageChanged(position);
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
	};
	
	private OnPageChangeListener mOnPageChangeListener;
	
	public PageHorizontalView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PageHorizontalView(Context context) {
		super(context);
		init();
	}
	
	private void init(){
		mGallery = new InternalGallery(getContext());
		//settings
		mGallery.setFadingEdgeLength(0);
		// Full alpha and zero spacing keep neighbouring pages undimmed and edge to edge.
		mGallery.setUnselectedAlpha(1.0f);
		mGallery.setSpacing(0);
		
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		addView(mGallery,lp);
		mGallery.setOnItemSelectedListener(mOnItemSelectedListener);
		
		mListPage = new ArrayList<Page>();
		mAdapter = new GalleryAdapter();
		mGallery.setAdapter(mAdapter);
		mHandler = new Handler();
		
		mWatchPage = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The Gallery gets DOWN here because its own onTouchEvent ignores events, and later events
		// are fed to it from onTouchEvent below. Asking the parent not to intercept keeps an outer
		// container from taking the swipe.
		if(ev.getAction() == MotionEvent.ACTION_DOWN){
			mGallery.processTouchEvent(ev);
			ViewParent viewParent=getParent();
			if(viewParent!=null){
				viewParent.requestDisallowInterceptTouchEvent(true);
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The scroll view handles the event first, then the same event drives the Gallery's real
		// touch logic through processTouchEvent; the scroll view's result is what is returned.
		boolean bRet = super.onTouchEvent(ev);
		mGallery.processTouchEvent(ev);
		return bRet;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A detach took the adapter off the Gallery; attached again, the pages added since show.
		if(mGallery.getAdapter() == null){
			mGallery.setAdapter(mAdapter);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Everything added so far is dropped, so pages must be added again after a re-attach.
		// Removing the poll stops a late report.
		mOnPageChangeListener = null;
		mListPage.clear();
		mGallery.setAdapter(null);
		mHandler.removeCallbacks(mRunnableWatchPage);
	}

	public void setWatchPage(boolean bWatch){
		mWatchPage = bWatch;
	}
	
	public int getCurrentPage(){
		return mGallery.getSelectedItemPosition();
	}
	
	public int getPageCount(){
		return mGallery.getCount();
	}
	
	public void setCurrentPage(int nPage){
		mGallery.setSelection(nPage);
	}
	
	public void setOnPageChangeListener(OnPageChangeListener listener){
		mOnPageChangeListener = listener;
	}
	
	public void addPage(Page page){
		mListPage.add(page);
		mAdapter.notifyDataSetChanged();
	}
	
	public Page getPage(int nPosition){
		// Out-of-range positions, including negative ones, give null instead of throwing.
		return nPosition >=0 && nPosition < mListPage.size() ? mListPage.get(nPosition) : null;
	}
	
	private class InternalGallery extends Gallery{

		public InternalGallery(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public InternalGallery(Context context) {
			super(context);
		}

		/**
		 * Swallows every touch event the framework routes to the Gallery; only processTouchEvent
		 * reaches the Gallery's own handling.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return true;
		}
		
		/**
		 * True when the finger moved right, which steps back to the previous page.
		 */
		private boolean isScrollingLeft(MotionEvent e1,MotionEvent e2){
			return e2.getX() > e1.getX();
		}

		/**
		 * Above 500 px/s horizontally, the fling becomes one DPAD key press, so the Gallery moves
		 * exactly one item. Example: a velocityX of -800 with the finger moving left sends
		 * DPAD_RIGHT, the next page. Slower flings return false and move nothing here.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			boolean bRet = false;
			if(Math.abs(velocityX) > 500){
				int keyCode;
				if (isScrollingLeft(e1, e2)) {
					keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
		       	}else{
		       		keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
		       	}
				onKeyDown(keyCode, null);
				bRet = true;
			}
			return bRet;
		}
		
		public void processTouchEvent(MotionEvent event){
			super.onTouchEvent(event);
		}
	}
	
	
	public interface OnPageChangeListener{
		public void onCurrentPageChanged(int nCurrentPage);
	}
	
	public static abstract class Page{
		public abstract View getView(PageHorizontalView gallery, int nPosition, int nWidth, int nHeight);
	}	
	
	private class GalleryAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return mListPage.size();
		}

		@Override
		public Object getItem(int position) {
			return mListPage.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			PageHorizontalView gallery = PageHorizontalView.this;
			int nWidth = gallery.getWidth();
			// Before layout the width is 0, so no Page is asked for a view. The first measure still
			// needs a view (since API 16), so it gets an empty one; the first layout asks again.
			if(nWidth == 0){
				view = new View(parent.getContext());
			}else{
				Page page = (Page) getItem(position);
				view = page.getView(gallery, position, nWidth, gallery.getHeight());
				// A page's own layout params are kept. Otherwise the view is made as wide as this
				// view and full height, so one page fills the screen.
				android.view.ViewGroup.LayoutParams lp = view.getLayoutParams();
				if(lp == null){
					lp = new Gallery.LayoutParams(nWidth,LayoutParams.MATCH_PARENT);
					view.setLayoutParams(lp);
				}
			}
			return view;
		}
		
	}

}
