package com.garbenor.app.chatcontent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.garbenor.app.OtherUser.await;

import com.garbenor.app.ChatApplication;
import com.garbenor.app.SparkSystem;
import com.garbenor.app.TVProgramManager;
import com.garbenor.app.mediarecord.MediaRecordManagerImpl;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Voice messages in a programme room (ChatRoomActivity): the recording is uploaded to a file server from
 * getfileserverlist (stubs/ApiServer.java) and its URL sent over XMPP (prosody).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatContentManagerTest {

	private ChatContentManager mManager;
	private String mRoomId;

	@Before
	public void setUp() {
		ChatApplication application = ChatApplication.getInstance();
		mManager = ChatContentManager.getInstance();
		await(application::isConnectionSuccess);
		SparkSystem sparkSystem = SparkSystem.getInstance();
		TVProgramManager.getInstance().requestEnterChatRoomRandom(4);
		await(sparkSystem::isJoined);
		mRoomId = sparkSystem.getRoomIdJoined();
	}

	@Test
	public void voiceIsUploadedAndSentWithItsUrl() throws Exception {
		byte[] amr = "#!AMR\n\u003c0123456789abcdefghijklmnopqrstuvwxyz".getBytes(StandardCharsets.ISO_8859_1);
		Files.write(new File(MediaRecordManagerImpl.getInstance().getOutputCachePath()).toPath(), amr);

		ChatContent voice = send(ChatContentManager.createRecordChatContent("2"));
		await(voice::isSendSuccess);
		assertTrue(voice.isUploadSuccess());
		try (InputStream is = new URL(voice.getMessage()).openStream()) {
			assertArrayEquals(amr, is.readAllBytes());
		}
	}

	// The bubble is marked failed and nothing is sent; tapping it uploads again, and the file server
	// dropped after the failure is asked for anew.
	@Test
	public void failedUploadIsNotSentAndUploadsAgainOnTap() throws Exception {
		// The copy of the recording cannot be written (a folder is in its place), so the upload fails.
		ChatContent voice = ChatContentManager.createRecordChatContent("2");
		File copy = new File(mManager.getVoiceSavePath(voice.getMessageId()));
		assertTrue(copy.mkdirs());
		send(voice);
		AtomicReference<Boolean> uploaded = listen(voice);
		await(() -> uploaded.get() != null);
		assertFalse(uploaded.get());
		assertFalse(voice.isUploadSuccess());
		assertFalse(voice.isSendSuccess());

		assertTrue(copy.delete());
		Files.write(copy.toPath(), "#!AMR\n".getBytes(StandardCharsets.ISO_8859_1));
		AtomicReference<Boolean> uploadedAgain = listen(voice);
		mManager.requestUploadVoice(voice);
		await(() -> uploadedAgain.get() != null);
		assertTrue(uploadedAgain.get());
		await(voice::isSendSuccess);
		assertTrue(voice.getMessage().startsWith("http://"));
	}

	// A download that is no voice file is not kept, so the voice is not taken as present later.
	@Test
	public void invalidVoiceDownloadIsNotKept() {
		ChatContent voice = ChatContentManager.createRecordChatContent("2");
		voice.setMessage("http://api.chat-files.example/index.php?fun=getfileserverlist");
		AtomicReference<Boolean> downloaded = new AtomicReference<Boolean>();
		mManager.addOnVoiceDownloadListener(voice.getMessageId(), (strMessageId, bSuccess) -> downloaded.set(bSuccess));
		assertFalse(mManager.requestDownloadVoice(voice));
		await(() -> downloaded.get() != null);
		assertFalse(downloaded.get());
		assertFalse(mManager.isVoiceExists(voice.getMessageId()));
	}

	// As ChatRoomActivity.onSendEvent does with the recording RecordViewHelper reports.
	private ChatContent send(ChatContent voice) {
		voice.setRoomId(mRoomId);
		voice.setFromType(1);
		mManager.requestSendChatContent(voice);
		return voice;
	}

	private AtomicReference<Boolean> listen(ChatContent voice) {
		AtomicReference<Boolean> uploaded = new AtomicReference<Boolean>();
		mManager.addOnVoiceUploadListener(voice.getMessageId(), (strMessageId, bSuccess) -> uploaded.set(bSuccess));
		return uploaded;
	}
}
