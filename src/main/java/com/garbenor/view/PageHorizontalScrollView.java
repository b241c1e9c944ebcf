/*
 * Hosts pages side by side in an internal horizontal LinearLayout, each page as wide as this view,
 * and turns drag gestures into paged scrolling. Moves are applied by hand with scrollBy, and on
 * release a Scroller stepped by a self-reposting Handler Runnable settles on the same or an
 * adjacent page. The current page only changes when the scroll offset lands exactly on a page
 * boundary, which is reported to the page listener. Pages can only be added after the first
 * onSizeChanged, because each page's width is taken from getWidth at add time.
 */
package com.garbenor.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Scroller;

/**
 * 带分页能力的水平滚动View
 * 可以自动滚动到分页位置
 *
 */
public class PageHorizontalScrollView extends HorizontalScrollView {
    
    private LinearLayout mLinearLayout;
    /**
     * Stays -1 until the first addPage, which sets it to 0 through onPageCountChanged.
     */
    private int mCurrentPagePosition;
    
    private Scroller mScroller;
    private Handler mScrollHandler;
    
    /**
     * X of the previous touch event, so each ACTION_MOVE scrolls by the difference from the last
     * event rather than from the initial down.
     */
    private float mTouchLastX;
    
    /**
     * Becomes true on the first size change and is never reset; addPage checks it so that pages
     * are not given a zero width.
     */
    private boolean mCanAddPage;

    private OnSizeChangeListener mOnSizeChangeListener;
    private OnPageChangeListener mOnPageChangeListener;

    public PageHorizontalScrollView(Context context) {
        super(context);
        init();
    }
    
    public PageHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    private void init() {
        setHorizontalScrollBarEnabled(false);
        setFadingEdgeLength(0);
        
        mLinearLayout = new LinearLayout(getContext());
        mLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(mLinearLayout, layoutParams);
        
        mCurrentPagePosition = -1;
        mCanAddPage = false;
        
        mScroller = new Scroller(getContext(), new AccelerateDecelerateInterpolator());
        mScrollHandler = new Handler();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A detach removed the page container; attached again, the view gets it back with its pages.
        if(mLinearLayout.getParent() == null) {
            addView(mLinearLayout, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops pending scroll steps, drops both listeners and removes the page container when
        // detached; onAttachedToWindow adds the container back.
        mScrollHandler.removeCallbacks(mScrollRunnable);
        mOnSizeChangeListener = null;
        mOnPageChangeListener = null;
        removeAllViews();
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mCanAddPage = true;
        if(null != mOnSizeChangeListener) {
            // The listener gets the width minus left and right padding, the space a page can use,
            // while the height is passed unchanged.
            mOnSizeChangeListener.onSizeChanged(w - getPaddingLeft() - getPaddingRight(), h, oldw, oldh);
            
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Records the position on every event seen here so that the first move reaching
        // onTouchEvent after interception starts its delta from this point.
        mTouchLastX = ev.getX();
        return super.onInterceptTouchEvent(ev);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int nAction = ev.getAction();
        float fCurX = ev.getX();
        
        if(MotionEvent.ACTION_MOVE == nAction) {
            float fDistance = fCurX - mTouchLastX;
            mTouchLastX = fCurX;
            // Content follows the finger: moving right by 30 px calls scrollBy(-30), revealing
            // content to the left.
            scrollBy((int)-fDistance, 0);
        } else if(MotionEvent.ACTION_DOWN == nAction) {
            // A new touch stops any running snap animation and its pending steps, so the finger
            // takes over from the current offset.
            mScroller.forceFinished(true);
            mScrollHandler.removeCallbacks(mScrollRunnable);
            mTouchLastX = fCurX;
        } else {
            // Every other action, such as up or cancel, snaps. Beyond a third of the width the
            // view moves one page in the drag direction, otherwise it returns. Width 900 on page 1
            // (offset 900): at 1250 the drift of 350 exceeds 300, so it scrolls 550 to 1800; at
            // 1100 the drift of 200 does not, so it scrolls -200 back to 900.
            int nWidth = getWidth();
            int nScrollCurX = getScrollX();
            int nScrollCurPageX = mCurrentPagePosition * nWidth;
            int nScrollDistance = nScrollCurX - nScrollCurPageX;
            int nDistance;
            if(Math.abs(nScrollDistance) > nWidth / 3) {
               if(nScrollDistance > 0) {
                   nDistance = (mCurrentPagePosition + 1) * nWidth - nScrollCurX;
               } else {
                   nDistance = (mCurrentPagePosition -1) * nWidth - nScrollCurX;
               }
            } else {
                nDistance = - nScrollDistance;
            }
            mScroller.startScroll(nScrollCurX, 0, nDistance, 0);
            mScrollHandler.post(mScrollRunnable);
        }
        // Every event is consumed and the superclass handler is never called, so the built-in
        // fling of HorizontalScrollView does not run.
        return true;
    }
    
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int nWidth = getWidth();
        // Only offsets that are exact multiples of the width update the page: with width 900,
        // offset 1800 selects page 2, while offsets in between keep the previous page.
        if(l % nWidth == 0) {
            //防止切换的时候还要频繁计算setCurrentPage
            setCurrentPage(l / nWidth);
        }
    }
    
    /**
     * Each added page resets the current page to 0; the listener is notified only if the page was
     * not already 0.
     */
    protected void onPageCountChanged(int nCount) {
        setCurrentPage(0);
    }
    
    /** 直接跳到某一页*/
    public void scrollToPage(int nPagePosition) {
        if(nPagePosition < getPageCount() && nPagePosition >= 0
                && nPagePosition != getCurrentPage()) {
            // Jumps without animation; the current page is updated afterwards by onScrollChanged
            // when the new offset lands on the boundary.
            scrollTo(getWidth() * nPagePosition, 0);
        }
    }
    
    /** 平滑滚动到某一页*/
    public void smoothScrollToPage(int nPagePosition) {
        if(nPagePosition < getPageCount() && nPagePosition >= 0
                && nPagePosition != getCurrentPage()) {
            int nScrollCurX = getScrollX();
            int nDistance = getWidth() * nPagePosition - nScrollCurX;
            startScroll(nScrollCurX, nDistance);
        }
    }
    
    /**
     * Shared with the snap on release: sets up the Scroller and posts the first step of
     * mScrollRunnable.
     */
    private void startScroll(int nStartX, int nDistance) {
        mScroller.startScroll(nStartX, 0, nDistance, 0);
        mScrollHandler.post(mScrollRunnable);
    }
    
    public void setOnSizeChangeListener(OnSizeChangeListener l) {
        mOnSizeChangeListener = l;
    }
    
    public void setOnPageChangeListener(OnPageChangeListener l) {
        mOnPageChangeListener = l;
    }

    public void addPage(Page page) {
        if(!mCanAddPage) {
            throw new IllegalArgumentException("can't addPage before onSizeChanged");
        }
        int nWidth = getWidth();
        // Page width is fixed at the view's width when the page is added; existing pages are not
        // resized by later size changes.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(nWidth, LayoutParams.MATCH_PARENT);
        mLinearLayout.addView(page.getView(), layoutParams);
        onPageCountChanged(getPageCount());
    }
    
    private void setCurrentPage(int nPage) {
        if(mCurrentPagePosition != nPage) {
            mCurrentPagePosition = nPage;
            if(null != mOnPageChangeListener) {
                mOnPageChangeListener.onCurrentPageChanged(mCurrentPagePosition);
            }
        }
    }
    
    public int getCurrentPage() {
        return mCurrentPagePosition;
    }
    
    public int getPageCount() {
        return mLinearLayout.getChildCount();
    }
    
    private Runnable mScrollRunnable = new Runnable() {
        
        @Override
        public void run() {
            // While the Scroller's animation is still running, each step scrolls to its current x
            // and posts itself again without delay, once per pass of the message loop; the chain
            // ends once the animation finishes.
            if(mScroller.computeScrollOffset()) {
                scrollTo(mScroller.getCurrX(), 0);
                mScrollHandler.post(this);
            }
        }
    };
    
    /**
     * Supplies the view that addPage puts into the page container; that view must not already have
     * a parent, since addView requires this.
     */
    public abstract static class Page {
        
        public abstract View getView();
    }
    
    public interface OnSizeChangeListener {
        public void onSizeChanged(int nWidth, int nHeight, int nOldWidth, int nOldHeight);
    }
    
    public interface OnPageChangeListener {
        public void onCurrentPageChanged(int nPage);
    }
}
