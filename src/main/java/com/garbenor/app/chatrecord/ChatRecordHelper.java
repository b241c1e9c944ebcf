/*
 * Converts between the stored and in-memory forms of a conversation. create rebuilds a ChatRecord
 * and its latest ChatContent from one database row, and toUserInfo turns a single-chat record into
 * a UserInfo.
 */
package com.garbenor.app.chatrecord;

import android.database.Cursor;

import com.garbenor.api.UserInfo;
import com.garbenor.app.chatcontent.ChatContent;
import com.garbenor.app.chatcontent.ChatContentManager;

public class ChatRecordHelper {
	
	/**
	 * Builds a record from a row of mychatrecord, in the column order of CREATE_TABLE_CHATRECORD:
	 * ChatType, EntityId, EntityName, EntityPic, MessageId, MessageType, MessageSendTime,
	 * MessageBody, UpdateTime, UnreadMessage.
	 */
	public static ChatRecord create(Cursor cursor){
		int nChatType = cursor.getInt(0);
		String strEntityId = cursor.getString(1);
		ChatRecord chatRecord = new ChatRecord(nChatType, strEntityId);
		chatRecord.setEntityName(cursor.getString(2));
		chatRecord.setEntityPic(cursor.getString(3));
		
		// The factory takes the message type from column 5 first and then the message id from
		// column 4, in that order.
		ChatContent chatContent = ChatContentManager.createChatContent(cursor.getInt(5), cursor.getString(4));
		chatContent.setSendTime(cursor.getLong(6));
		chatContent.setMessage(cursor.getString(7));
		// The latest message's sender is rebuilt from the chat type. Group records (2) get
		// fromType 2 with the entity id as room id. All others, room records included, get
		// fromType 0 with it as user id.
		if(nChatType == 2){
			chatContent.setFromType(2);
			chatContent.setRoomId(strEntityId);
		}else{
			chatContent.setFromType(0);
			chatContent.setUserId(strEntityId);
		}
		chatRecord.setChatContentRecently(chatContent);
		
		// Column 8, UpdateTime, is not read.
		chatRecord.setUnreadMessageCount(cursor.getInt(9));
		return chatRecord;
	}
	
	/**
	 * Only single chat records stand for a user; other types give null.
	 */
	public static UserInfo toUserInfo(ChatRecord chatRecord){
		UserInfo userInfo = null;
		if(chatRecord.getChatType() == 0){
			userInfo = new UserInfo();
			userInfo.setId(chatRecord.getEntityId());
			userInfo.setNickName(chatRecord.getEntityName());
			userInfo.setAvatar(chatRecord.getEntityPic());
		}
		return userInfo;
	}
}
