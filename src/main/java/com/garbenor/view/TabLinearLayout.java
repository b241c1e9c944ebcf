/*
 * A horizontal row of tab buttons with single selection. addTab inflates each button at a fixed
 * width and restyles the row so the first tab has the left background, the newest the right one
 * and all others the middle one. A click selects a tab, sets each tab's shadow colour and notifies
 * the OnTabChangeListener only when the selected index changes.
 */
package com.garbenor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.garbenor.activity.R;
import com.garbenor.app.ChatApplication;
import com.garbenor.app.utils.ChatUtils;

public class TabLinearLayout extends LinearLayout{
	
	public interface OnTabChangeListener{
		public void onTabChanged(int nPosition);
	}
	
	
	private static final int SHADOWCOLOR_NORMAL = 0xfffff6de;
	private static final int SHADOWCOLOR_SELECT = 0xff682e00;
	

	private int mCurrentSelect;
	/**
	 * Width given to tabs added afterwards; defaults to 100dp, and changing it never resizes
	 * existing tabs.
	 */
	private int mMaxChildWidth;
	
	private OnTabChangeListener mOnTabChangeListener;

	public TabLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public TabLinearLayout(Context context) {
		super(context);
		init();
	}
	
	private void init(){
		this.setOrientation(LinearLayout.HORIZONTAL);
		mMaxChildWidth = ChatUtils.dipToPixel(100);
		// -1 means nothing is selected, so the first selection always notifies the listener.
		mCurrentSelect = -1;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The listener is dropped on detach and must be set again if the layout is reattached.
		mOnTabChangeListener = null;
	}
	
	public View addTab(String strLable){
		Button buttonTab = (Button)ChatApplication.getInstance().getLayoutInflater().inflate(R.layout.tablinearlayout_item, null);
		buttonTab.setText(strLable);
		buttonTab.setOnClickListener(mOnClickListener);
		LayoutParams layoutParams = new LinearLayout.LayoutParams(mMaxChildWidth, LayoutParams.WRAP_CONTENT);
		buttonTab.setLayoutParams(layoutParams);
		
		int nChildCount = getChildCount();
		if(nChildCount != 0){
			// Example: adding a third tab finds two children. It turns index 1 from right to
			// middle, leaves index 0 as left and gives the new tab the right background.
			for(int nIndex = 1;nIndex < nChildCount;++nIndex){
				View child = getChildAt(nIndex);
				child.setBackgroundResource(R.drawable.selector_tabbutton_middle);
			}
			buttonTab.setBackgroundResource(R.drawable.selector_tabbutton_right);
		}else
			buttonTab.setBackgroundResource(R.drawable.selector_tabbutton_left);
		addView(buttonTab);
		return buttonTab;
	}
	
	public void setMaxChildWidth(int nWidth){
		mMaxChildWidth = nWidth;
	}
	
	
	private OnClickListener mOnClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			setCurrentSelect(v);
		}
	};
	
	private void setCurrentSelect(View view){
		int nChildCount = getChildCount();
		for ( int i = 0 ; i < nChildCount ; ++i ){
			View child = getChildAt(i);
			if ( child == view ){
				child.setSelected(true);
				((Button) child).setShadowLayer(1.0f, 0.0f, ChatUtils.dipToPixel(1.3f),
						SHADOWCOLOR_SELECT);
				
				if ( mCurrentSelect != i ){
					mCurrentSelect = i;
					if ( mOnTabChangeListener != null ){
						mOnTabChangeListener.onTabChanged(mCurrentSelect);
					}
				}
			}else{
				child.setSelected(false);
				((Button) child).setShadowLayer(1.0f, 0.0f, ChatUtils.dipToPixel(1.3f),
						SHADOWCOLOR_NORMAL);
			}
		}
	}
	
	/**
	 * An out-of-range position gives null, so every tab is deselected while mCurrentSelect and the
	 * listener stay unchanged.
	 */
	public void setCurrentSelect(int nPosition){
		setCurrentSelect(getChildAt(nPosition));
	}
	
	public void setOnTabChangeListener(OnTabChangeListener listener){
		mOnTabChangeListener = listener;
	}
	
	public int getCurrentSelect(){
		return mCurrentSelect;
	}
	
}
