/*
 * Holds one tab built from JSON by Builder.jsonBuild, the only way to create it because the
 * constructor is private. A tab has a name, optional type and column ids, a start and end time, an
 * optional not-full start time, and lists of TVStation and TVTypeAndColumn. buildEventNotice turns
 * the start-to-end range into one EventNotice per day, labels each day relative to the
 * application's today time, and caches the result. The list getters return the tab's own lists,
 * and the update methods refill those same list objects.
 */
package com.garbenor.api;

import com.garbenor.app.ChatApplication;
import com.garbenor.app.utils.ChatUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventNoticeTab {

	public static final String TAB_FLAG = "tab";
	private static final String TAB_NAME = "tabname";
	private static final String TAB_TVTYPEID = "tvtypeid";
	private static final String TAB_TVCOLUMNID = "tvcolumnid";
	private static final String TAB_STARTTIME = "starttime";
	private static final String TAB_ENDTIME = "endtime";
	private static final String TAB_NOTFULLSTARTTIME = "notfullstarttime";
	private static final String TAB_TVSTATIONCOUNT = "tvstationcount";
	private static final String TAB_TVTYPEANDCOLUMNCOUNT = "tvtypeandcolumncount";

	/**
	 * Month-day pattern without padding, so March 5 prints as "3-5"; one instance is shared by
	 * every tab.
	 */
	private static final SimpleDateFormat sDateFormat = new SimpleDateFormat(
			"M-d");

	private List<TVStation> mListTVStation = new ArrayList<TVStation>();
	private List<TVTypeAndColumn> mListTVTypeAndColumn = new ArrayList<TVTypeAndColumn>();
	/**
	 * Stays null until buildEventNotice has parsed both times; after that the same list is
	 * returned on every later call.
	 */
	private List<EventNotice> mListEventNotice;

	private String mTabName;
	private String mTVTypeId;
	private String mTVColumnId;
	private String mStartTime;
	private String mEndTime;
	private String mNotFullStartTime;

	private EventNoticeTab() {

	}
	
	public void addTVStation(TVStation station){
		mListTVStation.add(station);
	}
	public void addTVTypeAndColumn(TVTypeAndColumn tvTypeAndColumn){
		mListTVTypeAndColumn.add(tvTypeAndColumn);
	}
	
	/**
	 * Clears and refills the existing list rather than replacing it, so a list taken earlier from
	 * getAllTVStation sees the new contents.
	 */
	public void updateTVStation(final List<TVStation> listTVStation){
		mListTVStation.clear();
		mListTVStation.addAll(listTVStation);
	}
	public void updateTVTypeAndColumn(final List<TVTypeAndColumn> listTypeAndColumn){
		mListTVTypeAndColumn.clear();
		mListTVTypeAndColumn.addAll(listTypeAndColumn);
	}

	public List<TVStation> getAllTVStation() {
		return mListTVStation;
	}
	public List<TVTypeAndColumn> getAllTVTypeAndColumn(){
		return mListTVTypeAndColumn;
	}
	public String getTabName() {
		return mTabName;
	}

	public String getTVTypeId() {
		return mTVTypeId;
	}

	public String getTVColumnId() {
		return mTVColumnId;
	}

	public String getStartTime() {
		return mStartTime;
	}

	public String getEndTime() {
		return mEndTime;
	}

	public String getNotFullStartTime() {
		return mNotFullStartTime;
	}

	/**
	 * Steps from the start time toward the end time one calendar day at a time and picks each
	 * day's label with the ChatUtils week tests against today's time. The flags below make each
	 * choice depend on the days already seen, which is why the days are visited in ascending
	 * order.
	 */
	public List<EventNotice> buildEventNotice() {
		if (mListEventNotice == null) {
			Calendar cal = Calendar.getInstance();

			String strStartTime = mStartTime;
			String strEndTime = mEndTime;
			String strTodayTime = ChatApplication.getInstance().getTodayTime();
			try {
				SimpleDateFormat dateFormatString = ChatUtils
						.getDateFormatString();
				cal.setTime(dateFormatString.parse(strStartTime));
				Calendar calEndTime = Calendar.getInstance();
				calEndTime.setTime(dateFormatString.parse(strEndTime));

				Date date;
				String strTime;
				EventNotice eventNotice;
				mListEventNotice = new ArrayList<EventNotice>();
				// bHasFoundToday allows only one today label. Once a current-week day is labelled,
				// bHasCurrentWeek stops any more last-week labels. Once a next-week day is seen,
				// bHasNext makes later days outside next week show month-day only.
				boolean bHasFoundToday = false;
				boolean bHasNext = false;
				boolean bHasCurrentWeek = false;
				String strNext = "下";
				String strLast = "上";
				// The do-while adds the start day even when the start is not before the end, and
				// it stops once the cursor reaches or passes the end.
				do {
					date = cal.getTime();
					strTime = dateFormatString.format(date);

					eventNotice = new EventNotice();
					eventNotice.setTime(strTime);
					if (!bHasFoundToday
							&& ChatUtils.isToday(strTime, strTodayTime)) {
						eventNotice.setShow("今日 (" + sDateFormat.format(date)
								+ ")");
						eventNotice.setToday();
						bHasFoundToday = true;
					} else if (!bHasCurrentWeek
							&& ChatUtils.isInLastWeek(strTime, strTodayTime)) {
						eventNotice
								.setShow(strLast + ChatUtils.getWeekInfo(date)
										+ " (" + sDateFormat.format(date) + ")");
					} else if (ChatUtils.isInNextWeek(strTime, strTodayTime)) {
						eventNotice
								.setShow(strNext + ChatUtils.getWeekInfo(date)
										+ " (" + sDateFormat.format(date) + ")");
						bHasNext = true;
					} else {
						if (bHasNext) {
							eventNotice.setShow(sDateFormat.format(date));
						} else if (ChatUtils.isBeyondNextWeek(strTime,
								strTodayTime)) {
							// A day beyond next week sets all three flags, so every later day gets
							// only the next-week label or month-day.
							eventNotice.setShow(sDateFormat.format(date));
							bHasNext = true;
							bHasCurrentWeek = true;
							bHasFoundToday = true;
						} else {
							eventNotice.setShow(ChatUtils.getWeekInfo(date)
									+ " (" + sDateFormat.format(date) + ")");
							bHasCurrentWeek = true;
						}
					}

					mListEventNotice.add(eventNotice);

					cal.add(Calendar.DAY_OF_YEAR, 1);
				} while (cal.before(calEndTime));

				// end time
				date = cal.getTime();
				strTime = dateFormatString.format(date);
				// The cursor becomes the last day only when ChatUtils.getDayTime gives the same
				// value for it and for the end time. For example, start and end at the same clock
				// time on the 1st and the 3rd give the 1st and 2nd in the loop and the 3rd here.
				// No flags are updated here because no day follows.
				if (ChatUtils.getDayTime(strTime).equals(
						ChatUtils.getDayTime(strEndTime))) {
					eventNotice = new EventNotice();
					eventNotice.setTime(strTime);
					if (!bHasFoundToday
							&& ChatUtils.isToday(strTime, strTodayTime)) {
						eventNotice.setShow("今日 (" + sDateFormat.format(date)
								+ ")");
						eventNotice.setToday();
					} else if (!bHasCurrentWeek
							&& ChatUtils.isInLastWeek(strTime, strTodayTime)) {
						eventNotice
								.setShow(strLast + ChatUtils.getWeekInfo(date)
										+ " (" + sDateFormat.format(date) + ")");
					} else if (ChatUtils.isInNextWeek(strTime, strTodayTime)) {
						eventNotice
								.setShow(strNext + ChatUtils.getWeekInfo(date)
										+ " (" + sDateFormat.format(date) + ")");
					} else {
						if (bHasNext) {
							eventNotice.setShow(sDateFormat.format(date));
						} else if (ChatUtils.isBeyondNextWeek(strTime,
								strTodayTime)) {
							eventNotice.setShow(sDateFormat.format(date));
						} else {
							eventNotice.setShow(ChatUtils.getWeekInfo(date)
									+ " (" + sDateFormat.format(date) + ")");
						}
					}
					mListEventNotice.add(eventNotice);
				}
			} catch (ParseException e) {
				e.printStackTrace();
				return null;
			}

		}
		return mListEventNotice;
	}

	public static class Builder {

		/**
		 * tabname, starttime, endtime and both count keys are required. If any is missing or of
		 * the wrong type, a JSONException is raised and null is returned instead of a partly
		 * filled tab.
		 */
		public static EventNoticeTab jsonBuild(final JSONObject jsonObject) {
			try {
				EventNoticeTab eventNoticeTab = new EventNoticeTab();

				eventNoticeTab.mTabName = jsonObject.getString(TAB_NAME);
				eventNoticeTab.mStartTime = jsonObject.getString(TAB_STARTTIME);
				eventNoticeTab.mEndTime = jsonObject.getString(TAB_ENDTIME);
				// Both ids share one silent try, so if tvtypeid is absent, tvcolumnid is not read
				// either.
				try {
					eventNoticeTab.mTVTypeId = jsonObject.getString(TAB_TVTYPEID);
					eventNoticeTab.mTVColumnId = jsonObject
							.getString(TAB_TVCOLUMNID);
				} catch (Exception e) {
				}

				// The count, not the array length, bounds the loop. A count of zero or less skips
				// the array. A count above the array length makes getJSONObject throw, and the
				// whole build returns null.
				int nTVStationCount = jsonObject.getInt(TAB_TVSTATIONCOUNT);
				if (nTVStationCount > 0) {
					JSONArray jsonArrayTVStation = jsonObject
							.getJSONArray("tvstation");
					for (int nTVStationIndex = 0; nTVStationIndex < nTVStationCount; ++nTVStationIndex) {
						JSONObject jsonObjectTVStation = jsonArrayTVStation
								.getJSONObject(nTVStationIndex);
						TVStation tvStation = TVStation.Builder.jsonbuild(jsonObjectTVStation);
						eventNoticeTab.addTVStation(tvStation);
					}
				}
				int nTVTypeAndColumnCount = jsonObject.getInt(TAB_TVTYPEANDCOLUMNCOUNT);
				if (nTVTypeAndColumnCount > 0) {
					JSONArray jsonArrayTVTypeAndColumn = jsonObject.getJSONArray("tvtypeandcolumn");
					for (int nTVTypeAndColumnIndex = 0; nTVTypeAndColumnIndex < nTVTypeAndColumnCount; ++nTVTypeAndColumnIndex) {
						JSONObject jsonObjectTVTypeAndColumn = jsonArrayTVTypeAndColumn.getJSONObject(nTVTypeAndColumnIndex);
						TVTypeAndColumn tvTypeAndColumn = TVTypeAndColumn.Builder.jsonBuild(jsonObjectTVTypeAndColumn);
						eventNoticeTab.addTVTypeAndColumn(tvTypeAndColumn);
					}
				}
				try {
					eventNoticeTab.mNotFullStartTime = jsonObject
							.getString(TAB_NOTFULLSTARTTIME);
				} catch (Exception e) {
				}
				return eventNoticeTab;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

	}
}
