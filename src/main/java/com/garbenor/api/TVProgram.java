/*
 * Represents a TV program parsed from JSON, together with its chat rooms and display strings
 * computed when it is built. Builder.jsonBuild fills the fields, runs calculateState with the
 * given current time, then runs updatePlayedTimeShow. That order matters because
 * updatePlayedTimeShow reads the mState and mInterval that calculateState sets. mState packs a
 * play state in its low four bits and a start-time category in the bits above. The constructor
 * adds a first room from TVProgramManager, and equality and hashing use only the id.
 */
package com.garbenor.api;

import com.garbenor.app.ChatApplication;
import com.garbenor.app.TVProgramManager;
import com.garbenor.app.utils.ChatUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TVProgram {
	
	public static final String TVPROGRAMFLAG = "tvprogram";
	public static final int INVALID_ID = -1;
	public static final int ROOMTYPE_NORMAL = 0;
	public static final int ROOMTYPE_SPECIAL = 1;
	
	/**
	 * Each thread gets its own formatter, created on first use, because SimpleDateFormat instances
	 * are not meant to be shared across threads.
	 */
	private static final ThreadLocal<SimpleDateFormat> sThreadLocalDateFormatHm = new ThreadLocal<SimpleDateFormat>();
	private static SimpleDateFormat getSimpleDateFormatHm(){
		SimpleDateFormat df = sThreadLocalDateFormatHm.get();
		if(df == null){
			df = new SimpleDateFormat("H:mm");
			sThreadLocalDateFormatHm.set(df);
		}
		return df;
	}
	private static final ThreadLocal<SimpleDateFormat> sThreadLocalDateFormatMd = new ThreadLocal<SimpleDateFormat>();
	private static SimpleDateFormat getSimpleDateFormatMd(){
		SimpleDateFormat df = sThreadLocalDateFormatMd.get();
		if(df == null){
			df = new SimpleDateFormat("M-d");
			sThreadLocalDateFormatMd.set(df);
		}
		return df;
	}

	// play
	public static final int PLAYSTATE_STARTING = 1;
	/**
	 * Play states sit under PLAYSTATE_MASK and start-time categories under STARTTIME_MASK, so both
	 * can be set at once. About-to-start stores 0x02 | 0x10 = 0x12, which getPlayState reads back
	 * as 0x02 and getStartTimeType as 0x10.
	 */
	public static final int PLAYSTATE_ABOUTTO_START = 0x02;
	public static final int PLAYSTATE_END = 0x04;
	public static final int PLAYSTATE_MASK = 0x0f;
	// start time
	public static final int STARTTIME_INONEHOUR = 0x10;
	public static final int STARTTIME_TODAY = 0x20;
	public static final int STARTTIME_TOMORROW = 0x40;
	public static final int STARTTIME_INCURRENTWEEK = 0x80;
	public static final int STARTTIME_INNEXTWEEK = 0x100;
	public static final int STARTTIME_OTHER = 0x200;
	public static final int STARTTIME_MASK = 0xff0;

	private String mName;
	private String mRoomName;
	private String mStartTime;
	private String mEndTime;
	private String mTVStation;
	
	private String mTimeShow;
	private String mPlayedTimeShow;
	private String mMessageCountShow;
	private String mImgUrl;
	private long mInterval;
	private int mState;
	/**
	 * -1 means no count was read; updatePlayedTimeShow then leaves the count text empty.
	 */
	private int mMessageCount = -1;
	private int mRoomType;

	private List<ChatRoom> mListChatRoom = new ArrayList<ChatRoom>();
	private final int mId;
	
	private int mTVTypeId;
	private int mTVColumnId;

	private TVProgram(int id) {
		mId = id;
		ChatRoom chatRoom = TVProgramManager.buildFirstChatRoom(mId);
		addChatRoom(chatRoom);
	}
	
	@Override
	public boolean equals(Object o) {
		return o instanceof TVProgram && ((TVProgram)o).getId() == mId;
	}
	
	@Override
	public int hashCode() {
		return mId;
	}

	public void addChatRoom(ChatRoom room) {
		room.setOwner(this);
		mListChatRoom.add(room);
	}
	/**
	 * Detaches the old rooms, adopts the given ones, and keeps at least one open room. Empty input
	 * brings back the first room from TVProgramManager, and a new room is added when every room is
	 * full.
	 */
	public void replaceAllChatRoom(final List<ChatRoom> listChatRoom){
		cleanChatRoom();
		for (ChatRoom chatRoom : listChatRoom) {
			addChatRoom(chatRoom);
		}
		if (mListChatRoom.size() == 0) {
			addChatRoom(TVProgramManager.buildFirstChatRoom(mId));
			return;
		}
		boolean bNeedAdd = true;
		for (ChatRoom chatRoom : mListChatRoom) {
			if (!chatRoom.isFull()) {
				bNeedAdd = false;
				break;
			}
		}
		if(bNeedAdd){
			int nMaxNumber = -1;
			for (ChatRoom chatRoom : mListChatRoom) {
				int nRoomNumber = chatRoom.getRoomNumber();
				if(nMaxNumber < nRoomNumber){
					nMaxNumber = nRoomNumber;
				}
			}
			// The new room number is one past the highest in use, so full rooms 0 and 1 in program
			// 42 give "2-42". Its capacity is copied from the first room, which exists because the
			// empty case returned earlier.
			String strRoomId = (nMaxNumber + 1) + "-" + getId();
			ChatRoom chatRoom = new ChatRoom(strRoomId);
			chatRoom.setMaxMemberCount(mListChatRoom.get(0)
					.getMaxMemberCount());
			addChatRoom(chatRoom);
		}
	}
	private void cleanChatRoom(){
		for (ChatRoom room : mListChatRoom) {
			room.setOwner(null);
		}
		mListChatRoom.clear();
	}

	/**
	 * Searches the rooms in order by id and returns null when none matches.
	 */
	public ChatRoom getChatRoom(String strRoomId) {
		for (ChatRoom chatRoom : mListChatRoom) {
			if (chatRoom.getRoomId().equals(strRoomId)) {
				return chatRoom;
			}
		}
		return null;
	}

	public List<ChatRoom> getAllChatRoom() {
		return mListChatRoom;
	}

	public int getChatRoomCount() {
		return mListChatRoom.size();
	}

	public int getMemberCount() {
		int nCount = 0;
		for (ChatRoom chatRoom : mListChatRoom) {
			nCount += chatRoom.getMemberCount();
		}
		//all topic room,first
		if(mListChatRoom.size() > 0){
			nCount += mListChatRoom.get(0).getTopicMemberCount();
		}
		return nCount;
	}

	public int getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public String getStartTime() {
		return mStartTime;
	}

	public String getEndTime() {
		return mEndTime;
	}

	public String getTVStation() {
		return mTVStation;
	}

	public String getImgUrl() {
		return mImgUrl;
	}
	public String getRoomName(){
		return mRoomName;
	}
	
	public int getRoomType(){
		return mRoomType;
	}

	public int getPlayState() {
		return mState & PLAYSTATE_MASK;
	}

	public int getStartTimeType() {
		return mState & STARTTIME_MASK;
	}

	public String getPlayedTimeShow() {
		return mPlayedTimeShow;
	}
	public String getTimeShow() {
		return mTimeShow;
	}
	
	public String getMessageCountShow(){
		return mMessageCountShow;
	}
	
	public int getTVTypeId(){
		return mTVTypeId;
	}
	
	public int getTVColumnId(){
		return mTVColumnId;
	}

	/**
	 * Sets mInterval to the current time minus the start time, in milliseconds. At or after the
	 * start, the program counts as ended when the elapsed time exceeds end minus start, and as
	 * starting otherwise; equal counts as starting, and no category is set. Before the start, a
	 * gap larger than ChatUtils.ONEHOUR_INSECONDS picks a category from today's date and leaves
	 * the play bits at zero. A smaller gap sets about-to-start and in-one-hour.
	 */
	public void calculateState(String strTimeCur) {
		mState = 0;
		mInterval = ChatUtils.getMillSeconds(strTimeCur)
				- ChatUtils.getMillSeconds(mStartTime);
		final String strStartTime = mStartTime;
		final String strEndTime = mEndTime;
		long lIntervalSeconds = mInterval / 1000L;
		if (lIntervalSeconds >= 0) {
			long lEndInterval = ChatUtils.getMillSeconds(strEndTime)
					- ChatUtils.getMillSeconds(strStartTime);
			if (lEndInterval < mInterval) {
				mState |= PLAYSTATE_END;
			} else {
				mState |= PLAYSTATE_STARTING;
			}
		} else {
			if (Math.abs(lIntervalSeconds) > ChatUtils.ONEHOUR_INSECONDS) {
				final String strTodayTime = ChatApplication.getInstance()
						.getTodayTime();
				if (ChatUtils.isToday(strStartTime, strTodayTime)) {
					mState |= STARTTIME_TODAY;
				} else if (ChatUtils.isTomorrow(strStartTime, strTodayTime)) {
					mState |= STARTTIME_TOMORROW;
				} else if(ChatUtils.isInCurrentWeek(strStartTime, strTodayTime)){
					mState |= STARTTIME_INCURRENTWEEK;
				}else if(ChatUtils.isInNextWeek(strStartTime, strTodayTime)){
					mState |= STARTTIME_INNEXTWEEK;
				}else{
					mState |= STARTTIME_OTHER;
				}
			} else {
				mState |= PLAYSTATE_ABOUTTO_START;
				mState |= STARTTIME_INONEHOUR;
			}
		}
	}

	/**
	 * mTimeShow is the start time as H:mm, for example "20:05". An ended program shows that time,
	 * a started one shows the whole minutes elapsed, and an upcoming one shows text chosen by its
	 * start-time category.
	 */
	public void updatePlayedTimeShow() {
		final int nPlayState = getPlayState();
		final String strStartTime = mStartTime;

		String strRet = null;
		final long lInterval = mInterval / 1000;
		try {
			Date date = ChatUtils.getDateFormatString().parse(strStartTime);
			final SimpleDateFormat dateFormatHm = getSimpleDateFormatHm();
			mTimeShow = dateFormatHm.format(date);
			do {
				if (nPlayState == PLAYSTATE_END) {
					strRet = mTimeShow;
					break;
				} else if (nPlayState == PLAYSTATE_STARTING) {
					strRet = "已开始" + (lInterval / 60) + "分钟";
					break;
				}
				final SimpleDateFormat dateFormatMd = getSimpleDateFormatMd();
				int nStartType = getStartTimeType();
				if (nStartType == STARTTIME_INONEHOUR) {
					// lInterval is in seconds. Dividing its absolute value by 60 and adding one
					// for any remainder rounds up, so 1830 seconds before the start shows 31.
					long lMinutes = Math.abs(lInterval);
					strRet = new StringBuilder().append(
							(lMinutes / 60 + (lMinutes % 60 > 0 ? 1 : 0)))
							.append("分钟后开始").toString();
				} else if (nStartType == STARTTIME_TODAY) {
					strRet = mTimeShow;
				} else if (nStartType == STARTTIME_TOMORROW) {
					strRet = "明日" + mTimeShow;
				} else if (nStartType == STARTTIME_INCURRENTWEEK) {
					strRet = ChatUtils.getWeekInfo(date) + "("
							+ dateFormatMd.format(date) + ")" + "  " + mTimeShow;
				} else if (nStartType == STARTTIME_INNEXTWEEK) {
					strRet = "下" + ChatUtils.getWeekInfo(date) + "("
							+ dateFormatMd.format(date) + ")" + "  " + mTimeShow;
				} else {
					strRet = dateFormatMd.format(date) + "  " + mTimeShow;
				}
			} while (false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Special rooms blank both strings; other rooms get three trailing spaces. mTimeShow is
		// rebuilt from the start time on each successful call, so the padding does not pile up.
		if(mRoomType == ROOMTYPE_SPECIAL){
			mPlayedTimeShow = "";
			mTimeShow = "";
		}else{
			mPlayedTimeShow = strRet + "   ";
			mTimeShow = mTimeShow + "   ";
		}
		if(mMessageCount == -1){
			mMessageCountShow = "";
		}else{
			mMessageCountShow = mMessageCount + "条发言   ";
		}
	}

	public static class Builder {

		/**
		 * strTime is the current time passed to calculateState. id, name, roomname, starttime,
		 * endtime, tvstation and imgurl are required and throw JSONException when missing. The
		 * type id, column id and room type stay 0 when ChatUtils.isEmpty reports them empty.
		 * msgcount is also guarded against a bad value and otherwise stays -1.
		 */
		public static TVProgram jsonBuild(final JSONObject jsonObject,final String strTime)
				throws JSONException {
			int nId = jsonObject.getInt("id");
			TVProgram tvProgram = new TVProgram(nId);

			tvProgram.mName = jsonObject.getString("name");
			tvProgram.mRoomName = jsonObject.getString("roomname");
			tvProgram.mStartTime = jsonObject.getString("starttime");
			tvProgram.mEndTime = jsonObject.getString("endtime");
			tvProgram.mTVStation = jsonObject.getString("tvstation");
			if(!ChatUtils.isEmpty(jsonObject, "tvtypeid")){
				tvProgram.mTVTypeId = jsonObject.getInt("tvtypeid");
			}
			if(!ChatUtils.isEmpty(jsonObject, "tvcolumnid")){
				tvProgram.mTVColumnId = jsonObject.getInt("tvcolumnid");
			}
			if(!ChatUtils.isEmpty(jsonObject, "roomtype")){
				tvProgram.mRoomType = jsonObject.getInt("roomtype");
			}
			try{
				if(!ChatUtils.isEmpty(jsonObject, "msgcount")){
					tvProgram.mMessageCount = jsonObject.getInt("msgcount");
				}
			}catch (Exception e) {
			}
			
			tvProgram.mImgUrl = jsonObject.getString("imgurl");

			tvProgram.calculateState(strTime);
			tvProgram.updatePlayedTimeShow();
			return tvProgram;
		}
	}
}
