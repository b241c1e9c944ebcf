package com.garbenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.garbenor.app.OtherUser.await;
import static com.garbenor.app.OtherUser.awaitContent;

import com.garbenor.app.chatcontent.ChatContent;
import com.garbenor.app.chatcontent.ChatContentManager;
import com.garbenor.app.contact.ContactManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's user (the SparkSystem that ChatApplication starts) and a second local user (another
 * SparkSystem) against prosody (stubs/prosody.cfg.lua, started by stubs/start).
 */
@RunWith(RobolectricTestRunner.class)
public class SparkSystemTest {

	private String mLocalId;
	private SparkSystem mSparkSystem;
	private OtherUser mOther;

	@Before
	public void setUp() {
		ChatApplication.getInstance();
		mLocalId = UserInfoManager.getInstance().getUserInfoLocalId();
		mSparkSystem = SparkSystem.getInstance();
		mOther = new OtherUser();
	}

	@After
	public void tearDown() {
		mOther.stop();
	}

	@Test
	public void singleChatMessageGoesBothWays() {
		List<ChatContent> listLocalReceived = listenTo(mOther.mId);

		ChatContent content = ChatContentManager.createTextChatContent();
		content.setMessage("你好");
		content.setUserId(mOther.mId);
		content.setFromType(0);
		ChatContentManager.getInstance().requestSendChatContent(content);
		ChatContent received = awaitContent(mOther.mListReceived, "你好");
		assertEquals(mLocalId, received.getUserId());
		assertEquals(0, received.getFromType());
		assertTrue(content.isSendSuccess());

		ChatContent reply = ChatContentManager.createTextChatContent();
		reply.setMessage("收到");
		reply.setUserId(mLocalId);
		reply.setFromType(0);
		mOther.mSparkSystem.requestTask(mOther.mSparkSystem.new SendTask(reply));
		assertEquals(mOther.mId, awaitContent(listLocalReceived, "收到").getUserId());
	}

	@Test
	public void programmeRoomMembersSeeEachOtherAndTheCount() {
		int nProgramId = 1 + new Random().nextInt(1000000);
		String strRoomId = "1-" + nProgramId;
		List<ChatContent> listLocalReceived = listenTo(strRoomId);

		join(mSparkSystem, strRoomId, nProgramId);
		join(mOther.mSparkSystem, strRoomId, nProgramId);
		await(() -> mSparkSystem.getJoinedRoomMemberCount() == 2 && mOther.mSparkSystem.getJoinedRoomMemberCount() == 2);
		// The app's user sees the other one come in (the nickname is the id: no profile yet).
		assertEquals(mOther.mId, awaitContent(listLocalReceived, mOther.mId).getMessage());

		ChatContent content = ChatContentManager.createTextChatContent();
		content.setMessage("开球了");
		content.setRoomId(strRoomId);
		content.setFromType(1);
		ChatContentManager.getInstance().requestSendChatContent(content);
		ChatContent received = awaitContent(mOther.mListReceived, "开球了");
		assertEquals(mLocalId, received.getUserId());
		assertEquals(strRoomId, received.getRoomId());

		ChatContent reply = ChatContentManager.createTextChatContent();
		reply.setMessage("好球");
		reply.setRoomId(strRoomId);
		reply.setFromType(1);
		mOther.mSparkSystem.requestTask(mOther.mSparkSystem.new SendTask(reply));
		assertEquals(mOther.mId, awaitContent(listLocalReceived, "好球").getUserId());

		SparkSystem.GetChatMemberCountTask task = mSparkSystem.new GetChatMemberCountTask(Collections.singletonList(nProgramId));
		mSparkSystem.requestTask(task);
		await(() -> task.mSuccess);
		assertEquals(2, task.mMemberCount);

		mSparkSystem.requestTask(mSparkSystem.new LeaveRoomTask());
		await(() -> !mSparkSystem.isJoined());
	}

	@Test
	public void addedContactShowsInTheOthersList() {
		mOther.mSparkSystem.requestTask(mOther.mSparkSystem.new AddContactTask(mLocalId, "甲"));
		await(() -> ContactManager.getInstance().isContact(mOther.mId));
		await(() -> mOther.hasContact(mLocalId));
	}

	private void join(SparkSystem sparkSystem, String strRoomId, int nProgramId) {
		SparkSystem.JoinRoomTask task = sparkSystem.new JoinRoomTask(strRoomId, nProgramId);
		sparkSystem.requestTask(task);
		await(() -> task.mSuccess);
		sparkSystem.requestStartReceiveGroupChatContent();
	}

	/** What the app's ChatContentManager hands on for this user or room. */
	private static List<ChatContent> listenTo(String strId) {
		List<ChatContent> list = Collections.synchronizedList(new ArrayList<ChatContent>());
		ChatContentManager.getInstance().addOnChatContentListener(strId, list::add);
		return list;
	}
}
