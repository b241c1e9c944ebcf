/*
 * Runs one group chat room: the message list, a bulletin panel, a title bar with a room tab and a
 * guess tab, a web quiz page, a score panel, flower gifts and social sharing. Setup in onCreate
 * takes the current room from TVProgramManager and registers this activity with the chat content,
 * re-enter and bulletin sources; onDestroy undoes the same registrations. Incoming messages arrive
 * through processChatContent, and outgoing ones go through onSendEvent to ChatContentManager. The
 * guess tab's web page calls back into the activity through "localfun" URLs, which are handled in
 * shouldOverrideUrlLoading. The inner processors share the activity's Handler and its views, and
 * only exist between onCreate and onDestroy.
 */
package com.garbenor.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garbenor.adapter.BulletinContentAdapter;
import com.garbenor.adapter.BulletinHeadAdapter;
import com.garbenor.adapter.ChatContentAdapter;
import com.garbenor.adapter.MenuItemAdapter;
import com.garbenor.api.Bulletin;
import com.garbenor.api.ChatRoom;
import com.garbenor.api.TVProgram;
import com.garbenor.app.ChatApplication;
import com.garbenor.app.GroupChatVoicePlayManager;
import com.garbenor.app.TVProgramManager;
import com.garbenor.app.UserInfoManager;
import com.garbenor.app.chatcontent.ChatContent;
import com.garbenor.app.chatcontent.ChatContentManager;
import com.garbenor.app.chatrecord.ChatRecord;
import com.garbenor.app.chatrecord.ChatRecordManager;
import com.garbenor.app.guess.Guess;
import com.garbenor.app.guess.GuessManager;
import com.garbenor.app.utils.ChatUtils;
import com.garbenor.app.utils.ToastManager;
import com.garbenor.app.utils.UMPopupShareHelper;
import com.garbenor.app.utils.URLUtils;
import com.garbenor.app.utils.WebViewHelper;
import com.garbenor.view.PromptSingleChatView;
import com.garbenor.view.TabLinearLayout;

import java.net.URLDecoder;
import java.util.LinkedList;
import java.util.List;

/**
 * Implements the listener interfaces itself, so the same instance is registered with
 * ChatContentManager, TabLinearLayout, TVProgramManager and ChatApplication, and it also handles
 * clicks for the retry, close, share and title buttons.
 */
public class ChatRoomActivity extends ChatActivity implements ChatContentManager.OnChatContentListener,
		TabLinearLayout.OnTabChangeListener,TVProgramManager.OnReEnterChatRoomListener,ChatApplication.OnBulletinListener,
		View.OnClickListener{

	/**
	 * Intent extra written by launch; the shown code never reads it back.
	 */
	private static final String EXTRA_SHOWWELCOME = "ShowWelcome";
	
	/**
	 * Dialog ids passed to showDialog and resolved in onCreateDialog.
	 */
	private static final int DIALOG_MENU = 1;
	private static final int DIALOG_SHARE = 2;
	
	/**
	 * Each value is the position of an item in the menu dialog, so it must match the order of the
	 * addItem calls in onCreateDialog.
	 */
	private static final int MENUITEM_ID_PLAY = 0;
	private static final int MENUITEM_ID_MEMBERLIST = 1;
	private static final int MENUITEM_ID_BULLETIN = 2;
	private static final int MENUITEM_ID_SHARE = 3;
	private static final int MENUITEM_ID_EXITCHATROOM = 4;
	
	/**
	 * SharedPreferences key in the "chat" file; onCreate reads it and the play menu item writes
	 * it, with automatic play as the default.
	 */
	private static final String SP_PLAYMODE = "playmode";
	/**
	 * Milliseconds between refreshes of the member count shown in the room tab.
	 */
	private static final int INTERVAL_UPDATE_ROOMINFO = 2 * 1000;
	
	/**
	 * Static, so the not-on-wifi toast is shown at most once per process, not once per room entry.
	 */
	private static boolean sNotificationNotWifi = true;
	
	private Handler mHandler;
	/**是否应该释放*/
	private boolean mRelease;
	/**是否需要重新接收消息*/
	private boolean mRequestReceive;
	private PromptSingleChatView mPromptSingleChatView;
	private PowerManager.WakeLock mWakeLock;
	/**赛场信息-房间号*/
	private int mRoomNumber;
	/**赛场信息-房间显示*/
	private String mRoomShowInfo;
	private ChatRoom mChatRoom;
	private TVProgramManager mTVProgramManager;
	private ChatRecordManager mChatRecordManager;
	private InternalOnJoinClickListener mOnJoinClickListener;
	private InternalOnVoiceAutoDownloadListener mOnVoiceAutoDownloadListener;
	private InternalUnreadMessageObserver mUnreadMessageObserver;
	/**是否需要显示房间提示View*/
	private boolean mNeedShowPromptSingleChatView;
	/**有人送鲜花*/
	private FlowerProcessor mFlowerProcessor;
	private UMShareProcessor mUMShareProcessor;
	private View mViewTabGuess;
	private View mViewTabRoom;
	private TabLinearLayout mTabLinearLayout;
	private View mViewBulletin;
	private BulletinContentAdapter mBulletinContentAdapter;
	/**
	 * True when the user has hidden the bulletin; onTabChanged then leaves the bulletin hidden
	 * when returning to the room tab.
	 */
	private boolean mBulletinClosed;
	private WebView mWebView;
	private View mViewLoad;
	private View mViewPromptError;
	/**
	 * Set by onReceivedError so that the onPageFinished call for the same failed load keeps the
	 * error prompt visible, and then cleared.
	 */
	private boolean mLoadWebError;
	private View mButtonShare;
	private ScoreAndTopicProcessor mScoreAndTopicProcessor;
	private GroupChatVoicePlayManager mGroupChatVoicePlayManager;
	/**
	 * Created lazily the first time the menu dialog is built.
	 */
	private MenuItemAdapter mMenuItemAdapter;
	private TextView mViewChatRoomInfo;
	/**
	 * Reused by getChatRoomInfoShow on every refresh, so no new builder is allocated every two
	 * seconds.
	 */
	private SpannableStringBuilder mSpannableStringBuilder;
	
	/**
	 * Copies the latest member count into mChatRoom, redraws the tab text and reposts itself, so
	 * it repeats every INTERVAL_UPDATE_ROOMINFO until onDestroy removes it.
	 */
	private Runnable mRunnableUpdateRoomInfo = new Runnable() {
		
		@Override
		public void run() {
			mChatRoom.setMemberCount(mTVProgramManager.getCurrentEnterChatRoomMemberCount());
			mViewChatRoomInfo.setText(getChatRoomInfoShow());
			mHandler.postDelayed(mRunnableUpdateRoomInfo, INTERVAL_UPDATE_ROOMINFO);
		}
	};
	
	/**
	 * Acts on a tapped bulletin entry by its type: type 1 switches to the guess tab, and types 2
	 * and 3 open the entry's URL in a browser; any other type or a null URL does nothing.
	 */
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Object object = parent.getItemAtPosition(position);
			if(object != null){
				Bulletin.BulletinContent bulletinContent = (Bulletin.BulletinContent)object;
				int nType = bulletinContent.getType();
				if(nType == 1){
					mTabLinearLayout.setCurrentSelect(1);
				}else if(nType == 2){
					String strUrl = bulletinContent.getUrl();
					if(strUrl != null){
						if(!strUrl.startsWith("http://") && !strUrl.startsWith("https://")){
							strUrl = "http://" + strUrl;
						}
						ChatUtils.startBrowser(ChatRoomActivity.this, strUrl);
					}
				}else if(nType == 3){
					String strUrl = bulletinContent.getUrl();
					if(strUrl != null){
						if(!strUrl.startsWith("http://") && !strUrl.startsWith("https://")){
							strUrl = "http://" + strUrl;
						}
						ChatUtils.startBrowser(ChatRoomActivity.this, strUrl);
					}
				}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatroom);
		mRelease = false;
		
		mTVProgramManager = TVProgramManager.getInstance();
		mChatRoom = mTVProgramManager.getCurrentEnterChatRoom();
		// No entered room means nothing to show; mRelease stays false, so onDestroy skips every
		// cleanup step for fields that were never set.
		if(mChatRoom == null){
			finish();
		}else{
			// Marks that the fields below exist and must be released in onDestroy.
			mRelease = true;
			mHandler = new Handler();
			
			mRoomNumber = mChatRoom.getRoomNumber();
			mRoomShowInfo = new StringBuilder(getResources().getString(R.string.room))
								.append(mRoomNumber).toString();
			
			mChatRecordManager = ChatRecordManager.getInstance();
			mUnreadMessageObserver = new InternalUnreadMessageObserver();
			mGroupChatVoicePlayManager = GroupChatVoicePlayManager.getInstance();
			// Restores the saved auto-play choice into the shared group voice manager before any
			// voice message is handled.
			boolean bPlayAuto = getSharedPreferences("chat", MODE_PRIVATE).getBoolean(SP_PLAYMODE, true);
			mGroupChatVoicePlayManager.setPlayAuto(bPlayAuto);
			mOnVoiceAutoDownloadListener = new InternalOnVoiceAutoDownloadListener();
			
			mTVProgramManager.addOnReEnterChatRoomListener(this);
			
			mPromptSingleChatView = (PromptSingleChatView)findViewById(R.id.promptSingleChatView);
			mViewTabRoom = findViewById(R.id.viewTabRoom);
			mButtonShare = findViewById(R.id.buttonShare);
			mButtonShare.setOnClickListener(this);
			
			initWebView();
			initBulletin();
			initTitle();
			initListView();
			
			mFlowerProcessor = new FlowerProcessor();
			
			// Registers for this room's id only; the same id is used to unregister in onDestroy.
			mChatContentManager.addOnChatContentListener(mChatRoom.getRoomId(), this);
			
			// Starts the periodic member count refresh; the first run comes after two seconds, not
			// at once.
			mHandler.postDelayed(mRunnableUpdateRoomInfo, INTERVAL_UPDATE_ROOMINFO);
			
			if(sNotificationNotWifi && !mApplication.isWifiConnection()){
				Toast.makeText(ChatRoomActivity.this, R.string.prompt_not_wifi, Toast.LENGTH_LONG).show();
				sNotificationNotWifi = false;
			}
			
			mUMShareProcessor = new UMShareProcessor(this);
			
			mScoreAndTopicProcessor = new ScoreAndTopicProcessor();
			mScoreAndTopicProcessor.onCreate();
			
			// Held only while the room is in front: acquired in onResume, released in onPause.
			mWakeLock = ((PowerManager)getSystemService(Context.POWER_SERVICE))
							.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "chatroom");
			
			// Makes the first onResume after creation ask the application to start receiving group
			// chat content.
			mRequestReceive = true;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Tears down in roughly the reverse order of onCreate, so no manager keeps a callback into
		// this destroyed activity.
		if(mRelease){
			mTabLinearLayout.setOnTabChangeListener(null);
			mBulletinContentAdapter.clean();
			mBulletinContentAdapter = null;
			
			mChatContentManager.removeOnChatContentListener(mChatRoom.getRoomId(), this);
			mHandler.removeCallbacks(mRunnableUpdateRoomInfo);
			mFlowerProcessor.destroy();
			mFlowerProcessor = null;
			mUMShareProcessor = null;
			
			mTVProgramManager.removeOnReEnterChatRoomListener(this);
			
			mAdapter.setOnJoinClickListener(null);
			mOnJoinClickListener = null;
			
			mApplication.removeOnBulletinListener(this);
			mOnVoiceAutoDownloadListener = null;
			mUnreadMessageObserver = null;
			
			mScoreAndTopicProcessor.onDestroy();
			mScoreAndTopicProcessor = null;
			
			mWakeLock = null;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Listeners are attached only while in the foreground and are detached again in onPause.
		mGroupChatVoicePlayManager.setOnVoiceAutoDownloadListener(mOnVoiceAutoDownloadListener);
		
		mChatRecordManager.addUnreadMessageObserver(mUnreadMessageObserver);
		// Unread changes that happened while paused were not observed, so the prompt is rebuilt
		// from the current set right away.
		processPromptRoomView(mChatRecordManager.getHasUnreadMessageChatRecordSet());
		
		// Keeps the voice player for this screen in step with the group manager's auto-play
		// setting, which the menu may have changed.
		mVoicePlayManager.setPlayAuto(mGroupChatVoicePlayManager.isPlayAuto());
		
		// Runs once per activity instance; later resumes skip it. The request is posted after 100
		// ms instead of being made directly inside onResume.
		if(mRequestReceive){
			mRequestReceive = false;
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					mApplication.requestStartReceiveGroupChatContent();
				}
			}, 100);
		}
		
		mScoreAndTopicProcessor.onResume();
		
		mWakeLock.acquire();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mGroupChatVoicePlayManager.setOnVoiceAutoDownloadListener(null);
		mChatRecordManager.removeUnreadMessageObserver(mUnreadMessageObserver);
		mWakeLock.release();
	}

	public static void launch(Context context){
		// Convenience overload that launches without the welcome flag.
		launch(context,false);
	}
	
	public static void launch(Context context,boolean bShowWelcome){
		Intent it = new Intent(context, ChatRoomActivity.class);
		it.putExtra(EXTRA_SHOWWELCOME, bShowWelcome);
		context.startActivity(it);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// showDialog builds each id only once and then reuses it, so the five items are added
		// once; onPrepareDialog keeps the first item's label current.
		if(id == DIALOG_MENU){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			if(mMenuItemAdapter == null){
				mMenuItemAdapter = new MenuItemAdapter(this);
			}
			Resources res = getResources();
			// The first item names the opposite of the current mode: it reads manual play while
			// auto play is on, and auto play while it is off.
			mMenuItemAdapter.addItem(new MenuItemAdapter.MenuItem(0, 
					res.getString((mGroupChatVoicePlayManager.isPlayAuto()? 
									R.string.manual_play : R.string.auto_play))));
			mMenuItemAdapter.addItem(new MenuItemAdapter.MenuItem(0,res.getString(R.string.chatroom_memberlist)));
			mMenuItemAdapter.addItem(new MenuItemAdapter.MenuItem(0,res.getString(R.string.room_bulletin)));
			mMenuItemAdapter.addItem(new MenuItemAdapter.MenuItem(0,res.getString(R.string.share_to_friend)));
			mMenuItemAdapter.addItem(new MenuItemAdapter.MenuItem(0,res.getString(R.string.exit_chatroom)));
			builder.setTitle(R.string.menu).setAdapter(mMenuItemAdapter, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which){
					case MENUITEM_ID_PLAY:
						// Flips the mode and persists the new value with commit under SP_PLAYMODE,
						// the same key onCreate reads.
						mGroupChatVoicePlayManager.setPlayAuto(!mGroupChatVoicePlayManager.isPlayAuto());
						SharedPreferences sp = getSharedPreferences("chat", MODE_PRIVATE);
						sp.edit().putBoolean(SP_PLAYMODE, mGroupChatVoicePlayManager.isPlayAuto())
								 .commit();
						break;
					case MENUITEM_ID_MEMBERLIST:
						ChatRoomMemberListActivity.launch(ChatRoomActivity.this, mChatRoom.getRoomId());
						break;
					case MENUITEM_ID_BULLETIN:
						// An empty bulletin list is filled from the application's cache for this
						// program before deciding; if it is still empty, a toast is shown instead
						// of the panel.
						if(mBulletinContentAdapter.getCount() == 0){
							Bulletin bulletin = mApplication.getCacheBulletin(mChatRoom.getTVProgramId());
							if(bulletin != null && bulletin.getAllBulletinContent().size() > 0){
								mBulletinContentAdapter.replaceAll(bulletin.getAllBulletinContent());
							}
						}
						if(mBulletinContentAdapter.getCount() > 0){
							mTabLinearLayout.setCurrentSelect(0);
							showBulletin(true);
						}else{
							ToastManager.show(ChatRoomActivity.this, R.string.no_bulletin);
						}
						break;
					case MENUITEM_ID_SHARE:
						mUMShareProcessor.popupShare(false);
						break;
					case MENUITEM_ID_EXITCHATROOM:
						// Asks the manager to leave the room before closing, so that leaving is
						// separate from just backing out of the screen.
						mTVProgramManager.requestLeaveChatRoom();
						finish();
						break;
					}
				}
			});
			dialog = builder.create();
		}else if(id == DIALOG_SHARE){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.share_title);
			DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The negative button carries the share label and the positive button carries
					// the not-share label, so sharing is triggered on BUTTON_NEGATIVE.
					if(which == DialogInterface.BUTTON_NEGATIVE){//分享按钮
						mUMShareProcessor.popupShareScore();
					}else{
						dialog.dismiss();
					}
				}
			};
			builder.setPositiveButton(R.string.not_share, l);
			builder.setNegativeButton(R.string.share, l);
			dialog = builder.create();
		}else{
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs before every display of any dialog; it relabels item 0 so the menu matches a play
		// mode toggled since the dialog was built.
		if(mMenuItemAdapter != null){
			mMenuItemAdapter.replaceString(0, getString(mGroupChatVoicePlayManager.isPlayAuto()? R.string.manual_play : R.string.auto_play));
		}
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Returns the current program's name without its first word, or an empty string when no
	 * program is entered, the program is not found, its room type is special, or the name is null.
	 */
	private String getCurrentMatch(){
		String strInfo = "";
		int nTVProgramId = mTVProgramManager.getCurrentEnterTVProgramId();
		if(nTVProgramId != TVProgram.INVALID_ID){
			TVProgram tvProgram = mTVProgramManager.findTVProgramById(nTVProgramId);
			if(tvProgram != null){
				if(tvProgram.getRoomType() != TVProgram.ROOMTYPE_SPECIAL){
					String strName = tvProgram.getName();
					if(strName != null){
						// With no space, indexOf gives -1, so substring(0) keeps the whole name;
						// for example "Cup TeamA vs TeamB" becomes "TeamA vs TeamB".
						int nStart = strName.indexOf(" ");
						strInfo = strName.substring(nStart + 1);
					}
				}
			}
		}
		return strInfo;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bReturn = true;
		// The menu key opens the menu dialog and is consumed; every other key goes to the base
		// handler.
		if(event.getKeyCode() == KeyEvent.KEYCODE_MENU){
			showDialog(DIALOG_MENU);
		}else{
			bReturn = super.onKeyDown(keyCode, event);
		}
		return bReturn;
	}

	@Override
	public void onBackPressed() {
		// From the guess tab, back returns to the room tab instead of leaving the room.
		if(mTabLinearLayout.getCurrentSelect() == 1){
			mTabLinearLayout.setCurrentSelect(0);
		}else{
			super.onBackPressed();
		}
	}

	@Override
	protected void onSendEvent(ChatContent chatContent,boolean bScrollBottom) {
		// Stamps the room id and from-type 1 on the content, hands it to ChatContentManager to
		// send, and then passes it to the base handler.
		chatContent.setRoomId(mChatRoom.getRoomId());
		chatContent.setFromType(1);
		mChatContentManager.requestSendChatContent(chatContent);
		super.onSendEvent(chatContent,bScrollBottom);
	}
	
	private void initWebView(){
		mViewTabGuess = findViewById(R.id.viewTabGuess);
		mWebView = (WebView)findViewById(R.id.webViewActivity);
		mViewLoad = findViewById(R.id.viewLoad);
		mViewPromptError = findViewById(R.id.viewPromptError);
		findViewById(R.id.buttonRetry).setOnClickListener(this);
		
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
		mWebView.setWebViewClient(new WebViewClient(){

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				try {
					// The URL is decoded first so that the prefix and separator can be matched
					// against plain text. Any exception, such as a malformed encoding or a
					// separator found before index 11, is caught and printed, and the navigation
					// is still consumed.
					String strUrl = URLDecoder.decode(url, "UTF-8");
					// A "localfun" URL is a call from the page: the text from index 11 up to the
					// separator is the function name, and everything after the separator is its
					// parameters.
					if(strUrl.startsWith("localfun")){
						int nStart = strUrl.indexOf(WebViewHelper.SEPERATOR_FUN);
						if(nStart != -1){
							String strFun = strUrl.substring(11, nStart);
							String strParams = strUrl.substring(nStart + WebViewHelper.SEPERATOR_FUN.length());
							if("setsupport".equals(strFun)){//设置支持
								GuessManager guessManager = GuessManager.getInstance();
								Guess guess = guessManager.getOrBuildGuess(mChatRoom.getTVProgramId());
								guessManager.updateGuessSupport(guess, strParams);
								// The list is redrawn so that rows showing guess state reflect the
								// updated support, and then the same parameters are broadcast to
								// the room as a guess chat message.
								mAdapter.notifyDataSetChanged();
								
								ChatContent chatContent = ChatContentManager.createGuessChatContent(strParams, ChatContentManager.SUBTYPE_GUESS_SUPPORT);
								chatContent.setUserName(UserInfoManager.getInstance().getJoinNickname());
								onSendEvent(chatContent, true);
							}else if("setscore".equals(strFun)){//设置竞猜比分
								GuessManager guessManager = GuessManager.getInstance();
								Guess guess = guessManager.getOrBuildGuess(mChatRoom.getTVProgramId());
								guessManager.updateGuessScore(guess, strParams);
								mAdapter.notifyDataSetChanged();
								
								ChatContent chatContent = ChatContentManager.createGuessChatContent(strParams, ChatContentManager.SUBTYPE_GUESS_SCORE);
								chatContent.setUserName(UserInfoManager.getInstance().getJoinNickname());
								onSendEvent(chatContent, true);
								
								// Opens the share prompt and stores the score in the share
								// processor; popupShareScore reads the score later, when the user
								// presses share.
								showDialog(DIALOG_SHARE);
								mUMShareProcessor.prepareShareScore(strParams);
							}else if("setjincaiscore".equals(strFun)){//设置竞彩比分数据
								WebViewHelper.processSetJincaiScore(strParams, true, mChatRoom.getRoomId());
							}else if(WebViewHelper.processOpenBrowser(ChatRoomActivity.this, strFun, strParams)){//打开指定游览器链接,则不处理
							}else if(WebViewHelper.processOpenJincaiBrowser(ChatRoomActivity.this, strFun, strParams)){//打开指定的竞彩游览器
							}else if("sharetosns".equals(strFun)){//分享到UM
								String strWebText = WebViewHelper.getValue(strParams, 0);
								mUMShareProcessor.popupShareCommon(strWebText);
							}else if("setjincaiother".equals(strFun)){//设置竞彩的其它数据
								WebViewHelper.processSetJincaiOther(strParams, true, mChatRoom.getRoomId());
							}
						}
					}else{
						// Any other URL is loaded into this same WebView, so links never leave the
						// guess tab.
						mWebView.loadUrl(url);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Always returns true, so every navigation is handled here and never by the
				// WebView's default behaviour.
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The page is revealed only if the guess tab is still selected; the user may have
				// switched back to the room tab while it loaded.
				mViewLoad.setVisibility(View.GONE);
				if(mTabLinearLayout.getCurrentSelect() == 1){
					mWebView.setVisibility(View.VISIBLE);
				}
				// After a failed load the error prompt stays visible and only the flag is cleared;
				// a later successful load, for example through retry, hides the prompt.
				if(mLoadWebError){
					mLoadWebError = false;
				}else{
					mViewPromptError.setVisibility(View.GONE);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				mViewPromptError.setVisibility(View.VISIBLE);
				mLoadWebError = true;
			}
			
		});
		// The progress callback only calls super, so progress has no visible effect here.
		mWebView.setWebChromeClient(new WebChromeClient(){

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
			}
			
		});
	}
	
	private void initListView(){
		String strRoomId = mChatRoom.getRoomId();
		List<ChatContent> listChatContent = new LinkedList<ChatContent>();
		// Reads this room's stored messages, starting at the last read position, into a fresh list
		// that feeds the adapter.
		mLastReadPosition = mChatContentManager.getRoomChatContentLastPosition(strRoomId);
		mChatContentManager.getRoomChatContent(mChatRoom.getRoomId(),listChatContent,mLastReadPosition);
		
		mAdapter.setShowFlower(true);
		
		processReadedOnePage(listChatContent.size());
		processGroupTime(listChatContent);
		mAdapter.addAllItem(listChatContent);
		// Scrolls to the last row so the newest message is in view when the room opens.
		mListView.setSelection(mListView.getCount() - 1);
		
		mOnJoinClickListener = new InternalOnJoinClickListener();
		mAdapter.setOnJoinClickListener(mOnJoinClickListener);
	}
	
	private void initBulletin(){
		mViewBulletin = findViewById(R.id.viewBulletin);
		// The head list's click listener is this activity, so its close button is handled by
		// onClick under buttonClose.
		BulletinHeadAdapter headAdapter = new BulletinHeadAdapter();
		headAdapter.setOnClickListener(this);
		mBulletinContentAdapter = new BulletinContentAdapter();
		ListView listView = (ListView)findViewById(R.id.listViewBulletinHead);
		listView.setDivider(null);
		listView.setFadingEdgeLength(0);
		listView.setVerticalScrollBarEnabled(false);
		listView.setAdapter(headAdapter);
		listView = (ListView)findViewById(R.id.listViewBulletin);
		listView.setDivider(null);
		listView.setFadingEdgeLength(0);
		listView.setAdapter(mBulletinContentAdapter);
		listView.setOnItemClickListener(mOnItemClickListener);
		mApplication.addOnBulletinListener(this);
		
		// The bulletin is shown on entry only when the application's show flag is set and the
		// cached bulletin for this program has at least one entry.
		if(mApplication.isShowBulletin()){
			Bulletin bulletin = mApplication.getCacheBulletin(mChatRoom.getTVProgramId());
			if(bulletin != null){
				mBulletinContentAdapter.replaceAll(bulletin.getAllBulletinContent());
			}
			if(mBulletinContentAdapter.getCount() > 0){
				mBulletinClosed = false;
				mViewBulletin.setVisibility(View.VISIBLE);
			}
		}else{
			mBulletinClosed = true;
		}
	}
	
	private void initTitle(){
		// The settings button added here has no case of its own in onClick, so a tap on it falls
		// through to opening the menu dialog.
		ChatUtils.addImageButton(mRelativeLayoutTitle, 
								 R.drawable.selector_btn_set, 
								 getResources().getDimensionPixelSize(R.dimen.margin_top_back)).setOnClickListener(this);
		
		mTabLinearLayout = (TabLinearLayout)mApplication.getLayoutInflater().inflate(
				R.layout.tablinearlayout_forcenter, mRelativeLayoutTitle).
				findViewById(R.id.tabLinearLayout);
		// Tab 0 is a button whose text is the room label and member count, refreshed every two
		// seconds; tab 1 is the guess tab.
		mViewChatRoomInfo = (Button)mTabLinearLayout.addTab("");
		mSpannableStringBuilder = new SpannableStringBuilder();
		mViewChatRoomInfo.setText(getChatRoomInfoShow());
		mTabLinearLayout.addTab(getString(R.string.guess));
		mTabLinearLayout.setOnTabChangeListener(this);
		mTabLinearLayout.setCurrentSelect(0);
	}
	
	
	/**
	 * Builds the room label followed by "(count)", with the parenthesised part shown at 70% size.
	 * For example, with a 5-character label and a count string of "30/50", the text is 12
	 * characters long and the span covers positions 5 to 12, which is the count plus its two
	 * parentheses.
	 */
	private CharSequence getChatRoomInfoShow(){
		String strMemberCount = ChatUtils.getMemberCountShow(
										mChatRoom.getMemberCount(), 
										mChatRoom.getMaxMemberCount());
		SpannableStringBuilder ssb = mSpannableStringBuilder;
		// Both the text and the old spans must be cleared, or spans from the last refresh would
		// pile up on the reused builder.
		ssb.clear();
		ssb.clearSpans();
		ssb.append(mRoomShowInfo).append("(").append(strMemberCount).append(")");
		int nStart = mRoomShowInfo.length();
		ssb.setSpan(new RelativeSizeSpan(0.7f), nStart, nStart + strMemberCount.length() + 2,
				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		return ssb;
	}
	
	/**
	 * Shows the guess container with its loading view and keeps the WebView hidden until
	 * onPageFinished reveals it; both the retry button and a switch to the guess tab call this.
	 */
	private void requestLoadWeb(){
		mViewTabGuess.setVisibility(View.VISIBLE);
		mViewLoad.setVisibility(View.VISIBLE);
		mWebView.setVisibility(View.GONE);
		// The query carries the program id, the room number and the screen width, height and
		// density, and the two URLUtils helpers then process the URL before it is loaded.
		String strUrl = String.format("http://activity.example/quiz/index.php?action=quizroom&tvprogramid=%s&roomid=%s&width=%s&height=%s&dpi=%s",
										mChatRoom.getTVProgramId(),
										mRoomNumber,
										ChatUtils.sMaxWidth,
										ChatUtils.sMaxheight,
										ChatUtils.sDensity);
		strUrl = URLUtils.CompletionDeviceUUID(this, 
				URLUtils.CompletionAndEncryptUserURL(this, strUrl));
		mWebView.loadUrl(strUrl);
	}
	
	/**
	 * A non-empty list sets the total unread count and notification text on the prompt. The prompt
	 * is made visible only on the room tab, while mNeedShowPromptSingleChatView records that
	 * onTabChanged should show it on return.
	 */
	private void processPromptRoomView(List<ChatRecord> listChatRecord){
		int nSize = listChatRecord.size();
		if(nSize > 0){
			mPromptSingleChatView.setNumber(mChatRecordManager.getUnreadMessageCountTotal());
			mPromptSingleChatView.setInfo(ChatUtils.getNotificationContent(listChatRecord));
			if(mTabLinearLayout.getCurrentSelect() == 0){
				mPromptSingleChatView.setVisibility(View.VISIBLE);
			}
			mNeedShowPromptSingleChatView = true;
		}else{
			mPromptSingleChatView.setVisibility(View.GONE);
			mNeedShowPromptSingleChatView = false;
		}
	}
	
	/**
	 * Slides the panel up from one full height below its position over 300 ms, but only on the
	 * room tab and only if the panel is not already visible. The closed flag and the application's
	 * show flag are updated whatever the tab, so onTabChanged can show the panel later.
	 */
	private void showBulletin(boolean hideInputMethod) {
		if(mTabLinearLayout.getCurrentSelect() == 0){
			if(mViewBulletin.getVisibility() != View.VISIBLE){
				mViewBulletin.setVisibility(View.VISIBLE);
				TranslateAnimation anim = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, 1,
						Animation.RELATIVE_TO_SELF, 0);
				anim.setDuration(300);
				mViewBulletin.startAnimation(anim);
			}
		}
		if(hideInputMethod) {
			mChatEditView.hideExpressionView(true);
			mChatEditView.hideInputMethod();
		}
		mBulletinClosed = false;
		mApplication.setShowBulletin(true);
	}
	
	@Override
	protected List<ChatContent> onLoadStart() {
		List<ChatContent> listTemp = new LinkedList<ChatContent>();
		mChatContentManager.getRoomChatContent(mChatRoom.getRoomId(),listTemp,mLastReadPosition);
		return listTemp;
	}
	
	/**
	 * Sends a flower for a message at most once: the message is marked as topped, then a notify
	 * message naming the message's author is broadcast and the application is asked to deliver the
	 * flower to that user in this room.
	 */
	@Override
	public void onArrowClicked(ChatContent chatContent) {
		if(!chatContent.isToped()){
			// Rate-limited by FlowerProcessor to one flower every five seconds; a tap that comes
			// too soon shows the too-fast prompt, and the message stays unmarked so it can be
			// tried again.
			if(mFlowerProcessor.canSendFlower()){
				chatContent.setToped();
				ChatContent chatContentFlower = ChatContentManager.createNotifyChatContent(
						String.format(getString(R.string.chatcontent_notify_flower),chatContent.getUserName()), 
						ChatContentManager.SUBTYPE_NOTIFY_FLOWER);
				String strUserId = chatContent.getUserId();
				chatContentFlower.setUserId(strUserId);
				chatContentFlower.setUserName(UserInfoManager.getInstance().getJoinNickname());
				onSendEvent(chatContentFlower, false);
				
				// The notify message carries the recipient's user id but the sender's own join
				// nickname as its user name.
				mApplication.sendFlower(strUserId, mChatRoom.getTVProgramId(), mChatRoom.getRoomId());
			}else{
				mFlowerProcessor.notifySendFlowerExcessive();
			}
		}
	}
	
	@Override
	protected void onManualDownloadVoice(ChatContent chatContent) {
		mGroupChatVoicePlayManager.processDownloadVoiceManualed(chatContent);
	}
	
	@Override
	protected void onManualPlayVoice(ChatContent chatContent) {
		mGroupChatVoicePlayManager.processPlayVoiceManualed(chatContent);
	}

	/**
	 * Called by ChatContentManager for each new message in this room; the base handler adds it
	 * first, and then the flower processor checks whether it is a flower sent to this user.
	 */
	@Override
	public void processChatContent(ChatContent chatContent) {
		processNewChatContent(chatContent);
		mFlowerProcessor.processChatContent(chatContent);
	}
	
	/**
	 * Click ids are checked in order; every view whose id is not one of the three listed opens the
	 * menu.
	 */
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.buttonRetry){
			requestLoadWeb();
		}else if(v.getId() == R.id.buttonClose){
			mViewBulletin.setVisibility(View.GONE);
			mBulletinClosed = true;
			mApplication.setShowBulletin(false);
		}else if(v.getId() == R.id.buttonShare){
			mUMShareProcessor.popupShare(true);
		}else{
			showDialog(DIALOG_MENU);
		}
	}
	
	@Override
	public void onTabChanged(int nPosition) {
		if(nPosition == 0){
			mViewTabGuess.setVisibility(View.GONE);
			mWebView.stopLoading();
			mViewTabRoom.setVisibility(View.VISIBLE);
			mChatEditView.setVisibility(View.VISIBLE);
			if(mNeedShowPromptSingleChatView){
				mPromptSingleChatView.setVisibility(View.VISIBLE);
			}
			if(!mBulletinClosed){
				mViewBulletin.setVisibility(View.VISIBLE);
			}
		}else{
			requestLoadWeb();
			mViewTabRoom.setVisibility(View.GONE);
			mChatEditView.setVisibility(View.GONE);
			// The prompt's visibility when leaving the room tab is remembered so it can be
			// restored when the tab is selected again.
			if(mPromptSingleChatView.getVisibility() == View.VISIBLE){
				mNeedShowPromptSingleChatView = true;
				mPromptSingleChatView.setVisibility(View.GONE);
			}else{
				mNeedShowPromptSingleChatView = false;
			}
			// clearAnimation stops a running slide-in, so the bulletin does not stay drawn above
			// the guess tab.
			if(!mBulletinClosed){
				mViewBulletin.setVisibility(View.GONE);
				mViewBulletin.clearAnimation();
			}
		}
	}
	
	@Override
	public void onReEntered(boolean bSuccess,boolean bFull) {
		if(!bSuccess && bFull){
			ToastManager.show(ChatRoomActivity.this,R.string.prompt_member_max);
			finish();
		}
	}
	
	/**
	 * Lets the join row in the chat list switch straight to the guess tab.
	 */
	private class InternalOnJoinClickListener implements ChatContentAdapter.OnJoinClickListener {
		
		@Override
		public void onJoinClicked() {
			mTabLinearLayout.setCurrentSelect(1);
		}
	}

	/**
	 * Forwards unread changes from ChatRecordManager to processPromptRoomView; it is registered
	 * only between onResume and onPause.
	 */
	private class InternalUnreadMessageObserver implements ChatRecordManager.UnreadMessageObserver{

		@Override
		public void onChanged(List<ChatRecord> listChatRecordHasUnreadMessage, boolean bAdd) {
			processPromptRoomView(listChatRecordHasUnreadMessage);
		}
		
	}
	
	/**
	 * Redraws the row of a voice message after its automatic download ends, whether it succeeded
	 * or not.
	 */
	private class InternalOnVoiceAutoDownloadListener implements GroupChatVoicePlayManager.OnVoiceAutoDownloadListener{

		@Override
		public void onDownloaded(String strMessageId, boolean bSuccess) {
			redrawListView(strMessageId);
		}
		
	}
	
	/**
	 * A bulletin with no entries is ignored; otherwise it replaces the list and is shown without
	 * hiding the input method.
	 */
	@Override
	public void onReceivedNewBulletin(Bulletin bulletin) {
		if(bulletin.getAllBulletinContent().size() > 0){
			mBulletinContentAdapter.replaceAll(bulletin.getAllBulletinContent());
			showBulletin(false);
		}
	}

	/**
	 * Runs the "received a flower" prompt as a fade-in, hold and fade-out cycle driven by its own
	 * animation callbacks and Handler posts, and enforces the send interval for outgoing flowers.
	 */
	private class FlowerProcessor implements Animation.AnimationListener,Runnable{
		
		/**
		 * Time of the last flower allowed by canSendFlower; it starts at 0, so the first flower is
		 * always allowed.
		 */
		private long mTimeOfferFlowerLast;
		private long mIntervalOfferFlower;
		/**
		 * Number of flowers received during the current prompt cycle; it is reset only when the
		 * prompt has fully faded out.
		 */
		private int mFlowerCountAddUp;
		private View mViewPromptFlower;
		private TextView mTextViewFlowerCount;
		private View mViewPromptOfferFlowerFast;
		private AlphaAnimationEx mAlphaAnimation;
		private Runnable mRunnableDelayDismissViewPromptFlower = new Runnable() {
			
			@Override
			public void run() {
				mViewPromptOfferFlowerFast.setVisibility(View.GONE);
			}
		};
		
		public FlowerProcessor(){
			mViewPromptFlower = findViewById(R.id.viewPromptFlower);
			mTextViewFlowerCount = (TextView)findViewById(R.id.textViewFlowerCount);
			mViewPromptOfferFlowerFast = findViewById(R.id.viewPromptOfferFlowerFast);
			// The minimum gap between outgoing flowers, in milliseconds.
			mIntervalOfferFlower = 5000L;
		}
		
		/**
		 * Removes both pending Handler posts, the fade-out start and the too-fast prompt
		 * dismissal, so neither runs after the activity is destroyed.
		 */
		public void destroy(){
			mHandler.removeCallbacks(this);
			mHandler.removeCallbacks(mRunnableDelayDismissViewPromptFlower);
			mViewPromptFlower.clearAnimation();
		}
		
		@Override
		public void onAnimationStart(Animation animation) {
		}
		
		/**
		 * mAlphaAnimation is always the animation just started, so its last applied alpha tells
		 * which phase ended. At 0 the cycle is over and the count resets; at 1 the prompt holds
		 * for two seconds before fading out. An animation cut short in between does neither.
		 */
		@Override
		public void onAnimationEnd(Animation animation) {
			float nAlphaCur = mAlphaAnimation.getAlphaCur();
			if(nAlphaCur <= 0){
				mFlowerCountAddUp = 0;
			}else if(nAlphaCur >= 1){
				mHandler.removeCallbacks(this);
				mHandler.postDelayed(this, 2 * 1000);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
		
		/**
		 * Starts the 1.5 s fade-out. The view is marked GONE first, so a flower arriving during
		 * the fade takes the fade-in branch in processReceiveFlower.
		 */
		@Override
		public void run() {
			mViewPromptFlower.setVisibility(View.GONE);
			mAlphaAnimation = new AlphaAnimationEx(1, 0);
			mAlphaAnimation.setDuration(1500);
			mAlphaAnimation.setAnimationListener(this);
			mViewPromptFlower.startAnimation(mAlphaAnimation);
		}
		
		/**
		 * Allows a flower only if at least mIntervalOfferFlower has passed, and only then moves
		 * the timestamp forward. For example, with the last flower at 10000, a tap at 13000 is
		 * refused and the timestamp stays 10000, while a tap at 15000 is allowed.
		 */
		public boolean canSendFlower(){
			boolean bReturn = false;
			long lCurTime = System.currentTimeMillis();
			if(lCurTime - mTimeOfferFlowerLast >= mIntervalOfferFlower){
				mTimeOfferFlowerLast = lCurTime;
				bReturn = true;
			}
			return bReturn;
		}
		
		/**
		 * Shows the too-fast prompt for one second; a repeated tap reposts the dismissal, so the
		 * second is counted from the latest tap.
		 */
		public void notifySendFlowerExcessive(){
			mViewPromptOfferFlowerFast.setVisibility(View.VISIBLE);
			mHandler.removeCallbacks(mRunnableDelayDismissViewPromptFlower);
			mHandler.postDelayed(mRunnableDelayDismissViewPromptFlower, 1000);
		}

		/**
		 * Reacts only to system messages whose subtype, parsed from the message id, is a flower
		 * notify and which are marked as aimed at this user.
		 */
		public void processChatContent(ChatContent chatContent) {
			if (chatContent.getMessageType() == ChatContentManager.CHATCONTENT_SYSTEM
					&& ChatContentManager.parseSubType(chatContent.getMessageId()) == ChatContentManager.SUBTYPE_NOTIFY_FLOWER
					&& chatContent.isTopMe()) {// 有人送我花
				processReceiveFlower(chatContent);
			}
		}
		
		private void processReceiveFlower(ChatContent chatContent) {
			// While the prompt is visible, each flower pushes the fade-out back to two seconds
			// from now and adds one to the count; for example, three flowers inside the hold show
			// "+3".
			if (mViewPromptFlower.getVisibility() == View.VISIBLE) {
				mHandler.removeCallbacks(this);
				mHandler.postDelayed(this, 2 * 1000);
				mFlowerCountAddUp += 1;
				mTextViewFlowerCount.setText("+" + mFlowerCountAddUp);
			}else{
				mViewPromptFlower.setVisibility(View.VISIBLE);
				// The fade-in starts from the alpha where an interrupted fade-out stopped, or from
				// 0 the first time, so the prompt does not jump in brightness.
				float f = mAlphaAnimation == null?0:mAlphaAnimation.getAlphaCur();
				mAlphaAnimation = new AlphaAnimationEx(f, 1);
				mAlphaAnimation.setAnimationListener(this);
				mAlphaAnimation.setDuration(1500);
				mViewPromptFlower.startAnimation(mAlphaAnimation);
				
				mFlowerCountAddUp += 1;
				mTextViewFlowerCount.setText("+" + mFlowerCountAddUp);
			}
		}
		
		/**
		 * An AlphaAnimation that records the alpha it last applied, so callers can read how far a
		 * finished or interrupted fade got.
		 */
		private class AlphaAnimationEx extends AlphaAnimation{

			private float mAlphaCur;
			
			public AlphaAnimationEx(float fromAlpha, float toAlpha) {
				super(fromAlpha, toAlpha);
			}

			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				super.applyTransformation(interpolatedTime, t);
				mAlphaCur = t.getAlpha();
			}
			
			public float getAlphaCur(){
				return mAlphaCur;
			}
		}
	}
	
	/**
	 * Runs the score panel, a web page that slides down from the top and is reloaded each time it
	 * opens, and the topic button, which opens the topic room list and re-enters this room when
	 * the user comes back.
	 */
	private class ScoreAndTopicProcessor implements View.OnClickListener{

		private View mViewScore;
		private View mButtonScore;
		private WebView mWebViewScore;
		private View mViewLoadScore;
		private TranslateAnimation mAnimShow;
		private TranslateAnimation mAnimHide;
		/**
		 * Set when the topic list is opened, so the next onResume checks whether this room is
		 * still the entered one.
		 */
		private boolean mCheckEntered = false;
		
		public void onCreate(){
			mViewScore = findViewById(R.id.viewScore);
			mViewScore.setVisibility(View.GONE);
			// Slides in from one full height above to the resting position over 200 ms; mAnimHide
			// does the reverse.
			mAnimShow = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0, 
					Animation.RELATIVE_TO_SELF, -1,
					Animation.RELATIVE_TO_SELF, 0);
			mAnimShow.setDuration(200);
			
			mAnimHide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0, 
					Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, -1);
			mAnimHide.setDuration(200);
			
			mWebViewScore = (WebView)findViewById(R.id.webViewScore);
			WebViewHelper.buildWebViewCommonProperty(mWebViewScore);
			mWebViewScore.setBackgroundColor(0xff131e27);
			mWebViewScore.setHorizontalScrollBarEnabled(false);
			mWebViewScore.setWebViewClient(new WebViewClient(){
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					mViewLoadScore.setVisibility(View.GONE);
				}
			});
			mViewLoadScore = findViewById(R.id.viewLoadScore);
			mButtonScore = findViewById(R.id.buttonScore);
			mButtonScore.setOnClickListener(this);
			findViewById(R.id.buttonTopic).setOnClickListener(this);
		}
		
		/**
		 * On return from the topic list, asks to enter this room again if no room, or a different
		 * room, is now the current entered one.
		 */
		public void onResume(){
			if(mCheckEntered){
				mCheckEntered = false;
				ChatRoom chatRoom = mTVProgramManager.getCurrentEnterChatRoom();
				if(chatRoom == null || !chatRoom.getRoomId().equals(mChatRoom.getRoomId())){
					mTVProgramManager.requestEnterChatRoom(mChatRoom, true);
				}
			}
		}
		
		public void onDestroy(){
		}

		@Override
		public void onClick(View v) {
			int nId = v.getId(); 
			if(nId == R.id.buttonScore){
				// Hiding also stops a load in progress; showing displays the loading view until
				// onPageFinished and reloads the score page for this program.
				if(mViewScore.getVisibility() == View.VISIBLE){
					mViewScore.setVisibility(View.GONE);
					mViewScore.startAnimation(mAnimHide);
					mButtonScore.setBackgroundResource(R.drawable.selector_btn_score_close);
					mWebViewScore.stopLoading();
				}else{
					mViewLoadScore.setVisibility(View.VISIBLE);
					mViewScore.setVisibility(View.VISIBLE);
					mViewScore.startAnimation(mAnimShow);
					mButtonScore.setBackgroundResource(R.drawable.selector_btn_score_expand);
					String strUrl = String.format("http://activity.example/quiz/index.php?action=matchsdata&tvprogramid=%s", mChatRoom.getTVProgramId());
					strUrl = URLUtils.CompletionAndEncryptUserURL(mApplication, strUrl);
					mWebViewScore.loadUrl(strUrl);
				}
			}else if(nId == R.id.buttonTopic){
				// The flag must be set before the launch so that the onResume after the topic list
				// runs the room check.
				mCheckEntered = true;
				TopicRoomListActivity.launch(ChatRoomActivity.this, mChatRoom.getRoomId());
			}
		}
	}
	
	/**
	 * Holds two share popups and remembers which one was shown last in mUMPopupShareHelperUse; the
	 * click handler and the setters act on that last one, so popupShare must run before any of
	 * them.
	 */
	private class UMShareProcessor implements View.OnClickListener, UMPopupShareHelper.OnShareListener{

		/**
		 * The popup last chosen by popupShare; it is null until the first call.
		 */
		private UMPopupShareHelper mUMPopupShareHelperUse;
		private UMPopupShareHelper mUMPopupShareHelper;
		private UMPopupShareHelper mUMPopupShareHelperNoCloseButton;
		
		private String mScore;
		
		/**
		 * Builds the popup with a not-share button from the extended layout and the popup without
		 * one from the plain layout; this processor handles clicks and share results for both.
		 */
		public UMShareProcessor(Context context){
			mUMPopupShareHelper = new UMPopupShareHelper();
			LayoutInflater inflater = LayoutInflater.from(context);
			View v = inflater.inflate(R.layout.umeng_share_shareto_ex, null);
			v.findViewById(R.id.btnToNotShare).setOnClickListener(this);
			mUMPopupShareHelper.onCreate(v, this);
			
			mUMPopupShareHelperNoCloseButton = new UMPopupShareHelper();
			v = inflater.inflate(R.layout.umeng_share_shareto, null);
			mUMPopupShareHelperNoCloseButton.onCreate(v, this);
		}
		
		/**
		 * true selects the popup with the not-share button and false the one without; the chosen
		 * popup is shown anchored to the message list.
		 */
		private void popupShare(boolean bShowClose){
			mUMPopupShareHelperUse = bShowClose?mUMPopupShareHelper:mUMPopupShareHelperNoCloseButton;
			mUMPopupShareHelperUse.show(mListView);
		}
		
		/**
		 * A completed share hides the title's share button.
		 */
		@Override
		public void onShareSuccessed() {
			if(mButtonShare.getVisibility() == View.VISIBLE){
				mButtonShare.setVisibility(View.GONE);
			}
		}
		
		/**
		 * The not-share button hides the popup, removes the share button and records through
		 * setShareSuccessed that sharing is done. Any other button shares through the chosen
		 * channel and then resets and hides the popup.
		 */
		@Override
		public void onClick(View v) {
			int nId = v.getId();
			if(nId == R.id.btnToNotShare){
				mUMPopupShareHelperUse.hide(false);
				mButtonShare.setVisibility(View.GONE);
				UMPopupShareHelper.setShareSuccessed(ChatRoomActivity.this);
			}else{
				// Fills in share text only when none was set: the current match name plus a fixed
				// suffix, or null when there is no match name.
				if(mUMPopupShareHelperUse.getInfo() == null){
					String strMatch = getCurrentMatch();
					if(TextUtils.isEmpty(strMatch)){
						mUMPopupShareHelperUse.setInfo(null);
					}else{
						mUMPopupShareHelperUse.setInfo(new StringBuilder(strMatch)
							.append("\uff0c").toString());
					}
				}
				mUMPopupShareHelperUse.processShare(ChatRoomActivity.this, nId, this);
				mUMPopupShareHelperUse.reset();
				mUMPopupShareHelperUse.hide();
			}
		}
		
		/**
		 * Keeps the guessed score from the web page until the user presses share in the share
		 * dialog.
		 */
		public void prepareShareScore(String strParams){
			mScore = strParams;
		}
		
		/**
		 * Uses the popup without a close button and sets its text to the match name, a fixed
		 * label, the stored score and a fixed suffix. When there is no match, getCurrentMatch
		 * gives an empty string, so the text starts with the label.
		 */
		public void popupShareScore(){
			popupShare(false);
			mUMPopupShareHelperUse.setUseStencil(true);
			mUMPopupShareHelperUse.setInfo(new StringBuilder(getCurrentMatch())
				.append(" \u7684\u6bd4\u5206\uff1a").append(mScore).append("\uff0c").toString());
			mUMPopupShareHelperUse.setUsePicture(false);
		}
		
		/**
		 * Shares text supplied by the web page, with the template turned on and the picture turned
		 * off.
		 */
		public void popupShareCommon(String strText){
			popupShare(false);
			mUMPopupShareHelperUse.setUsePicture(false);
			mUMPopupShareHelperUse.setUseStencil(true);
			mUMPopupShareHelperUse.setInfo(strText);
		}
	}
	
}
