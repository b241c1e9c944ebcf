package com.garbenor.app;

import static com.garbenor.app.OtherUser.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import com.garbenor.app.chatcontent.ChatContent;
import com.garbenor.app.chatcontent.ChatContentManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Listening to voice messages: a voice's file is downloaded from its URL (ChatContentManager, from the
 * stand-in's file server), and the voices queued in a conversation's play list play one after another.
 */
@RunWith(RobolectricTestRunner.class)
public class VoicePlayManagerTest {

	@Test
	public void voiceIsDownloadedAndQueuedVoicesPlayInOrder() throws IOException {
		ChatApplication.getInstance();
		ChatContentManager manager = ChatContentManager.getInstance();
		String strUserId = "fan" + System.nanoTime();

		// Setup: a recorded voice (50 frames of AMR 12.2k, 1 s) sent to the friend, so that it is on
		// the file server.
		ChatContent sent = voice(strUserId, true);
		byte[] data = new byte[6 + 50 * 32];
		System.arraycopy("#!AMR\n".getBytes("US-ASCII"), 0, data, 0, 6);
		for (int i = 6; i < data.length; i += 32) {
			data[i] = 0x3C;
		}
		File fileSent = new File(manager.getVoiceSavePath(sent.getMessageId()));
		fileSent.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(fileSent)) {
			out.write(data);
		}
		List<String> listEvent = Collections.synchronizedList(new ArrayList<String>());
		manager.addOnVoiceUploadListener(sent.getMessageId(), (strId, bSuccess) -> listEvent.add("uploaded " + bSuccess));
		manager.requestUploadVoice(sent);
		await(() -> listEvent.contains("uploaded true"));
		assertTrue(sent.getMessage().startsWith("http://"));

		// The friend's copy of the message, with only the URL, tapped.
		ChatContent received = voice(strUserId, false);
		received.setMessage(sent.getMessage());
		manager.addOnVoiceDownloadListener(received.getMessageId(), (strId, bSuccess) -> listEvent.add("downloaded " + bSuccess));
		assertFalse(manager.requestDownloadVoice(received));
		await(() -> listEvent.contains("downloaded true"));
		assertTrue(manager.isVoiceExists(received.getMessageId()));
		assertArrayEquals(data, Files.readAllBytes(new File(manager.getVoiceSavePath(received.getMessageId())).toPath()));
		assertTrue(manager.requestDownloadVoice(received));

		// Voice "v1" fails while playing; the file of "v3" can't be opened.
		DataSource sourceError = DataSource.toDataSource(manager.getVoiceSavePath("v1"));
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
			if (dataSource.equals(sourceError)) {
				info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			}
			return info;
		});
		ShadowMediaPlayer.addException(DataSource.toDataSource(manager.getVoiceSavePath("v3")), new FileNotFoundException());
		Map<String, String> mapName = new HashMap<String, String>();
		mapName.put(received.getMessageId(), "received");
		mapName.put(sent.getMessageId(), "sent");
		VoicePlayManager voicePlayManager = VoicePlayManager.getInstance();
		listEvent.clear();
		voicePlayManager.addOnVoicePlayListener(new VoicePlayManager.OnVoicePlayListener() {
			@Override
			public void onPlayed(String strMessageId, boolean bSuccess) {
				listEvent.add("played " + mapName.getOrDefault(strMessageId, strMessageId) + (bSuccess ? "" : " failed"));
			}

			@Override
			public void onStoped(String strMessageId) {
			}

			@Override
			public void onCompletioned(String strMessageId) {
				listEvent.add("completed " + mapName.getOrDefault(strMessageId, strMessageId));
			}

			@Override
			public void onError(String strMessageId) {
				listEvent.add("error " + strMessageId);
			}
		});
		voicePlayManager.setPlayAuto(true);
		voicePlayManager.createPlayList(strUserId);
		voicePlayManager.addToPlayList(strUserId, received);
		await(() -> listEvent.size() >= 1);
		assertEquals("[played received]", listEvent.toString());
		// Queued behind the one playing.
		voicePlayManager.addToPlayList(strUserId, sent);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals("[played received]", listEvent.toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		await(() -> listEvent.size() >= 3);
		assertEquals("[played received, completed received, played sent]", listEvent.toString());
		assertTrue(received.isPlayed());

		// A voice that fails while playing ends once and the next in the list plays; one that can't
		// be prepared is reported under its own id.
		await(() -> listEvent.size() >= 4);
		listEvent.clear();
		voicePlayManager.addToPlayList(strUserId, voice(strUserId, "v1"));
		await(() -> listEvent.size() >= 1);
		voicePlayManager.addToPlayList(strUserId, voice(strUserId, "v2"));
		voicePlayManager.addToPlayList(strUserId, voice(strUserId, "v3"));
		await(() -> listEvent.size() >= 5);
		assertEquals("[played v1, error v1, played v2, completed v2, played v3 failed]", listEvent.toString());

		// Closed with a play list open: the audio focus it holds is given up.
		AudioManager audioManager = (AudioManager) ChatApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
		voicePlayManager.close();
		assertSame(shadowOf(audioManager).getLastAudioFocusRequest().listener, shadowOf(audioManager).getLastAbandonedAudioFocusListener());
	}

	private static ChatContent voice(String strUserId, String strMessageId) {
		ChatContent chatContent = ChatContentManager.createChatContent(ChatContentManager.CHATCONTENT_RECORD, strMessageId);
		chatContent.setUserId(strUserId);
		return chatContent;
	}

	private static ChatContent voice(String strUserId, boolean bFromSelf) {
		ChatContent chatContent = ChatContentManager.createRecordChatContent("1");
		chatContent.setUserId(strUserId);
		chatContent.setFromType(0);
		chatContent.setFromSelf(bFromSelf);
		chatContent.setSendTime(System.currentTimeMillis());
		return chatContent;
	}
}
