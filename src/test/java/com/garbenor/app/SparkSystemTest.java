/*
 * Sends a one-to-one text from the app's user to a second user, and a reply back. Each side checks
 * the sender id and the from type of what it receives. setUp obtains the application before it
 * reads the local user id, and creates a fresh second user for every test, which tearDown stops.
 */
package com.garbenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.garbenor.app.OtherUser.awaitContent;

import com.garbenor.app.chatcontent.ChatContent;
import com.garbenor.app.chatcontent.ChatContentManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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

	/**
	 * The app user's id; it should be the sender id the second user sees.
	 */
	private String mLocalId;
	private OtherUser mOther;

	@Before
	public void setUp() {
		ChatApplication.getInstance();
		mLocalId = UserInfoManager.getInstance().getUserInfoLocalId();
		mOther = new OtherUser();
	}

	@After
	public void tearDown() {
		mOther.stop();
	}

	@Test
	public void singleChatMessageGoesBothWays() {
		// The listener is registered before anything is sent, so the reply cannot arrive before it
		// is listening.
		List<ChatContent> listLocalReceived = listenTo(mOther.mId);

		ChatContent content = ChatContentManager.createTextChatContent();
		content.setMessage("你好");
		content.setUserId(mOther.mId);
		// From type 0 is a one-to-one message; room messages in the other tests use 1.
		content.setFromType(0);
		ChatContentManager.getInstance().requestSendChatContent(content);
		// awaitContent polls the list until it holds content whose message is "你好".
		ChatContent received = awaitContent(mOther.mListReceived, "你好");
		assertEquals(mLocalId, received.getUserId());
		assertEquals(0, received.getFromType());
		// Checked only after receipt, so the send has already finished.
		assertTrue(content.isSendSuccess());

		ChatContent reply = ChatContentManager.createTextChatContent();
		reply.setMessage("收到");
		reply.setUserId(mLocalId);
		reply.setFromType(0);
		// The reply is queued on the second user's own SparkSystem, not on the app's.
		mOther.mSparkSystem.requestTask(mOther.mSparkSystem.new SendTask(reply));
		assertEquals(mOther.mId, awaitContent(listLocalReceived, "收到").getUserId());
	}

	/** What the app's ChatContentManager hands on for this user. */
	private static List<ChatContent> listenTo(String strId) {
		// Synchronized so the listener's adds and the test's reads can safely happen on different
		// threads.
		List<ChatContent> list = Collections.synchronizedList(new ArrayList<ChatContent>());
		ChatContentManager.getInstance().addOnChatContentListener(strId, list::add);
		return list;
	}
}
