/*
 * One entry of the conversation list. The chat type and entity id are fixed when the record is
 * constructed. Name, picture, latest message and unread count are set afterwards, by
 * ChatRecordHelper from a database row or by ChatRecordManager as messages arrive.
 */
package com.garbenor.app.chatrecord;

import com.garbenor.app.chatcontent.ChatContent;

/**
 * 功能：我的聊天记录中的一项（单聊或群聊）
 */
public class ChatRecord {
	
	// chat type: 0 user, 1 tv chatroom, 2 group
	private int mChatType;
	/**
	 * Key under which ChatRecordManager indexes this record: a peer user id, a group id, or a
	 * column's unique id for room chats.
	 */
	private String mEntityId;
	private String mEntityName;
	private String mEntityPic;
	private ChatContent mChatContentRecently;
	/**
	 * Kept in step with the database by ChatRecordManager. It rises by one per unread message and
	 * is set back to 0 when read.
	 */
	private int mUnreadMessageCount;
	
	public ChatRecord(int nChatType,String strEntityId){
		mChatType = nChatType;
		mEntityId = strEntityId;
	}
	
	public int getChatType(){
		return mChatType;
	}
	
	public String getEntityId(){
		return mEntityId;
	}
	
	public String getEntityName(){
		return mEntityName;
	}
	
	public void setEntityName(String strEntityName){
		mEntityName = strEntityName;
	}
	
	public String getEntityPic(){
		return mEntityPic;
	}
	
	public void setEntityPic(String strEntityPic){
		mEntityPic = strEntityPic;
	}
	
	public ChatContent getChatContentRecently(){
		return mChatContentRecently;
	}
	
	public void setChatContentRecently(ChatContent chatContent){
		mChatContentRecently = chatContent;
	}
	
	public int getUnreadMessageCount(){
		return mUnreadMessageCount;
	}
	
	public void setUnreadMessageCount(int nCount){
		mUnreadMessageCount = nCount;
	}
}
