package com.garbenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garbenor.app.chatcontent.ChatContent;
import com.garbenor.app.chatcontent.ChatContentManager;
import com.garbenor.app.contact.Contact;
import com.garbenor.app.contact.ContactManager;
import com.garbenor.app.utils.Encrypter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.function.BooleanSupplier;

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
	private String mOtherId;
	private SparkSystem mOther;
	private final List<ChatContent> mListOtherReceived = Collections.synchronizedList(new ArrayList<ChatContent>());
	private final List<Contact> mListOtherContact = Collections.synchronizedList(new ArrayList<Contact>());
	private boolean mOtherConnected;

	@Before
	public void setUp() {
		ChatApplication application = ChatApplication.getInstance();
		mLocalId = UserInfoManager.getInstance().getUserInfoLocalId();
		mSparkSystem = SparkSystem.getInstance();
		await(application::isConnectionSuccess);

		mOtherId = Encrypter.encryptBySHA1(UUID.randomUUID().toString());
		mOther = new SparkSystem();
		mOther.setLoginInfo(mOtherId, "secret");
		mOther.setOnChatContentListener(new SparkSystem.OnChatContentListener() {
			@Override
			public void onSended(ChatContent content) {
			}

			@Override
			public void onReceived(ChatContent content) {
				mListOtherReceived.add(content);
			}
		});
		mOther.setOnContactListener(new SparkSystem.OnContactListener() {
			@Override
			public void onContactUpdated(List<Contact> listContact) {
			}

			@Override
			public void onContactDeleted(List<String> listId) {
			}

			@Override
			public void onContactAdded(List<Contact> listContact) {
				mListOtherContact.addAll(listContact);
			}
		});
		mOther.setOnSparkSystemListener(new SparkSystem.OnSparkSystemListener() {
			@Override
			public void onRegistered() {
			}

			@Override
			public void onReConnected(boolean success) {
			}

			@Override
			public void onConnected(boolean success) {
				mOtherConnected = success;
			}

			@Override
			public void onConflict() {
			}

			@Override
			public void onConnectionClosedOnError() {
			}

			@Override
			public void onConnectionClosed() {
			}
		});
		mOther.start();
		await(() -> mOtherConnected);
	}

	@After
	public void tearDown() {
		mOther.stop();
	}

	@Test
	public void singleChatMessageGoesBothWays() {
		List<ChatContent> listLocalReceived = listenTo(mOtherId);

		ChatContent content = ChatContentManager.createTextChatContent();
		content.setMessage("你好");
		content.setUserId(mOtherId);
		content.setFromType(0);
		ChatContentManager.getInstance().requestSendChatContent(content);
		ChatContent received = awaitContent(mListOtherReceived, "你好");
		assertEquals(mLocalId, received.getUserId());
		assertEquals(0, received.getFromType());
		assertTrue(content.isSendSuccess());

		ChatContent reply = ChatContentManager.createTextChatContent();
		reply.setMessage("收到");
		reply.setUserId(mLocalId);
		reply.setFromType(0);
		mOther.requestTask(mOther.new SendTask(reply));
		assertEquals(mOtherId, awaitContent(listLocalReceived, "收到").getUserId());
	}

	@Test
	public void programmeRoomMembersSeeEachOtherAndTheCount() {
		int nProgramId = 1 + new Random().nextInt(1000000);
		String strRoomId = "1-" + nProgramId;
		List<ChatContent> listLocalReceived = listenTo(strRoomId);

		join(mSparkSystem, strRoomId, nProgramId);
		join(mOther, strRoomId, nProgramId);
		await(() -> mSparkSystem.getJoinedRoomMemberCount() == 2 && mOther.getJoinedRoomMemberCount() == 2);
		// The app's user sees the other one come in (the nickname is the id: no profile yet).
		assertEquals(mOtherId, awaitContent(listLocalReceived, mOtherId).getMessage());

		ChatContent content = ChatContentManager.createTextChatContent();
		content.setMessage("开球了");
		content.setRoomId(strRoomId);
		content.setFromType(1);
		ChatContentManager.getInstance().requestSendChatContent(content);
		ChatContent received = awaitContent(mListOtherReceived, "开球了");
		assertEquals(mLocalId, received.getUserId());
		assertEquals(strRoomId, received.getRoomId());

		ChatContent reply = ChatContentManager.createTextChatContent();
		reply.setMessage("好球");
		reply.setRoomId(strRoomId);
		reply.setFromType(1);
		mOther.requestTask(mOther.new SendTask(reply));
		assertEquals(mOtherId, awaitContent(listLocalReceived, "好球").getUserId());

		SparkSystem.GetChatMemberCountTask task = mSparkSystem.new GetChatMemberCountTask(Collections.singletonList(nProgramId));
		mSparkSystem.requestTask(task);
		await(() -> task.mSuccess);
		assertEquals(2, task.mMemberCount);

		mSparkSystem.requestTask(mSparkSystem.new LeaveRoomTask());
		await(() -> !mSparkSystem.isJoined());
	}

	@Test
	public void addedContactShowsInTheOthersList() {
		mOther.requestTask(mOther.new AddContactTask(mLocalId, "甲"));
		await(() -> ContactManager.getInstance().isContact(mOtherId));
		await(() -> mListOtherContact.contains(new Contact(mLocalId, null, null, null, false, null)));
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

	private static ChatContent awaitContent(List<ChatContent> list, String strMessage) {
		ChatContent[] found = new ChatContent[1];
		await(() -> {
			synchronized (list) {
				for (ChatContent content : list) {
					if (strMessage.equals(content.getMessage())) {
						found[0] = content;
						return true;
					}
				}
			}
			return false;
		});
		return found[0];
	}

	private static void await(BooleanSupplier condition) {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out");
	}
}
