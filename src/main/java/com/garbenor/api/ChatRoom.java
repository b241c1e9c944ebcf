/*
 * Identifies a chat room by a string id and tracks its name, owner program and member counts. Ids
 * in the form "number-programId" are used by equals and hashCode and split to derive the room
 * number and program id.
 */
package com.garbenor.api;

public class ChatRoom {

	public static final int MEMBER_MAX_DEFAULT = 100;
	
	protected String mRoomId;
	protected String mName;
	protected int	 mMemberCount;
	protected int	 mMaxMemberCount;
	/**
	 * 话题参与人数
	 */
	protected int	 mTopicMemberCount;
	private TVProgram mOwner;

	public ChatRoom(String strRoomId) {
		super();
		mRoomId = strRoomId;
		setName(strRoomId);
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof ChatRoom){
			ChatRoom chatRoom = (ChatRoom)obj;
			return mRoomId.equals(chatRoom.getRoomId());
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return mRoomId.hashCode();
	}
	
	public void setOwner(TVProgram owner){
		mOwner = owner;
	}
	
	public TVProgram getOwner(){
		return mOwner;
	}

	public String getRoomId() {
		return mRoomId;
	}

	/**
	 * "3-42" gives 3; an id without a dash gives 1; a non-numeric prefix throws
	 * NumberFormatException.
	 */
	public int getRoomNumber(){
		int index = mRoomId.indexOf("-");
		return index != -1 ? Integer.parseInt(mRoomId.substring(0, index)) : 1;
	}
	
	/**
	 * The owner's id takes precedence; otherwise "3-42" gives 42, and an id without a dash gives
	 * TVProgram.INVALID_ID.
	 */
	public int getTVProgramId(){
		if(mOwner != null){
			return mOwner.getId();
		}
		int index = mRoomId.indexOf("-");
		if(index != -1){
			return Integer.valueOf(mRoomId.substring(index + 1));
		}
		return TVProgram.INVALID_ID;
	}
	
	public String getName() {
		return mName;
	}

	/**
	 * Null is ignored. A name equal to the room id is replaced by "房间" plus the room number, so
	 * the constructor's default name for "3-42" is "房间3".
	 */
	public void setName(String strName) {
		if(strName != null){
			if(mRoomId != null && mRoomId.equals(strName)){
				mName = "房间" + getRoomNumber();
			}else{
				mName = strName;
			}
		}
	}

	public int getMemberCount() {
		return mMemberCount;
	}

	public void setMemberCount(int nMemberCount) {
		mMemberCount = nMemberCount;
	}

	public int getMaxMemberCount() {
		return mMaxMemberCount;
	}

	public void setMaxMemberCount(int nMaxMemberCount) {
		mMaxMemberCount = nMaxMemberCount;
	}

	public int getTopicMemberCount() {
		return mTopicMemberCount;
	}

	public void setTopicMemberCount(int topicMemberCount) {
		this.mTopicMemberCount = topicMemberCount;
	}

	/**
	 * mMaxMemberCount stays 0 until setMaxMemberCount is called, and while it is 0 this returns
	 * true for any non-negative member count.
	 */
	public boolean isFull(){
		return mMemberCount >= mMaxMemberCount;
	}
}
