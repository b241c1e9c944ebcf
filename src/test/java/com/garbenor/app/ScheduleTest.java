package com.garbenor.app;

import static com.garbenor.app.OtherUser.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garbenor.api.EventNotice;
import com.garbenor.api.EventNoticeTab;
import com.garbenor.api.TVProgram;
import com.garbenor.api.TVProgramFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The event schedule (EventNoticeActivity → DayEventNoticeActivity) and a TV room record's column
 * (TVProgramSetActivity), through ChatApplication and TVProgramManager against the HTTP stand-in
 * (stubs/ApiServer.java with stubs/programs.txt).
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

	// gettab gives the categories; the football tab's day page asks gettvprogram type=0 for that day
	// with the tab's type, then the page's spinners filter by station and type/column.
	@Test
	public void footballTabTodayFilteredByStationAndLeague() {
		ChatApplication application = ChatApplication.getInstance();
		List<EventNoticeTab> listTab = new ArrayList<EventNoticeTab>();
		application.addEventNoticeTabObserver(listTab::addAll);
		application.requestEventNoticeTabSet();
		await(() -> !listTab.isEmpty());
		List<String> listName = new ArrayList<String>();
		for (EventNoticeTab tab : listTab) {
			listName.add(tab.getTabName());
		}
		assertEquals(Arrays.asList("全部", "足球", "篮球"), listName);

		application.setCurrentChooseEventNoticeTab(1);
		List<EventNotice> listDay = application.getCurrentChooseEventNoticeTab().buildEventNotice();
		assertEquals(9, listDay.size());
		EventNotice today = listDay.get(2);
		assertTrue(today.isToday());

		List<List<TVProgram>> listResult = new ArrayList<List<TVProgram>>();
		TVProgramManager manager = TVProgramManager.getInstance();
		manager.addDayTVProgramObserver((strDayTime, list, bSuccess) -> {
			if (bSuccess) {
				listResult.add(list);
			}
		});
		manager.requestTVProgram(TVProgramManager.TVPROGRAMSET_TYPE_DAY, today.getTime());
		await(() -> !listResult.isEmpty());
		List<TVProgram> listAll = listResult.get(0);
		assertEquals("[1, 3, 5]", ids(listAll));

		TVProgramFilter filter = new TVProgramFilter();
		filter.mTVStation = "CCTV-5";
		assertEquals("[1, 3]", ids(filter.filter(listAll)));
		filter.mTVTypeAndColumn = "英超";
		assertEquals("[1]", ids(filter.filter(listAll)));
	}

	// A TV room record's entity id is "type-column": the column's programmes (type=3).
	@Test
	public void tvRoomRecordListsTheColumnsProgrammes() {
		ChatApplication.getInstance();
		List<String> listResult = new ArrayList<String>();
		TVProgramManager manager = TVProgramManager.getInstance();
		manager.addTypeAndColumnTVProgramObserver((strUniqueId, list, bSuccess) -> listResult.add(strUniqueId + " " + bSuccess + " " + ids(list)));
		manager.requestTVProgram(TVProgramManager.TVPROGRAMSET_TYPE_TVTYPEANDCOLUMN, "1-4");
		await(() -> !listResult.isEmpty());
		assertEquals("1-4 true [8, 12]", listResult.get(0));
	}

	private static String ids(List<TVProgram> list) {
		TreeSet<Integer> set = new TreeSet<Integer>();
		for (TVProgram tvProgram : list) {
			set.add(tvProgram.getId());
		}
		return set.toString();
	}
}
