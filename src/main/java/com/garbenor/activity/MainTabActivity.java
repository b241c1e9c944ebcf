package com.garbenor.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.garbenor.app.ChatApplication;
import com.garbenor.app.LoginManager;
import com.garbenor.app.chatrecord.ChatRecord;
import com.garbenor.app.chatrecord.ChatRecordManager;
import com.garbenor.app.utils.ChatUtils;
import com.garbenor.app.utils.PromptRoomHelper;

import java.util.List;

public class MainTabActivity extends TabActivity implements TabHost.OnTabChangeListener,DialogInterface.OnCancelListener{
	
	private static final String EXTRA_JUMPID = "JumpId";
	private static final String EXTRA_JUMPNICK = "JumpNick";
	private static final String EXTRA_JUMPGROUP = "JumpGroup";
	private static final String EXTRA_JUMPRECORD = "JumpRecord";
	private static final String EXTRA_CURRENTTAB = "CurrentTab";
	
	private static final String ACTION_SINGLE = "action.single";
	private static final String ACTION_GROUP = "action.group";
	
	/**
	 * Static and overwritten on every processIntent. Missing extras reset them to null or false,
	 * so they only hold the most recent intent.
	 */
	public static String sJumpId;
	public static String sJumpName;
	public static boolean sJumpGroup;
	public static boolean sJumpRecord;
	
	private static final int REQUESTCODE_EDITUSER = 1;
	
	private static final int DIALOG_EXIT = 1;
	
	private PromptRoomHelper mPromptRoomHelper = new PromptRoomHelper();
	private TextView mNumberViewUnreadMessageCount;
	private ChatRecordManager mChatRecordManager;
	private InternalUnreadMessageObserver mUnreadMessageObserver;
	private String mLastTabId;	//记录上一个Tab的tag
	private ChatApplication mApplication;
	private boolean mDialogShowing = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		
		mApplication = ChatApplication.getInstance();
		mChatRecordManager = ChatRecordManager.getInstance();
		
		Resources res = getResources();
		TabHost tabHost = getTabHost();
		
		String strLable = res.getString(R.string.home);
		// Tab tags are localized strings. onTabChanged therefore compares against getString(...),
		// and the home tag is the first fallback for the last tab.
		mLastTabId = strLable;
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(strLable);
		ImageView imageViewHome = new ImageView(this);
		imageViewHome.setBackgroundResource(R.drawable.selector_tabspec_home);
		Intent intentHome = new Intent(this, HomeActivity.class);
		tabSpec.setIndicator(imageViewHome).setContent(intentHome);
		// Tab order fixes the indices: 0 is home and 1 is mychat. getPendingIntent opens index 1,
		// and the unread badge is placed over the second tab.
		tabHost.addTab(tabSpec);
		
		
		strLable = res.getString(R.string.mychat);
		tabSpec = tabHost.newTabSpec(strLable);
		ImageView imageViewMychat = new ImageView(this);
		imageViewMychat.setBackgroundResource(R.drawable.selector_tabspec_mytalk);
		Intent intentMychat = new Intent(this, MyTalkActivity.class);
		tabSpec.setIndicator(imageViewMychat).setContent(intentMychat);
		tabHost.addTab(tabSpec);
		
		strLable = res.getString(R.string.guess_center);
		tabSpec = tabHost.newTabSpec(strLable);
		ImageView imageViewGuessCenter = new ImageView(this);
		imageViewGuessCenter.setBackgroundResource(R.drawable.selector_tabspec_guesscenter);
		Intent intentGuessCenter = new Intent(this, GuessCenterActivity.class);
		tabSpec.setIndicator(imageViewGuessCenter).setContent(intentGuessCenter);
		tabHost.addTab(tabSpec);
		
		strLable = res.getString(R.string.event_notice);
		tabSpec = tabHost.newTabSpec(strLable);
		ImageView imageViewEventNotice = new ImageView(this);
		imageViewEventNotice.setBackgroundResource(R.drawable.selector_tabspec_eventnotice);
		Intent intentEventNotice = new Intent(this, EventNoticeActivity.class);
		tabSpec.setIndicator(imageViewEventNotice).setContent(intentEventNotice);
		tabHost.addTab(tabSpec);
		
		strLable = res.getString(R.string.more);
		tabSpec = tabHost.newTabSpec(strLable);
		ImageView imageViewMore = new ImageView(this);
		imageViewMore.setBackgroundResource(R.drawable.selector_tabspec_more);
		Intent intentMore = new Intent(this, MoreActivity.class);
		tabSpec.setIndicator(imageViewMore).setContent(intentMore);
		tabHost.addTab(tabSpec);
		
		tabHost.setOnTabChangedListener(this);
		
		mUnreadMessageObserver = new InternalUnreadMessageObserver();
		
		RelativeLayout relativeLayout = (RelativeLayout)findViewById(R.id.relativeLayout);
		// Inflated without a parent. addView then gives it RelativeLayout params, which the cast
		// below depends on.
		mNumberViewUnreadMessageCount = (TextView) mApplication.getLayoutInflater().inflate(R.layout.unreadmessagecount, null);
		int nTabWidgetHeight = ChatUtils.dipToPixel(53);
		relativeLayout.addView(mNumberViewUnreadMessageCount);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mNumberViewUnreadMessageCount.getLayoutParams();
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// The badge sits 20dp below the top of the 53dp tab bar, so bottomMargin is 33dp in
		// pixels.
		lp.bottomMargin = nTabWidgetHeight - ChatUtils.dipToPixel(20);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		int nTabWidgetWidth = ChatUtils.sMaxWidth / 5;
		// This is the middle of the second of five tabs. With sMaxWidth 480, each tab is 96 and
		// leftMargin is 48 + 96 = 144.
		lp.leftMargin= nTabWidgetWidth / 2 + nTabWidgetWidth;
		mNumberViewUnreadMessageCount.setLayoutParams(lp);
		
		mPromptRoomHelper.onCreate(this);
		
		processIntent(getIntent());
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		mPromptRoomHelper.onDestroy();
		
		mUnreadMessageObserver = null;
		
		MobclickAgent.setUpdateListener(null);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Observed only while resumed. The count is refreshed here to pick up changes missed while
		// paused.
		mChatRecordManager.addUnreadMessageObserver(mUnreadMessageObserver);
		processUnreadMessageCountShow();
		mPromptRoomHelper.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		mChatRecordManager.removeUnreadMessageObserver(mUnreadMessageObserver);
	}
	
	public static void launch(Context context){
		launch(context, 0);
	}
	
	public static void launch(Context context,int nCurrentTab){
		Intent intent = new Intent(context, MainTabActivity.class);
		intent.putExtra(EXTRA_CURRENTTAB, nCurrentTab);
		context.startActivity(intent);
	}
	
	public static void launchAndClearTop(Context context){
		Intent intent = new Intent(context, MainTabActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	//清除上面所有的Activity，并把这个Activity显示出来
		context.startActivity(intent);
	}
	
	public static PendingIntent getPendingIntent(Context context){
		return getPendingIntent(context, null, null, false);
	}
	
	public static PendingIntent getPendingIntent(Context context,String strJumpId,String strJumpNick,boolean bJumpGroup){
		Intent intent = new Intent(context, MainTabActivity.class);
		// PendingIntent matching ignores extras. Single and group taps share one PendingIntent per
		// action (request code 0), and FLAG_UPDATE_CURRENT lets the latest extras replace earlier
		// ones.
		intent.setAction(bJumpGroup ? ACTION_GROUP : ACTION_SINGLE);
		intent.putExtra(EXTRA_CURRENTTAB, 1);
		if(strJumpId != null){
			intent.putExtra(EXTRA_JUMPID, strJumpId);
		}
		if(strJumpNick != null){
			intent.putExtra(EXTRA_JUMPNICK, strJumpNick);
		}
		intent.putExtra(EXTRA_JUMPGROUP, bJumpGroup);
		intent.putExtra(EXTRA_JUMPRECORD, true);
		return PendingIntent.getActivity(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	private void processIntent(Intent intent){
		sJumpId = intent.getStringExtra(EXTRA_JUMPID);
		sJumpName = intent.getStringExtra(EXTRA_JUMPNICK);
		sJumpGroup = intent.getBooleanExtra(EXTRA_JUMPGROUP, false);
		sJumpRecord = intent.getBooleanExtra(EXTRA_JUMPRECORD, false);
		// Tab index defaults to 0, the home tab.
		getTabHost().setCurrentTab(intent.getIntExtra(EXTRA_CURRENTTAB, 0));
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		processIntent(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Goes back to the last allowed tab unless the edit-user flow returned OK and the user is
		// now logged in.
		boolean bJumpBack = true;
		if(resultCode == RESULT_OK){
			if(requestCode == REQUESTCODE_EDITUSER){
				if(LoginManager.getInstance().isLogined()){
					bJumpBack = false;
				}
			}
		}
		if(bJumpBack){
			getTabHost().setCurrentTabByTag(mLastTabId);
		}
	}
	
	@Override
	public void onTabChanged(String tabId) {
		// The guess center tab needs a login. mLastTabId is left unchanged so onActivityResult can
		// switch back.
		if(tabId.equals(getString(R.string.guess_center)) && !LoginManager.getInstance().isLogined()){
			EditUserInfoActivity.launchForResult(this, REQUESTCODE_EDITUSER);
		}else{
			mLastTabId = tabId;
		}
	}
	
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Acts only on ACTION_DOWN and while no exit dialog is up. The key event is still
		// forwarded to super.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && !mDialogShowing && event.getAction() == KeyEvent.ACTION_DOWN){
			mDialogShowing = true;
			showDialog(DIALOG_EXIT);
		}
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if(id == DIALOG_EXIT){
			// mDialogShowing must be cleared on every way out: both buttons and cancel. Otherwise
			// back stops opening this dialog.
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.is_exit_app)
					.setCancelable(true)
					.setOnCancelListener(this)
					.setPositiveButton(R.string.exit, mOnClickListener)
					.setNegativeButton(R.string.cancel, mOnClickListener).create();
		}else{
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	private DialogInterface.OnClickListener mOnClickListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			mDialogShowing = false;
			if(which == DialogInterface.BUTTON_POSITIVE){
				finish();
				// Finishes this activity first, then asks the application to stop.
				mApplication.stopSystem();
			}else{
				dialog.dismiss();
			}
		}
	};
	
	private class InternalUnreadMessageObserver implements ChatRecordManager.UnreadMessageObserver{

		@Override
		public void onChanged(List<ChatRecord> listChatRecordHasUnreadMessage,
				boolean bAdd) {
			processUnreadMessageCountShow();
		}
		
	}
	
	private void processUnreadMessageCountShow(){
		int nUnreadMessageCountTotal = mChatRecordManager.getUnreadMessageCountTotal();
		if(nUnreadMessageCountTotal > 0){
			mNumberViewUnreadMessageCount.setVisibility(View.VISIBLE);
			mNumberViewUnreadMessageCount.setText(String.valueOf(
					mChatRecordManager.getUnreadMessageCountTotal()));
		}else{
			mNumberViewUnreadMessageCount.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		mDialogShowing = false;
	}
}
