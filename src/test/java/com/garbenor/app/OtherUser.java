/*
 * Gives tests a second IM client. The constructor waits for the app's own connection, then starts
 * a SparkSystem with a random SHA-1 id. It records every received message and contact change in
 * synchronized lists, so tests can read them while the SparkSystem callbacks write. The static
 * await is the polling loop all tests share. It advances the Robolectric main looper in 50 ms
 * steps so delayed posts fire, and sleeps between checks so background threads get real time.
 */
package com.garbenor.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garbenor.app.chatcontent.ChatContent;
import com.garbenor.app.contact.Contact;
import com.garbenor.app.utils.Encrypter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Test support: a second user with its own SparkSystem on prosody, as another phone would have, and
 * the main-looper wait the tests share.
 */
public class OtherUser {

	/**
	 * Hashing a random UUID gives each instance a distinct id.
	 */
	public final String mId = Encrypter.encryptBySHA1(UUID.randomUUID().toString());
	public final SparkSystem mSparkSystem = new SparkSystem();
	public final List<ChatContent> mListReceived = Collections.synchronizedList(new ArrayList<ChatContent>());
	public final List<Contact> mListContact = Collections.synchronizedList(new ArrayList<Contact>());
	/**
	 * Read by the await loop. volatile makes a write from a callback thread visible to it.
	 */
	private volatile boolean mConnected;

	public OtherUser() {
		ChatApplication application = ChatApplication.getInstance();
		await(application::isConnectionSuccess);
		mSparkSystem.setLoginInfo(mId, "secret");
		mSparkSystem.setOnChatContentListener(new SparkSystem.OnChatContentListener() {
			@Override
			public void onSended(ChatContent content) {
			}

			@Override
			public void onReceived(ChatContent content) {
				mListReceived.add(content);
			}
		});
		mSparkSystem.setOnContactListener(new SparkSystem.OnContactListener() {
			@Override
			public void onContactUpdated(List<Contact> listContact) {
				// remove then add keeps one entry per equal contact, holding the newest data.
				for (Contact contact : listContact) {
					mListContact.remove(contact);
					mListContact.add(contact);
				}
			}

			@Override
			public void onContactDeleted(List<String> listId) {
				for (String strId : listId) {
					// Removal uses a Contact built from the id alone, with nulls everywhere else.
					mListContact.remove(new Contact(strId, null, null, null, false, null));
				}
			}

			@Override
			public void onContactAdded(List<Contact> listContact) {
				// Added contacts are handled the same way as updated ones.
				onContactUpdated(listContact);
			}
		});
		mSparkSystem.setOnSparkSystemListener(new SparkSystem.OnSparkSystemListener() {
			@Override
			public void onRegistered() {
			}

			@Override
			public void onReConnected(boolean success) {
			}

			@Override
			public void onConnected(boolean success) {
				mConnected = success;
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
		mSparkSystem.start();
		// A failed connection leaves mConnected false, and await then fails on timeout.
		await(() -> mConnected);
	}

	/** Runs a task of this user's SparkSystem and waits for it to finish; its mSuccess is returned. */
	public boolean run(SparkSystem.SparkTask task) {
		boolean[] finished = new boolean[1];
		// The listener only marks completion. The result is read afterwards from the task's
		// mSuccess.
		task.setOnSparkTaskListener(t -> finished[0] = true);
		mSparkSystem.requestTask(task);
		await(() -> finished[0]);
		return task.mSuccess;
	}

	public boolean hasContact(String strId) {
		return mListContact.contains(new Contact(strId, null, null, null, false, null));
	}

	public Contact getContact(String strId) {
		// Iterating a synchronizedList requires holding its lock, or a callback could change it
		// mid-loop.
		synchronized (mListContact) {
			for (Contact contact : mListContact) {
				if (contact.getEntityId().equals(strId)) {
					return contact;
				}
			}
		}
		return null;
	}

	/** What this user received with this text, waiting for it. */
	public ChatContent awaitReceived(String strMessage) {
		return awaitContent(mListReceived, strMessage);
	}

	public void stop() {
		mSparkSystem.stop();
	}

	public static ChatContent awaitContent(List<ChatContent> list, String strMessage) {
		ChatContent[] found = new ChatContent[1];
		// The lambda stores the match as it polls, so the content found is returned without a
		// second search.
		await(() -> (found[0] = find(list, strMessage)) != null);
		return found[0];
	}

	public static ChatContent find(List<ChatContent> list, String strMessage) {
		// Held for the whole loop, for the same reason as in getContact.
		synchronized (list) {
			for (ChatContent content : list) {
				if (strMessage.equals(content.getMessage())) {
					return content;
				}
			}
		}
		return null;
	}

	/** Runs the main looper, its clock too (the bulletin is asked 1 s after a join), until the condition holds. */
	public static void await(BooleanSupplier condition) {
		// Up to 300 rounds, each advancing the looper 50 ms and sleeping 50 ms. That gives about
		// 15 s of looper time and 15 s of real time before it fails.
		for (int i = 0; i < 300; i++) {
			// idleFor also moves the looper's clock, so posts delayed by up to 50 ms run in this
			// round.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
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
