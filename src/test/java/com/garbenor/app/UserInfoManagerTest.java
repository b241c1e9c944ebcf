package com.garbenor.app;

import static com.garbenor.app.OtherUser.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.widget.EditText;

import com.garbenor.activity.EditUserInfoActivity;
import com.garbenor.activity.R;
import com.garbenor.api.UserInfo;
import com.garbenor.api.UserInfoExpand;
import com.garbenor.app.utils.FixedSizeHashMap;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Own nickname/avatar and profile details (vCard on prosody), another user's profile and flowers
 * (HTTP stand-in stubs/ApiServer.java).
 */
@RunWith(RobolectricTestRunner.class)
public class UserInfoManagerTest {

	private UserInfoManager mUserInfoManager;
	private OtherUser mOther;
	private final AtomicReference<String> mResult = new AtomicReference<String>();
	private final UserInfoManager.UserInfoObserver mObserver = new UserInfoManager.UserInfoObserver() {
		@Override
		public void onUserInfoChanged(UserInfo userInfo) {
			mResult.set("changed " + userInfo.getNickName());
		}

		@Override
		public void onUpdateFailed(boolean bSaveVCard) {
			mResult.set("failed " + bSaveVCard);
		}
	};

	@Before
	public void setUp() {
		ChatApplication.getInstance();
		mUserInfoManager = UserInfoManager.getInstance();
		mOther = new OtherUser();
		mUserInfoManager.addUserInfoObserver(mObserver);
	}

	@After
	public void tearDown() {
		mUserInfoManager.removeUserInfoObserver(mObserver);
		mOther.stop();
	}

	// Job 9: the built-in avatars' cache lists a key put again once, so it keeps its full count.
	@Test
	public void avatarCacheKeepsItsSizeWhenAKeyIsPutAgain() {
		FixedSizeHashMap<String, Integer> map = new FixedSizeHashMap<String, Integer>(2);
		map.put("a", 1);
		map.put("a", 2);
		map.put("b", 3);
		assertEquals(2, map.size());
	}

	// Job 9: a built-in avatar is saved as its public address; another login reads it back.
	@Test
	public void nicknameAndBuiltInAvatarReachOthersAndComeBackOnLogin() {
		String strLocalId = mUserInfoManager.getUserInfoLocalId();
		String strAvatar = mUserInfoManager.getInternalAvatarFilenames()[0];
		mUserInfoManager.updateUserInfo("阿甲", strAvatar);
		assertEquals("changed 阿甲", awaitResult());
		assertTrue(mUserInfoManager.hasLocalUserInfo());

		SparkSystem.VCardLoadTask task = mOther.mSparkSystem.new VCardLoadTask(strLocalId);
		assertTrue(mOther.run(task));
		assertEquals("阿甲", task.mNickname);

		// As after logging in on another phone: nothing kept here, the vCard brings it back.
		mUserInfoManager.clearLoginInfo(ChatApplication.getInstance());
		assertFalse(mUserInfoManager.hasLocalUserInfo());
		assertEquals(Boolean.TRUE, reloadFromServer());
		assertEquals("阿甲", mUserInfoManager.getUserInfoLocal().getNickName());
		assertEquals(strAvatar, mUserInfoManager.getLocalAvatarFileName());
		assertTrue(mUserInfoManager.hasLocalUserInfo());
	}

	// Job 9: the nickname field takes accented letters and Chinese, and keeps an emoji out.
	@Test
	public void nicknameFieldTakesAccentsAndChineseButNoEmoji() {
		EditUserInfoActivity activity = Robolectric.buildActivity(EditUserInfoActivity.class).setup().get();
		EditText editText = (EditText) activity.findViewById(R.id.editTextNickname);
		editText.getText().clear();
		editText.getText().append("José球迷");
		editText.getText().append("\uD83D\uDE00");
		assertEquals("José球迷", editText.getText().toString());
	}

	// Job 9: a custom avatar goes up to the file server, and comes down again on another login.
	@Test
	public void customAvatarIsUploadedAndDownloadedOnLogin() {
		mUserInfoManager.updateUserInfo("阿乙", Bitmap.createBitmap(UserInfoManager.AVATAR_SAVE_SIZE,
				UserInfoManager.AVATAR_SAVE_SIZE, Bitmap.Config.ARGB_8888));
		assertEquals("changed 阿乙", awaitResult());
		assertNull(mUserInfoManager.getLocalAvatarFileName());
		assertTrue(mUserInfoManager.getUploadAvatarUrl().contains("/files/"));

		mUserInfoManager.clearLoginInfo(ChatApplication.getInstance());
		assertEquals(Boolean.TRUE, reloadFromServer());
		assertEquals("阿乙", mUserInfoManager.getUserInfoLocal().getNickName());
		assertNotNull(mUserInfoManager.getLocalUserBitmap());
	}

	// Job 47: details saved to the vCard, kept locally and seen by others; the nickname stays.
	@Test
	public void profileDetailsAreSavedAndSeenByOthers() {
		String strLocalId = mUserInfoManager.getUserInfoLocalId();
		mUserInfoManager.updateUserInfo("阿丙", mUserInfoManager.getInternalAvatarFilenames()[0]);
		awaitResult();
		AtomicReference<String> result = new AtomicReference<String>();
		mUserInfoManager.setOnUserInfoExpandUpdateListener((bSuccess, bServerFailed) -> result.set(bSuccess + " " + bServerFailed));

		mUserInfoManager.updateSex("女");
		await(() -> result.get() != null);
		assertEquals("true false", result.getAndSet(null));
		mUserInfoManager.updateDeclaration("冠军属于我们");
		await(() -> result.get() != null);
		assertEquals("true false", result.getAndSet(null));
		UserInfoExpand expandLocal = mUserInfoManager.getUserInfoExpandLocal();
		assertEquals("女", expandLocal.getSexDec());
		assertEquals("冠军属于我们", expandLocal.getDeclaration());

		SparkSystem.VCardLoadTask task = mOther.mSparkSystem.new VCardLoadTask(strLocalId);
		task.mForceLoad = true;
		assertTrue(mOther.run(task));
		assertEquals("阿丙", task.mNickname);
		UserInfoExpand expand = mOther.mSparkSystem.getUserInfoExpand(strLocalId);
		assertEquals("女", expand.getSexDec());
		assertEquals("冠军属于我们", expand.getDeclaration());
	}

	// Jobs 30 and 46: another user's profile comes from the vCard, flowers from queryflower.
	@Test
	public void anotherUsersProfileAndFlowerCount() {
		UserInfo userInfo = new UserInfo(mOther.mId);
		userInfo.setNickName("阿丁");
		UserInfoExpand expandSaved = new UserInfoExpand();
		expandSaved.setLoveTeam("国安");
		assertTrue(mOther.run(mOther.mSparkSystem.new VCardSaveTask(userInfo, expandSaved, null)));

		AtomicReference<String> result = new AtomicReference<String>();
		UserInfoManager.OnRequestUserInfoExpandListener listener = (bSuccess, expand, strNickname) ->
				result.set(bSuccess + " " + strNickname + " " + expand.getLoveTeam());
		mUserInfoManager.addOnRequestUserInfoExpandListener(listener);
		mUserInfoManager.requestUserInfoExpand(mOther.mId, true);
		await(() -> result.get() != null);
		mUserInfoManager.removeOnRequestUserInfoExpandListener(listener);
		assertEquals("true 阿丁 国安", result.get());
		assertEquals("阿丁", mUserInfoManager.requestUserInfo(mOther.mId).getNickName());

		mUserInfoManager.requestFlowerCount(mOther.mId, (bSuccess, strUserId, nFlowerCount) ->
				mResult.set(bSuccess + " " + strUserId + " " + nFlowerCount));
		assertEquals("true " + mOther.mId + " 0", awaitResult());
		assertEquals(-1, mUserInfoManager.getFlowerCountLocal());
		mUserInfoManager.requestFlowerCount(mUserInfoManager.getUserInfoLocalId(), (bSuccess, strUserId, nFlowerCount) ->
				mResult.set("local " + bSuccess));
		assertEquals("local true", awaitResult());
		assertEquals(0, mUserInfoManager.getFlowerCountLocal());
	}

	private Boolean reloadFromServer() {
		AtomicReference<Boolean> loaded = new AtomicReference<Boolean>();
		mUserInfoManager.requestUserInfoLocalFromServer(loaded::set);
		await(() -> loaded.get() != null);
		return loaded.get();
	}

	private String awaitResult() {
		await(() -> mResult.get() != null);
		return mResult.getAndSet(null);
	}
}
