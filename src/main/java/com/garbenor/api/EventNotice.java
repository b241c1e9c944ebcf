/*
 * Holds an event's time and show strings, plus a today flag that starts false and can only be set
 * to true, never cleared.
 */
package com.garbenor.api;

public class EventNotice {

	private String mTime;
	private String mShow;
	private boolean mToday = false;

	public String getTime() {
		return mTime;
	}

	public void setTime(String time) {
		this.mTime = time;
	}

	public String getShow() {
		return mShow;
	}

	public void setShow(String show) {
		this.mShow = show;
	}
	
	public void setToday(){
		mToday = true;
	}
	
	public boolean isToday(){
		return mToday;
	}

}
