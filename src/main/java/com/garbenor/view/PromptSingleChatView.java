/*
 * Inflates a prompt row into itself that shows a number and an info text, and opens the single
 * chat settings screen when tapped. Because the inflated root is this view, the click listener
 * covers the whole row. The two text views are made non-clickable, so taps on them reach the row.
 */
package com.garbenor.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.activity.R;
import com.garbenor.activity.SingleChatSetActivity;
import com.garbenor.app.ChatApplication;

public class PromptSingleChatView extends LinearLayout{

	private TextView mTextViewInfo, mNumberView;
	
	public PromptSingleChatView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PromptSingleChatView(Context context) {
		super(context);
		init();
	}
	
	private void init(){
		View v = ChatApplication.getInstance().getLayoutInflater().inflate(R.layout.prompt_singlechat, this);
		mNumberView = (TextView) v.findViewById(R.id.numberView);
		mNumberView.setClickable(false);
		mTextViewInfo = (TextView)v.findViewById(R.id.textViewInfo);
		mTextViewInfo.setClickable(false);
		v.setOnClickListener(mOnClickListener);
	}
	
	public void setNumber(int nNumber){
		mNumberView.setText(String.valueOf(nNumber));
	}
	
	public void setInfo(String strInfo){
		mTextViewInfo.setText(strInfo);
	}
	
	/**
	 * This field is set before the constructors call init, since field initializers run right
	 * after super. The cast requires the view to be created with an Activity context.
	 */
	private OnClickListener mOnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			SingleChatSetActivity.launch((Activity)getContext());
		}
	};
}
