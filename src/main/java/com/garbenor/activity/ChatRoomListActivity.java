/*
 * Shows one TV program's header row, its chat rooms sorted by room number and blank filler rows in
 * one sectioned list, and lets the user enter a chosen room or a random one. The program id comes
 * from the launch intent. The first observer callback for that program ends the pull refresh and,
 * if auto-enter was asked for, starts an enter request. requestEnterChatRoom sends the request
 * through TVProgramManager, shows a cancellable progress dialog and counts the replies still due.
 * The enter listener acts only on the last reply, through processEnterChatRoom, which opens
 * ChatRoomActivity, shows a toast, or leaves the room again after a cancel.
 */
package com.garbenor.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garbenor.adapter.BlankItemAdapter;
import com.garbenor.adapter.ChatRoomAdapter;
import com.garbenor.adapter.TVProgramAdapter;
import com.garbenor.api.ChatRoom;
import com.garbenor.api.TVProgram;
import com.garbenor.app.TVProgramManager;
import com.garbenor.app.utils.ChatUtils;
import com.garbenor.app.utils.PromptRoomHelper;
import com.garbenor.app.utils.ToastManager;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class ChatRoomListActivity extends PullToRefreshActivity{
	
	/**
	 * Request code for EditUserInfoActivity. A RESULT_OK for it retries the enter with the same
	 * mChatRoomRequestEnter.
	 */
	public final static int REQUESTCODE_EDITUSERINFO = 1;
	
	private final static String EXTRA_TVPROGRAMID = "tvprogramId";
	private final static String EXTRA_AUTOENTER = "autoenter";
	
	private TVProgramManager mTVProgramManager;
	private TVProgram mTVProgram;
	private TVProgramAdapter mTVProgramAdapter;
	private ChatRoomAdapter mChatRoomAdapter;
	private BlankItemAdapter mBlankItemAdapter;
	private ProgressDialog mProgressDialog;
	/**
	 * Set by the dialog's cancel button. processEnterChatRoom then leaves a room that was entered
	 * anyway, and neither opens the chat screen nor shows a toast.
	 */
	private boolean mCancelEnter;
	// Enter replies still due. They come in the order of the requests, so only the last one is
	// acted on: the earlier ones belong to cancelled attempts.
	private int mEnterWaitCount;
	/**
	 * Set after a successful enter opens ChatRoomActivity, so the progress dialog stays up until
	 * onPause, when the new screen covers this one.
	 */
	private boolean mDismissOnPause;
	private InternalOnEnterChatRoomListener mOnEnterChatRoomListener;
	private InternalOnLeaveChatRoomListener mOnLeaveChatRoomListener;
	/**
	 * True until the first observer callback for this program. The auto-enter extra is checked
	 * only at that point.
	 */
	private boolean mFirstRefresh;
	private PromptRoomHelper mPromptRoomHelper = new PromptRoomHelper();
	private View mViewBottom;
	
	/**
	 * Room the user tapped. Null means a random room of the program is requested.
	 */
	private ChatRoom mChatRoomRequestEnter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatroomlist);
		
		ChatUtils.addCommonTitleText(mRelativeLayoutTitle, R.string.title_chatlist);
		
		mTVProgramManager = TVProgramManager.getInstance();
		// A missing extra yields INVALID_ID. A program that cannot be found finishes the activity
		// before any listener or adapter is created.
		int nTVProgramId = getIntent().getIntExtra(EXTRA_TVPROGRAMID, TVProgram.INVALID_ID);
		mTVProgram = mTVProgramManager.findTVProgramById(nTVProgramId);
		if(mTVProgram == null){
			finish();
			return;
		}
		
		mOnEnterChatRoomListener = new InternalOnEnterChatRoomListener();
		mOnLeaveChatRoomListener = new InternalOnLeaveChatRoomListener();
		View view = findViewById(R.id.button);
		view.setOnClickListener(mOnClickListener);
		
		mViewBottom = findViewById(R.id.viewBottom);
		
		mPromptRoomHelper.onCreate(this);
		
		initListView();
		
		// Stays registered until onDestroy and receives the results of requestChatRoom made in
		// onRefreshStart.
		mTVProgramManager.addTVProgramChatRoomObserver(mChatRoomObserver);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The leave listener is held only while in the foreground. Its onLeaved shows the bottom
		// view again.
		mTVProgramManager.addOnLeaveChatRoomListener(mOnLeaveChatRoomListener);
		
		mPromptRoomHelper.onResume();
		
		// The bottom view is visible only while no chat room is entered.
		ChatRoom chatRoom = mTVProgramManager.getCurrentEnterChatRoom();
		if(chatRoom == null){
			mViewBottom.setVisibility(View.VISIBLE);
		}else{
			mViewBottom.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mTVProgramManager.removeOnLeaveChatRoomListener(mOnLeaveChatRoomListener);
		
		// This is the delayed dismissal requested by processEnterChatRoom after it opens
		// ChatRoomActivity.
		if(mDismissOnPause){
			mDismissOnPause = false;
			ChatUtils.dismissProgressDialog(mProgressDialog);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mPromptRoomHelper.onDestroy();
		
		mTVProgramManager.removeTVProgramChatRoomObserver(mChatRoomObserver);
		// Enter replies may still be due, so the enter listener is removed here as well.
		mTVProgramManager.removeOnEnterChatRoomListener(mOnEnterChatRoomListener);
		ChatUtils.dismissProgressDialog(mProgressDialog);
		mListView.setAdapter(null);
		if(mTVProgramAdapter != null){
			mTVProgramAdapter.clean();
		}
		if(mChatRoomAdapter != null){
			mChatRoomAdapter.clean();
		}
	}
	
	public static void launch(Activity activity,TVProgram tvProgram){
		launch(activity, tvProgram, false);
	}
	/**
	 * With bAutoEnter true, the first room-list refresh for this program starts an enter request
	 * on its own.
	 */
	public static void launch(Activity activity,TVProgram tvProgram,boolean bAutoEnter){
		Intent intent = new Intent(activity, ChatRoomListActivity.class);
		intent.putExtra(EXTRA_TVPROGRAMID,tvProgram.getId());
		intent.putExtra(EXTRA_AUTOENTER, bAutoEnter);
		activity.startActivity(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == Activity.RESULT_OK){
			switch (requestCode) {
			case ChatRoomListActivity.REQUESTCODE_EDITUSERINFO:
				requestEnterChatRoom();
				break;
			}
		}
	}

	private void initListView(){
		mTVProgramAdapter = new TVProgramAdapter();
		mChatRoomAdapter = new ChatRoomAdapter();
		
		mTVProgramAdapter.setUseTopRoundCorner(true);
		mTVProgramAdapter.setUseDeepBackground(true);
		mTVProgramAdapter.setShowMemberCount(true);
		mTVProgramAdapter.addItem(mTVProgram);
		
		List<ChatRoom> listChatRoom = mTVProgram.getAllChatRoom();
		processChatRoomOrder(listChatRoom);
		mChatRoomAdapter.replaceAll(listChatRoom);
		
		// fill the list up to 7 rows with blank items
		mBlankItemAdapter = new BlankItemAdapter();
		// Room count plus blank rows comes to seven, e.g. 3 rooms give 4 blank rows.
		mBlankItemAdapter.setBlankItemCount(7-mTVProgram.getChatRoomCount());
		mBlankItemAdapter.setItemHeight(getResources().getDimensionPixelSize(R.dimen.chatroom_item_height));
		
		// Section order sets row order: program header, then rooms, then blanks.
		mSectionAdapter.addSection(mTVProgramAdapter);
		mSectionAdapter.addSection(mChatRoomAdapter);
		mSectionAdapter.addSection(mBlankItemAdapter);
		
		mListView.setAdapter(mSectionAdapter);
		
		mFirstRefresh = true;
	}
	
	// sorts the rooms by room number in place
	private void processChatRoomOrder(List<ChatRoom> listChatRoom){
		// Insertion sort: each room goes before the first entry with a larger number, so equal
		// numbers keep their input order. Example: 3,1,2 gives [3], then [1,3], then [1,2,3]. The
		// caller's list is rewritten in place, and an empty list is left untouched.
		List<ChatRoom> listTemp = new LinkedList<ChatRoom>();
		if(listChatRoom.size() > 0){
			listTemp.add(listChatRoom.get(0));
			ListIterator<ChatRoom> listIt =listChatRoom.listIterator(1); 
			while(listIt.hasNext()){
				ChatRoom chatRoom = listIt.next();
				int nLocation = 0;
				boolean bAdd = false;
				for(ChatRoom chatRoomOrder : listTemp){
					if(chatRoom.getRoomNumber() < chatRoomOrder.getRoomNumber()){
						listTemp.add(nLocation, chatRoom);
						bAdd = true;
						break;
					}
					nLocation++;
				}
				if(bAdd == false){
					listTemp.add(chatRoom);
				}
			}
			listChatRoom.clear();
			listChatRoom.addAll(listTemp);
		}
	}
	
	private void requestEnterChatRoom(){
		// Users who cannot chat yet are sent to edit their info first. The retry happens in
		// onActivityResult.
		if(mApplication.canEnterChat() == false){
			EditUserInfoActivity.launchForResult(this, ChatRoomListActivity.REQUESTCODE_EDITUSERINFO);
		}else{
			boolean bEntering = false;
			if(mChatRoomRequestEnter == null){
				mTVProgramManager.requestEnterChatRoomRandom(mTVProgram.getId());
				bEntering = true;
			}else{
				// True means the request was sent and a reply will come through the enter
				// listener.
				if(mTVProgramManager.requestEnterChatRoom(mChatRoomRequestEnter)){
					bEntering = true;
				}else{
					// A false return from requestEnterChatRoom is handled at once as a success
					// with no welcome and no progress dialog. An earlier cancel does not void it.
					mCancelEnter = false;
					processEnterChatRoom(true,false,false);
				}
			}
			// Example: tap, cancel, tap again leaves two replies due. The first reply brings the
			// count to 1 and is ignored; the second reaches 0 and is handled.
			if(bEntering){
				// This listener is removed again in processEnterChatRoom, and is added once while
				// replies are due. Any earlier dialog is dismissed before it is replaced.
				if(mEnterWaitCount++ == 0){
					mTVProgramManager.addOnEnterChatRoomListener(mOnEnterChatRoomListener);
				}
				ChatUtils.dismissProgressDialog(mProgressDialog);
				// A new attempt clears any earlier cancel, so its own reply is acted on.
				mCancelEnter = false;
				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setMessage(getString(R.string.entering));
				mProgressDialog.setIndeterminate(true);
				mProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.cancel),mDialogOnClickListener);
				// The back key cannot close the dialog. Only the cancel button ends the wait
				// early.
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
			}
		}
	}
	
	private void processEnterChatRoom(boolean bSuccess,boolean bFull,boolean bShowWelcome){
		// Resetting the count to zero lets the next request register the listener again.
		mTVProgramManager.removeOnEnterChatRoomListener(mOnEnterChatRoomListener);
		mEnterWaitCount = 0;
		boolean bDelayDismiss = false;
		// After a cancel the dialog is already gone. A successful enter is undone with a leave
		// request, and a failure needs nothing.
		if(mCancelEnter){
			if(bSuccess){
				mTVProgramManager.requestLeaveChatRoom();
			}
		}else{
			if(bSuccess){
				bDelayDismiss = true;
				ChatRoomActivity.launch(this,bShowWelcome);
			}else{
				// bFull picks the member-limit toast over the generic failure toast.
				if(bFull){
					ToastManager.show(this, R.string.prompt_member_max);
				}else{
					ToastManager.show(this, R.string.enter_fail);
				}
			}
			if(bDelayDismiss){
				mDismissOnPause = true;
			}else{
				ChatUtils.dismissProgressDialog(mProgressDialog);
			}
		}
	}
	
	@Override
	protected void onRefreshStart() {
		super.onRefreshStart();
		// The result arrives later through mChatRoomObserver, not as a return value.
		mTVProgramManager.requestChatRoom(mTVProgram);
	}
	
	@Override
	protected void onListViewItemClick(android.view.View view, int position,long id) {
		Object object = mListView.getItemAtPosition(position);
		if(object != null){
			if(object instanceof ChatRoom){
				ChatRoom chatRoom = (ChatRoom) object;
				int nMemberCount = chatRoom.getMemberCount();
				// When the program has a single empty room, tapping it requests a random room
				// instead of that specific room.
				if(nMemberCount == 0 && mChatRoomAdapter.getCount() == 1){
					mChatRoomRequestEnter = null;
					requestEnterChatRoom();
				}else{
					mChatRoomRequestEnter = chatRoom;
					requestEnterChatRoom();
				}
			}
		}
	}
	
	private DialogInterface.OnClickListener mDialogOnClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				mCancelEnter = true;
				// The request is not withdrawn. Its reply still arrives, and processEnterChatRoom
				// reads mCancelEnter to undo the enter.
				mProgressDialog.dismiss();
			}
		}
	};
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The bottom button always asks for a random room.
			mChatRoomRequestEnter = null;
			requestEnterChatRoom();
		}
	};
	
	private class InternalOnLeaveChatRoomListener implements TVProgramManager.OnLeaveChatRoomListener{
		@Override
		public void onLeaved() {
			mViewBottom.setVisibility(View.VISIBLE);
		}
	}
	
	private class InternalOnEnterChatRoomListener implements TVProgramManager.OnEnterChatRoomListener{
		@Override
		public void onEntered(boolean bSuccess,boolean bFull) {
			// Only the reply that brings the count to zero is handled. Earlier replies belong to
			// cancelled attempts.
			if(--mEnterWaitCount == 0){
				processEnterChatRoom(bSuccess, bFull, true);
			}
		}
	}
	
	private TVProgramManager.TVProgramChatRoomObserver mChatRoomObserver = new TVProgramManager.TVProgramChatRoomObserver() {
		@Override
		public void onChatRoomChanged(List<TVProgram> listTVProgram, boolean bSuccess) {
			// Only the entry whose id matches this program is used, and the loop stops there.
			for(TVProgram tvProgram : listTVProgram){
				if(tvProgram.getId() == mTVProgram.getId()){
					// The refresh indicator ends on success and on failure alike.
					mListView.endRefresh();
					if(mFirstRefresh){
						mFirstRefresh = false;
						boolean bAutoEnter = getIntent().getBooleanExtra(EXTRA_AUTOENTER, false);
						if(bAutoEnter){
							requestEnterChatRoom();
						}
					}
					if(bSuccess){
						// Recomputes the program's state from the current time string before the
						// header row is redrawn.
						mTVProgram.calculateState(ChatUtils.getDateFormatString().format(new Date()));
						mTVProgram.updatePlayedTimeShow();
						mTVProgramAdapter.notifyDataSetChanged();
						
						// Rooms are taken from the program object in the callback, which may be a
						// different instance from mTVProgram, and are sorted in place.
						List<ChatRoom> listChatRoom = tvProgram.getAllChatRoom();
						processChatRoomOrder(listChatRoom);
						mChatRoomAdapter.replaceAll(listChatRoom);
						
						mBlankItemAdapter.setBlankItemCount(7 - tvProgram.getChatRoomCount());
						mBlankItemAdapter.notifyDataSetChanged();
					}else{
						ToastManager.show(ChatRoomListActivity.this, R.string.prompt_network_unavailable);
					}
					break;
				}
			}
		}
	};
}
