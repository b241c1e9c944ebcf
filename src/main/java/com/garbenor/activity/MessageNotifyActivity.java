/*
 * Builds a notification settings screen of four toggles whose starting values come from the shared
 * configuration, laid out as list sections separated by 16dp dividers. Each toggle reports back
 * through onCheckedChanged, which writes the new value through ConfigManager. The master message
 * toggle also turns the enabled state of the other three toggles on or off, so the activity keeps
 * references to those three items.
 */
package com.garbenor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.garbenor.adapter.MoreItemAdapter;
import com.garbenor.adapter.MoreItemAdapter.MoreItem;
import com.garbenor.adapter.MoreItemAdapter.OnToggleCheckedChangeListener;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.adapter.SectionDividerAdapter;
import com.garbenor.app.ConfigManager;
import com.garbenor.app.ConfigManager.Config;
import com.garbenor.app.utils.ChatUtils;

public class MessageNotifyActivity extends BaseActivity implements OnToggleCheckedChangeListener{
	
	/**
	 * These ids tell onCheckedChanged which toggle fired, so they must stay distinct within this
	 * screen.
	 */
	private final static int ITEMID_MESSAGENOTIFY = 0;
	private final static int ITEMID_HOUSEKEEPERNOTIFY = 1;
	private final static int ITEMID_VOICENOTIFY = 2;
	private final static int ITEMID_VIBRATENOTIFY = 3;
	
	private ConfigManager mConfigManager;
	private ListView mListView;
	
	private SectionAdapter mSectionAdapter;
	
	/**
	 * Kept so the master toggle can change these items' enabled state later without searching the
	 * adapters.
	 */
	private MoreItem mMoreItemHouseKeeper;
	private MoreItem mMoreItemVoice;
	private MoreItem mMoreItemVibrate;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simple_listview);
		ChatUtils.addCommonTitleText(mRelativeLayoutTitle, R.string.message_remind_and_notify);
		mConfigManager = ConfigManager.getInstance();
		Config c = mConfigManager.getConfig();
		mListView = (ListView)findViewById(R.id.listView);
		mListView.setDivider(null);
		mSectionAdapter = new SectionAdapter();
		// One divider adapter instance is added as three separate sections.
		SectionDividerAdapter dva = new SectionDividerAdapter();
		dva.setDividerHeight(ChatUtils.dipToPixel(16));
		mSectionAdapter.addSection(dva);
		//消息提醒
		MoreItemAdapter mia = new MoreItemAdapter();
		mia.setOnToggleCheckedChangeListener(this);
		// The master state also sets mCheckEnabled on the three dependent items below, so they
		// start disabled when message notification is off.
		boolean b = c.isMessageNotification();
		MoreItem mi = new MoreItem(ITEMID_MESSAGENOTIFY);
		mi.mTitle = getString(R.string.message_notify);
		mi.mHasChecked = true;
		mi.mChecked = b;
		mia.addItem(mi);
		mSectionAdapter.addSection(mia);
		mSectionAdapter.addSection(dva);
		//此处 某项 启用/禁用 与 消息提醒状态 连在一起的
		mia = new MoreItemAdapter();
		mia.setOnToggleCheckedChangeListener(this);
		mi = new MoreItem(ITEMID_HOUSEKEEPERNOTIFY);
		mi.mTitle = getString(R.string.housekeeper_notify);
		mi.mHasChecked = true;
		mi.mChecked = c.isHouseKeeperNotification();
		mi.mCheckEnabled = b;
		mia.addItem(mi);
		mMoreItemHouseKeeper = mi;
		mSectionAdapter.addSection(mia);
		//响动
		mSectionAdapter.addSection(dva);
		mia = new MoreItemAdapter();
		mia.setOnToggleCheckedChangeListener(this);
		mi = new MoreItem(ITEMID_VOICENOTIFY);
		mi.mTitle = getString(R.string.voice_remind);
		mi.mHasChecked = true;
		mi.mChecked = c.isSoundNotification();
		// Voice and vibrate share one adapter, so they form one section with no divider between
		// them.
		mi.mCheckEnabled = b;
		mia.addItem(mi);
		mMoreItemVoice = mi;
		//震动
		mi = new MoreItem(ITEMID_VIBRATENOTIFY);
		mi.mTitle = getString(R.string.vibrate_remind);
		mi.mHasChecked = true;
		mi.mChecked = c.isVibrateNotification();
		mi.mCheckEnabled = b;
		mia.addItem(mi);
		mMoreItemVibrate = mi;
		
		mSectionAdapter.addSection(mia);
		
		mListView.setAdapter(mSectionAdapter);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The adapter is detached before its sections are cleared, so the list no longer draws
		// from emptied data.
		mListView.setAdapter(null);
		mSectionAdapter.clear();
	}

	public static void launch(Activity a){
		Intent it = new Intent(a,MessageNotifyActivity.class);
		a.startActivity(it);
	}

	@Override
	public void onCheckedChanged(MoreItem mi) {
		// Only the master toggle affects other rows; the other three just store their own flag.
		// For example, unchecking message notification sets all three mCheckEnabled to false while
		// their stored mChecked values stay unchanged.
		int nId = mi.getId();
		if(nId == ITEMID_MESSAGENOTIFY){
			boolean b = mi.mChecked;
			mConfigManager.setMessageNotification(b);
			mMoreItemHouseKeeper.mCheckEnabled = b;
			mMoreItemVoice.mCheckEnabled = b;
			mMoreItemVibrate.mCheckEnabled = b;
			// The item fields were changed directly without notifying the adapter, so the visible
			// rows are re-bound to show the new enabled state.
			mListView.invalidateViews();
		}else if(nId == ITEMID_HOUSEKEEPERNOTIFY){
			mConfigManager.setHouseKeeperNotification(mi.mChecked);
		}else if(nId == ITEMID_VOICENOTIFY){
			mConfigManager.setSoundNotification(mi.mChecked);
		}else if(nId == ITEMID_VIBRATENOTIFY){
			mConfigManager.setVibrateNotification(mi.mChecked);
		}
	}
}
