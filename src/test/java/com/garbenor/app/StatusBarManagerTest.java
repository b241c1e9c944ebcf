package com.garbenor.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.garbenor.app.chatcontent.ChatContent;
import com.garbenor.app.chatcontent.ChatContentManager;
import com.garbenor.app.chatrecord.ChatRecordManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatusBarManagerTest {

	@Test
	public void messageReceivedInTheBackgroundIsNoticedUntilItIsRead() {
		ChatApplication application = ChatApplication.getInstance();
		NotificationManager notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
		application.onProcessBackground();

		ChatContent chatContent = ChatContentManager.createTextChatContent();
		chatContent.setUserId("friend3");
		chatContent.setUserName("小李");
		chatContent.setFromType(0);
		chatContent.setSendTime(System.currentTimeMillis());
		chatContent.setMessage("在吗");
		ChatRecordManager.getInstance().processNewChatContent(chatContent);

		assertEquals(1, shadowOf(notificationManager).size());
		Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
		assertEquals("小李 发来一条消息", notification.tickerText.toString());

		ChatRecordManager.getInstance().reduceUnreadMessageCount("friend3");
		assertEquals(0, shadowOf(notificationManager).size());
	}
}
