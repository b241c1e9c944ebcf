/*
 * Base chat screen that connects a ChatListView and its ChatContentAdapter to a ChatEditView and
 * to the shared VoicePlayManager and ChatContentManager instances. Outgoing messages enter the
 * adapter through onSendEvent and incoming ones through processNewChatContent, and a time item
 * goes first when the group time changes. Older pages are added at the head through the list's
 * load callback and the onLoadStart hook. Taps on voice items choose between upload, download and
 * play. The internal listeners redraw the list when the affected item is visible and then call
 * hooks that subclasses may override. setContentView must run before any message or load handling,
 * because it creates the list, adapter and edit view that the rest of the class uses.
 */
package com.garbenor.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.AbsListView;

import com.garbenor.adapter.ChatContentAdapter;
import com.garbenor.adapter.MenuItemAdapter;
import com.garbenor.app.VoicePlayManager;
import com.garbenor.app.chatcontent.ChatContent;
import com.garbenor.app.chatcontent.ChatContentManager;
import com.garbenor.app.utils.ChatUtils;
import com.garbenor.view.ChatEditView;
import com.garbenor.view.ChatListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Subclasses supply the layout through setContentView and the pages through onLoadStart, and may
 * override the voice and manual-action hooks, which are empty here.
 */
public abstract class ChatActivity extends BaseActivity implements ChatContentAdapter.OnNotifyButtonClickListener,ChatContentAdapter.OnViewClickListener{

	/**
	 * Dialog id that showDialog receives on a long-click of a text item; onCreateDialog builds the
	 * copy menu for it.
	 */
	protected static final int DIALOGID_EDIT = 5;
	
	private static final int MENUID_COPY = 0;
	
	/**
	 * Counter reduced by each loaded page size; once it goes negative, the list's loading is
	 * switched off and onLoad ignores further requests. With the 0 set in onCreate, the first page
	 * already disables loading unless a subclass raises the value first.
	 */
	protected int mLastReadPosition;
	
	protected String mPlayListName;
	
	protected VoicePlayManager mVoicePlayManager;
	protected ChatContentManager mChatContentManager;
	
	protected ChatListView mListView;
	protected ChatEditView mChatEditView;
	
	protected ChatContentAdapter mAdapter;
	
	private InternalOnVoiceDownloadListener mOnVoiceDownloadListener;
	private InternalOnVoiceUploadListener mOnVoiceUploadListener;
	private InternalOnVoicePlayListener mOnVoicePlayListener;
	
	private MenuItemAdapter mMenuItemAdapter;
	/**
	 * Text item the copy dialog acts on; set on a long-click and cleared after a copy attempt.
	 */
	private ChatContent mChatContentEdit;
	
	private InternalOnInterceptTouchListener mOnInterceptTouchListener;
	private InternalOnLoadListener mOnLoadListener;
	private InternalOnEditListener mOnEditListener;
	
	/**
	 * Switching to normal transcript mode when the user scrolls away stops new items from pulling
	 * the list back to the bottom while older messages are being read.
	 */
	private android.widget.AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// keep following new messages only while the last item is visible
			if ((scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE 
					|| scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
					&& mListView.getLastVisiblePosition() == mListView.getCount() - 1) {
				mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			}else{
				mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
			}
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			
		}
	};
	/**
	 * A null chatContent from the edit view is treated as a failed send and only runs the
	 * no-connection animation; otherwise the item is appended and the list is forced to follow the
	 * bottom.
	 */
	private ChatEditView.OnSendListener mOnSendListener = new ChatEditView.OnSendListener() {
		
		@Override
		public void onSend(ChatContent chatContent) {
			if(chatContent != null){
				onSendEvent(chatContent, true);
			}else{
				startUnConnectionAnimation();
			}
		}
	};
	/**
	 * True while the activity is resumed; incoming messages that arrive then are marked read and
	 * play the receive sound.
	 */
	private boolean mReaded;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the values are in place during the base class's own setup.
		mSetBackground = false;
		mNotifyConnection = true;
		super.onCreate(savedInstanceState);
		
		mVoicePlayManager = VoicePlayManager.getInstance();
		mChatContentManager = ChatContentManager.getInstance();
		
		mOnVoiceDownloadListener = new InternalOnVoiceDownloadListener();
		mOnVoiceUploadListener = new InternalOnVoiceUploadListener();
		mOnVoicePlayListener = new InternalOnVoicePlayListener();
		// Only the play listener is registered up front; the upload and download listeners are
		// attached per message id when a transfer starts.
		mVoicePlayManager.addOnVoicePlayListener(mOnVoicePlayListener);
		mLastReadPosition = 0;
		mOnLoadListener = new InternalOnLoadListener();
		mOnInterceptTouchListener = new InternalOnInterceptTouchListener();
		
		mReaded = true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Unregisters from the shared play manager so it stops calling back into this destroyed
		// activity. This relies on setContentView having created mAdapter and mListView.
		mVoicePlayManager.removeOnVoicePlayListener(mOnVoicePlayListener);
		mOnVoiceDownloadListener = null;
		mOnVoiceUploadListener = null;
		mOnVoicePlayListener = null;
		
		mAdapter.setOnViewClickistener(null);
		mAdapter.clean();
		mListView.setAdapter(null);
		
		// Transfers still waiting in the manager are dropped when the screen closes.
		mChatContentManager.cleanUploadInWaiting();
		mChatContentManager.cleanDownloadInWaiting();
		
		mOnLoadListener = null;
		mOnInterceptTouchListener = null;
		
		mOnEditListener = null;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mReaded = true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mChatEditView.onPause();
		mReaded = false;
	}
	
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		
		// The list, adapter and edit view exist only after this call, so the layout must contain
		// both ids.
		mListView = (ChatListView)findViewById(R.id.listViewChatInfo);
		
		mAdapter = new ChatContentAdapter(mListView);
		
		mAdapter.setOnViewClickistener(this);
		mAdapter.setOnNotifyButtonClickListener(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnInterceptTouchListener(mOnInterceptTouchListener);
		mListView.setOnLoadListener(mOnLoadListener);
		// Starts in always-scroll mode so the list follows new items until the scroll listener
		// sees the user leave the bottom.
		mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		mListView.setOnScrollListener(mOnScrollListener);
		
		mChatEditView = (ChatEditView) findViewById(R.id.chatEditView);
		mChatEditView.setOnSendListener(mOnSendListener);
		mOnEditListener = new InternalOnEditListener();
		mChatEditView.setOnEditListener(mOnEditListener);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Both volume keys return true, so the default key handling does not also run; every other
		// key takes its result from the base class.
		boolean handled = true;
		
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) 
		{
		    AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE); 
		     // Volume keys act on the music stream.
		     am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);		                  
		}
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		{
		       AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);      
		     am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);        
		}
		else
			handled = super.onKeyDown(keyCode, event);
		return handled;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// The menu adapter is created once and reused. A tap reads the chosen item back from the
		// dialog's own list view and copies the text of mChatContentEdit only when that text is
		// non-empty.
		Dialog dialog = null;
		if(id == DIALOGID_EDIT){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			if(mMenuItemAdapter == null){
				mMenuItemAdapter = new MenuItemAdapter(this);
			}
			mMenuItemAdapter.addItem(new MenuItemAdapter.MenuItem(MENUID_COPY, getString(R.string.copy_text)));
			builder.setTitle(R.string.edit)
				   .setAdapter(mMenuItemAdapter, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						AlertDialog d = (AlertDialog) dialog;
						Object object = d.getListView().getItemAtPosition(which);
						if(object != null && object instanceof MenuItemAdapter.MenuItem){
							int nId = ((MenuItemAdapter.MenuItem)object).getId();
							if(nId == MENUID_COPY){
								if(mChatContentEdit != null){
									String strText = mChatContentEdit.getMessage();
									if(!TextUtils.isEmpty(strText)){
										ChatUtils.copyToClipBoard(ChatActivity.this, strText);
									}
									mChatContentEdit = null;
								}
							}
						}
					}
				});
			
			dialog = builder.create();
		}else{
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	/**
	 * Example: with mLastReadPosition at 50, a page of 20 brings it to 30 and loading stays on; a
	 * further page of 40 gives -10 and switches loading off.
	 */
	protected void processReadedOnePage(int nCount){
		mLastReadPosition -= nCount;
		if(mLastReadPosition < 0){
			mListView.setCanLoad(false);
		}
	}
	/**
	 * Works in place on a loaded page. Each non-system message whose group time differs from the
	 * last one seen gets a time item in front of it. Example: group times [A, A, B] record
	 * positions 0 and 2; after insertion with the running offset, the list is [T(A), A, A, T(B),
	 * B].
	 */
	protected void processGroupTime(List<ChatContent> listChatContent){
		HashMap<Integer,String> mapPosToGroupTime = new HashMap<Integer, String>();
		List<Integer> listPos = new ArrayList<Integer>();
		String strGroupTimeNow = "1";
		int nIndex = 0;
		for(ChatContent chatContent : listChatContent){
			if(chatContent.getMessageType() != ChatContentManager.CHATCONTENT_SYSTEM && !strGroupTimeNow.equals(chatContent.getGroupTime())){
				strGroupTimeNow = chatContent.getGroupTime();
				// A null group time ends the scan, so that message and every one after it get no
				// time items.
				if(strGroupTimeNow == null){
					break;
				}
				Integer pos = nIndex;
				listPos.add(pos);
				mapPosToGroupTime.put(pos, strGroupTimeNow);
			}
			nIndex++;
		}
		// each inserted time item shifts the following positions by one
		int index = 0;
		for(Integer pos : listPos){
			ChatContent chatContent = ChatContentManager.createTimeChatContent(mapPosToGroupTime.get(pos));
			listChatContent.add(pos + index++, chatContent);
		}
		listPos.clear();
		mapPosToGroupTime.clear();
	}
	
	protected void requestSingleChat(ChatContent chatContent){
		CommonChatActivity.launch(this, chatContent.getUserId(), chatContent.getUserName(), true, false);
	}
	/**
	 * Passes the shield flag for that user id on to the application object.
	 */
	protected void requestShiledUser(String strUserId,boolean bShield){
		mApplication.updateUserShield(strUserId, bShield);
	}
	
	/**
	 * checkGroupTime compares against the adapter's current last item, so it must run before the
	 * message itself is added. Voice messages get the upload listener under their message id, so
	 * the list is redrawn when the upload ends.
	 */
	protected void onSendEvent(ChatContent chatContent,boolean bScrollBottom){
		if(bScrollBottom){
			mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		}
		checkGroupTime(chatContent);
		mAdapter.addItem(chatContent);
		if(chatContent.getMessageType() == ChatContentManager.CHATCONTENT_RECORD){//发的语音
			mChatContentManager.addOnVoiceUploadListener(chatContent.getMessageId(), mOnVoiceUploadListener);
		}
	}
	
	/**
	 * System messages never get a time item. For other messages, a time item is appended when
	 * their group time differs from the last adapter item's, or when the adapter is empty and the
	 * last time is null. Example: last item 'A' and new message 'B' append T(B) and then the
	 * message. The new message's group time must be non-null because it is dereferenced.
	 */
	private void checkGroupTime(ChatContent chatContent){
		if(chatContent.getMessageType() != ChatContentManager.CHATCONTENT_SYSTEM){
			int nItemCount = mAdapter.getCount();
			String strGroupTimeLast = null;				
			if(nItemCount > 0){
				strGroupTimeLast = ((ChatContent)mAdapter.getItem(nItemCount - 1)).getGroupTime();
			}
			if(!chatContent.getGroupTime().equals(strGroupTimeLast)){
				mAdapter.addItem(ChatContentManager.createTimeChatContent(chatContent.getGroupTime()));
			}
		}
	}
	
	/**
	 * Only messages from others are added here; own messages come in through onSendEvent. While
	 * the activity is paused they are added unread and without sound.
	 */
	protected void processNewChatContent(ChatContent chatContent){
		if(!chatContent.isFromSelf()){
			if(mReaded){
				chatContent.setReaded(mReaded);
				mVoicePlayManager.requestPlayReceiveSound();
			}
			checkGroupTime(chatContent);
			mAdapter.addItem(chatContent);
		}
	}
	
	/**
	 * Redraws the whole list, but only when the adapter reports the message as visible.
	 */
	protected void redrawListView(String strMessageId){
		if(mAdapter.isChatContentVisible(strMessageId)){
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Hook for the next older page in display order; null leaves the list and the counter
	 * untouched. processGroupTime changes the returned list in place.
	 */
	protected List<ChatContent> onLoadStart(){
		return null;
	}
	
	/**
	 * Empty hooks that the internal listeners call after redrawing; subclasses override the ones
	 * they need.
	 */
	protected void onVoiceDownloaded(String strMessageId,boolean bSuccess){
		
	}
	protected void onVoicePlayed(String strMessageId){
		
	}
	protected void onVoiceStoped(String strMessageId){
		
	}
	protected void onVoiceCompletioned(String strMessageId){
		
	}
	
	
	/**
	 * The listener is registered right after the request, and the visible item is redrawn once the
	 * download is queued.
	 */
	protected void processDownloadVoice(ChatContent chatContent){
		mChatContentManager.requestDownloadVoice(chatContent);
		mChatContentManager.addOnVoiceDownloadListener(chatContent.getMessageId(), mOnVoiceDownloadListener);
		redrawListView(chatContent.getMessageId());
	}
	protected void processPlayVoice(ChatContent chatContent){
		mVoicePlayManager.requestPlay(chatContent);
	}
	
	/**
	 * Hooks for user-started actions; only onChatViewClicked calls them, after the play or
	 * download has been requested.
	 */
	protected void onManualDownloadVoice(ChatContent chatContent){
		
	}
	protected void onManualPlayVoice(ChatContent chatContent){
		
	}
	
	@Override
	public void onNotifyButtonClicked(ChatContent chatContent) {
		// The subtype is parsed from the message id; only the add-friend subtype opens the
		// sender's profile.
		int nSubType = ChatContentManager.parseSubType(chatContent.getMessageId());
		if(nSubType == ChatContentManager.SUBTYPE_NOTIFY_ADDFRIEND){
			UserInfoActivity.launch(this, chatContent.getUserId());
		}
	}

	@Override
	public void onArrowClicked(ChatContent chatContent) {
		requestSingleChat(chatContent);
	}

	@Override
	public boolean onChatViewLongClicked(ChatContent chatContent) {
		// Only text items open the copy dialog and consume the long-click; every other type
		// returns false.
		boolean handled = true;
		int nMessageType = chatContent.getMessageType();
		if(nMessageType == ChatContentManager.CHATCONTENT_TEXT){
			mChatContentEdit = chatContent;
			showDialog(DIALOGID_EDIT);
		}else{
			handled = false;
		}
		return handled;
	}
	
	@Override
	public void onChatViewClicked(ChatContent chatContent) {
		// Only voice items react. For your own voice, nothing happens while it uploads; once
		// uploaded it plays the local file or downloads it, and if not uploaded it starts the
		// upload again. For received voice, nothing happens while it downloads; otherwise it plays
		// or downloads. Without external storage, a download case does nothing.
		if(chatContent.getMessageType() == ChatContentManager.CHATCONTENT_RECORD){
			String strMessageId = chatContent.getMessageId(); 
			if(chatContent.isFromSelf()){//发送出去的语音
				if(mChatContentManager.isUploading(strMessageId)){
					//正在上传
				}else{
					if(chatContent.isUploadSuccess()){
						if(mChatContentManager.isVoiceExists(strMessageId)){
							processPlayVoice(chatContent);
							onManualPlayVoice(chatContent);
						}else{
							if (ChatUtils.checkExternalStorageAvailable()) {
								// Unlike the received-voice branch, this download does not call
								// onManualDownloadVoice.
								processDownloadVoice(chatContent);
							}
						}
					}else{
						mChatContentManager.requestUploadVoice(chatContent);
						mChatContentManager.addOnVoiceUploadListener(strMessageId, mOnVoiceUploadListener);
						redrawListView(strMessageId);
					}
				}
			}else{//接收到语音
				if(mChatContentManager.isDownloading(strMessageId)){
				}else{
					if(mChatContentManager.isVoiceExists(strMessageId)){
						processPlayVoice(chatContent);
						onManualPlayVoice(chatContent);
					}else{
						if (ChatUtils.checkExternalStorageAvailable()) {
							processDownloadVoice(chatContent);
							onManualDownloadVoice(chatContent);
						}
					}
				}
			}
		}
	}
	
	@Override
	public void onAvatarClicked(ChatContent chatContent) {
		if(chatContent.isFromSelf()){
			LocalUserInfoActivity.launch(this);
		}else{
			String strUserId = chatContent.getUserId();
			UserInfoActivity.launch(this,strUserId);
		}
	}
	
	/**
	 * Redraws on either outcome; the success flag is not passed on.
	 */
	private class InternalOnVoiceUploadListener implements ChatContentManager.OnVoiceUploadListener{

		@Override
		public void onUploaded(String strMessageId, boolean bSuccess) {
			redrawListView(strMessageId);
		}
		
	}
	private class InternalOnVoiceDownloadListener implements ChatContentManager.OnVoiceDownloadListener{
		
		@Override
		public void onDownloaded(String strMessageId,boolean bSuccess) {
			redrawListView(strMessageId);
			onVoiceDownloaded(strMessageId, bSuccess);
		}
	}
	/**
	 * A failed start does nothing. Stop, completion and error all redraw, and error has no
	 * subclass hook.
	 */
	private class InternalOnVoicePlayListener implements VoicePlayManager.OnVoicePlayListener{

		@Override
		public void onPlayed(String strMessageId,boolean bSuccess) {
			if(bSuccess){
				redrawListView(strMessageId);
				onVoicePlayed(strMessageId);
			}
		}

		@Override
		public void onStoped(String strMessageId) {
			redrawListView(strMessageId);
			onVoiceStoped(strMessageId);
		}

		@Override
		public void onCompletioned(String strMessageId) {
			redrawListView(strMessageId);
			onVoiceCompletioned(strMessageId);
		}

		@Override
		public void onError(String strMessageId) {
			redrawListView(strMessageId);
		}
	}

	/**
	 * A touch going down on the list hides the soft keyboard and the expression panel.
	 */
	private class InternalOnInterceptTouchListener implements ChatListView.OnInterceptTouchListener{

		@Override
		public void onInterceptTouch(MotionEvent ev) {
			if(ev.getAction() == MotionEvent.ACTION_DOWN){
				mChatEditView.hideInputMethod();
				mChatEditView.hideExpressionView(true);
			}
		}
	}
	
	private class InternalOnLoadListener implements ChatListView.OnLoadListener{

		@Override
		public void onLoad() {
			// A negative counter means the earlier pages are used up, so the load request is
			// ignored.
			if(mLastReadPosition >= 0){
				List<ChatContent> listLoad = onLoadStart();
				if(listLoad != null){
					// Counted before processGroupTime, so the inserted time items do not reduce
					// the counter.
					processReadedOnePage(listLoad.size());
					processGroupTime(listLoad);
					// A group that goes on into the list keeps one time item, the loaded one.
					ChatContent chatContentHead = mAdapter.getCount() > 0 ? (ChatContent) mAdapter.getItem(0) : null;
					if(chatContentHead != null && chatContentHead.getMessageType() == ChatContentManager.CHATCONTENT_TIME
							&& listLoad.size() > 0 && chatContentHead.getGroupTime().equals(listLoad.get(listLoad.size() - 1).getGroupTime())){
						// Example: the adapter starts with T(B) and the loaded page ends with a
						// 'B' message, so the head T(B) is removed and the page's own time item
						// stays.
						mAdapter.removeItem(chatContentHead);
					}
					mAdapter.addToHead(listLoad);
					// Selecting the last loaded item, shifted by the header views, puts it at the
					// top, so the former first message stays just below instead of the view
					// jumping to the new head.
					mListView.setSelection(listLoad.size() - 1
							+ mListView.getHeaderViewsCount());
				}
			}
		}
	}
	/**
	 * Redraws the item of the currently playing message when a recording starts or ends.
	 */
	private class InternalOnEditListener implements ChatEditView.OnEditListener{
		
		@Override
		public void onRecordStarted() {
			redrawListView(mVoicePlayManager.getPlayingMessageId());
		}
		
		@Override
		public void onRecordEnded() {
			redrawListView(mVoicePlayManager.getPlayingMessageId());
		}
	}
}
