/*
 * Base data for a posted discussion item: id, content, author details, creation and change times,
 * reply count, a type from the TYPE_ constants and a grade from the GRADE_ constants. It has only
 * getters, so subclasses fill the protected fields.
 */
package com.garbenor.api;

public abstract class Discuss {
	public static final int TYPE_TEXT = 0;
	public static final int TYPE_VOICE = 1;
	/**
	 * 活动贴
	 */
	public static final int TYPE_ACTIVITY=2;
	protected String mId;
	protected String mContent;
	protected int mSoundLength;
	protected String mUserId;
	protected String mUserNick;
	protected String mUserAvatar;
	protected String mCreateTime;
	protected String mChangeTime;
	protected int mReplyCount;
	/**
	 * Holds one of TYPE_TEXT, TYPE_VOICE or TYPE_ACTIVITY.
	 */
	protected int nType;
	
	public static final int GRADE_TOP=1;
	public static final int GRADE_NORMAL=0;
	/**
	 * 置顶：1 ，普通：0
	 */
	protected int nGrade;
	
	public Discuss(String strId) {
		super();
		mId = strId;
	}

	public String getId() {
		return mId;
	}

	public String getContent() {
		return mContent;
	}

	public int getSoundLength() {
		return mSoundLength;
	}

	public String getUserId() {
		return mUserId;
	}

	public String getUserNick() {
		return mUserNick;
	}

	public String getUserAvatar() {
		return mUserAvatar;
	}

	public String getCreateTime() {
		return mCreateTime;
	}

	public String getChangeTime() {
		return mChangeTime;
	}

	public int getReplyCount() {
		return mReplyCount;
	}

	public int getType() {
		return nType;
	}
	public int getGrade(){
		return nGrade;
	}
}
