/*
 * Exercises LoginManager's register, login and reset calls against the HTTP server the app's host
 * names resolve to. Each call reports through a listener that writes a tagged string such as
 * "login true" into mResult. await runs the main looper until that string is set, then clears it
 * so the next request starts from null. Every account uses a fresh e-mail address built from the
 * nanosecond clock, so repeated runs don't collide.
 */
package com.garbenor.app;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.garbenor.activity.MoreActivity;
import com.garbenor.activity.R;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Register, log in and reset through LoginManager against the HTTP stand-in (stubs/ApiServer.java,
 * started by stubs/start; the app's host names reach it through stubs/hosts).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginManagerTest {

	private ChatApplication mApplication;
	private LoginManager mLoginManager;
	/**
	 * One shared slot that holds a single pending report. A second report arriving before await
	 * reads the first would overwrite it.
	 */
	private final AtomicReference<String> mResult = new AtomicReference<String>();
	private final LoginManager.OnLoginListener mOnLoginListener = new LoginManager.OnLoginListener() {
		@Override
		public void onLogined(boolean bSuccess) {
			mResult.set("login " + bSuccess);
		}

		@Override
		public void onRegistered(boolean bSuccess) {
			mResult.set("register " + bSuccess);
		}
	};

	@Before
	public void setUp() {
		mApplication = ChatApplication.getInstance();
		mLoginManager = LoginManager.getInstance();
		// Registered on the singleton here and removed in tearDown, so the listener never outlives
		// the test.
		mLoginManager.addOnLoginListener(mOnLoginListener);
	}

	@After
	public void tearDown() {
		mLoginManager.removeOnLoginListener(mOnLoginListener);
	}

	// One test: ToastManager drops a toast that repeats the last one within 2 s, across tests too.
	@Test
	public void registerLogInAndReset() {
		String strEmail = newEmail();
		String strId = UserInfoManager.getInstance().getUserInfoLocalId();
		// Captured before any login, so the test can later check that a login restores this exact
		// password.
		String strIMPassword = UserInfoManager.getLoginPassword(mApplication, strId);

		mLoginManager.requestRegister(strEmail, "secret1");
		assertEquals("register true", await());
		assertEquals(strEmail, mLoginManager.getAccount());
		// Registering the same address again must fail and toast that the email is in use.
		mLoginManager.requestRegister(strEmail, "secret1");
		assertEquals("register false", await());
		assertToast(R.string.prompt_email_used);

		mLoginManager.requestLogin(newEmail(), "secret1");
		assertEquals("login false", await());
		assertToast(R.string.email_not_exist);
		mLoginManager.requestLogin(strEmail, "wrong");
		assertEquals("login false", await());
		assertToast(R.string.password_wrong);
		// As on another phone: the IM password kept here is gone, the login brings it back (DES).
		UserInfoManager.saveLoginInfo(mApplication, strId, "other");
		mLoginManager.requestLogin(strEmail, "secret1");
		assertEquals("login true", await());
		// The successful login has put the original IM password back in place.
		assertEquals(strIMPassword, UserInfoManager.getLoginPassword(mApplication, strId));

		// The reset listener writes into the same mResult, so the same await serves it.
		LoginManager.OnResetPasswordListener listener = new LoginManager.OnResetPasswordListener() {
			@Override
			public void onReseted(boolean bSuccess) {
				mResult.set("reset " + bSuccess);
			}
		};
		mLoginManager.requestResetPassword(strEmail, listener);
		assertEquals("reset true", await());
		mLoginManager.requestResetPassword(newEmail(), listener);
		assertEquals("reset false", await());
		assertToast(R.string.email_not_exist);
	}

	// The More tab's flower count is the account's own: after a login to an account that got a
	// flower, not the count of the account before it.
	@Test
	public void moreTabShowsTheFlowerCountOfTheAccountLoggedIn() {
		String strEmail = newEmail();
		// The first account's id is kept, then a second account is registered. The second account
		// is the one logged in when the first receives a flower.
		mLoginManager.requestRegister(strEmail, "secret1");
		assertEquals("register true", await());
		String strId = UserInfoManager.getInstance().getUserInfoLocalId();
		mLoginManager.requestRegister(newEmail(), "secret1");
		assertEquals("register true", await());
		mApplication.sendFlower(strId, 3, "1-3");
		String strCount = null;
		// The count may lag behind sendFlower, so it is asked up to 20 times until it reads "1".
		// Each round waits for its callback.
		for (int i = 0; i < 20 && !"1".equals(strCount); i++) {
			UserInfoManager.getInstance().requestFlowerCount(strId, (bSuccess, strUserId, nFlowerCount) -> mResult.set(String.valueOf(nFlowerCount)));
			strCount = await();
		}
		assertEquals("1", strCount);

		ActivityController<MoreActivity> controller = Robolectric.buildActivity(MoreActivity.class).setup();
		TextView textViewFlowerCount = (TextView) controller.get().findViewById(R.id.textViewFlowerCount);
		// While the second account is logged in, the tab shows that account's count of zero.
		OtherUser.await(() -> "0朵".equals(textViewFlowerCount.getText().toString()));
		// The screen is paused during the login and resumed after it, so the count shown after
		// resume must come from the account now logged in.
		controller.pause();
		mLoginManager.requestLogin(strEmail, "secret1");
		assertEquals("login true", await());
		controller.resume();
		OtherUser.await(() -> "1朵".equals(textViewFlowerCount.getText().toString()));
	}

	private static String newEmail() {
		// The nanosecond clock makes each address unique within and across runs.
		return "fan" + System.nanoTime() + "@mail.example";
	}

	// Waits for a listener to report (the request runs on Requester's threads).
	private String await() {
		OtherUser.await(() -> mResult.get() != null);
		// getAndSet(null) returns the report and empties the slot in one step.
		return mResult.getAndSet(null);
	}

	private void assertToast(int nResId) {
		assertEquals(mApplication.getString(nResId), ShadowToast.getTextOfLatestToast());
	}
}
