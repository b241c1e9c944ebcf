package com.garbenor.app.chatcontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garbenor.app.ChatApplication;
import com.garbenor.app.ChatStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatContentTest {

	@Test
	public void flagsAndUploadedUrlChangedAfterStoringAreReadBack() {
		ChatApplication.getInstance();
		ChatStorage storage = ChatStorage.getInstance();

		ChatContent voice = ChatContentManager.createRecordChatContent("50");
		voice.setUserId("friend2");
		voice.setFromType(0);
		voice.setFromSelf(true);
		voice.setSendTime(System.currentTimeMillis());
		storage.writeChatContent(voice);

		// Upload finished, then sent: both written through to the stored row.
		voice.setUploadSuccess(true);
		voice.setMessage("http://files.example/v.amr");
		voice.setSendSuccess(true);

		List<ChatContent> list = new ArrayList<ChatContent>();
		storage.readUserChatContent("friend2", list, -1, 0);
		ChatContent read = list.get(0);
		// bit 0 send success, bit 2 upload success, as the migration packs them
		assertEquals(5, read.getExtension());
		assertTrue(read.isSendSuccess());
		assertTrue(read.isUploadSuccess());
		assertFalse(read.isDownloaded());
		assertFalse(read.isPlayed());
		assertEquals("http://files.example/v.amr", read.getMessage());
	}
}
