/*
 * Runs the programme lists and the chat rooms end to end through the app's singletons. It covers
 * today's and hot programmes, slides, entering and leaving rooms, a room's bulletin, members,
 * messages and flowers, topic rooms, the list screens after a cancelled entry, and the room
 * screen's wake lock. setUp waits for the XMPP connection and tearDown leaves any joined room, so
 * every test starts outside a room even though the manager is shared. Room tests call loadToday
 * and logInWithProfile before entering, and enter waits for the entry answer. The static helpers
 * are also used by ScheduleTest.
 */
package com.garbenor.app;

import static com.garbenor.app.OtherUser.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.activity.ActivitiesOpenTest;
import com.garbenor.activity.ChatRoomActivity;
import com.garbenor.activity.ChatRoomListActivity;
import com.garbenor.activity.R;
import com.garbenor.activity.TopicRoomChatActivity;
import com.garbenor.activity.TopicRoomListActivity;
import com.garbenor.api.Bulletin;
import com.garbenor.api.ChatRoom;
import com.garbenor.api.Slide;
import com.garbenor.api.TVProgram;
import com.garbenor.api.TopicChatRoom;
import com.garbenor.api.UserInfo;
import com.garbenor.app.chatcontent.ChatContent;
import com.garbenor.app.chatcontent.ChatContentManager;
import com.garbenor.app.utils.ChatUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Programmes from the HTTP stand-in (stubs/ApiServer.java, stubs/programs.txt) and their rooms on prosody,
 * driven through TVProgramManager and ChatApplication as HomeActivity, ChatRoomListActivity, ChatRoomActivity
 * and the topic screens call them.
 */
@RunWith(RobolectricTestRunner.class)
public class TVProgramManagerTest {

	private ChatApplication mApplication;
	private TVProgramManager mManager;

	@Before
	public void setUp() {
		mApplication = ChatApplication.getInstance();
		mManager = TVProgramManager.getInstance();
		// Every test reaches the server, so the connection is awaited once here.
		await(mApplication::isConnectionSuccess);
	}

	@After
	public void tearDown() {
		// Waits until the room is actually left, so the next test does not start inside it.
		if (SparkSystem.getInstance().isJoined()) {
			mManager.requestLeaveChatRoom();
			await(() -> !SparkSystem.getInstance().isJoined());
		}
	}

	@Test
	public void todaysAndHotProgrammesArriveAndTheirRoomsAreAsked() {
		AtomicReference<List<TVProgram>> rooms = new AtomicReference<List<TVProgram>>();
		TVProgramManager.TVProgramChatRoomObserver observer = (list, bSuccess) -> rooms.set(bSuccess ? list : null);
		mManager.addTVProgramChatRoomObserver(observer);
		List<TVProgram> listToday = loadToday();
		assertTrue(ids(listToday).containsAll(List.of(2, 4)));
		assertFalse(ids(listToday).contains(10));
		// The same object comes back, so the manager caches the delivered programmes themselves.
		assertSame(listToday.get(0), mManager.findTVProgramById(listToday.get(0).getId()));
		// Identity proves that rooms were requested for this very list after it was delivered.
		await(() -> rooms.get() == listToday);

		AtomicReference<List<TVProgram>> hot = new AtomicReference<List<TVProgram>>();
		mManager.setOnHotRecentlyTVProgramChangeListener((list, bSuccess) -> hot.set(bSuccess ? list : null));
		// The hot list takes no day, so null is passed.
		mManager.requestTVProgram(TVProgramManager.TVPROGRAMSET_TYPE_HOT, null);
		await(() -> hot.get() != null);
		assertTrue(ids(hot.get()).containsAll(List.of(3, 10)));
		assertFalse(ids(hot.get()).contains(2));
		// The room observer is answered again, now for the hot list.
		await(() -> rooms.get() == hot.get());
		// Removed because the manager outlives this test.
		mManager.removeTVProgramChatRoomObserver(observer);
	}

	@Test
	public void homeSlidesCacheTheirProgrammesAndPictures() {
		AtomicReference<List<Slide>> slides = new AtomicReference<List<Slide>>();
		mApplication.addSlideObserver(slides::set);
		mApplication.requestSlideSet();
		await(() -> slides.get() != null);
		List<Integer> listType = new ArrayList<Integer>();
		for (Slide slide : slides.get()) {
			listType.add(slide.getType());
		}
		// Slide types come in this order; the first slide carries a programme.
		assertEquals(List.of(2, 1, 2), listType);
		// A programme slide opens ChatRoomListActivity, which finds the programme in the cache.
		assertNotNull(mManager.findTVProgramById(slides.get().get(0).getTVProgram().getId()));

		String strUrl = slides.get().get(0).getImgUrl();
		// A one-element array lets the lambda set the flag.
		boolean[] loaded = new boolean[1];
		mApplication.addOnBitmapRequestListener(strUrl, url -> loaded[0] = true);
		mApplication.requestSlideBitmap(strUrl, true);
		await(() -> loaded[0]);
		assertNotNull(mApplication.requestSlideBitmap(strUrl, false));
	}

	@Test
	public void fastEnterThenChosenRoomThenLeave() {
		loadToday();
		logInWithProfile();
		enter(() -> mManager.requestEnterChatRoomRandom(4));
		String strRoomId = SparkSystem.getInstance().getRoomIdJoined();
		// A positive number with no leading zero, a dash, then programme id 4.
		assertTrue(strRoomId.matches("[1-9][0-9]*-4"));
		assertEquals(4, mManager.getCurrentEnterTVProgramId());

		// The room list's refresh shows the room with its member.
		TVProgram tvProgram = mManager.findTVProgramById(4);
		// Refreshed so the programme holds the room object that is compared with assertSame below.
		refreshRooms(tvProgram);
		ChatRoom chatRoom = tvProgram.getChatRoom(strRoomId);
		assertTrue(chatRoom.getMemberCount() >= 1);
		// The current room is the same object as the one in the programme's list, not a copy.
		assertSame(chatRoom, mManager.getCurrentEnterChatRoom());

		boolean[] left = new boolean[1];
		TVProgramManager.OnLeaveChatRoomListener listener = () -> left[0] = true;
		mManager.addOnLeaveChatRoomListener(listener);
		// The listener confirms the leave before isJoined is checked.
		mManager.requestLeaveChatRoom();
		await(() -> left[0]);
		mManager.removeOnLeaveChatRoomListener(listener);
		assertFalse(SparkSystem.getInstance().isJoined());

		// true means the entry was started; enter waits for its answer.
		enter(() -> assertTrue(mManager.requestEnterChatRoom(chatRoom)));
		assertEquals(strRoomId, SparkSystem.getInstance().getRoomIdJoined());
		// Already in it: ChatRoomListActivity opens the room straight away.
		assertFalse(mManager.requestEnterChatRoom(chatRoom));
	}

	@Test
	public void roomShowsItsBulletinMembersAndMessages() {
		loadToday();
		logInWithProfile();
		AtomicReference<Bulletin> bulletin = new AtomicReference<Bulletin>();
		ChatApplication.OnBulletinListener listener = bulletin::set;
		mApplication.addOnBulletinListener(listener);
		enter(() -> mManager.requestEnterChatRoomRandom(3));
		await(() -> bulletin.get() != null);
		mApplication.removeOnBulletinListener(listener);
		// The bulletin holds 3 contents and is cached under programme id 3 as the same object.
		assertEquals(3, bulletin.get().getAllBulletinContent().size());
		assertSame(bulletin.get(), mApplication.getCacheBulletin(3));

		String strLocalId = UserInfoManager.getInstance().getUserInfoLocalId();
		String strNickname = null;
		// Stays null if the local user is not among the members, so the assertion then fails.
		for (UserInfo userInfo : mManager.getCurrentEnterChatRoomMemberList()) {
			if (strLocalId.equals(userInfo.getId())) {
				strNickname = userInfo.getNickName();
			}
		}
		assertEquals(UserInfoManager.getInstance().getJoinNickname(), strNickname);

		// Another fan comes in (the notice shows the nickname, the id without a profile), the
		// column's statistic counts both, and a message reaches the other fan.
		String strRoomId = SparkSystem.getInstance().getRoomIdJoined();
		List<ChatContent> listReceived = Collections.synchronizedList(new ArrayList<ChatContent>());
		// Registered before receiving starts, so the join notice cannot be missed.
		ChatContentManager.getInstance().addOnChatContentListener(strRoomId, listReceived::add);
		mApplication.requestStartReceiveGroupChatContent();
		OtherUser other = new OtherUser();
		assertTrue(other.run(other.mSparkSystem.new JoinRoomTask(strRoomId, 3)));
		other.mSparkSystem.requestStartReceiveGroupChatContent();
		// awaitContent matches by message text, and the join notice's text is the other user's id.
		assertEquals(other.mId, OtherUser.awaitContent(listReceived, other.mId).getMessage());

		AtomicReference<String> count = new AtomicReference<String>();
		// Joined into one string, so one assertion covers type, column, count and success.
		mManager.addTVProgramStatisticChatMemberCountObserver((nTVTypeId, nTVColumnId, nCount, bSuccess) ->
				count.set(nTVTypeId + "-" + nTVColumnId + " " + nCount + " " + bSuccess));
		mManager.requestTVProgramStatistic(1, 2);
		await(() -> count.get() != null);
		// Type 1, column 2, count 2: the app user and the other member.
		assertEquals("1-2 2 true", count.get());

		ChatContentManager.getInstance().requestSendChatContent(roomText(strRoomId, "开球了"));
		ChatContent received = other.awaitReceived("开球了");
		// Stopped once it has the message, before the asserts, so a failed assert cannot leave it
		// running.
		other.stop();
		assertEquals(strLocalId + " " + strRoomId, received.getUserId() + " " + received.getRoomId());
	}

	@Test
	public void flowerNoticeGoesToTheRoomAndTheFlowerIsCounted() {
		loadToday();
		logInWithProfile();
		enter(() -> mManager.requestEnterChatRoomRandom(3));
		ChatRoom chatRoom = mManager.getCurrentEnterChatRoom();
		// A new author every run, so the flower count starts at zero and one flower gives 1.
		String strAuthor = "fan" + System.nanoTime();

		// As ChatRoomActivity.onArrowClicked does.
		ChatContent flower = ChatContentManager.createNotifyChatContent(
				mApplication.getString(R.string.chatcontent_notify_flower, "甲"), ChatContentManager.SUBTYPE_NOTIFY_FLOWER);
		flower.setUserId(strAuthor);
		flower.setUserName(UserInfoManager.getInstance().getJoinNickname());
		flower.setRoomId(chatRoom.getRoomId());
		flower.setFromType(1);
		ChatContentManager.getInstance().requestSendChatContent(flower);
		// The flower count is sent separately from the room notice.
		mApplication.sendFlower(strAuthor, chatRoom.getTVProgramId(), chatRoom.getRoomId());
		await(flower::isSendSuccess);

		// -1 tells "no answer yet" apart from a real count of 0.
		int[] count = {-1};
		UserInfoManager.getInstance().requestFlowerCount(strAuthor, (bSuccess, strUserId, nFlowerCount) -> count[0] = nFlowerCount);
		await(() -> count[0] >= 0);
		assertEquals(1, count[0]);
	}

	@Test
	public void topicRoomIsCreatedListedJoinedAndLeftForTheProgrammeRoom() {
		loadToday();
		logInWithProfile();
		enter(() -> mManager.requestEnterChatRoomRandom(5));
		ChatRoom chatRoomParent = mManager.getCurrentEnterChatRoom();

		// Created before any topic list was loaded: the new topic is still kept and reported.
		String strTopic = "话题" + System.nanoTime();
		AtomicReference<String> created = new AtomicReference<String>();
		mManager.requestCreateTopicChatRoom(chatRoomParent.getRoomId(), strTopic,
				(strTVProgramId, strName, strRoomId, bSuccess) -> created.set(bSuccess ? strRoomId : "failed"));
		await(() -> created.get() != null);
		assertTrue(TopicChatRoom.isTopicChatRoom(created.get()));
		assertNotNull(mManager.findTopicChatRoom(created.get()));

		TopicChatRoom topic = findTopic(5, created.get());
		assertEquals(strTopic, topic.getName());
		TopicChatRoom topicEnter = topic;
		enter(() -> assertTrue(mManager.requestEnterChatRoom(topicEnter)));
		assertEquals(created.get(), SparkSystem.getInstance().getRoomIdJoined());
		// Fresh topic: no posts yet.
		assertEquals(0, topic.getPostCount());

		// A post there is counted in the topic list.
		ChatContent post = roomText(created.get(), "我来说两句");
		ChatContentManager.getInstance().requestSendChatContent(post);
		await(post::isSendSuccess);
		assertEquals(1, findTopic(5, created.get()).getPostCount());

		// The topic's screen (as TopicRoomListActivity launches it) shows the topic; closing it goes
		// back into the programme room.
		Intent intent = new Intent(mApplication, TopicRoomChatActivity.class).putExtra("id", created.get())
				.putExtra("name", strTopic).putExtra("roomidparent", chatRoomParent.getRoomId());
		ActivityController<TopicRoomChatActivity> controller = Robolectric.buildActivity(TopicRoomChatActivity.class, intent).setup();
		assertEquals(strTopic, ((TextView) controller.get().findViewById(R.id.textViewName)).getText().toString());
		// Destroying the topic screen is what leads back into the parent room, which is awaited
		// below.
		controller.pause().stop().destroy();
		await(() -> chatRoomParent.getRoomId().equals(SparkSystem.getInstance().getRoomIdJoined()));
	}

	// A topic's time shows its year only when it is not this year's: Dec 31 of a leap year is this
	// year's, late on last year's Dec 31 is not.
	@Test
	public void topicTimesOfThisYearUpToItsLastDay() {
		// The arguments are the topic's time and the current time, both as year, month, day, hour,
		// minute, second.
		assertTrue(ChatUtils.isInCurrentYear("20241231230000", "20240601120000"));
		assertFalse(ChatUtils.isInCurrentYear("20231231230000", "20240601120000"));
	}

	// The room list (ChatRoomListActivity): after a cancelled entry, the room the user is already in
	// opens at once; a room tapped again before the cancelled entry's reply opens once, on its own
	// reply.
	@Test
	@Config(shadows = ActivitiesOpenTest.ShadowAnimationClock.class)
	public void roomListOpensTheRoomOnceAfterACancelledEntry() {
		loadToday();
		logInWithProfile();
		TVProgram tvProgram = mManager.findTVProgramById(3);
		// The list screen finds its programme by this extra, which is why loadToday must run
		// first.
		Intent intent = new Intent(mApplication, ChatRoomListActivity.class).putExtra("tvprogramId", 3);
		ActivityController<ChatRoomListActivity> controller = Robolectric.buildActivity(ChatRoomListActivity.class, intent).setup();
		ListView listView = (ListView) controller.get().findViewById(R.id.listView);
		refreshRooms(tvProgram);
		int[] replies = new int[1];
		TVProgramManager.OnEnterChatRoomListener listener = (bSuccess, bFull) -> replies[0]++;
		mManager.addOnEnterChatRoomListener(listener);
		// Blocks the task queue, so the tap's entry waits behind the held task.
		CountDownLatch latch = holdTasks();
		tap(listView, tvProgram.getAllChatRoom().get(0).getRoomId());
		cancelEntering();
		latch.countDown();
		// Exactly one reply arrives, and the cancelled entry leaves the user outside any room.
		await(() -> replies[0] == 1 && !SparkSystem.getInstance().isJoined());
		mManager.removeOnEnterChatRoomListener(listener);
		// The user goes into a room elsewhere, then taps it here.
		enter(() -> mManager.requestEnterChatRoomRandom(3));
		String strRoomId = SparkSystem.getInstance().getRoomIdJoined();
		refreshRooms(tvProgram);
		tap(listView, strRoomId);
		// Runs the main-thread work posted by the tap, so the start below has been recorded.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ChatRoomActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
		// No new entry was made; the user is still in the same room.
		assertEquals(strRoomId, SparkSystem.getInstance().getRoomIdJoined());

		mManager.requestLeaveChatRoom();
		await(() -> !SparkSystem.getInstance().isJoined());
		// The same room on both taps, after a leave so that entry is needed again.
		tapAfterCancelledEntry(listView, controller.get(), strRoomId, strRoomId);
		// Exactly one start is recorded, so the room opens once.
		assertNotNull(shadowOf(controller.get()).getNextStartedActivity());
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
		controller.pause().stop().destroy();
	}

	// The topic list (TopicRoomListActivity): a topic tapped after a cancelled entry, before that
	// entry's reply, opens on its own reply.
	@Test
	@Config(shadows = ActivitiesOpenTest.ShadowAnimationClock.class)
	public void topicListOpensTheTopicTappedAfterACancelledEntry() {
		loadToday();
		logInWithProfile();
		enter(() -> mManager.requestEnterChatRoomRandom(5));
		String strRoomIdParent = mManager.getCurrentEnterChatRoom().getRoomId();
		// Two topics: the first is tapped and cancelled, the second is tapped after it.
		String strTopicFirst = createTopic(strRoomIdParent);
		String strTopicSecond = createTopic(strRoomIdParent);
		Intent intent = new Intent(mApplication, TopicRoomListActivity.class).putExtra("roomid", strRoomIdParent);
		ActivityController<TopicRoomListActivity> controller = Robolectric.buildActivity(TopicRoomListActivity.class, intent).setup();
		ListView listView = (ListView) controller.get().findViewById(R.id.listView);
		// The topic list loads asynchronously; wait until the second topic's row exists.
		await(() -> position(listView, strTopicSecond) >= 0);
		tapAfterCancelledEntry(listView, controller.get(), strTopicFirst, strTopicSecond);
		assertEquals(strTopicSecond, shadowOf(controller.get()).getNextStartedActivity().getStringExtra("id"));
		assertEquals(strTopicSecond, SparkSystem.getInstance().getRoomIdJoined());
		controller.pause().stop().destroy();
	}

	// The room screen keeps the screen bright only while it is in front.
	@Test
	public void roomScreenKeepsTheScreenOnOnlyWhileInFront() {
		loadToday();
		logInWithProfile();
		enter(() -> mManager.requestEnterChatRoomRandom(3));
		ActivityController<ChatRoomActivity> controller = Robolectric.buildActivity(ChatRoomActivity.class).setup();
		// The lock taken when the room screen started.
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wakeLock.isHeld());
		controller.pause();
		assertFalse(wakeLock.isHeld());
		controller.resume();
		assertTrue(wakeLock.isHeld());
		controller.pause().stop().destroy();
		assertFalse(wakeLock.isHeld());
	}

	/**
	 * Taps the first row, cancels the entry and taps the second before the first reply comes, as on
	 * a slow server, then waits for both replies. Nothing opens on the first reply.
	 */
	private void tapAfterCancelledEntry(ListView listView, Activity activity, String strFirst, String strSecond) {
		// Tasks run in order: hold one, the first entry, hold two, the second entry. Releasing
		// hold one lets only the first entry answer (reply 1) while hold two blocks the second.
		// Releasing hold two then gives reply 2.
		int[] replies = new int[1];
		TVProgramManager.OnEnterChatRoomListener listener = (bSuccess, bFull) -> replies[0]++;
		mManager.addOnEnterChatRoomListener(listener);
		CountDownLatch first = holdTasks();
		tap(listView, strFirst);
		CountDownLatch second = holdTasks();
		cancelEntering();
		tap(listView, strSecond);
		first.countDown();
		await(() -> replies[0] == 1);
		// After the first, cancelled entry's reply, nothing may have opened.
		assertNull(shadowOf(activity).getNextStartedActivity());
		second.countDown();
		await(() -> replies[0] == 2);
		mManager.removeOnEnterChatRoomListener(listener);
	}

	/** Taps the row of this room or topic, as the user does. */
	private static void tap(ListView listView, String strRoomId) {
		// Fails with the room id in the message when no row matches.
		int nPosition = position(listView, strRoomId);
		assertTrue("no row for " + strRoomId, nPosition >= 0);
		listView.performItemClick(null, nPosition, nPosition);
	}

	/**
	 * Only items that are ChatRoom are compared; other rows are skipped. Returns -1 when nothing
	 * matches.
	 */
	private static int position(ListView listView, String strRoomId) {
		for (int i = 0; i < listView.getCount(); i++) {
			Object item = listView.getItemAtPosition(i);
			if (item instanceof ChatRoom && strRoomId.equals(((ChatRoom) item).getRoomId())) {
				return i;
			}
		}
		return -1;
	}

	/** The Cancel button of the "entering" progress dialog. */
	private static void cancelEntering() {
		((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the cancel's posted work before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Holds the XMPP tasks asked after this one until the latch is counted down, as a slow server would. */
	private static CountDownLatch holdTasks() {
		// Counting down once releases the held task.
		CountDownLatch latch = new CountDownLatch(1);
		SparkSystem sparkSystem = SparkSystem.getInstance();
		sparkSystem.requestTask(sparkSystem.new SparkTask() {
			@Override
			void execute() throws Exception {
				// Waits at most 20 seconds, so a latch that is never counted down cannot block the
				// queue for good.
				latch.await(20, TimeUnit.SECONDS);
			}
		});
		return latch;
	}

	private void refreshRooms(TVProgram tvProgram) {
		boolean[] refreshed = new boolean[1];
		// Set on each answer; the await ends only when an answer succeeds.
		TVProgramManager.TVProgramChatRoomObserver observer = (list, bSuccess) -> refreshed[0] = bSuccess;
		mManager.addTVProgramChatRoomObserver(observer);
		mManager.requestChatRoom(tvProgram);
		await(() -> refreshed[0]);
		mManager.removeTVProgramChatRoomObserver(observer);
	}

	private String createTopic(String strRoomIdParent) {
		AtomicReference<String> created = new AtomicReference<String>();
		// "failed" ends the await on failure too, so the caller's later assertion fails instead of
		// timing out.
		mManager.requestCreateTopicChatRoom(strRoomIdParent, "话题" + System.nanoTime(),
				(strTVProgramId, strName, strRoomId, bSuccess) -> created.set(bSuccess ? strRoomId : "failed"));
		await(() -> created.get() != null);
		return created.get();
	}

	private TopicChatRoom findTopic(int nTVProgramId, String strRoomId) {
		for (TopicChatRoom topicChatRoom : listTopics(nTVProgramId)) {
			if (topicChatRoom.getRoomId().equals(strRoomId)) {
				return topicChatRoom;
			}
		}
		return null;
	}

	private List<TopicChatRoom> listTopics(int nTVProgramId) {
		AtomicReference<List<TopicChatRoom>> topics = new AtomicReference<List<TopicChatRoom>>();
		// Failure stores null, so the await keeps polling until it times out.
		mManager.requestTopicChatRoom(nTVProgramId, "time", (list, bSuccess) -> topics.set(bSuccess ? list : null));
		await(() -> topics.get() != null);
		return topics.get();
	}

	static List<TVProgram> loadToday() {
		TVProgramManager manager = TVProgramManager.getInstance();
		AtomicReference<List<TVProgram>> today = new AtomicReference<List<TVProgram>>();
		// Successful lists only; the listener is cleared afterwards, as the manager holds only
		// this one.
		manager.setOnTalkingTVProgramChangeListener((list, bSuccess) -> today.set(bSuccess ? list : null));
		manager.requestTVProgram(TVProgramManager.TVPROGRAMSET_TYPE_TALKING, null);
		await(() -> today.get() != null);
		manager.setOnTalkingTVProgramChangeListener(null);
		return today.get();
	}

	/** The gate of every room: an account and a nickname with an avatar (EditUserInfoActivity). */
	static void logInWithProfile() {
		ChatApplication application = ChatApplication.getInstance();
		LoginManager loginManager = LoginManager.getInstance();
		// Registers only when not yet logged in, since the login outlives each test; repeated
		// calls do nothing.
		if (!loginManager.isLogined()) {
			loginManager.requestRegister("fan" + System.nanoTime() + "@mail.example", "secret1");
			await(loginManager::isLogined);
		}
		if (!application.canEnterChat()) {
			// The number after the name has at most four digits (nanoTime modulo 10000).
			UserInfoManager.getInstance().updateUserInfo("球迷" + System.nanoTime() % 10000,
					Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
			await(application::canEnterChat);
		}
	}

	/** Runs the request as ChatRoomListActivity does and waits for its enter listener. */
	static void enter(Runnable request) {
		TVProgramManager manager = TVProgramManager.getInstance();
		AtomicReference<String> result = new AtomicReference<String>();
		TVProgramManager.OnEnterChatRoomListener listener = (bSuccess, bFull) -> result.set(bSuccess + " " + bFull);
		manager.addOnEnterChatRoomListener(listener);
		request.run();
		// Removed after the answer so that later entries do not write into this result.
		await(() -> result.get() != null);
		manager.removeOnEnterChatRoomListener(listener);
		// "true false" means entered and not full.
		assertEquals("true false", result.get());
	}

	/** A text message to a programme or topic room, as ChatRoomActivity sends it. */
	static ChatContent roomText(String strRoomId, String strMessage) {
		ChatContent chatContent = ChatContentManager.createTextChatContent();
		chatContent.setMessage(strMessage);
		chatContent.setRoomId(strRoomId);
		// From type 1 marks a room message, as opposed to 0 for one-to-one.
		chatContent.setFromType(1);
		return chatContent;
	}

	/**
	 * Unlike ScheduleTest's ids, this keeps the order and any repeats.
	 */
	private static List<Integer> ids(List<TVProgram> list) {
		List<Integer> listId = new ArrayList<Integer>();
		for (TVProgram tvProgram : list) {
			listId.add(tvProgram.getId());
		}
		return listId;
	}
}
