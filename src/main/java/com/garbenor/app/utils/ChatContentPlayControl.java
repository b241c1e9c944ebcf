/*
 * Keeps the voice chat items of one conversation in the order they were added, plus a map from
 * message id to list index. It answers playback questions over them: which item sits at an index
 * or id, whether the newest item still needs playing, and which later incoming item to download or
 * play next. Items come in through addVoiceChatContent, and onDestroy empties the list and the map
 * together so the stored indexes stay in step with the list.
 */
package com.garbenor.app.utils;

import com.garbenor.app.chatcontent.ChatContent;
import com.garbenor.app.chatcontent.ChatContentManager;

import java.util.ArrayList;
import java.util.HashMap;

public class ChatContentPlayControl{

	private final ArrayList<ChatContent> mListChatContentVoice = new ArrayList<ChatContent>();
	/**
	 * Maps each message id to its index in mListChatContentVoice. Adding the same id again points
	 * the id at the newest copy, while the list keeps both copies.
	 */
	private final HashMap<String, Integer> mMapMessageIdToPos = new HashMap<String, Integer>(1024);
	
	private ChatContentManager	mChatContentManager;
	
	public ChatContentPlayControl() {
		this.mChatContentManager = ChatContentManager.getInstance();
	}
	
	public void onCreate(String strCurContentId) {
	}
	
	public void onDestroy() {
		mListChatContentVoice.clear();
		mMapMessageIdToPos.clear();
	}
	
	public int getVoiceCount()
	{
		return mListChatContentVoice.size();
	}
	
	public void addVoiceChatContent(ChatContent chatContent)
	{
		mListChatContentVoice.add(chatContent);
		mMapMessageIdToPos.put(chatContent.getMessageId(), mListChatContentVoice.size() -1);
	}
	
	public ChatContent getChatContent(int nIndex)
	{
		return mListChatContentVoice.get(nIndex);
	}
	
	public ChatContent getChatContent(String strMessageId)
	{
		// An id that was never added gives null rather than an exception.
		Integer pos = this.mMapMessageIdToPos.get(strMessageId);
		if( pos != null) {
			return mListChatContentVoice.get(pos);
		}
		return null;
	}
	
	// 最后一条若非自己发送且未播放，则返回它
	public ChatContent getRecentlyNotPlayedChatContent()
	{
		// Only the last item is checked, so an earlier unplayed item is never returned.
		int nSize = this.mListChatContentVoice.size();
		if( nSize > 0) {
			
			ChatContent chatContent = mListChatContentVoice.get(nSize - 1);
			if( !chatContent.isFromSelf() && !chatContent.isPlayed() ) {
				return chatContent;
			}
		}
		return null;
	}
	
	// 搜索next chatContent，直到没有。即是当前是最后一个，也返回null
	public ChatContent getNextNotDownloadedChatContent(String strMessageId)
	{
		// Skips the user's own messages and returns the first later incoming item whose voice
		// ChatContentManager does not report as present. Played status is not checked here.
		Integer pos = this.mMapMessageIdToPos.get(strMessageId);
		if( pos != null) {
			int nPos = pos;
			int nSize = this.mListChatContentVoice.size();
			if( nSize > nPos + 1) {
				for( int nIndex = nPos + 1; nIndex < nSize; nIndex++) {
					ChatContent chatContent = mListChatContentVoice.get(nIndex);
					final boolean isVoiceExist = this.mChatContentManager.isVoiceExists(chatContent.getMessageId());
					if(!chatContent.isFromSelf() && isVoiceExist == false) {
						return chatContent;
					}
				}
			}
		}
		return null;
	}
	
	// 搜索next chatContent，直到没有。即是当前是最后一个，也返回null
	public ChatContent getNextDownloadedChatContent(String strMessageId)
	{
		// Stops at the first later incoming unplayed item. That item is returned if its voice
		// exists, otherwise the result is null, even when a downloaded item lies further on. For
		// example, B (unplayed, not downloaded) followed by C (unplayed, downloaded) gives null.
		Integer pos = this.mMapMessageIdToPos.get(strMessageId);
		if( pos != null) {
			int nPos = pos;
			int nSize = this.mListChatContentVoice.size();
			if( nSize > nPos + 1) {
				for( int nIndex = nPos + 1; nIndex < nSize; nIndex++) {
					ChatContent chatContent = mListChatContentVoice.get(nIndex);
					if(!chatContent.isFromSelf() && !chatContent.isPlayed()) {
						return this.mChatContentManager.isVoiceExists(chatContent.getMessageId()) ? chatContent : null;
					}
				}
			}
		}
		return null;
	}
}
