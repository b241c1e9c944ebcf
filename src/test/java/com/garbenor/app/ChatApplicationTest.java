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

import com.garbenor.activity.AboutActivity;
import com.garbenor.activity.LoginActivity;
import com.garbenor.activity.R;

import java.util.concurrent.atomic.AtomicBoolean;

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

	private OtherUser mOther;

	@After
	public void tearDown() {
		if (mOther != null) {
			mOther.stop();
		}
	}

	// The same account logged in elsewhere: the login is dropped and the screen in front asks the
	// user to log in again (forced login with the last account).
	@Test
	public void secondLoginOfTheAccountForcesARelogin() {
		ChatApplication application = ChatApplication.getInstance();
		await(application::isConnectionSuccess);
		String strEmail = "fan" + System.nanoTime() + "@mail.example";
		AtomicBoolean registered = new AtomicBoolean();
		LoginManager.OnLoginListener listener = new LoginManager.OnLoginListener() {
			@Override
			public void onLogined(boolean bSuccess) {
			}

			@Override
			public void onRegistered(boolean bSuccess) {
				registered.set(bSuccess);
			}
		};
		LoginManager.getInstance().addOnLoginListener(listener);
		LoginManager.getInstance().requestRegister(strEmail, "secret1");
		await(registered::get);
		LoginManager.getInstance().removeOnLoginListener(listener);
		ActivityController<AboutActivity> controller = Robolectric.buildActivity(AboutActivity.class).setup();

		String strId = UserInfoManager.getInstance().getUserInfoLocalId();
		mOther = new OtherUser();
		mOther.mSparkSystem.setLoginInfo(strId, UserInfoManager.getLoginPassword(application, strId));
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertFalse(LoginManager.getInstance().isLogined());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(application.getString(R.string.prompt_logout), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(strEmail, intent.getStringExtra("email"));
		assertTrue(intent.getBooleanExtra("forcelogin", false));

		// Backing out of the forced login (MainTabActivity): a new anonymous IM id.
		application.processConflictDefault();
		assertNotEquals(strId, UserInfoManager.getInstance().getUserInfoLocalId());
	}
}
