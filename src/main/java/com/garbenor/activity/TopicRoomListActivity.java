/*
 * Lists the topic rooms of one program room and lets the user open one or create one. Each refresh
 * asks TVProgramManager for the rooms in the current sort order, "hot" or "time", and the reply
 * fills the adapter and the two count labels. Tapping a room, or coming back from topic creation
 * with a topic id, starts an enter request under a progress dialog. onEntered then opens the topic
 * chat, leaves the room again if the dialog was cancelled, or says why entering failed.
 * mEnterWaitCount, mTopicChatRoomEnter and mCancelEnter carry that state between
 * requestEnterTopicRoom, the dialog button and onEntered.
 */
package com.garbenor.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.api.TopicChatRoom;
import com.garbenor.app.ChatApplication;
import com.garbenor.app.TVProgramManager;
import com.garbenor.app.utils.ChatUtils;
import com.garbenor.app.utils.ToastManager;

import java.util.List;

//话题列表
public class TopicRoomListActivity extends PullToRefreshActivity implements
											TVProgramManager.OnTopicChatRoomListener,View.OnClickListener,
											TVProgramManager.OnEnterChatRoomListener,DialogInterface.OnClickListener{
	
	/**
	 * Program room id from the launch intent. It is passed parsed to the topic request, and as it
	 * stands to topic creation and to the topic chat screen.
	 */
	private String mRoomId;
	private static final String EXTRA_ROOMID = "roomid";
	
	private TVProgramManager mTVProgramManager;
	
	private TextView mTextViewTopicCount;
	private TextView mTextViewPost;
	
	private Button mButtonHot;
	private Button mButtonTime;
	
	private ProgressDialog mProgressDialog;
	
	private TopicRoomAdapter mAdapter;
	
	/**
	 * Sort key sent with every topic request. It starts as "hot" and only the two sort buttons in
	 * onClick change it.
	 */
	private String mSort;
	
	private static final int REQUESTCODE_CREATETOPIC = 1;
	
	/**
	 * Room of the latest enter request. onEntered opens it and then sets it back to null, but
	 * keeps it when the enter was cancelled or failed.
	 */
	private TopicChatRoom mTopicChatRoomEnter;
	
	/**
	 * Set by the dialog's cancel button and cleared at each new enter request.
	 */
	private boolean mCancelEnter;
	
	// Enter replies still due. They come in the order of the requests, so only the last one is
	// acted on: the earlier ones belong to cancelled attempts.
	private int mEnterWaitCount;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mSetBackground = false;
		mTimerRefresh = false;
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.topicroomlist);
		
		mTVProgramManager = TVProgramManager.getInstance();
		
		mRelativeLayoutTitle.setBackgroundResource(R.drawable.background_title_black);
		
		// Every ImageButton already in the title bar gets this selector. The create button is
		// added after the loop, so it keeps its own background.
		int nChildCount = mRelativeLayoutTitle.getChildCount();
		for ( int nIndex = 0;nIndex < nChildCount;nIndex++ ){
			View v = mRelativeLayoutTitle.getChildAt(nIndex);
			if ( v instanceof ImageButton ){
				v.setBackgroundResource(R.drawable.selector_btn_back1);
			}
		}
		
		mRoomId = getIntent().getStringExtra(EXTRA_ROOMID);
		
		TextView  textViewTitle = ChatUtils.addCommonTitleText(mRelativeLayoutTitle, "话题讨论吧");
		textViewTitle.setTextColor(Color.WHITE);
		textViewTitle.setShadowLayer(1, 0, ChatUtils.dipToPixel(1.3f),0xff0a0e0e);
		
		// The create-topic button gets no id, so onClick reaches it through its final else branch.
		ImageButton ib = new ImageButton(this);
		ib.setBackgroundResource(R.drawable.selector_btn_createtopic);
		ib.setOnClickListener(this);
		RelativeLayout.LayoutParams lpButton = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		lpButton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
		// Placed below the margin_top_back dimension plus 2 dp, and 5 dp from the right edge.
		lpButton.topMargin = getResources().getDimensionPixelSize(R.dimen.margin_top_back)+ChatUtils.dipToPixel(2);
		lpButton.rightMargin = ChatUtils.dipToPixel(5);
		mRelativeLayoutTitle.addView(ib,lpButton);
		
		mTextViewTopicCount = (TextView) findViewById(R.id.textViewTopicCount);
		mTextViewPost = (TextView) findViewById(R.id.textViewPost);
		mButtonHot = (Button) findViewById(R.id.buttonHot);
		mButtonTime = (Button) findViewById(R.id.buttonTime);
		mButtonHot.setOnClickListener(this);
		mButtonTime.setOnClickListener(this);
		
		// Hot starts selected to match mSort, so the first refresh asks for hot topics.
		mButtonHot.setSelected(true);
		mSort = "hot";
		mListView.getViewArrow().setImageResource(R.drawable.image_pulltorefresh_gray);
		TextView textView = mListView.getViewRefresh();
		textView.setTextColor(0xff707070);
		textView.setShadowLayer(0, 0, 0, 0);
		textView = mListView.getViewTime();
		textView.setTextColor(0xff707070);
		textView.setShadowLayer(0, 0, 0, 0);
		
		mAdapter = new TopicRoomAdapter();
		mListView.setAdapter(mAdapter);
		mListView.removeAllHeaderView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Unregisters from both manager callbacks. The enter listener can still be registered if
		// enter replies were due when the screen closed.
		mTVProgramManager.clearOnTopicChatRoomListener();
		mTVProgramManager.removeOnEnterChatRoomListener(this);
		
		mAdapter.clean();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Starts the refresh cycle on every resume, including after returning from a topic chat or
		// from the create screen.
		mListView.startRefresh();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Starts this screen for program room strRoomId, carried in the roomid extra.
	 */
	public static void launch(Activity activity,String strRoomId){
		Intent intent = new Intent(activity,TopicRoomListActivity.class);
		intent.putExtra(EXTRA_ROOMID, strRoomId);
		activity.startActivity(intent);
	}
	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful return from topic creation that carries data is handled. The returned
		// topic id is looked up among the rooms the manager knows, and a match is entered at once.
		// With no match the user stays on the list.
		if ( resultCode == Activity.RESULT_OK ){
			if ( requestCode == REQUESTCODE_CREATETOPIC ){
				if ( data != null ){
					String strId = data.getStringExtra(CreateTopicRoomActivity.EXTRA_RETURN_TOPICID);
					TopicChatRoom topicChatRoom = mTVProgramManager.findTopicChatRoom(strId);
					if ( topicChatRoom != null ){
						requestEnterTopicRoom(topicChatRoom);
					}
				}
			}
		}
	}

	@Override
	protected void onRefreshStart() {
		super.onRefreshStart();
		
		// The reply comes to onTopicChatRoomRequested, which ends the refresh.
		mTVProgramManager.requestTopicChatRoom(TVProgramManager.parseTVProgramId(mRoomId),mSort, this);
	}
	
	/**
	 * The listener is added before the request is sent so a fast reply is not missed. It is added
	 * once while replies are due, and onEntered removes it again after the last one.
	 */
	private void requestEnterTopicRoom(TopicChatRoom topicChatRoom){
		// Overwritten on each call, so a later tap replaces the target of an earlier request that
		// is still waiting.
		mTopicChatRoomEnter = topicChatRoom;
		
		// Example: the first tap takes the count from 0 to 1 and adds the listener. A second tap
		// before any reply takes it to 2 without adding the listener again.
		if ( mEnterWaitCount++ == 0 ){
			mTVProgramManager.addOnEnterChatRoomListener(this);
		}
		
		// Each request gets a new dialog. Its one button is the cancel button, handled by
		// onClick(DialogInterface, int), and back cannot close it because it is not cancelable.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getString(R.string.entering));
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.cancel),this);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		
		// Reset after the dialog shows, so a cancel from an earlier attempt does not stop this
		// one.
		mCancelEnter = false;
		
		// Already in that topic: no reply comes, so it opens at once and earlier replies are not
		// waited for.
		if ( !mTVProgramManager.requestEnterChatRoom(topicChatRoom) ){
			// Set to 1 so that the direct call below brings it to 0, removes the listener and
			// opens the room.
			mEnterWaitCount = 1;
			onEntered(true, false);
		}
	}

	@Override
	protected void onListViewItemClick(View v, int nPosition, long lId) {
		super.onListViewItemClick(v, nPosition, lId);
		
		// Items that are not a TopicChatRoom, null included, are ignored.
		Object object = mListView.getItemAtPosition(nPosition);
		if ( object != null && object instanceof TopicChatRoom ){
			TopicChatRoom topicChatRoom = (TopicChatRoom) object;
			requestEnterTopicRoom(topicChatRoom);
		}
	}

	/**
	 * Only the reply to the last request is handled. The listener is dropped first so it is
	 * handled once.
	 */
	@Override
	public void onEntered(boolean bResult,boolean isFull) {
		// Example: taps on A then B leave a count of 2. A's reply brings it to 1 and returns here.
		// B's reply brings it to 0 and carries on, with mTopicChatRoomEnter still pointing at B.
		if ( --mEnterWaitCount > 0 ){
			return;
		}
		mTVProgramManager.removeOnEnterChatRoomListener(this);
		
		// The dialog is closed on every outcome.
		ChatUtils.dismissProgressDialog(mProgressDialog);
		
		if ( bResult ){
			// The user cancelled but the room was entered anyway, so it is left again instead of
			// opening the chat.
			if ( mCancelEnter ){
				mTVProgramManager.requestLeaveChatRoom();
			}else if ( mTopicChatRoomEnter != null ){
				TopicRoomChatActivity.launch(this, mTopicChatRoomEnter.getRoomId(),mTopicChatRoomEnter.getName(),mRoomId);
				mTopicChatRoomEnter = null;
			}
		}else if ( isFull ){
			// On failure, isFull shows the member-limit message; any other failure shows the
			// general one.
			ToastManager.show(this, R.string.prompt_member_max);
		}else{
			ToastManager.show(this, R.string.enter_fail);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only records the cancel. The enter request keeps running, and its reply is still handled
		// in onEntered.
		dialog.dismiss();
		
		mCancelEnter = true;
	}

	/**
	 * Keeps a row's text views in the row's tag, so recycled rows skip findViewById.
	 */
	private static class ViewHolder{
		TextView textViewUserName;
		TextView textViewTopicName;
		TextView textViewTime;
		TextView textViewView;
		TextView textViewPost;
	}
	
	private static class TopicRoomAdapter extends SetBaseAdapter<TopicChatRoom>{

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if ( convertView == null ){
				// Inflated without a parent from the application's inflater. Recycled rows reuse
				// convertView and the holder kept in its tag.
				convertView = ChatApplication.getInstance().getLayoutInflater().inflate(R.layout.topicroom_item, null);
				viewHolder = new ViewHolder();
				viewHolder.textViewUserName = (TextView) convertView.findViewById(R.id.textViewUserName);
				viewHolder.textViewTopicName = (TextView) convertView.findViewById(R.id.textViewName);
				viewHolder.textViewTime = (TextView) convertView.findViewById(R.id.textViewTime);
				viewHolder.textViewView = (TextView) convertView.findViewById(R.id.textViewView);
				viewHolder.textViewPost = (TextView) convertView.findViewById(R.id.textViewPost);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			TopicChatRoom topicChatRoom = (TopicChatRoom) getItem(position);
			
			viewHolder.textViewUserName.setText(topicChatRoom.getSponsor());
			viewHolder.textViewTopicName.setText(topicChatRoom.getName());
			viewHolder.textViewView.setText(topicChatRoom.getViewCountShow());
			viewHolder.textViewPost.setText(topicChatRoom.getPostShow());
			viewHolder.textViewTime.setText(topicChatRoom.getCreateTimeShow());
			
			return convertView;
		}
		
	}

	@Override
	public void onTopicChatRoomRequested(List<TopicChatRoom> listTopicChatRoom, boolean bResult) {
		// The refresh ends on failure too. On failure the labels and the list keep their previous
		// content.
		mListView.endRefresh();
		
		if ( bResult ){
			int nTopicCount = listTopicChatRoom.size();
			// Example: three rooms with 2, 0 and 5 posts show "共3条话题" and "7条发言".
			mTextViewTopicCount.setText("共"+nTopicCount+"条话题");
			
			int nPostCount = 0;
			for ( TopicChatRoom tr : listTopicChatRoom ){
				nPostCount += tr.getPostCount();
			}
			mTextViewPost.setText(nPostCount+"条发言");
			
			// The adapter content is replaced as a whole, not merged.
			mAdapter.replaceAll(listTopicChatRoom);	
		}
	}

	@Override
	public void onClick(View v) {
		int nId = v.getId();
		if ( nId == R.id.buttonHot ){
			// Tapping the sort that is already selected does nothing, so no extra request is sent.
			// Otherwise the button states, mSort and a new refresh change together.
			if ( !mButtonHot.isSelected() ){
				mButtonHot.setSelected(true);
				mButtonHot.setTextColor(0xff4a7d00);
				
				mButtonTime.setSelected(false);
				mButtonTime.setTextColor(0xff707070);
				
				mSort = "hot";
				
				mListView.startRefresh();
			}
		}else if ( nId == R.id.buttonTime ){
			if( !mButtonTime.isSelected() ){
				mButtonHot.setSelected(false);
				mButtonHot.setTextColor(0xff707070);
				
				mButtonTime.setSelected(true);
				mButtonTime.setTextColor(0xff4a7d00);
				
				mSort = "time";
				
				mListView.startRefresh();
			}
		}else{
			// Reached by the create button in the title bar. The result comes back in
			// onActivityResult under REQUESTCODE_CREATETOPIC.
			CreateTopicRoomActivity.launchForResult(this, mRoomId,REQUESTCODE_CREATETOPIC);
		}
	}
}
