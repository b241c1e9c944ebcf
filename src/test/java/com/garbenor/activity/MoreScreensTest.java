package com.garbenor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.PowerManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.app.ChatApplication;
import com.garbenor.adapter.ChooseMemberAdapter;
import com.garbenor.adapter.MoreItemAdapter;
import com.garbenor.api.UserInfo;
import com.garbenor.adapter.UserInfoExpandAdapter;
import com.garbenor.app.ConfigManager;
import com.garbenor.app.OtherUser;
import com.garbenor.app.UserInfoManager;
import com.garbenor.app.chatcontent.ChatContent;
import com.garbenor.app.chatcontent.ChatContentManager;
import com.garbenor.app.guess.GuessManager;
import com.garbenor.download.DownloadManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Screens reached from the More tab and the quiz pages: the quiz browser's localfun:// links
 * (WebViewHelper), the guess centre, About, the profile's items and the notification settings; and
 * the group member picker and a chat screen brought up for another conversation.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreScreensTest {

	// The stand-in's quiz pages, as WebViewActivity gets them; the links are the page's own.
	@Test
	public void quizPageLinksSaveTheGuessShareAndOpenPages() {
		// The application singleton is only the Context for the Intent built below.
		ChatApplication application = ChatApplication.getInstance();
		// Links from both pages are merged. putAll lets the jincai page's link replace a quizroom
		// link with the same function name, while within one page the first link wins (see links).
		Map<String, String> mapLink = links("http://activity.quiz.example/quiz/index.php?action=quizroom&tvprogramid=3");
		mapLink.putAll(links("http://activity.quiz.example/quiz/index.php?action=jincai&tvprogramid=3"));
		// The url extra has no scheme. The started activity's url is checked only with contains,
		// so the check holds whether or not a scheme is added.
		Intent intent = new Intent(application, WebViewActivity.class).putExtra("title", "竞猜")
				.putExtra("url", "activity.quiz.example/quiz/index.php?action=jincai&tvprogramid=3");
		// setup() runs create, start, resume and visible, so the WebView's client is installed
		// before the shadow reads it.
		WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		WebView webView = (WebView) activity.findViewById(R.id.webView);
		WebViewClient client = shadowOf(webView).getWebViewClient();

		// Guessing the score saves it for the programme and offers to share the guess.
		assertTrue(client.shouldOverrideUrlLoading(webView, mapLink.get("setjincaiscore")));
		// Programme 3 is the tvprogramid in the scraped page URLs.
		assertEquals("1:0", GuessManager.getInstance().getGuess(3).getScore());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

		// getNextStartedActivity removes the intent it returns, so each check below sees only what
		// the link just before it started.
		client.shouldOverrideUrlLoading(webView, mapLink.get("openjincaibrowser"));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("竞猜", started.getStringExtra("title"));
		assertTrue(started.getStringExtra("url").contains("action=jincai&tvprogramid=3"));

		client.shouldOverrideUrlLoading(webView, mapLink.get("openbrowser"));
		started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("http://bbs.forum.example/forum.php", started.getDataString());
		// A link that already has its https:// prefix opens as it is.
		client.shouldOverrideUrlLoading(webView, "localfun://openbrowser#||#https://bbs.forum.example/forum.php");
		assertEquals("https://bbs.forum.example/forum.php", shadowOf(activity).getNextStartedActivity().getDataString());

		// A page link loads as the page gives it, its encoded query kept.
		client.shouldOverrideUrlLoading(webView, TEAM_LINK);
		assertEquals(TEAM_LINK, shadowOf(webView).getLastLoadedUrl());
	}

	/**
	 * Shared by the WebViewActivity and GuessCenterActivity tests.
	 */
	private static final String TEAM_LINK = "http://activity.quiz.example/quiz/index.php?action=jincai&tvprogramid=3&team=Brighton%20%26%20Hove";

	// The guess centre loads a page link as given too, and its pages are destroyed when it
	// closes, so none calls back into the closed screen.
	@Test
	public void guessCenterLoadsPageLinksAsGivenAndDestroysItsPages() {
		// The controller is kept so the lifecycle can be driven to destroy at the end.
		ActivityController<GuessCenterActivity> controller = Robolectric.buildActivity(GuessCenterActivity.class).setup();
		ListView listView = (ListView) controller.get().findViewById(R.id.listView);
		// The list's adapter comes wrapped in HeaderViewListAdapter. Asking the wrapped adapter
		// for position 0 gets the first page's WebView without any header offset.
		WebView webView = (WebView) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter().getView(0, null, listView);
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, TEAM_LINK);
		assertEquals(TEAM_LINK, shadowOf(webView).getLastLoadedUrl());
		// Lifecycle steps run in order (pause, stop, destroy), as ActivityController requires.
		controller.pause().stop().destroy();
		assertTrue(shadowOf(webView).wasDestroyCalled());
	}

	@Test
	public void aboutShowsTheVersion() {
		AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// The whole TextView text is compared, brackets included.
		assertEquals("(版本:1.0)", ((TextView) activity.findViewById(R.id.textViewVersion)).getText().toString());
	}

	// The profile's region item: a city gives "province city", saved to the profile; a province
	// without cities is chosen by itself.
	@Test
	public void chosenRegionIsSavedToTheProfile() {
		ChatApplication application = ChatApplication.getInstance();
		// Saving profile fields needs the IM connection, so the test waits for it first.
		OtherUser.await(application::isConnectionSuccess);
		LocalUserInfoActivity userInfoActivity = Robolectric.buildActivity(LocalUserInfoActivity.class).setup().get();
		tapProfileItem(userInfoActivity, R.string.region);
		// The chooser is built from the very intent the profile screen started, so it gets the
		// same extras. The IntentForResult is kept to send the result back later.
		ShadowActivity.IntentForResult choose = shadowOf(userInfoActivity).getNextStartedActivityForResult();
		ChooseRegionActivity activity = Robolectric.buildActivity(ChooseRegionActivity.class, choose.intent).setup().get();
		ExpandableListView listView = (ExpandableListView) activity.findViewById(R.id.expandableListView);
		// Flat position 0 is the first group. Because that province has cities, clicking it
		// expands the group and leaves the screen open.
		listView.performItemClick(null, 0, 0);
		assertTrue(listView.isGroupExpanded(0));
		assertFalse(activity.isFinishing());
		// Packs group 0, child 0 and converts it to its flat row. With group 0 expanded at the
		// top, that row is 1.
		listView.performItemClick(null, listView.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// Delivers the chooser's result with the original request intent, so the request code
		// matches what the profile screen waits for.
		shadowOf(userInfoActivity).receiveResult(choose.intent, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
		// The profile is saved asynchronously, so the test polls until the region reads as
		// "province city".
		OtherUser.await(() -> "北京 东城".equals(UserInfoManager.getInstance().getUserInfoExpandLocal().getRegion()));

		// A fresh chooser, built without any request intent.
		activity = Robolectric.buildActivity(ChooseRegionActivity.class).setup().get();
		listView = (ExpandableListView) activity.findViewById(R.id.expandableListView);
		// The last group is the province without cities. Its index is groupCount - 1, so with 35
		// groups the index is 34.
		int nGroup = listView.getExpandableListAdapter().getGroupCount() - 1;
		// Clicking that group finishes the screen with the province name alone as the "region"
		// extra.
		listView.performItemClick(null, listView.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(nGroup)), nGroup);
		assertEquals("海外", shadowOf(activity).getResultIntent().getStringExtra("region"));
	}

	// A declaration edited while the profile screen is recreated (the phone turned) is saved.
	@Test
	public void declarationEditedAcrossARecreationIsSaved() {
		ChatApplication application = ChatApplication.getInstance();
		OtherUser.await(application::isConnectionSuccess);
		ActivityController<LocalUserInfoActivity> controller = Robolectric.buildActivity(LocalUserInfoActivity.class).setup();
		tapProfileItem(controller.get(), R.string.declaration);
		ShadowActivity.IntentForResult edit = shadowOf(controller.get()).getNextStartedActivityForResult();
		// recreate destroys the activity and builds a new instance from saved state. The result
		// then reaches that new instance, which must still know which item the pending edit was
		// for.
		controller.recreate();
		// "returncontent" is the extra the profile screen reads from the editor's result.
		shadowOf(controller.get()).receiveResult(edit.intent, Activity.RESULT_OK, new Intent().putExtra("returncontent", "一起看球"));
		OtherUser.await(() -> "一起看球".equals(UserInfoManager.getInstance().getUserInfoExpandLocal().getDeclaration()));
	}

	// Turning message notification off is kept and disables the switches that depend on it. A
	// row recycled for another switch shows that switch's state and changes no other.
	@Test
	public void messageNotifySwitchOffIsKeptAndDisablesTheOthers() {
		ChatApplication application = ChatApplication.getInstance();
		// Sound on and vibrate off are set before the screen is built, so the rows bind to known
		// values.
		ConfigManager.getInstance().setSoundNotification(true);
		ConfigManager.getInstance().setVibrateNotification(false);
		MessageNotifyActivity activity = Robolectric.buildActivity(MessageNotifyActivity.class).setup().get();
		ListView listView = (ListView) activity.findViewById(R.id.listView);
		// The row built for position 5 is passed as convertView for position 6, so one view is
		// rebound to another switch.
		CheckBox checkBoxRecycled = (CheckBox) listView.getAdapter().getView(6, listView.getAdapter().getView(5, null, listView), listView).findViewById(R.id.checkBox);
		assertFalse(checkBoxRecycled.isChecked());
		// Rebinding the recycled row wrote nothing back into the sound setting.
		assertTrue(ConfigManager.getInstance().getConfig().isSoundNotification());
		// Row 1 is the message-notification switch.
		CheckBox checkBoxMessage = (CheckBox) listView.getAdapter().getView(1, null, listView).findViewById(R.id.checkBox);
		checkBoxMessage.performClick();
		assertFalse(ConfigManager.getInstance().getConfig().isMessageNotification());
		// The default of true in getBoolean means false can only come from a saved write under
		// "messagenotify".
		assertFalse(application.getSharedPreferences("chat", 0).getBoolean("messagenotify", true));
		// Row 3 depends on message notification, so a freshly built row 3 is disabled.
		assertFalse(listView.getAdapter().getView(3, null, listView).findViewById(R.id.checkBox).isEnabled());
	}

	// Feedback from the More tab: without a profile the user sets one first, then the
	// housekeeper's chat opens.
	@Test
	public void feedbackOpensTheHousekeepersChatAfterTheProfile() {
		UserInfoManager userInfoManager = UserInfoManager.getInstance();
		MoreActivity activity = Robolectric.buildActivity(MoreActivity.class).setup().get();
		ListView listView = (ListView) activity.findViewById(R.id.listViewSet);
		String strFeedback = activity.getString(R.string.feedback_suggest);
		// The item is found by its title rather than a fixed index, and every row matching the
		// title is clicked.
		for (int i = 0; i < listView.getAdapter().getCount(); i++) {
			Object item = listView.getAdapter().getItem(i);
			if (item instanceof MoreItemAdapter.MoreItem && strFeedback.equals(((MoreItemAdapter.MoreItem) item).mTitle)) {
				listView.performItemClick(null, i, i);
			}
		}
		// With no profile yet, the first thing started for a result is the profile editor.
		ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(EditUserInfoActivity.class.getName(), edit.intent.getComponent().getClassName());
		// Only the result code matters here, so no data intent is passed.
		shadowOf(activity).receiveResult(edit.intent, Activity.RESULT_OK, null);
		Intent chat = shadowOf(activity).getNextStartedActivity();
		assertEquals(SingleChatActivity.class.getName(), chat.getComponent().getClassName());
		// The chat must open with the admin user's id, as UserInfoManager reports it.
		assertEquals(userInfoManager.getUserInfoAdmin().getId(), chat.getStringExtra("id"));
	}

	// The group member picker: a member checked by default is checked and chosen also in a row
	// that reuses another member's view.
	@Test
	public void memberCheckedByDefaultIsChosenInAReusedRow() {
		// The adapter is built on the application context, with no activity or list around it.
		ChooseMemberAdapter adapter = new ChooseMemberAdapter(RuntimeEnvironment.getApplication());
		List<String> listChosen = new ArrayList<String>();
		// The listener records each callback as "id checked", so the test checks both whom it
		// reported and the state.
		adapter.setOnCheckListener((userInfo, bChecked) -> listChosen.add(userInfo.getId() + " " + bChecked));
		// The default-checked ids are set before the members are added, so binding already knows
		// member "2" is checked.
		adapter.setCheckedListId(Arrays.asList("2"));
		adapter.replaceAll(Arrays.asList(new UserInfo("1"), new UserInfo("2")));
		// The view built for member "1" is reused for member "2", as a ListView recycles rows.
		View view = adapter.getView(1, adapter.getView(0, null, null), null);
		assertTrue(((CheckBox) view.findViewById(R.id.checkBox)).isChecked());
		// Exactly one callback fires, for member "2" checked. Rebinding produced no stray event
		// for member "1".
		assertEquals(Arrays.asList("2 true"), listChosen);
	}

	// A group chat brought up again for another group (singleTop) no longer takes the first
	// group's messages, and keeps the screen bright only while in front.
	@Test
	public void chatScreenBroughtUpForAnotherGroupDropsTheFirst() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupChatActivity.class)
				.putExtra("id", "group1").putExtra("name", "甲");
		ActivityController<GroupChatActivity> controller = Robolectric.buildActivity(GroupChatActivity.class, intent).setup();
		// A copy of the first intent with id and name swapped, delivered through onNewIntent as a
		// singleTop activity receives it.
		controller.newIntent(new Intent(intent).putExtra("id", "group2").putExtra("name", "乙"));
		// The count is taken after the switch, so only messages arriving later could change it.
		int nCount = controller.get().mAdapter.getCount();
		ChatContent chatContent = ChatContentManager.createTextChatContent();
		chatContent.setMessage("第一个群的消息");
		chatContent.setUserId("friend1");
		chatContent.setRoomId("group1");
		chatContent.setFromType(2);
		chatContent.setSendTime(System.currentTimeMillis());
		// Feeds the message in as though it had just been received, addressed to group1.
		ChatContentManager.getInstance().processNewChatContent(chatContent);
		// The screen now shows group2, so the group1 message adds no row.
		assertEquals(nCount, controller.get().mAdapter.getCount());
		// The screen is kept bright only while the chat is in front.
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wakeLock.isHeld());
		controller.pause();
		assertFalse(wakeLock.isHeld());
		// Finishes the lifecycle, so the activity doesn't outlive the test.
		controller.stop().destroy();
	}

	/** Taps the profile screen's item of this name, as the user does. */
	private static void tapProfileItem(LocalUserInfoActivity activity, int nNameId) {
		// getItemAtPosition and performItemClick both count header rows, so index i names the same
		// row in both calls.
		ListView listView = (ListView) activity.findViewById(R.id.listView);
		for (int i = 0; i < listView.getCount(); i++) {
			Object item = listView.getItemAtPosition(i);
			if (item instanceof UserInfoExpandAdapter.ExpandInfo
					&& activity.getString(nNameId).equals(((UserInfoExpandAdapter.ExpandInfo) item).mExpandName)) {
				listView.performItemClick(null, i, i);
			}
		}
	}

	/** The localfun:// links of a page, by function, the first of each. */
	private static Map<String, String> links(String strUrl) {
		// A LinkedHashMap keeps the links in page order.
		Map<String, String> map = new LinkedHashMap<String, String>();
		Matcher matcher = Pattern.compile("href=\"(localfun://([a-z]+)[^\"]*)\"").matcher(DownloadManager.getInstance().doGet(strUrl));
		while (matcher.find()) {
			// The first link for each function is kept. The "&amp;" entity is HTML attribute
			// escaping, so it is turned back into "&" for use as a URL.
			map.putIfAbsent(matcher.group(2), matcher.group(1).replace("&amp;", "&"));
		}
		return map;
	}
}
