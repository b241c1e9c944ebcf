/*
 * Keeps the conversation list in memory twice: as a most-recent-first list, and as a map from
 * entity id to the same ChatRecord objects. Every change is mirrored into ChatStorage, and two
 * observer lists are told when the record set or the unread counts change. open loads the records
 * and subscribes to login id changes, which reload from storage; close unsubscribes and empties
 * everything, so open must come before use. processNewChatContent is the main path: it finds or
 * creates a message's record, moves it to the front, updates its fields and count, then writes and
 * notifies.
 */
package com.garbenor.app.chatrecord;

import android.text.TextUtils;

import com.garbenor.api.TVProgram;
import com.garbenor.api.TVTypeAndColumn;

import com.garbenor.app.ChatApplication;
import com.garbenor.app.ChatContentProcessable;
import com.garbenor.app.ChatStorage;
import com.garbenor.app.Openable;
import com.garbenor.app.TVProgramManager;
import com.garbenor.app.UserInfoManager;
import com.garbenor.app.chatcontent.ChatContent;
import com.garbenor.app.contact.Contact;
import com.garbenor.app.contact.ContactManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 功能：我的聊天记录（单聊、节目聊天室和群聊的会话列表）及未读消息数
 */
public class ChatRecordManager implements ChatContentProcessable, Openable {
	
	private static ChatRecordManager sInstance;
	
	public static ChatRecordManager getInstance(){
		if(sInstance == null){
			sInstance = new ChatRecordManager();
		}
		return sInstance;
	}
	
	private ChatStorage mChatStorage;
	
	// Most recent first, the order readChatRecord gives
	private List<ChatRecord> mListChatRecord = new LinkedList<ChatRecord>();
	/**
	 * Holds the same objects as mListChatRecord, keyed by entity id. Every add or remove must
	 * touch both collections, or lookups and the list drift apart.
	 */
	private Map<String, ChatRecord> mMapEntityIdToChatRecord = new HashMap<String, ChatRecord>();
	
	/**
	 * Observers are called synchronously, in the order they were added, by the thread that made
	 * the change. The lists are iterated directly, so an observer should not add or remove
	 * observers from inside onChanged.
	 */
	private List<ChatRecordSetObserver> mListChatRecordSetObserver = new LinkedList<ChatRecordSetObserver>();
	private List<UnreadMessageObserver> mListUnreadMessageObserver = new LinkedList<UnreadMessageObserver>();
	
	private ChatRecordManager(){
		mChatStorage = ChatStorage.getInstance();
	}
	
	@Override
	public void open(ChatApplication application) {
		// loadChatRecord notifies no observers; reload is the path that does.
		loadChatRecord();
		UserInfoManager.getInstance().addSparkLoginIdObserver(mSparkLoginIdObserver);
		// Room records are kept by the schedule's columns
		application.requestEventNoticeTabSet();
	}
	
	@Override
	public void close() {
		// close also empties both observer lists, so views must register again after the next
		// open.
		UserInfoManager.getInstance().removeSparkLoginIdObserver(mSparkLoginIdObserver);
		mListChatRecord.clear();
		mMapEntityIdToChatRecord.clear();
		mListChatRecordSetObserver.clear();
		mListUnreadMessageObserver.clear();
	}
	
	/**
	 * Reads the records again from the private database, which changes with the login id and
	 * after the old database has been copied over.
	 */
	public void reload(){
		loadChatRecord();
		notifyChatRecordSetObserver();
		notifyUnreadMessageObserver(false);
	}
	
	private void loadChatRecord(){
		mListChatRecord.clear();
		mMapEntityIdToChatRecord.clear();
		mChatStorage.readChatRecord(mListChatRecord);
		// If storage holds a duplicate entity id, both records stay in the list but only the later
		// one is in the map.
		for(ChatRecord chatRecord : mListChatRecord){
			mMapEntityIdToChatRecord.put(chatRecord.getEntityId(), chatRecord);
		}
	}
	
	/**
	 * Single chats (fromType 0) are kept by the peer's id, group chats (fromType 2) by the group
	 * id, room messages (fromType 1) by the unique id of the room's programme's column, which
	 * must be known. A single or group message counts as unread when it is not from this user and
	 * no open chat screen has marked it read; room messages never do.
	 */
	@Override
	public void processNewChatContent(ChatContent chatContent) {
		int nFromType = chatContent.getFromType();
		// A message from someone else that carries no user id is dropped, whatever its fromType.
		if(!chatContent.isFromSelf() && TextUtils.isEmpty(chatContent.getUserId())){
			return;
		}
		TVTypeAndColumn tvTypeAndColumn = null;
		String strEntityId;
		if(nFromType == 1){
			// Room messages are grouped by the programme's column, not by the room. The room id is
			// parsed to a programme id, the programme gives its type and column ids, and the
			// column's unique id becomes the key. If the programme or the column is unknown, the
			// message is ignored and no record changes.
			TVProgram tvProgram = TVProgramManager.getInstance().findTVProgramById(
					TVProgramManager.parseTVProgramId(chatContent.getRoomId()));
			if(tvProgram != null){
				tvTypeAndColumn = ChatApplication.getInstance().findTVTypeAndColumn(tvProgram.getTVTypeId(), tvProgram.getTVColumnId());
			}
			if(tvTypeAndColumn == null){
				return;
			}
			strEntityId = tvTypeAndColumn.getUniqueId();
		}else{
			strEntityId = nFromType == 2 ? chatContent.getRoomId() : chatContent.getUserId();
		}
		if(TextUtils.isEmpty(strEntityId)){
			return;
		}
		
		ChatRecord chatRecord = mMapEntityIdToChatRecord.get(strEntityId);
		boolean bNew = chatRecord == null;
		if(bNew){
			// fromType values other than 1 and 2 become chat type 0. For example, a message with
			// fromType 5 creates a single-chat record keyed by its user id.
			chatRecord = new ChatRecord(nFromType == 1 || nFromType == 2 ? nFromType : 0, strEntityId);
			mMapEntityIdToChatRecord.put(strEntityId, chatRecord);
		}else{
			// An existing record is removed and reinserted at index 0 so the list stays most
			// recent first. Its map entry is the same object and needs no change.
			mListChatRecord.remove(chatRecord);
		}
		mListChatRecord.add(0, chatRecord);
		
		// Room names come from the column. Group names come from contacts, and the old name is
		// kept when the group is not a known contact. Single-chat name and avatar are taken from
		// the message only when it carries them, so earlier values survive otherwise.
		if(nFromType == 1){
			chatRecord.setEntityName(tvTypeAndColumn.getName());
		}else if(nFromType == 2){
			Contact contactGroup = ContactManager.getInstance().getContact(strEntityId);
			if(contactGroup != null){
				chatRecord.setEntityName(contactGroup.getEntityName());
			}
		}else{
			if(chatContent.getUserName() != null){
				chatRecord.setEntityName(chatContent.getUserName());
			}
			if(chatContent.getUserAvatar() != null){
				chatRecord.setEntityPic(chatContent.getUserAvatar());
			}
		}
		chatRecord.setChatContentRecently(chatContent);
		
		// For example, an incoming group message not marked read takes a count of 3 to 4. A
		// message sent by this user, or any room message, leaves the count unchanged.
		boolean bUnreadAdd = nFromType != 1 && !chatContent.isFromSelf() && !chatContent.isReaded();
		if(bUnreadAdd){
			chatRecord.setUnreadMessageCount(chatRecord.getUnreadMessageCount() + 1);
		}
		
		// writeChatRecord inserts without the unread count, which is then written on its own
		if(bNew){
			mChatStorage.writeChatRecord(chatRecord);
			if(chatRecord.getUnreadMessageCount() > 0){
				mChatStorage.updateChatRecordUnreadMessage(chatRecord);
			}
		}else{
			mChatStorage.updateChatRecord(chatRecord);
		}
		
		// The set observers hear of every accepted message. Unread observers are told only when a
		// count rose, and then with bAdd true.
		notifyChatRecordSetObserver();
		if(bUnreadAdd){
			notifyUnreadMessageObserver(true);
		}
	}
	
	public List<ChatRecord> getCurrentChatRecordSet(){
		// Returns the live list, not a copy. Callers see later changes and must not modify it.
		return mListChatRecord;
	}
	
	public List<ChatRecord> getHasUnreadMessageChatRecordSet(){
		// A new list is built on each call, in the same most-recent-first order, holding only
		// records with a positive count.
		List<ChatRecord> list = new ArrayList<ChatRecord>();
		for(ChatRecord chatRecord : mListChatRecord){
			if(chatRecord.getUnreadMessageCount() > 0){
				list.add(chatRecord);
			}
		}
		return list;
	}
	
	public int getUnreadMessageCount(String strEntityId){
		ChatRecord chatRecord = mMapEntityIdToChatRecord.get(strEntityId);
		return chatRecord == null ? 0 : chatRecord.getUnreadMessageCount();
	}
	
	public int getUnreadMessageCountTotal(){
		int nCount = 0;
		for(ChatRecord chatRecord : mListChatRecord){
			nCount += chatRecord.getUnreadMessageCount();
		}
		return nCount;
	}
	
	/**
	 * The conversation has been read: its unread count goes back to 0.
	 */
	public void reduceUnreadMessageCount(String strEntityId){
		ChatRecord chatRecord = mMapEntityIdToChatRecord.get(strEntityId);
		// Does nothing, writes nothing and notifies nothing when the record is unknown or its
		// count is already 0.
		if(chatRecord != null && chatRecord.getUnreadMessageCount() > 0){
			chatRecord.setUnreadMessageCount(0);
			mChatStorage.updateChatRecordUnreadMessage(chatRecord);
			notifyUnreadMessageObserver(false);
		}
	}
	
	public void deleteChatRecord(String strEntityId){
		// The storage delete runs even when no record is in memory. Observers are told only when a
		// record was in memory, and unread observers only if that record had unread messages.
		ChatRecord chatRecord = mMapEntityIdToChatRecord.remove(strEntityId);
		mChatStorage.deleteChatRecord(strEntityId);
		if(chatRecord != null){
			mListChatRecord.remove(chatRecord);
			notifyChatRecordSetObserver();
			if(chatRecord.getUnreadMessageCount() > 0){
				notifyUnreadMessageObserver(false);
			}
		}
	}
	
	public void addChatRecordSetObserver(ChatRecordSetObserver observer){
		mListChatRecordSetObserver.add(observer);
	}
	
	public void removeChatRecordSetObserver(ChatRecordSetObserver observer){
		mListChatRecordSetObserver.remove(observer);
	}
	
	public void addUnreadMessageObserver(UnreadMessageObserver observer){
		mListUnreadMessageObserver.add(observer);
	}
	
	public void removeUnreadMessageObserver(UnreadMessageObserver observer){
		mListUnreadMessageObserver.remove(observer);
	}
	
	private void notifyChatRecordSetObserver(){
		for(ChatRecordSetObserver observer : mListChatRecordSetObserver){
			observer.onChanged(mListChatRecord);
		}
	}
	
	private void notifyUnreadMessageObserver(boolean bAdd){
		// bAdd is true only for a newly counted message; reads, deletes and reloads pass false.
		// The filtered list is built once and shared by all observers.
		List<ChatRecord> list = getHasUnreadMessageChatRecordSet();
		for(UnreadMessageObserver observer : mListUnreadMessageObserver){
			observer.onChanged(list, bAdd);
		}
	}
	
	/**
	 * Added in open and removed in close. Each login id change runs reload, which notifies both
	 * observer lists.
	 */
	private UserInfoManager.SparkLoginIdObserver mSparkLoginIdObserver = new UserInfoManager.SparkLoginIdObserver() {
		
		@Override
		public void onLoginIdChanged(String strLoginId) {
			reload();
		}
	};
	
	public interface ChatRecordSetObserver{
		public void onChanged(List<ChatRecord> list);
	}
	
	public interface UnreadMessageObserver{
		public void onChanged(List<ChatRecord> listChatRecordHasUnreadMessage, boolean bAdd);
	}
}
