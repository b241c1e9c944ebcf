/*
 * Plays out an account conflict end to end. The app logs in with a profile, then an OtherUser is
 * given the same IM id and password. The test follows the logout prompt shown over the screen in
 * front to LoginActivity and logs back in. Finally it checks the fallback path that assigns a new
 * anonymous id. mOther holds the second connection and is stopped after the test.
 */
package com.garbenor.app;

import static com.garbenor.app.OtherUser.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.garbenor.activity.AboutActivity;
import com.garbenor.activity.LoginActivity;
import com.garbenor.activity.MainTabActivity;
import com.garbenor.activity.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A second login of the same account (OtherUser logging in with the app's IM account): ChatApplication's
 * conflict handling and the screen in front.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatApplicationTest {

	/**
	 * Stays null until the test creates it.
	 */
	private OtherUser mOther;

	@After
	public void tearDown() {
		// The null check covers a test that fails before the second user exists.
		if (mOther != null) {
			mOther.stop();
		}
	}

	// The same account logged in elsewhere: the login is dropped and the screen in front asks the
	// user to log in again (forced login with the last account), which works at once.
	@Test
	public void secondLoginOfTheAccountForcesARelogin() {
		ChatApplication application = ChatApplication.getInstance();
		await(application::isConnectionSuccess);
		// An account with a profile: the login's profile load has a nickname and an avatar to load.
		TVProgramManagerTest.logInWithProfile();
		// The account is read before the conflict, to compare with the email extra LoginActivity
		// receives.
		String strEmail = LoginManager.getInstance().getAccount();
		// AboutActivity is the screen in front that gets the prompt and starts LoginActivity.
		ActivityController<AboutActivity> controller = Robolectric.buildActivity(AboutActivity.class).setup();

		String strId = UserInfoManager.getInstance().getUserInfoLocalId();
		mOther = new OtherUser();
		// Gives the second client the app's own IM id and stored password. The wait below holds
		// until the app reacts with a dialog.
		mOther.mSparkSystem.setLoginInfo(strId, UserInfoManager.getLoginPassword(application, strId));
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The app's login is already dropped by the time the dialog shows.
		assertFalse(LoginManager.getInstance().isLogined());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(application.getString(R.string.prompt_logout), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs what the button click posted, including the start of
		// LoginActivity.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(strEmail, intent.getStringExtra("email"));
		assertTrue(intent.getBooleanExtra("forcelogin", false));

		// Logging back in there loads the profile at the first try and returns to the main tabs.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		((EditText) login.findViewById(R.id.editTextPassword)).setText("secret1");
		login.findViewById(R.id.buttonLogin).performClick();
		// The login runs off the main thread, so await keeps the looper running until the screen
		// finishes.
		await(login::isFinishing);
		assertEquals(MainTabActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// Logging back in restores the original IM id, not a new one.
		assertEquals(strId, UserInfoManager.getInstance().getUserInfoLocalId());

		// Backing out of the forced login (MainTabActivity), with no IM password kept as the conflict
		// left it: a new anonymous IM id, with a password of its own.
		UserInfoManager.getInstance().clearLoginInfo(application);
		// With the stored login info cleared first, the default conflict path has no password to
		// reuse and must create a new identity.
		application.processConflictDefault();
		String strNewId = UserInfoManager.getInstance().getUserInfoLocalId();
		assertNotEquals(strId, strNewId);
		// The new password must differ from the first 8 characters of the new id.
		assertNotEquals(strNewId.substring(0, 8), UserInfoManager.getLoginPassword(application, strNewId));
	}
}
