package com.garbenor.app.chatcontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.garbenor.app.ChatApplication;
import com.garbenor.app.ChatStorage;
import com.garbenor.app.OtherUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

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

	// A message id is the time in milliseconds and three random digits, 100 to 999.
	@Test
	public void messageIdsEndInThreeDigits() throws InterruptedException {
		for (int i = 0; i < 50; i++) {
			assertEquals(16, ChatContentManager.createTextChatContent().getMessageId().length());
			Thread.sleep(2);
		}
	}

	// B14: the old single-file layout moves into the private database. A millisecond send time
	// comes over whole; an old table not copied (the guess table before it is missing) is kept.
	@Test
	public void oldSingleChatsMoveOverAndUncopiedTablesStay() {
		ChatApplication application = ChatApplication.getInstance();
		ChatStorage storage = ChatStorage.getInstance();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(application.getDatabasePath("ChatMessage"), null);
		db.execSQL("CREATE TABLE mychatrecord (ChatType INTEGER, EntityId TEXT, EntityName TEXT, EntityPic TEXT, "
				+ "MessageId TEXT, MessageType INTEGER, MessageSendTime TEXT, MessageBody TEXT, UpdateTime TEXT, UnreadMessage INTEGER)");
		db.execSQL("CREATE TABLE singlechat (MessageId TEXT, UserId TEXT, UserName TEXT, UserPic TEXT, MessageType INTEGER, "
				+ "Message TEXT, FromFlag INTEGER, GroupTime TEXT, SendTime INTEGER, Extension1 INTEGER, Extension2 INTEGER)");
		db.execSQL("INSERT INTO singlechat VALUES ('m1', 'friend3', 'friend3', NULL, 0, 'hi', 1, '10:00', 1300000000123, 1, 0)");
		db.execSQL("CREATE TABLE shield (UserId TEXT, Flag INTEGER)");
		db.execSQL("INSERT INTO shield VALUES ('friend4', 1)");

		ChatStorage.ChatStorageUpdater updater = application.createChatStorageUpdater();
		assertTrue(updater.isNeedUpdate());
		AtomicBoolean updated = new AtomicBoolean();
		updater.requestUpdate(() -> updated.set(true));
		OtherUser.await(updated::get);

		List<ChatContent> list = new ArrayList<ChatContent>();
		storage.readUserChatContent("friend3", list, -1, 0);
		assertEquals(1300000000123L, list.get(0).getSendTime());
		assertFalse(updater.isNeedUpdate());
		assertTrue(storage.tabbleIsExist("shield", db));
		db.close();
	}
}
