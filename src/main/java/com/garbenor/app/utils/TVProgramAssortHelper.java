/*
 * Groups TV programs into one TVProgramAdapter per day of their start time. It then fills the
 * section adapter with a heading, that day's adapter and the shared divider for each day, in
 * first-seen order. A heading says today or tomorrow for the first matching day, otherwise gives
 * the weekday with a prefix for days in next week, and ends with the month and day.
 */
package com.garbenor.app.utils;

import com.garbenor.adapter.SectionAdapter;
import com.garbenor.adapter.SectionDividerAdapter;
import com.garbenor.adapter.TVProgramAdapter;
import com.garbenor.adapter.TVProgramHeadAdapter;
import com.garbenor.api.TVProgram;
import com.garbenor.app.ChatApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class TVProgramAssortHelper {
	
	/**
	 * Month and day without leading zeros, such as "3-7", shown in brackets at the end of each
	 * heading.
	 */
	private static final SimpleDateFormat DATEFORMAT = new SimpleDateFormat("M-d");
	
	public static List<TVProgramAdapter> assort(SectionAdapter sectionAdapter,SectionDividerAdapter dividerAdapter,List<TVProgram> listTVProgram) {
		HashMap<String, TVProgramAdapter> mapDayTimeToAdapter = new HashMap<String, TVProgramAdapter>();
		// Keeps the days in the order their first program appears, because the HashMap has no
		// order.
		List<String> listDayTimeOrder = new LinkedList<String>();
		TVProgramAdapter adapter;
		for( TVProgram tvProgram : listTVProgram) {
			String strDayTime = ChatUtils.getDayTime(tvProgram.getStartTime());
			if( listDayTimeOrder.contains(strDayTime) == false ) {
				listDayTimeOrder.add(strDayTime);
			}
			
			adapter = mapDayTimeToAdapter.get(strDayTime);
			if( adapter == null ) {
				adapter = new TVProgramAdapter();
				mapDayTimeToAdapter.put(strDayTime, adapter);
			}
			adapter.addItem(tvProgram);
		}
		
		if( listDayTimeOrder.size() > 0 ) {
			try {
				SimpleDateFormat dateFormat = ChatUtils.getDateFormatString();
				String strTodayTime = ChatApplication.getInstance().getTodayTime();
				boolean hasTodayProgram = false;
				boolean hasTomorrowProgram = false;
				boolean isNextWeek = false;
				
				for( String strDayTime : listDayTimeOrder) {
					StringBuffer sb = new StringBuffer();
					boolean hasHeaded = true;
					// set again for each day: only a day of next week gets the "下" prefix
					isNextWeek = false;
					// The today and tomorrow labels are each used once; a later day that matches
					// again falls through to the weekday form.
					if( hasTodayProgram == false && ChatUtils.isToday(strDayTime, strTodayTime) ) {
						sb.append("今日 (");
						hasTodayProgram = true;
					}else if( hasTomorrowProgram == false && ChatUtils.isTomorrow(strDayTime, strTodayTime) ) {
						sb.append("明日 (");
						hasTomorrowProgram = true;
					}else if( isNextWeek == false && (isNextWeek = ChatUtils.isInNextWeek(strDayTime, strTodayTime))) {
						hasHeaded = false;
					}else {
						hasHeaded = false;
					}
					adapter = mapDayTimeToAdapter.get(strDayTime);
					Date date = dateFormat.parse(strDayTime);
					TVProgramHeadAdapter tvProgramHead = new TVProgramHeadAdapter();
					if( isNextWeek ) {
						sb.append("下");
					}
					if( hasHeaded == false ) {
						sb.append(ChatUtils.getWeekInfo(date)).append(" (");
					}
					// For example, today's programs on March 7 get the heading "今日 (3-7)". A day
					// in next week gets "下", then the ChatUtils.getWeekInfo text, then " (3-9)".
					sb.append(DATEFORMAT.format(date)).append(")");
					tvProgramHead.setHeadInfo(sb.toString());
					sectionAdapter.addSection(tvProgramHead);
					sectionAdapter.addSection(adapter);
					sectionAdapter.addSection(dividerAdapter);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			listDayTimeOrder.clear();
		}
		// The grouped adapters are returned in HashMap order, not in day order.
		return new ArrayList<TVProgramAdapter>(mapDayTimeToAdapter.values());
	}

}
