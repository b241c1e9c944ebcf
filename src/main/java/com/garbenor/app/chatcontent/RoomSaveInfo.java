/*
 * Pairs a room id with a start time string in two public fields.
 */
package com.garbenor.app.chatcontent;

public class RoomSaveInfo {
	
	public String mRoomId;
	public String mStartTime;
}
