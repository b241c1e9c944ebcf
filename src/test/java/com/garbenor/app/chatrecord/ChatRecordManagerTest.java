package com.garbenor.app.chatrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.garbenor.app.ChatApplication;
import com.garbenor.app.chatcontent.ChatContent;
import com.garbenor.app.chatcontent.ChatContentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatRecordManagerTest {

	private static ChatContent received(String strUserId, boolean bReaded) {
		ChatContent chatContent = ChatContentManager.createTextChatContent();
		chatContent.setUserId(strUserId);
		chatContent.setUserName("小王");
		chatContent.setFromType(0);
		chatContent.setFromSelf(false);
		chatContent.setReaded(bReaded);
		chatContent.setSendTime(System.currentTimeMillis());
		chatContent.setMessage("你好");
		return chatContent;
	}

	// In the background a received message is also noticed in the status bar, until it is read.
	@Test
	public void receivedMessageIsUnreadAndNoticedUntilTheConversationIsRead() {
		// Starting the system opens the storage, the chat record manager and the status bar manager.
		ChatApplication application = ChatApplication.getInstance();
		NotificationManager notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
		application.onProcessBackground();
		ChatRecordManager manager = ChatRecordManager.getInstance();
		final List<Boolean> listAdd = new ArrayList<Boolean>();
		manager.addUnreadMessageObserver(new ChatRecordManager.UnreadMessageObserver() {
			@Override
			public void onChanged(List<ChatRecord> list, boolean bAdd) {
				listAdd.add(bAdd);
			}
		});

		manager.processNewChatContent(received("friend1", false));
		ChatRecord chatRecord = manager.getCurrentChatRecordSet().get(0);
		assertEquals("friend1", chatRecord.getEntityId());
		assertEquals("小王", chatRecord.getEntityName());
		assertEquals("你好", chatRecord.getChatContentRecently().getMessage());
		assertEquals(1, manager.getUnreadMessageCountTotal());
		assertEquals(1, manager.getHasUnreadMessageChatRecordSet().size());
		assertEquals(1, shadowOf(notificationManager).size());
		assertEquals("小王 发来一条消息", shadowOf(notificationManager).getAllNotifications().get(0).tickerText.toString());

		// The count is stored: it survives reading the records back.
		manager.reload();
		assertEquals(1, manager.getUnreadMessageCount("friend1"));

		// What a chat screen does when it resumes.
		manager.reduceUnreadMessageCount("friend1");
		assertEquals(0, manager.getUnreadMessageCountTotal());
		assertEquals(0, shadowOf(notificationManager).size());
		manager.reload();
		assertEquals(0, manager.getUnreadMessageCount("friend1"));

		// A message the open chat screen marked read is not counted.
		manager.processNewChatContent(received("friend1", true));
		assertEquals(0, manager.getUnreadMessageCount("friend1"));
		assertEquals(1, manager.getCurrentChatRecordSet().size());

		assertTrue(listAdd.get(0));
		assertEquals(Boolean.FALSE, listAdd.get(listAdd.size() - 1));
	}

	// Long-press a conversation → delete_record: the record and the stored messages go.
	@Test
	public void deletingAChatRecordRemovesTheConversationAndItsMessages() {
		ChatApplication.getInstance();
		ChatContentManager manager = ChatContentManager.getInstance();
		ChatRecordManager chatRecordManager = ChatRecordManager.getInstance();
		String strUserId = "fan" + System.nanoTime();
		ChatContent chatContent = ChatContentManager.createTextChatContent();
		chatContent.setUserId(strUserId);
		chatContent.setUserName("小李");
		chatContent.setFromType(0);
		chatContent.setFromSelf(false);
		chatContent.setSendTime(System.currentTimeMillis());
		chatContent.setMessage("在吗");
		manager.processNewChatContent(chatContent);
		chatRecordManager.processNewChatContent(chatContent);
		assertTrue(manager.getUserChatContentLastPosition(strUserId) >= 0);
		assertEquals(1, chatRecordManager.getUnreadMessageCountTotal());

		chatRecordManager.deleteChatRecord(strUserId);
		manager.deleteUserChatContent(strUserId);
		assertEquals(-1, manager.getUserChatContentLastPosition(strUserId));
		assertEquals(0, chatRecordManager.getUnreadMessageCountTotal());
		chatRecordManager.reload();
		for (ChatRecord chatRecord : chatRecordManager.getCurrentChatRecordSet()) {
			assertFalse(strUserId.equals(chatRecord.getEntityId()));
		}
	}
}
