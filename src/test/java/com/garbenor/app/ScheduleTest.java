/*
 * Checks the schedule screens against programme data served over HTTP. It covers the tab set, one
 * day's programmes with the station and column filters, a programme room's chat record that leads
 * to its column's programme list, and a repeated tab fetch. All three tests work on the same
 * application and manager singletons, so observers added in one test stay registered in later
 * ones. Tab and programme answers arrive asynchronously, so each step polls with await before it
 * asserts.
 */
package com.garbenor.app;

import static com.garbenor.app.OtherUser.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.garbenor.activity.ActivitiesOpenTest;
import com.garbenor.activity.EventNoticeActivity;
import com.garbenor.activity.MyTalkActivity;
import com.garbenor.activity.R;
import com.garbenor.activity.TVProgramSetActivity;
import com.garbenor.api.EventNotice;
import com.garbenor.api.EventNoticeTab;
import com.garbenor.api.TVProgram;
import com.garbenor.api.TVProgramFilter;
import com.garbenor.app.chatcontent.ChatContent;
import com.garbenor.app.chatcontent.ChatContentManager;
import com.garbenor.app.chatrecord.ChatRecord;
import com.garbenor.app.chatrecord.ChatRecordManager;
import com.garbenor.view.TabLinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The event schedule (EventNoticeActivity → DayEventNoticeActivity) and a programme room's record in
 * My chat, which opens its column (TVProgramSetActivity), through ChatApplication and TVProgramManager against the HTTP stand-in
 * (stubs/ApiServer.java with stubs/programs.txt).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ActivitiesOpenTest.ShadowAnimationClock.class)
// The room test runs first: the tab set it waits for is then the one that the app's start requested.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScheduleTest {

	// gettab gives the categories; the football tab's day page asks gettvprogram type=0 for that day
	// with the tab's type, then the page's spinners filter by station and type/column.
	@Test
	public void scheduleFootballTabTodayFilteredByStationAndLeague() {
		// Only the tab set delivered after this request is collected; await waits for the first
		// non-empty delivery.
		ChatApplication application = ChatApplication.getInstance();
		List<EventNoticeTab> listTab = new ArrayList<EventNoticeTab>();
		application.addEventNoticeTabObserver(listTab::addAll);
		application.requestEventNoticeTabSet();
		await(() -> !listTab.isEmpty());
		List<String> listName = new ArrayList<String>();
		for (EventNoticeTab tab : listTab) {
			listName.add(tab.getTabName());
		}
		// The order of names is part of the check, and it is what lets index 1 below stand for the
		// 足球 tab.
		assertEquals(Arrays.asList("全部", "足球", "篮球"), listName);

		// Index 1 is 足球, per the names asserted above.
		application.setCurrentChooseEventNoticeTab(1);
		List<EventNotice> listDay = application.getCurrentChooseEventNoticeTab().buildEventNotice();
		// Nine days are built, with today at index 2, as the next assertion requires.
		assertEquals(9, listDay.size());
		EventNotice today = listDay.get(2);
		assertTrue(today.isToday());

		List<List<TVProgram>> listResult = new ArrayList<List<TVProgram>>();
		TVProgramManager manager = TVProgramManager.getInstance();
		// Only successful answers are kept, so a failed request leaves the list empty and the
		// await times out instead of asserting on a failure.
		manager.addDayTVProgramObserver((strDayTime, list, bSuccess) -> {
			if (bSuccess) {
				listResult.add(list);
			}
		});
		manager.requestTVProgram(TVProgramManager.TVPROGRAMSET_TYPE_DAY, today.getTime());
		await(() -> !listResult.isEmpty());
		List<TVProgram> listAll = listResult.get(0);
		// ids sorts and removes duplicates, so the order of the server's reply does not matter.
		assertEquals("[1, 3, 5]", ids(listAll));

		TVProgramFilter filter = new TVProgramFilter();
		// The station alone narrows [1, 3, 5] to [1, 3].
		filter.mTVStation = "CCTV-5";
		assertEquals("[1, 3]", ids(filter.filter(listAll)));
		// Adding the column to the same filter narrows [1, 3] to [1], so the two criteria combine.
		filter.mTVTypeAndColumn = "英超";
		assertEquals("[1]", ids(filter.filter(listAll)));
	}

	// Messages in programme 3's room (西甲, type 1 column 2) make one My chat record for the first
	// schedule column that takes it, "全部"'s 足球 (1-0), with no unread count; tapping it lists that
	// column's programmes (gettvprogram type=3), the football ones.
	@Test
	public void roomMessagesRecordListsTheColumnsProgrammes() {
		ChatApplication application = ChatApplication.getInstance();
		// The record's column is picked from the schedule tabs, so both the connection and the
		// current tab must be ready first.
		await(application::isConnectionSuccess);
		await(() -> application.getCurrentChooseEventNoticeTab() != null);
		// Shared helpers: load today's programmes, log in with a profile, then enter a room of
		// programme 3.
		TVProgramManagerTest.loadToday();
		TVProgramManagerTest.logInWithProfile();
		TVProgramManagerTest.enter(() -> TVProgramManager.getInstance().requestEnterChatRoomRandom(3));
		String strRoomId = SparkSystem.getInstance().getRoomIdJoined();
		// Must be started before any message is sent, or the other member's message would not
		// reach the chat records.
		application.requestStartReceiveGroupChatContent();
		ChatContent chatContent = TVProgramManagerTest.roomText(strRoomId, "开球了");
		ChatContentManager.getInstance().requestSendChatContent(chatContent);
		// The app's own message is confirmed sent before the other member joins.
		await(chatContent::isSendSuccess);

		OtherUser other = new OtherUser();
		assertTrue(other.run(other.mSparkSystem.new JoinRoomTask(strRoomId, 3)));
		other.run(other.mSparkSystem.new SendTask(TVProgramManagerTest.roomText(strRoomId, "好球")));
		ChatRecordManager chatRecordManager = ChatRecordManager.getInstance();
		// Polls until the first record's latest message is the other member's text.
		await(() -> "好球".equals(chatRecordManager.getCurrentChatRecordSet().get(0).getChatContentRecently().getMessage()));
		// Stopped before the count check, so no further message can change it.
		other.stop();
		assertEquals(0, chatRecordManager.getUnreadMessageCountTotal());

		MyTalkActivity myTalk = Robolectric.buildActivity(MyTalkActivity.class).setup().get();
		ListView listView = (ListView) myTalk.findViewById(R.id.listView);
		List<String> listRecord = new ArrayList<String>();
		for (int i = 0; i < listView.getCount(); i++) {
			if (listView.getItemAtPosition(i) instanceof ChatRecord) {
				ChatRecord chatRecord = (ChatRecord) listView.getItemAtPosition(i);
				// One string per record: chat type, entity id, entity name.
				listRecord.add(chatRecord.getChatType() + " " + chatRecord.getEntityId() + " " + chatRecord.getEntityName());
				listView.performItemClick(null, i, i);
			}
		}
		assertEquals(Arrays.asList("1 1-0 足球"), listRecord);
		Intent intent = shadowOf(myTalk).getNextStartedActivity();
		TVProgramSetActivity setActivity = Robolectric.buildActivity(TVProgramSetActivity.class, intent).setup().get();
		ListView listProgram = (ListView) setActivity.findViewById(R.id.listView);
		List<TVProgram> list = new ArrayList<TVProgram>();
		// Each poll adds every row again, so the list can hold repeats. ids collapses them through
		// a TreeSet, so the assertion is not affected.
		await(() -> {
			for (int i = 0; i < listProgram.getCount(); i++) {
				if (listProgram.getItemAtPosition(i) instanceof TVProgram) {
					list.add((TVProgram) listProgram.getItemAtPosition(i));
				}
			}
			return !list.isEmpty();
		});
		// Every programme of the column, not only today's [1, 3, 5].
		assertEquals("[1, 3, 5, 8, 10, 12, 13, 14]", ids(list));
	}

	// The tabs fetched again (a pull refresh) replace the schedule title's tab strip, not add one.
	@Test
	public void titleKeepsOneTabStripWhenTheTabsComeAgain() {
		ChatApplication application = ChatApplication.getInstance();
		// Built first, so the screen is already showing when both tab answers arrive.
		EventNoticeActivity activity = Robolectric.buildActivity(EventNoticeActivity.class).setup().get();
		List<Integer> listAnswer = new ArrayList<Integer>();
		// Each delivery appends its size, so two entries mean both fetches were answered.
		application.addEventNoticeTabObserver(list -> listAnswer.add(list.size()));
		application.requestEventNoticeTabSet();
		await(() -> listAnswer.size() == 1);
		application.requestEventNoticeTabSet();
		await(() -> listAnswer.size() == 2);
		ViewGroup title = (ViewGroup) activity.findViewById(R.id.title_common);
		int nStripCount = 0;
		// A count of 2 here would mean each delivery added its own strip.
		for (int i = 0; i < title.getChildCount(); i++) {
			if (title.getChildAt(i) instanceof TabLinearLayout) {
				nStripCount++;
			}
		}
		assertEquals(1, nStripCount);
	}

	/**
	 * Returns the ids sorted and without duplicates in the form "[1, 3, 5]", so results compare as
	 * strings whatever order the programmes came in.
	 */
	private static String ids(List<TVProgram> list) {
		TreeSet<Integer> set = new TreeSet<Integer>();
		for (TVProgram tvProgram : list) {
			set.add(tvProgram.getId());
		}
		return set.toString();
	}
}
