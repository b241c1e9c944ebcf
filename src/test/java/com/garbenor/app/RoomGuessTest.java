/*
 * Checks that a guess reaches the other side in each direction inside a programme room. The app
 * first enters a fresh room. A second member then joins that room and sends a support guess, which
 * the app must decode into that member's Guess. Next the app stores a score guess of its own and
 * sends it, and the second member must receive it. The entry has to finish first, because the room
 * id the second member joins is read from SparkSystem after entry.
 */
package com.garbenor.app;

import static com.garbenor.app.OtherUser.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garbenor.app.chatcontent.ChatContent;
import com.garbenor.app.chatcontent.ChatContentManager;
import com.garbenor.app.guess.Guess;
import com.garbenor.app.guess.GuessManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The room guess (job: support a team / guess the score) between the app's user and another member
 * (OtherUser) in a programme room on prosody.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomGuessTest {

	/**
	 * Created partway through the test and kept in a field, so tearDown can stop it even when an
	 * assertion fails after it exists.
	 */
	private OtherUser mOther;

	@After
	public void tearDown() {
		if (mOther != null) {
			mOther.stop();
		}
	}

	// The room's guess page: the user's support/score is stored and sent to the room as a guess
	// message (ChatRoomActivity's setsupport/setscore links); another member's guess message is
	// decoded into that member's guess (the badges beside their name).
	@Test
	public void guessesInAProgrammeRoomReachTheOtherMember() {
		ChatApplication application = ChatApplication.getInstance();
		await(application::isConnectionSuccess);
		// A random id from 100000 to 1099999 makes it unlikely that this room is shared with an
		// earlier run.
		int nProgramId = 100000 + new Random().nextInt(1000000);
		List<String> listEntered = new ArrayList<String>();
		// Success and full are joined into one string, so a single assertion checks both: "true
		// false" means entered and not full.
		TVProgramManager.getInstance().addOnEnterChatRoomListener((bSuccess, bFull) -> listEntered.add(bSuccess + " " + bFull));
		TVProgramManager.getInstance().requestEnterChatRoomRandom(nProgramId);
		await(() -> !listEntered.isEmpty());
		assertEquals("true false", listEntered.get(0));
		String strRoomId = SparkSystem.getInstance().getRoomIdJoined();

		mOther = new OtherUser();
		String strOtherId = mOther.mId;
		SparkSystem sparkSystemOther = mOther.mSparkSystem;
		// run returns whether the join succeeded, so the join is complete before the guess is
		// sent.
		assertTrue(mOther.run(sparkSystemOther.new JoinRoomTask(strRoomId, nProgramId)));
		sparkSystemOther.requestStartReceiveGroupChatContent();

		// Text "1#阿森纳" with sub type 3 decodes below into type 1, support "阿森纳" (the part after
		// '#') and no score.
		ChatContent support = ChatContentManager.createGuessChatContent("1#阿森纳", 3);
		support.setRoomId(strRoomId);
		support.setFromType(1);
		sparkSystemOther.requestTask(sparkSystemOther.new SendTask(support));
		// Polled because the guess arrives through the server asynchronously.
		await(() -> GuessManager.getInstance().getUserGuess(strOtherId) != null);
		Guess guessOther = GuessManager.getInstance().getUserGuess(strOtherId);
		assertEquals(1, guessOther.getType());
		assertEquals("阿森纳", guessOther.getSupport());
		assertEquals(null, guessOther.getScore());

		GuessManager guessManager = GuessManager.getInstance();
		Guess guess = guessManager.getOrBuildGuess(nProgramId);
		guessManager.updateGuessScore(guess, "2:1");
		ChatContent score = ChatContentManager.createGuessChatContent("2:1", 4);
		score.setUserName(UserInfoManager.getInstance().getJoinNickname());
		score.setRoomId(strRoomId);
		score.setFromType(1);
		ChatContentManager.getInstance().requestSendChatContent(score);
		assertEquals(4, ChatContentManager.parseSubType(mOther.awaitReceived("2:1").getMessageId()));
		assertEquals("2:1", ChatStorage.getInstance().readGuess(nProgramId).getScore());
	}
}
