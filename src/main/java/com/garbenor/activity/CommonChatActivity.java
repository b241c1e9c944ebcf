/*
 * Abstract base for a one-to-one or group chat screen: it reads the conversation id and name from
 * the launching intent, creates a voice play list named after that id, and registers for incoming
 * chat content on that id. When a subclass calls setContentView, enough history pages are read to
 * cover the unread messages, and the first unplayed unread voice message is either queued or
 * downloaded. From then on, the download and playback callbacks chain into each other: a finished
 * download queues the message, and a played message queues the next downloaded one and starts the
 * next download. The flag mAutoDownloading keeps new incoming voice messages from starting a
 * second automatic download.
 */
package com.garbenor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.garbenor.app.chatcontent.ChatContent;
import com.garbenor.app.chatcontent.ChatContentManager;
import com.garbenor.app.chatrecord.ChatRecordManager;
import com.garbenor.app.utils.ChatContentPlayControl;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public abstract class CommonChatActivity extends ChatActivity 
		implements ChatContentManager.OnChatContentListener{

	protected String mId;
	protected String mName;
	protected ChatContentPlayControl mChatContentPlayControl;
	protected boolean mAutoDownloading;
	protected static final String EXTRA_ID = "id";
	protected static final String EXTRA_NAME = "name";
	protected static final String EXTRA_SHOWSUPPORT = "ShowSupport";
	protected String mMessageIdStoped;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		init(getIntent());
		// Playback stays paused until onResume switches the manager to this conversation's play
		// list and resumes it.
		mVoicePlayManager.pause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		mChatContentManager.removeOnChatContentListener(mId, this);
		mVoicePlayManager.clearPlayList(mPlayListName);
		mVoicePlayManager.destoryPlayList(mPlayListName);
		mVoicePlayManager.resume();
		mVoicePlayManager.stop();
		mChatContentPlayControl.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		mVoicePlayManager.switchPlayList(mPlayListName);
		mVoicePlayManager.resume();
		final ChatRecordManager manager = ChatRecordManager.getInstance();
		int nUnread = manager.getUnreadMessageCount(mId);
		// Only a positive count is reduced, so opening an already read conversation makes no call.
		if(nUnread > 0){
			manager.reduceUnreadMessageCount(mId);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		mVoicePlayManager.pause();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		mVoicePlayManager.clearPlayList(mPlayListName);
		mVoicePlayManager.destoryPlayList(mPlayListName);
		// The old conversation's listener and play control go, as in onDestroy.
		mChatContentManager.removeOnChatContentListener(mId, this);
		mChatContentPlayControl.onDestroy();
		init(intent);
	}
	
	/**
	 * A null or empty id starts nothing. CLEAR_TOP drops activities above an existing chat screen,
	 * and when that instance is reused, onNewIntent tears it down and rebuilds it for the new id.
	 */
	public static void launch(Activity activity , String strId , String strName , boolean bShowSupport , boolean bGroup){
		if(!TextUtils.isEmpty(strId)){
			Intent intent;
			if(bGroup){
				intent = new Intent(activity , GroupChatActivity.class);
			}else{
				intent = new Intent(activity , SingleChatActivity.class);
			}
			intent.putExtra(EXTRA_ID, strId);
			intent.putExtra(EXTRA_NAME, strName);
			intent.putExtra(EXTRA_SHOWSUPPORT, bShowSupport);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
		}
	}
	
	protected abstract int getLastReadPosition();
	
	protected abstract void readChatContent(List<ChatContent>list,int nLastReadPosition);
	
	/**
	 * Runs from onCreate and from onNewIntent, which first removes the old listener and play list.
	 * The play list name is the conversation id, a new play control is built each time, and the
	 * auto-download flag restarts at false.
	 */
	private void init(Intent intent){
		mId = intent.getStringExtra(EXTRA_ID);
		mName = intent.getStringExtra(EXTRA_NAME);
		mPlayListName = mId;
		mVoicePlayManager.createPlayList(mPlayListName);
		mChatContentPlayControl = new ChatContentPlayControl();
		mChatContentPlayControl.onCreate(mPlayListName);
		mChatContentManager.addOnChatContentListener(mId, this);
		mAutoDownloading = false;
	}
	
	/**
	 * initListView needs mId and the play control from init, so subclasses must call this after
	 * CommonChatActivity.onCreate has run.
	 */
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		
		initListView();
	}
	
	protected void initListView(){
		final List<ChatContent> listChatContent = new LinkedList<ChatContent>();
		
		final ChatRecordManager recordManager = ChatRecordManager.getInstance();
		int nUnread = recordManager.getUnreadMessageCount(mId);
		mLastReadPosition = getLastReadPosition();
		int nPageCount = mChatContentManager.getOnePageChatContentCount();
		// Pages are rounded up, with at least one. For example, with 25 unread and 10 per page
		// this reads 3 pages, and with 0 unread it reads 1.
		int nNeedPageCount = nUnread / nPageCount;
		if(nUnread % nPageCount > 0){
			nNeedPageCount++;
		}
		if(nNeedPageCount == 0){
			nNeedPageCount++;
		}
		final List<ChatContent> listTemp = new ArrayList<ChatContent>();
		// Each page is read at the current position and then prepended, so older pages end up
		// first. A negative position after the loop means there is no older history, so loading
		// more is turned off.
		for(int i = 0;i < nNeedPageCount;++i){
			readChatContent(listTemp, mLastReadPosition);
			mLastReadPosition -= nPageCount;
			listChatContent.addAll(0, listTemp);
			listTemp.clear();
		}
		if(mLastReadPosition < 0){
			mListView.setCanLoad(false);
		}
		
		int nUnreadVoice = 0;
		int nAll = 0;
		int nCount = listChatContent.size();
		// With 30 loaded and 25 unread this is 5. Because nAll counts from 1, messages 6 to 30 are
		// the unread ones counted.
		int nStartIndexUnread = nCount - nUnread;
		for(ChatContent cc : listChatContent){
			nAll++;
			int nType = cc.getMessageType();
			if(nType == ChatContentManager.CHATCONTENT_RECORD){
				mChatContentPlayControl.addVoiceChatContent(cc);
				if(nAll > nStartIndexUnread){
					nUnreadVoice++;
				}
			}
		}
		processGroupTime(listChatContent);
		mAdapter.addAllItem(listChatContent);
		mListView.setSelection(mListView.getCount() - 1);
		mVoicePlayManager.setPlayAuto(true);
		//自动下载最新的未下载的音频并自动播放(只处理限无下载)
		int nVoiceCount = mChatContentPlayControl.getVoiceCount();
		// Scans only the last nUnreadVoice voice entries and acts on the first unplayed one. A
		// local file is queued, otherwise a download starts, and the break limits this to a single
		// message.
		int nStart = nVoiceCount - nUnreadVoice;
		for(int i = nStart;i < nVoiceCount;++i){
			final ChatContent chatContent = mChatContentPlayControl.getChatContent(i);
			if(chatContent.isPlayed()){
				continue;
			}
			if(mChatContentManager.isVoiceExists(chatContent.getMessageId())){
				mVoicePlayManager.addToPlayList(mPlayListName, chatContent);
			}else{
				processDownloadVoice(chatContent);
			}
			break;
		}
	}
	
	@Override
	protected void onSendEvent(ChatContent cc, boolean bScrollBottom) {
		// Missing sender fields fall back to this conversation's name and id before the send
		// request.
		if(cc.getUserName() == null){
			cc.setUserName(mName);
		}
		if(cc.getUserId() == null){
			cc.setUserId(mId);
		}
		mChatContentManager.requestSendChatContent(cc);
		super.onSendEvent(cc, bScrollBottom);
	}
	
	@Override
	protected void processNewChatContent(ChatContent cc) {
		super.processNewChatContent(cc);
		// Only a received voice message starts an automatic download, and only when none is
		// running. The flag is cleared again on a failed or unmatched download, or when no
		// undownloaded message follows a played one.
		if(	!cc.isFromSelf() && cc.getMessageType() == ChatContentManager.CHATCONTENT_RECORD &&
			!mAutoDownloading){
			processDownloadVoice(cc);
			mAutoDownloading = true;
		}
		if(cc.getMessageType() == ChatContentManager.CHATCONTENT_RECORD){
			mChatContentPlayControl.addVoiceChatContent(cc);
		}
	}
	
	@Override
	public void processChatContent(ChatContent cc) {
		processNewChatContent(cc);
	}
	
	@Override
	protected void onManualDownloadVoice(ChatContent cc) {
		mVoicePlayManager.stop();
	}
	
	@Override
	protected void onManualPlayVoice(ChatContent cc) {
		// Replaying the message the user stopped does not turn auto-play back on, while any other
		// message does. A null mMessageIdStoped never matches.
		if(!cc.getMessageId().equals(mMessageIdStoped)){
			mVoicePlayManager.setPlayAuto(true);
		}
	}
	
	@Override
	protected void onVoiceDownloaded(String strMessageId, boolean bSuccess) {
		// A successful download of a known message is queued for auto-play. An unknown id just
		// ends auto-download. A failure clears the flag and moves on to the next undownloaded
		// message.
		if(bSuccess){
			ChatContent cc = mChatContentPlayControl.getChatContent(strMessageId);
			if(cc != null){
				mVoicePlayManager.setPlayAuto(true);
				mVoicePlayManager.addToPlayList(mPlayListName, cc);
			}else{
				mAutoDownloading = false;
			}
		}else{
			mAutoDownloading = false;
			ChatContent cc = mChatContentPlayControl.getNextNotDownloadedChatContent(strMessageId);
			if(cc != null){
				processDownloadVoice(cc);
			}
		}
	}
	
	@Override
	protected void onVoiceStoped(String strMessageId) {
		// A user stop disables auto-play, empties the queue and remembers the id for
		// onManualPlayVoice.
		mVoicePlayManager.setPlayAuto(false);
		mVoicePlayManager.clearPlayList(mPlayListName);
		mMessageIdStoped = strMessageId;
	}
	
	@Override
	protected void onVoiceCompletioned(String strMessageId) {
		
	}
	
	@Override
	protected void onVoicePlayed(String strMessageId) {
		//开始播放未听过的音频
		ChatContent cc = mChatContentPlayControl.getNextDownloadedChatContent(strMessageId);
		if(cc != null){
			mVoicePlayManager.addToPlayList(mPlayListName, cc);
		}
		//开始下载未下载的音频
		cc = mChatContentPlayControl.getNextNotDownloadedChatContent(strMessageId);
		if(cc != null){
			processDownloadVoice(cc);
		}else{
			mAutoDownloading = false;
		}
	}
	
	@Override
	protected List<ChatContent> onLoadStart() {
		List<ChatContent> list = new LinkedList<ChatContent>();
		readChatContent(list, mLastReadPosition);
		return list;
	}
}
