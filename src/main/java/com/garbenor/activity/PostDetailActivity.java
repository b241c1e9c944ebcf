/*
 * Shows a post detail screen on the shared pull-to-refresh layout, with a title and a reply button
 * at the right of the title bar; refresh, item click and reply tapping currently only defer to the
 * base class or do nothing.
 */
package com.garbenor.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.garbenor.app.utils.ChatUtils;

public class PostDetailActivity extends PullToRefreshActivity implements View.OnClickListener{
	
	private Button mButtonReply;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// These base class flags are set before super.onCreate so they are already in place while
		// the base class creates the screen.
		mCreateRefresh = false;
		mTimerRefresh = false;
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.simple_pull_to_refresh);
		
		ChatUtils.addCommonTitleText(mRelativeLayoutTitle, R.string.post_detail);
		
		//reply button
		mButtonReply = (Button) LayoutInflater.from(this).inflate(R.layout.button_publish, null);
		mButtonReply.setOnClickListener(this);
		mButtonReply.setBackgroundResource(R.drawable.selector_btn_publish);
		mButtonReply.setText(R.string.reply);
		// The button is 50dp wide with an 8dp right margin, both converted to pixels and pinned to
		// the title bar's right edge.
		RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(ChatUtils.dipToPixel(50), RelativeLayout.LayoutParams.WRAP_CONTENT);
		rp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rp.rightMargin = ChatUtils.dipToPixel(8);
		mRelativeLayoutTitle.addView(mButtonReply, rp);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onRefreshStart() {
		super.onRefreshStart();
	}
	
	@Override
	protected void onListViewItemClick(View view, int position, long id) {
		super.onListViewItemClick(view, position, id);
	}

	@Override
	public void onClick(View v) {
		
	}
}
