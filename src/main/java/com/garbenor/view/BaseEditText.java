/*
 * An EditText that opens the soft keyboard only when tapped and closes it when the user touches
 * elsewhere. It starts unfocusable in touch mode, so a tap becomes a click. The click listener
 * then makes it focusable, focuses it and shows the keyboard, and hideInputMethod reverses those
 * steps. After attaching, it finds the view just below the nearest FrameLayout ancestor and gives
 * that view a TouchDelegate whose ACTION_DOWN calls hideInputMethod.
 */
package com.garbenor.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

public class BaseEditText extends EditText{
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			setFocusableInTouchMode(true);
			requestFocus();
			imm.showSoftInput(BaseEditText.this, 0);
		}
	};
	
	public BaseEditText(Context context) {
		super(context);
		init();
	}
	
	public BaseEditText(Context context,AttributeSet set){
		super(context, set);
		init();
	}

	private void init(){
		// Without this, a first tap would focus the field instead of firing the click listener
		// that shows the keyboard.
		setFocusableInTouchMode(false);
		setOnClickListener(mOnClickListener);
	}
	
	public void hideInputMethod(){
		setFocusableInTouchMode(false);
		clearFocus();
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindowToken(), 0);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		((View)getParent()).post(new Runnable() {
			
			@Override
			public void run() {
				// This needs a FrameLayout ancestor. When the loop ends, viewParentPrev is the
				// view just below that FrameLayout. A view detached before this runs has none.
				ViewParent viewParentPrev = getParent();
				ViewParent viewParent = viewParentPrev;
				while(viewParent != null && (viewParent instanceof FrameLayout) == false){
					viewParentPrev = viewParent;
					viewParent = viewParent.getParent();
				}
				if(viewParent == null){
					return;
				}
				
				View viewTemp = new View(getContext());
				View view = (View)viewParentPrev;
				
				// The bounds cover that view's full size from its own origin, and the target
				// viewTemp is never attached, so the delegate serves only to see touch-downs in
				// that area before forwarding them.
				TouchDelegate touchDelegate = new TouchDelegate(new Rect(0, 0, view.getWidth(), view.getHeight()), viewTemp){
					@Override
					public boolean onTouchEvent(MotionEvent e) {
						if(e.getAction() == MotionEvent.ACTION_DOWN){
							hideInputMethod();
						}
						return super.onTouchEvent(e);
					}
				};
				view.setTouchDelegate(touchDelegate);
			}
		});
	}
}
