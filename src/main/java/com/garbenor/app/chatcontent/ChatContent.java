package com.garbenor.app.chatcontent;

import com.garbenor.app.ChatStorage;
import com.garbenor.app.UserInfoManager;

public class ChatContent {
	
	// Bits of the flag word kept in the Extension1 column
	private static final int FLAG_SENDSUCCESS = 1;
	private static final int FLAG_DOWNLOADED = 1 << 1;
	private static final int FLAG_UPLOADSUCCESS = 1 << 2;
	private static final int FLAG_PLAYED = 1 << 3;
	
	String mMessageId;
	
	private int mMessageType;
	
	private String mMessage;
	
	private String mUserId;
	
	private String mUserName;
	
	private String mUserAvatar;
	
	private String mRoomId;
	
	private int mFromType;
	
	private boolean mFromSelf;
	
	private String mGroupTime;
	
	private long mSendTime;
	
	private int mExtension;
	
	private boolean mReaded;
	
	private boolean mToped;
	
	private volatile boolean mStoraged;
	
	public ChatContent(String messageId,int messageType){
		mMessageId = messageId;
		mMessageType = messageType;
	}
	
	public String getMessageId(){
		return mMessageId;
	}
	
	public int getMessageType(){
		return mMessageType;
	}
	
	public String getMessage(){
		return mMessage;
	}
	
	// Once the content is stored (a voice gets its url after the upload), the row follows.
	public void setMessage(String message){
		mMessage = message;
		if(mStoraged){
			ChatStorage.getInstance().updateChatContentMessage(this);
		}
	}
	
	public String getUserId(){
		return mUserId;
	}
	
	public void setUserId(String userId){
		mUserId = userId;
	}
	
	public String getUserName(){
		return mUserName;
	}
	
	public void setUserName(String userName){
		mUserName = userName;
	}
	
	public String getUserAvatar(){
		return mUserAvatar;
	}
	
	public void setUserAvatar(String userAvatar){
		mUserAvatar = userAvatar;
	}
	
	public String getRoomId(){
		return mRoomId;
	}
	
	public void setRoomId(String roomId){
		mRoomId = roomId;
	}
	
	public int getFromType(){
		return mFromType;
	}
	
	public void setFromType(int fromType){
		mFromType = fromType;
	}
	
	public boolean isFromSelf(){
		return mFromSelf;
	}
	
	public void setFromSelf(boolean fromSelf){
		mFromSelf = fromSelf;
	}
	
	public String getGroupTime(){
		return mGroupTime;
	}
	
	public void setGroupTime(String groupTime){
		mGroupTime = groupTime;
	}
	
	public long getSendTime(){
		return mSendTime;
	}
	
	public void setSendTime(long sendTime){
		mSendTime = sendTime;
	}
	
	public int getExtension(){
		return mExtension;
	}
	
	public void setExtension(int extension){
		mExtension = extension;
	}
	
	public boolean isSendSuccess(){
		return (mExtension & FLAG_SENDSUCCESS) != 0;
	}
	
	public void setSendSuccess(boolean success){
		setFlag(FLAG_SENDSUCCESS, success);
	}
	
	public boolean isDownloaded(){
		return (mExtension & FLAG_DOWNLOADED) != 0;
	}
	
	public void setDownloaded(){
		setFlag(FLAG_DOWNLOADED, true);
	}
	
	public boolean isUploadSuccess(){
		return (mExtension & FLAG_UPLOADSUCCESS) != 0;
	}
	
	public void setUploadSuccess(boolean success){
		setFlag(FLAG_UPLOADSUCCESS, success);
	}
	
	public boolean isPlayed(){
		return (mExtension & FLAG_PLAYED) != 0;
	}
	
	public void setPlayed(boolean played){
		setFlag(FLAG_PLAYED, played);
	}
	
	public boolean isReaded(){
		return mReaded;
	}
	
	public void setReaded(boolean readed){
		mReaded = readed;
	}
	
	public boolean isToped(){
		return mToped;
	}
	
	public void setToped(){
		mToped = true;
	}
	
	public boolean isTopMe(){
		return mUserId != null && UserInfoManager.getInstance().isLocalUserId(mUserId);
	}
	
	public void setStoraged(boolean storaged){
		mStoraged = storaged;
	}
	
	// Once the content is stored, a changed flag word is written to its row.
	private void setFlag(int flag,boolean value){
		int nExtensionOld = mExtension;
		if(value){
			mExtension |= flag;
		}else{
			mExtension &= ~flag;
		}
		if(mStoraged && mExtension != nExtensionOld){
			ChatStorage.getInstance().updateChatContentExtension1(this);
		}
	}
}
