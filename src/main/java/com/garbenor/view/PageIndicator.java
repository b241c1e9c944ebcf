/*
 * Sizes and draws its dots itself. onMeasure derives the width from page count, dot diameter and
 * spacing, and onDraw centres the row and colours the current page's dot. Setters that change the
 * row's size, the count and the spacing, request layout as well as a redraw. Those that change
 * only colours or the current page just redraw.
 */
package com.garbenor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.garbenor.app.utils.ChatUtils;

/**
 * A row of page dots: mPageCount dots, the current page's dot in the select colour, the rest in
 * the normal colour. The dot diameter is the view's content height (6dip when the height wraps).
 */
public class PageIndicator extends View{
	
	private int mPageCount;
	private int mPageCurrent;
	private int mSelectColor = 0xffffffff;
	private int mNormalColor = 0xff808080;
	/**
	 * In pixels; both constructors default it to 5dip.
	 */
	private int mIndicatorSpacing;
	
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		mIndicatorSpacing = ChatUtils.dipToPixel(5);
	}

	public PageIndicator(Context context) {
		super(context);
		mIndicatorSpacing = ChatUtils.dipToPixel(5);
	}
	
	public void setPageCount(int nCount){
		mPageCount = nCount;
		requestLayout();
		invalidate();
	}
	
	public void setPageCurrent(int nCurrent){
		mPageCurrent = nCurrent;
		invalidate();
	}
	
	public void setSelectColor(int nColor){
		mSelectColor = nColor;
		invalidate();
	}
	
	public void setNormalColor(int nColor){
		mNormalColor = nColor;
		invalidate();
	}
	
	/**
	 * 设置点之间的间距，单位px
	 * @param nSpacing
	 */
	public void setIndicatorSpacing(int nSpacing){
		mIndicatorSpacing = nSpacing;
		requestLayout();
		invalidate();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int nDiameter;
		int nHeight;
		// With an exact height, the dot fills the height between the paddings. Width example: 4
		// pages, 12 px dots, 10 px spacing and no padding give 4*12 + 3*10 = 78.
		if(MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY){
			nHeight = MeasureSpec.getSize(heightMeasureSpec);
			nDiameter = nHeight - getPaddingTop() - getPaddingBottom();
		}else{
			nDiameter = ChatUtils.dipToPixel(6);
			nHeight = nDiameter + getPaddingTop() + getPaddingBottom();
		}
		int nWidth = getPaddingLeft() + getPaddingRight();
		// With zero or a negative page count, the width is only the horizontal padding.
		if(mPageCount > 0){
			nWidth += mPageCount * nDiameter + (mPageCount - 1) * mIndicatorSpacing;
		}
		// resolveSize lets the parent's spec win: under EXACTLY the spec size is used, and under
		// AT_MOST the smaller of the two sizes.
		setMeasuredDimension(resolveSize(nWidth, widthMeasureSpec), resolveSize(nHeight, heightMeasureSpec));
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if(mPageCount <= 0){
			return;
		}
		// The diameter comes from the laid-out height, so a height the parent cut down gives
		// smaller dots.
		float fDiameter = getHeight() - getPaddingTop() - getPaddingBottom();
		float fRadius = fDiameter / 2;
		float fTotal = mPageCount * fDiameter + (mPageCount - 1) * mIndicatorSpacing;
		// The dots are centred in the space between the paddings.
		float fX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - fTotal) / 2 + fRadius;
		float fY = getPaddingTop() + fRadius;
		for(int nIndex = 0;nIndex < mPageCount;++nIndex){
			// An mPageCurrent outside 0 to mPageCount-1 highlights no dot.
			mPaint.setColor(nIndex == mPageCurrent ? mSelectColor : mNormalColor);
			canvas.drawCircle(fX, fY, fRadius, mPaint);
			fX += fDiameter + mIndicatorSpacing;
		}
	}
}
