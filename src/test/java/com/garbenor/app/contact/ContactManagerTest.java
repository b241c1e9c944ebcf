package com.garbenor.app.contact;

import static com.garbenor.app.OtherUser.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garbenor.activity.R;
import com.garbenor.app.ChatApplication;
import com.garbenor.app.OtherUser;
import com.garbenor.app.SparkSystem;
import com.garbenor.app.UserInfoManager;
import com.garbenor.app.chatcontent.ChatContent;
import com.garbenor.app.chatcontent.ChatContentManager;
import com.garbenor.app.chatrecord.ChatRecordManager;
import com.garbenor.download.DownloadManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Friends, shielding and groups through ContactManager / ChatApplication, with a second user
 * (OtherUser) on prosody; the e-mail search goes to the HTTP stand-in (stubs/ApiServer.java).
 */
@RunWith(RobolectricTestRunner.class)
public class ContactManagerTest {

	private ChatApplication mApplication;
	private ContactManager mContactManager;
	private String mLocalId;
	private OtherUser mOther;
	private final AtomicReference<String> mResult = new AtomicReference<String>();

	@Before
	public void setUp() {
		mApplication = ChatApplication.getInstance();
		mContactManager = ContactManager.getInstance();
		mLocalId = UserInfoManager.getInstance().getUserInfoLocalId();
		mOther = new OtherUser();
	}

	@After
	public void tearDown() {
		mOther.stop();
	}

	// Jobs 29 and 31: found by e-mail, added (both ways), deleted with its chat record.
	@Test
	public void searchAddAndDeleteFriend() {
		mContactManager.requestSearchUser("nobody" + System.nanoTime() + "@mail.example",
				(bSuccess, strUserName) -> mResult.set(bSuccess + " " + strUserName));
		assertEquals("false null", awaitResult());
		assertEquals(mApplication.getString(R.string.email_not_exist), ShadowToast.getTextOfLatestToast());

		String strEmail = "friend" + System.nanoTime() + "@mail.example";
		DownloadManager.getInstance().doGet("http://api.chatservice.example/index.php?fun=register&user=" + strEmail
				+ "&pwd=e10adc3949ba59abbe56e057f20f883e&imusername=" + mOther.mId + "&impwd=secret");
		mContactManager.requestSearchUser(strEmail, (bSuccess, strUserName) -> mResult.set(bSuccess + " " + strUserName));
		assertEquals("true " + mOther.mId, awaitResult());

		mContactManager.requestAddContact(mOther.mId, "阿戊", bSuccess -> mResult.set("added " + bSuccess));
		assertEquals("added true", awaitResult());
		assertEquals(mApplication.getString(R.string.prompt_addcontact_success), ShadowToast.getTextOfLatestToast());
		await(() -> mContactManager.isContact(mOther.mId) && mOther.hasContact(mLocalId));

		mOther.mSparkSystem.requestTask(mOther.mSparkSystem.new SendTask(text("在吗", mLocalId, 0)));
		await(() -> ChatRecordManager.getInstance().getUnreadMessageCount(mOther.mId) > 0);

		mContactManager.requestDeleteContact(mOther.mId, bSuccess -> mResult.set("deleted " + bSuccess));
		assertEquals("deleted true", awaitResult());
		assertEquals(mApplication.getString(R.string.prompt_deletecontact_success), ShadowToast.getTextOfLatestToast());
		assertEquals(0, ChatRecordManager.getInstance().getUnreadMessageCount(mOther.mId));
		await(() -> !mContactManager.isContact(mOther.mId) && !mOther.hasContact(mLocalId));
	}

	// Jobs 32 and 49: a shielded user is listed and its messages are dropped until unshielded.
	@Test
	public void shieldedUserIsListedAndSilenced() {
		List<ChatContent> listReceived = listenTo(mOther.mId);
		mApplication.updateUserShield(mOther.mId, true);
		assertTrue(mApplication.isUserShield(mOther.mId));
		assertEquals(mOther.mId, mApplication.getAllShieldUser().get(0).getId());
		assertTrue(mOther.run(mOther.mSparkSystem.new SendTask(text("屏蔽中", mLocalId, 0))));
		// Dropped messages leave no trace: give it time to arrive before unshielding.
		long lEnd = System.currentTimeMillis() + 1500;
		await(() -> System.currentTimeMillis() > lEnd);

		mApplication.updateUserShield(mOther.mId, false);
		assertTrue(mApplication.getAllShieldUser().isEmpty());
		mOther.mSparkSystem.requestTask(mOther.mSparkSystem.new SendTask(text("解除了", mLocalId, 0)));
		OtherUser.awaitContent(listReceived, "解除了");
		assertNull(OtherUser.find(listReceived, "屏蔽中"));
	}

	// Jobs 34, 35, 37 and 38: the creator is admin, members chat, the name and membership change on both sides.
	@Test
	public void createGroupChatRenameAndRemoveMember() {
		String strGroupId = createGroupWithOther("阿己的群");
		Contact group = mContactManager.getContact(strGroupId);
		assertTrue(group.isGroup());
		assertEquals("阿己的群", group.getEntityName());
		assertTrue(group.isAdmin(mLocalId));
		assertEquals(Contact.ROLE_NORMAL, group.getMember(mOther.mId).getRole());

		List<ChatContent> listReceived = listenTo(strGroupId);
		ChatContentManager.getInstance().requestSendChatContent(text("大家好", strGroupId, 2));
		ChatContent received = mOther.awaitReceived("大家好");
		assertEquals(mLocalId, received.getUserId());
		assertEquals(2, received.getFromType());
		assertEquals(strGroupId, received.getRoomId());
		mOther.mSparkSystem.requestTask(mOther.mSparkSystem.new SendTask(text("你好", strGroupId, 2)));
		assertEquals(mOther.mId, OtherUser.awaitContent(listReceived, "你好").getUserId());

		mContactManager.requestChangeGroupName(strGroupId, "新名字", (bSuccess, strNewName) -> mResult.set(bSuccess + " " + strNewName));
		assertEquals("true 新名字", awaitResult());
		assertEquals("新名字", mContactManager.getContact(strGroupId).getEntityName());
		await(() -> "新名字".equals(mOther.getContact(strGroupId).getEntityName()));

		mContactManager.requestDeleteGroupMember(strGroupId, Collections.singletonList(mOther.mId),
				bSuccess -> mResult.set("removed " + bSuccess));
		assertEquals("removed true", awaitResult());
		await(() -> !mOther.hasContact(strGroupId)
				&& mContactManager.getContact(strGroupId).getMember(mOther.mId) == null);
	}

	// Job 40: a member quits (the creator drops it), the admin deletes (members lose the group).
	@Test
	public void quitAndDeleteGroup() {
		SparkSystem.CreateGroupTask task = mOther.mSparkSystem.new CreateGroupTask("阿庚的群", Collections.singletonList(mLocalId));
		assertTrue(mOther.run(task));
		String strQuitId = task.mGroupId;
		await(() -> mContactManager.isContact(strQuitId));
		mOther.mSparkSystem.requestTask(mOther.mSparkSystem.new SendTask(text("欢迎", strQuitId, 2)));
		await(() -> ChatRecordManager.getInstance().getUnreadMessageCount(strQuitId) > 0);
		mContactManager.requestQuitGroup(strQuitId, (bSuccess, strGroupId) -> mResult.set(bSuccess + " " + strGroupId));
		assertEquals("true " + strQuitId, awaitResult());
		assertFalse(mContactManager.isContact(strQuitId));
		assertEquals(0, ChatRecordManager.getInstance().getUnreadMessageCount(strQuitId));
		await(() -> mOther.getContact(strQuitId).getMember(mLocalId) == null);

		String strDeleteId = createGroupWithOther("要解散的群");
		mContactManager.requestDeleteGroup(strDeleteId, (bSuccess, strGroupId) -> mResult.set(bSuccess + " " + strGroupId));
		assertEquals("true " + strDeleteId, awaitResult());
		assertFalse(mContactManager.isContact(strDeleteId));
		await(() -> !mOther.hasContact(strDeleteId));
	}

	private String createGroupWithOther(String strName) {
		List<String> listId = new ArrayList<String>(Collections.singletonList(mOther.mId));
		AtomicReference<String> groupId = new AtomicReference<String>();
		mContactManager.requestCreateGroup(strName, listId, (bSuccess, strGroupId, strGroupName) -> {
			mResult.set(bSuccess + " " + strGroupName);
			groupId.set(strGroupId);
		});
		assertEquals("true " + strName, awaitResult());
		await(() -> mContactManager.isContact(groupId.get()) && mOther.hasContact(groupId.get()));
		return groupId.get();
	}

	private static ChatContent text(String strMessage, String strTo, int nFromType) {
		ChatContent content = ChatContentManager.createTextChatContent();
		content.setMessage(strMessage);
		content.setFromType(nFromType);
		if (nFromType == 0) {
			content.setUserId(strTo);
		} else {
			content.setRoomId(strTo);
		}
		return content;
	}

	private static List<ChatContent> listenTo(String strId) {
		List<ChatContent> list = Collections.synchronizedList(new ArrayList<ChatContent>());
		ChatContentManager.getInstance().addOnChatContentListener(strId, list::add);
		return list;
	}

	private String awaitResult() {
		await(() -> mResult.get() != null);
		return mResult.getAndSet(null);
	}
}
