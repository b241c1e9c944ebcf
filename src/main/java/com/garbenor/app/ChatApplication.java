/*
 * Acts as the process-wide hub of the chat client: the Android Application object doubles as a
 * lazily initialised singleton that wires managers together, starts the chat connection and serves
 * shared caches. The first getInstance call runs initApplication, which builds the caches,
 * registers this object as listener on SparkSystem, LoginManager and UserInfoManager, and ends
 * with startSystem. Sent and received chat content is fanned out to a fixed list of processors.
 * Bitmaps, slides, tabs, bulletins and server time are fetched asynchronously: each DownloadObject
 * works in downloadInBackground, then updates shared maps and notifies observers from
 * onDownloaded. mSystemState goes END to STARTING in startSystem, to STARTED on a successful
 * connect, and back to END on close, error or stopSystem.
 */
package com.garbenor.app;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.WindowManager;

import com.mobclick.android.MobclickAgent;
import com.garbenor.activity.CommonChatActivity;
import com.garbenor.activity.R;
import com.garbenor.api.Bulletin;
import com.garbenor.api.ChatRoom;
import com.garbenor.api.EventNoticeTab;
import com.garbenor.api.Slide;
import com.garbenor.api.TVTypeAndColumn;
import com.garbenor.api.TopicChatRoom;
import com.garbenor.api.UserInfo;
import com.garbenor.app.chatcontent.ChatContent;
import com.garbenor.app.chatcontent.ChatContentManager;
import com.garbenor.app.chatrecord.ChatRecordManager;
import com.garbenor.app.contact.ContactManager;
import com.garbenor.app.guess.GuessManager;
import com.garbenor.app.utils.ChatUtils;
import com.garbenor.app.utils.Encrypter;
import com.garbenor.app.utils.FixedSizeHashMap;
import com.garbenor.app.utils.URLUtils;
import com.garbenor.download.DownloadManager;
import com.garbenor.download.DownloadObject;
import com.garbenor.parse.JsonParse;
import com.garbenor.push.PushService;

import dalvik.system.VMRuntime;

import java.io.File;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

@SuppressWarnings( {"deprecation", "unchecked"})
public class ChatApplication extends Application{
	
    public static final String DEFAULT_SP_NAME = "chat";// default sp name

    public static final boolean DEBUG = false;
	
	// Set only by the first constructed instance; getInstance dereferences it without a check, so
	// the Application object must already exist when getInstance is called.
	private static ChatApplication sInstance;

	// Starting at END lets the first startSystem call proceed; the state stays STARTING until
	// onConnected(true), and any close or stopSystem returns it to END so startSystem can run
	// again.
	private SystemState mSystemState = SystemState.END;
	// Set to true at the very start of initApplication, so a getInstance call made by a component
	// while it is being initialised does not run the setup a second time.
	private boolean mInit = false; // 判断是否初始化
    private boolean mBackgrounded = false; // 判断应用程序是否在后台
    // Only ever set to true, in onConnected, whatever the outcome; the outcome itself is kept in
    // mConnectionSuccess.
    private boolean mConnectioned; // 判断是否连接服务器标志位
    private boolean mConnectionSuccess; //连接服务器是否成功
    // Reset to false when a non-topic room is joined and when a room is left, so the bulletin can
    // be shown again for the next room.
    private boolean mShowBulletin; // 是否显示过了公告
   
    /** 监听服务器冲突的回调接口 */
    private OnConflictListener mOnConflictListener;
    private SparkSystem mSparkSystem;
    private TVProgramManager mTVProgramManager;
    private UserInfoManager mUserInfoManager;
    /** 下载控制对象 */
	private Requester mRequester;
	/** 主线程 */
	private Thread mMainThread;
	private DownloadManager mDownloadManager;
	private LayoutInflater mLayoutInflater;
	
	/** 记录当前选择的分类 */
	private int mEventNoticeTabPositionCurrentChoose;
	
	/**
	 * EventNoticeTabObserver监听器,从服务器上获取栏目之后回调
	 * */
	private List<EventNoticeTabObserver> mListEventNoticeTabObserver;
    // Created in initApplication; notified from notifyConnectionListener with the result of each
    // connect or of an error close.
    private List<OnConnectionListener> mListOnConnectionListener;
    /** 按节目id缓存的公告 */
    private Map<Integer,Bulletin> mMapTVProgramIdToBulletin = new HashMap<Integer, Bulletin>();
    private List<OnBulletinListener> mListOnBulletinListener = new LinkedList<ChatApplication.OnBulletinListener>();
    private BulletinDownload mBulletinDownload = new BulletinDownload();
    private List<Slide> mListSlide = new ArrayList<Slide>();
    private List<SlideObserver> mListSlideObserver = new LinkedList<ChatApplication.SlideObserver>();
    private SlideSetDownload mSlideSetDownload = new SlideSetDownload();
    // Slide images are kept apart from the general cache created with room for 20, and this one is
    // created with room for 8.
    private FixedSizeHashMap<String, Bitmap> mMapUrlToSlideBitmap = new FixedSizeHashMap<String, Bitmap>(8);
    
    /** Map和List共同完成异步加载bitmap回调，存储图片的Url和需要等待Url图片下载完成之后需要回调的监听器 */
    private HashMap<String, List<OnBitmapRequestListener>> mMapUrlToBitmapListener;
    private FixedSizeHashMap<String, Bitmap> mMapUrlToBmp;
    // URLs whose download is in flight, shared by requestBitmap and requestSlideBitmap so one URL
    // is not fetched twice while pending; each entry is removed in the matching onDownloaded.
    private List<String> mListBitmapUrlInRequesting;
    
    /** 记录服务器回调的时间 */
	private HashMap<Object, OnServerTimeRequestListener> mMapRequsterToServerTimeListener;
	// Requesters that have a server-time task running; used to start at most one task per
	// requester at a time.
	private List<Object> mListRequester;
	// Result of the most recent server-time task; null before the first one finishes and after a
	// failed one.
	private String mServerTime;
	/** 栏目集合 */
	private EventNoticeTabSet mEventNoticeTabSet;
	
	// Guest user id to display prefix, filled by addGuestsUserId and cleared in
	// processJoinRoomStart.
	private Map<String,String> mMapGuestsUserIdToNickPrefix =  new ConcurrentHashMap<String, String>();
	// Holds the day string used by getTodayTime; first filled from server time in initTodayTime,
	// or from the device clock if getTodayTime runs before that arrives.
	private AtomicReference<String> mAtomicTodayTime;
	private ChatStorage mChatStorage;
	private GroupChatVoicePlayManager mGroupChatVoicePlayManager;
	/** 判断当前Wifi网络连接情况 */
	private AtomicBoolean mAtomicWifiConnection = new AtomicBoolean(false);
	
	/** UI主线程的handler */
    private Handler mHandlerMain = new Handler();
    
    // 存放聊天内容处理类
    private List<ChatContentProcessable>  mListChatContentProcessable = new ArrayList<ChatContentProcessable>(); 
    // Opened in list order by startSystem and closed in the same order by stopSystem.
    private List<Openable> mListOpenable = new ArrayList<Openable>();
    private List<UserJoinProcessable> mListUserJoinProcessable = new ArrayList<UserJoinProcessable>();
    // Sent and received messages take the same route, so every processor sees both directions.
    private SparkSystem.OnChatContentListener mOnChatContentListener = new SparkSystem.OnChatContentListener() {
		
		@Override
		public void onSended(ChatContent content) {
			processChatContent(content);
		}
		
		@Override
		public void onReceived(ChatContent content) {
			processChatContent(content);
		}
	};
	
	// Processors run in the order initApplication added them: the content manager first, then the
	// record manager.
	private void processChatContent(ChatContent content){
		for(ChatContentProcessable pro:mListChatContentProcessable){
			pro.processNewChatContent(content);
		}
	}
	
	// Lazily runs the full initialisation on the first call; later calls return at once.
	public static ChatApplication getInstance(){
		if(!sInstance.mInit){
			sInstance.initApplication();
		}
		return sInstance;
	}
	
	// Only the first instance becomes the singleton; any later instance leaves sInstance and its
	// own flag untouched.
	public ChatApplication() {
	    /* 处理以前遗留下来的程序实例 */
		if(sInstance == null){
			sInstance = this;
			mInit = false;
		}
	}
	
	// Clears per-room data before a join so guesses, cached bulletins and guest prefixes from the
	// previous room do not carry over.
	void processJoinRoomStart(){
	    GuessManager.getInstance().clearUserGuessInfo();
	    mMapTVProgramIdToBulletin.clear();
        mMapGuestsUserIdToNickPrefix.clear();
	}
	
	// Topic rooms skip this; for other rooms the voice manager is closed and reopened so it is
	// bound to the new room id.
	void processJoinRoomSuccess(String strRoomId){
        if(!TopicChatRoom.isTopicChatRoom(strRoomId)){
            mGroupChatVoicePlayManager.close();
            mGroupChatVoicePlayManager.open(strRoomId);
            mShowBulletin = false;
		}
	}
	
    /**
     * 通知此程序回到前台
     * */
    public void onProcessFoceground(){   
        // Restores the voice-play state saved by onProcessBackground, only while the voice manager
        // is open.
        mBackgrounded = false;
        if(mGroupChatVoicePlayManager.isOpen()){
            mGroupChatVoicePlayManager.loadScene();
        }
    }
    
    public void onProcessBackground(){
        mBackgrounded = true;
        if(mGroupChatVoicePlayManager.isOpen()){
            mGroupChatVoicePlayManager.saveScene();
        }
    }
    
    /**
     * 通知有新的Activity被创建
     */
    public void onActivityCreate(Activity activity){
        // A new chat activity saves the group voice scene, and onActivityDestory restores it when
        // that activity goes away, so the two calls must be paired per chat activity.
        if(mGroupChatVoicePlayManager.isOpen() && activity instanceof CommonChatActivity){
            mGroupChatVoicePlayManager.saveScene();
        }
        SparkSystem.setReconnectInterval(1000);
    }
    
    public void onActivityDestory(Activity activity){
        if(mGroupChatVoicePlayManager.isOpen() && activity instanceof CommonChatActivity){
            mGroupChatVoicePlayManager.loadScene();
        }
    }
    
    // Default recovery after a conflict: a new login id is built, then reconnect, which onConflict
    // switched off, is enabled again.
    public void processConflictDefault(){
        mUserInfoManager.buildNewLoginId(this);
        mSparkSystem.setReconnect(true);
    }
	
	// Runs before any getInstance call; heavy setup is deferred to initApplication. Deletes
	// log.txt at the root of external storage, enables the analytics agent's error reporting and
	// tunes the Dalvik heap, where 6*1024*1024 is 6,291,456 bytes.
	@Override
	public void onCreate() {
		super.onCreate();
		ChatUtils.deleteFile(Environment.getExternalStorageDirectory().getPath()
                + File.separator+"log.txt");
		MobclickAgent.onError(this);
		VMRuntime.getRuntime().setTargetHeapUtilization(0.75f);
        VMRuntime.getRuntime().setMinimumHeapSize(6*1024*1024);
		mInit = false;
	}
	
	// Builds one text message per entry of the first-use string array, attributed to the admin
	// user as not from self with from-type 0, and pushes each through processChatContent so
	// processors treat it like a received message; bRead sets its read flag.
	public void createHouseKeeperDefaultChatContent(boolean bRead){
	    UserInfo userInfo =  mUserInfoManager.getUserInfoAdmin();
	    String[] strAdmins = getResources().getStringArray(R.array.chat_admin_firstuse);
        for(int i = 0,size = strAdmins.length;i < size;++i){
            ChatContent chatContent = ChatContentManager.createTextChatContent();
            chatContent.setUserId(userInfo.getId());
            chatContent.setUserName(userInfo.getNickName());
            chatContent.setUserAvatar(userInfo.getAvatar());
            chatContent.setFromSelf(false);
            chatContent.setFromType(0);
            chatContent.setMessage(strAdmins[i]);
            chatContent.setReaded(bRead);
            chatContent.setSendTime(System.currentTimeMillis());
            processChatContent(chatContent);
        }
	}
	
	// Order matters here: mMainThread is recorded from the calling thread, so the first call must
	// come from the main thread; the maps and lists must exist before initTodayTime registers a
	// listener and starts a task; mUserInfoManager must be set before initSparkSystem reads local
	// user info; startSystem comes last as it uses the SparkSystem, storage and openable list set
	// up above.
	private void initApplication(){
		if(!mInit){
			mInit = true;
			mRequester = Requester.getInstance();
			mMainThread = Thread.currentThread();
			mDownloadManager = DownloadManager.getInstance();
			mLayoutInflater = LayoutInflater.from(this);
			
			mEventNoticeTabPositionCurrentChoose = 0;
			
			mMapUrlToBmp = new FixedSizeHashMap<String, Bitmap>(20);
			mMapUrlToBitmapListener = new HashMap<String, List<OnBitmapRequestListener>>();
			mListBitmapUrlInRequesting = new LinkedList<String>();
			mMapRequsterToServerTimeListener = new HashMap<Object, OnServerTimeRequestListener>();
			mListRequester = new LinkedList<Object>();
			mServerTime = null;
			mEventNoticeTabSet = new EventNoticeTabSet();
			mListEventNoticeTabObserver = new LinkedList<ChatApplication.EventNoticeTabObserver>();
		    mListOnConnectionListener = new LinkedList<ChatApplication.OnConnectionListener>();
			
			initChatUtils();
			mChatStorage = ChatStorage.getInstance();
			mGroupChatVoicePlayManager = GroupChatVoicePlayManager.getInstance();
			
			LoginManager.getInstance().addOnLoginListener(mOnLoginListener);
			
			//判断存放缓存的文件夹是否存在，如不存在，需要重新建立
			initCacheFile();
			initTodayTime();
			mUserInfoManager = UserInfoManager.getInstance();
            mUserInfoManager.addSparkLoginIdObserver(mSparkLoginIdObserver);
			initSparkSystem();
			
            ChatRecordManager chatRecordManager = ChatRecordManager.getInstance();
		    ChatContentManager chatContentManager = ChatContentManager.getInstance();
			mListChatContentProcessable.add(chatContentManager);
			mListChatContentProcessable.add(chatRecordManager);
			
			mListOpenable.add(VoicePlayManager.getInstance());
			mListOpenable.add(chatRecordManager);
			mListOpenable.add(chatContentManager);
			mListOpenable.add(StatusBarManager.getInstance());
			mListOpenable.add(ContactManager.getInstance());
			
			mListUserJoinProcessable.add(chatContentManager);
			
			mTVProgramManager = TVProgramManager.getInstance();
			// The push service is started here only if a login already exists; otherwise
			// mOnLoginListener starts it after a successful login or registration.
			if(LoginManager.getInstance().isLogined()){
                Intent intentPush = new Intent(sInstance,PushService.class);
                startService(intentPush);
            }
			startSystem();
		}
	}
	
	// Hooks the three listeners before the credentials are set; the nickname and login id come
	// from local user info, and the password is looked up by that id.
	private void initSparkSystem(){
        mSparkSystem = SparkSystem.getInstance();
        mSparkSystem.setOnChatContentListener(mOnChatContentListener);
        mSparkSystem.setOnSparkSystemListener(mOnSparkSystemListener);
        mSparkSystem.setOnTaskListener(mOnSparkSystemTaskListener);
        UserInfo userinfo = mUserInfoManager.getUserInfoLocal();
        mSparkSystem.setJoinNickname(userinfo.getNickName());
        mSparkSystem.setLoginInfo(userinfo.getId(), UserInfoManager.getLoginPassword(this, userinfo.getId()));
	}
	
	// Uses this application as the requester key; a null server time leaves the reference empty,
	// and getTodayTime then falls back to the device clock.
	private void initTodayTime(){
		mAtomicTodayTime = new AtomicReference<String>();
		addOnServerTimeRequestListener(this, new OnServerTimeRequestListener() {
			
			@Override
			public void onServerTimeRequested(String servertime) {
				if(servertime != null){
					mAtomicTodayTime.set(ChatUtils.getDayTime(servertime));
				}
			}
		});
		
		requestServerTime(this);
	}
	
	// Copies the display metrics, this application and the week names into static ChatUtils
	// fields, so this must run before code that reads them.
	private void initChatUtils(){
        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        ChatUtils.sDensity = displayMetrics.density;
        ChatUtils.sMaxWidth = displayMetrics.widthPixels;
        ChatUtils.sMaxheight = displayMetrics.heightPixels;
        ChatUtils.sApplication = this;
        ChatUtils.sWeekInfo =  this.getResources().getStringArray(R.array.week_info);
	}
	
	// Creates the external cache folder if absent; the result of mkdirs is not checked.
	private void initCacheFile(){
		String dirpath = ChatUtils.getExternalCachePath();
		
		File cacheFile = new File(dirpath);
		//创建当前缓存文件夹
		if(!cacheFile.exists()){
			cacheFile.mkdirs();
		}
	}
	
	/**
	 * 获取系统是否已开启
	 * */
	public boolean isSystemStarted(){
		// STARTING does not count; only a successful connect moves the state to STARTED.
		return mSystemState == SystemState.STARTED;
	}
	
	/**
	 * 保证系统已开启
	 * */
	public void startSystem(){
		// Any state but END makes this a no-op, so repeated calls while starting or started do not
		// start the connection twice or register the receiver twice.
		if(mSystemState != SystemState.END){
			return ;
		}
		
		mSystemState = SystemState.STARTING;
		mSparkSystem.start();
		mChatStorage.open(this);
		Iterator<Openable> it = mListOpenable.iterator();
		while(it.hasNext()){
			it.next().open(this);
		}
		
		registerReceiver(mBroadcastReceiverConnectivity, 
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
	
	// Closes in the same order startSystem opened, unregisters the receiver registered there, and
	// then System.exit(0) ends the process, so callers never get control back.
	public void stopSystem(){
		mSparkSystem.stop();
		Iterator<Openable> it = mListOpenable.iterator();
		while(it.hasNext()){
			it.next().close();
		}
		mChatStorage.close();
		mSystemState = SystemState.END;
		unregisterReceiver(mBroadcastReceiverConnectivity);
		System.exit(0);
	}
	
	/**
	 * 系统统一下载框架
	 * */
	public boolean request(DownloadObject dobj){
		// Returns the Requester's answer; onJoinedRoomFinish treats false by retrying with a new
		// object.
		return mRequester.request(dobj);
	}
	
	/**
	 * 请求服务器时间,异步回调
	 * @request :Object 请求对象，用于回调时使用 
	 * */
	public String requestServerTime(final Object requester){
	    // Starts a task only on the main thread and only when this requester has none pending; the
	    // return value is the cached time, which may be null or old. A fresh value reaches only a
	    // listener registered with addOnServerTimeRequestListener; two calls with the same
	    // requester before the first finishes start one task.
	    if(inMainThread() && !mListRequester.contains(requester)){
	        mListRequester.add(requester);
	        RequestServerTimeTask requestServerTimeTask = new RequestServerTimeTask();
	        requestServerTimeTask.execute(requester);
	    }
	    return mServerTime;
	}
	
	// doInBackground fetches and parses the time off the main thread; onPostExecute runs on the
	// main thread, so the shared map and list are touched only there.
	private class RequestServerTimeTask extends AsyncTask<Object, Void, String>{
        private Object mRequester;
        
        @Override
        protected String doInBackground(Object... params) {
            this.mRequester = params[0];
            String downloadJson = mDownloadManager.doGet("http://api.chatservice.example/index.php?fun=getservertime");
            String servertime = null;
            if(downloadJson != null){
                servertime = JsonParse.parseTime(downloadJson);
            }
            return servertime;
        }
        
        @Override
        protected void onPostExecute(String result) {
            // Stored even when null, so a failed request clears an earlier time.
            mServerTime = result;
            OnServerTimeRequestListener listener =  mMapRequsterToServerTimeListener.get(mRequester);
            if(listener != null){
                listener.onServerTimeRequested(result);
                // The listener is dropped after one call; a requester that wants another callback
                // must register again.
                mMapRequsterToServerTimeListener.remove(mRequester);
            }
            mListRequester.remove(mRequester);
        }
    }
	
	/**
	 * 根据url来请求Bitmap对象<br/>
	 * @param strUrl:请求Bitmap图片对应的Url地址
	 * @param bDownload:如果请求的bitmap在本地不存在，是否需要下载
	 * @return Bitmap:返回请求的bitmap对象，如果bitmap在本地不存在,并没有设置为下载，
	 * 或者下载不成功也会返回null
	 * */
	public Bitmap requestBitmap(String strUrl,boolean bDownload){
		// A null URL gives null, while an empty one is looked up like any other.
		Bitmap bmpRet = null;
        if (strUrl == null) {
            return bmpRet;
        }

        //vcard数据
        if (strUrl.startsWith("vcard://")) {
            return mSparkSystem.getBitmapByUri(strUrl);
        }

        bmpRet = mMapUrlToBmp.get(strUrl);
        // On a miss the caller gets null now; the download runs only if allowed and not already
        // pending, and a listener added with addOnBitmapRequestListener learns when to call again.
        if (bmpRet == null && bDownload && !mListBitmapUrlInRequesting.contains(strUrl)) {
            mListBitmapUrlInRequesting.add(strUrl);
            URLBitmap downloadBitmapObject = new URLBitmap(strUrl);
            mRequester.request(downloadBitmapObject);
        }
        return bmpRet;
	}
	
	/**
	 * 根据url来请求Bitmap对象<br/>
	 * Bitmap对象本地不存在，会下载
	 * @return Bitmap:返回请求的bitmap对象，如果bitmap在本地不存在,并没有设置为下载，
	 * 或者下载不成功也会返回null
	 * */
	public Bitmap requestBitmap(String strUrl){
		// Same as requestBitmap(strUrl, true).
		return requestBitmap(strUrl,true);
	}
	
	public Bitmap requestSlideBitmap(String strUrl,boolean bDownload){
		Bitmap bmpRet = null;
		// Unlike requestBitmap, an empty URL also returns null here.
		if(TextUtils.isEmpty(strUrl)){
			return bmpRet;
		}
		bmpRet = mMapUrlToSlideBitmap.get(strUrl);
		if(bDownload && bmpRet == null){
			// Shares the pending list and listener map with requestBitmap but stores results in
			// the separate slide cache.
			if(!mListBitmapUrlInRequesting.contains(strUrl)){
				mListBitmapUrlInRequesting.add(strUrl);
				SlideBitampDownload sbd = new SlideBitampDownload(strUrl);
				mRequester.request(sbd);
			}
		}
		return bmpRet;
	}
	
	/**
	 * 保证获取一次轮播页信息
	 * */
	public void requestSlideSet(){
		// The same SlideSetDownload object is passed on every call; results reach SlideObservers.
		mRequester.request(mSlideSetDownload);
	}
	
	public List<EventNoticeTab> requestEventNoticeTabSet(){
		mRequester.request(mEventNoticeTabSet);
		// Returns the live list, empty until the first download finishes and cleared and refilled
		// by each later one.
		return mEventNoticeTabSet.mListEventNoticeTab;
	}
	
	public void requestStartReceiveGroupChatContent(){
		mSparkSystem.requestStartReceiveGroupChatContent();
	}
	
	private boolean inMainThread(){
		// Compares with the thread recorded in initApplication.
		return Thread.currentThread().equals(mMainThread);
	}
	
	/**
	 * 添加当bitmap下载好后需要添加的回调
	 * */
	public void addOnBitmapRequestListener(String strUrl,OnBitmapRequestListener obrl){
		// Listeners are kept per URL and ignored if already present; the whole list fires once
		// when that URL's download ends, success or not, and is then removed, so a listener added
		// after completion fires only on a later download.
		List<OnBitmapRequestListener> listListener = mMapUrlToBitmapListener.get(strUrl);
		if(listListener == null){
			listListener = new LinkedList<ChatApplication.OnBitmapRequestListener>();
			mMapUrlToBitmapListener.put(strUrl, listListener);
		}
		if(!listListener.contains(obrl)){
			listListener.add(obrl);
		}
	}
	
	/**
	 * 监听服务器时间请求的回调	<br/>
	 * important：这个requester必须唯一，否则会覆盖之前的回调
	 * */
	public void addOnServerTimeRequestListener(Object requester,OnServerTimeRequestListener listener){
		// Entries are removed once they fire.
		mMapRequsterToServerTimeListener.put(requester, listener);
	}
	
	public void setOnConflictListener(OnConflictListener listener){
		// A single listener; each call replaces the previous one, and null makes onConflict exit
		// the process.
		mOnConflictListener = listener;
	}
	
    public void addOnConnectionListener(OnConnectionListener listener) {
        mListOnConnectionListener.add(listener);
    }
    
    public void removeOnConnectionListener(OnConnectionListener listener) {
        mListOnConnectionListener.remove(listener);
    }
    
    public void addOnBulletinListener(OnBulletinListener listener) {
        mListOnBulletinListener.add(listener);
    }
    
    public void removeOnBulletinListener(OnBulletinListener listener) {
        mListOnBulletinListener.remove(listener);
    }
    
	
	public void addSlideObserver(SlideObserver so) {
		// No duplicate check, unlike addEventNoticeTabObserver, so adding the same observer twice
		// makes it fire twice.
		mListSlideObserver.add(so);
	}
	
	public void removeSlideObserver(SlideObserver so) {
		mListSlideObserver.remove(so);
	}
	
	public void addEventNoticeTabObserver(EventNoticeTabObserver observer){
		// Duplicates are ignored here.
		if(!mListEventNoticeTabObserver.contains(observer)){
			mListEventNoticeTabObserver.add(observer);
		}
	}
	
	public void removeEventNoticeTabObserver(EventNoticeTabObserver observer){
		mListEventNoticeTabObserver.remove(observer);
	}
	
	/**
	 * 获取的时间是第一次请求服务器时的时间，如果在第二天前未关闭程序，则不变，如果关闭程序之后为第二天
	 * 则返回的时间为服务器当前时间
	 */
	public String getTodayTime(){
		// With no saved day, the device clock is used. Otherwise the device day replaces the saved
		// one only if it is later: saved day D with the device in D+1 gives D+1, while a device
		// clock set back to D-1 keeps D. A saved day that cannot be parsed is also kept.
		if (mAtomicTodayTime.get() == null) {
			mAtomicTodayTime.set(ChatUtils.getDayTime(ChatUtils
					.getDateFormatString().format(new Date())));
		} else {
			SimpleDateFormat dateFormat = ChatUtils.getDateFormatString();
			Date today = new Date();
			String todaytime = ChatUtils.getDayTime(dateFormat.format(today));

			if (!todaytime.equals(mAtomicTodayTime.get())) {// 另外一天，系统有问题或者日期已经被更改了
				try {
					Date dateSaved = dateFormat
							.parse(mAtomicTodayTime.get());
					if (today.after(dateSaved)) {// 系统日期更改了,比以前的时间还往后
						mAtomicTodayTime.set(todaytime);// 设置新的时间
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}

		return mAtomicTodayTime.get();
	}
	
	public void setCurrentChooseEventNoticeTab(int position){
        // Not range-checked here; getCurrentChooseEventNoticeTab checks it but
        // findTVTypeAndColumnByName does not.
        mEventNoticeTabPositionCurrentChoose = position;
    }
	
	public int getCurrentChooseEventNoticeTabPosition(){
		return mEventNoticeTabPositionCurrentChoose;
	}
	
	public EventNoticeTab getCurrentChooseEventNoticeTab(){
	    List<EventNoticeTab> listEventNoticeTab = mEventNoticeTabSet.mListEventNoticeTab;
	    // Gives null when the position is at or past the end, including before the tab list has
	    // been downloaded.
	    return mEventNoticeTabPositionCurrentChoose < listEventNoticeTab.size() ? mEventNoticeTabSet.mListEventNoticeTab.get(mEventNoticeTabPositionCurrentChoose):null;
	}
	
	public void sendFlower(final String strUserTo,final int nTVProgramId,final String strRoomId){
	    // Taken on the calling thread, so the time sent is the time of the call, not when the
	    // background work runs.
	    final String timestamp = String.valueOf(System.currentTimeMillis());
        request(new DownloadObject() {

            @Override
            public Object downloadInBackground() {
                String strLocalId = mUserInfoManager.getUserInfoLocalId();
                // Each of the three values goes out as value-hyphen-SHA1(value plus a fixed
                // suffix); for user id 42 the fromuser field is 42 followed by a hyphen and the
                // hash of 42 with that suffix.
                String strPwdEncrypt = Encrypter.encryptBySHA1(strLocalId+"SIGN_SALT_PLACEHOLDER");
                String strPwdToEncrypt = Encrypter.encryptBySHA1(strUserTo+"SIGN_SALT_PLACEHOLDER");
                String strTimeEncrypt = Encrypter.encryptBySHA1(timestamp+"SIGN_SALT_PLACEHOLDER");
                String url = URLUtils.CompletionURLWithoutIMUser(sInstance, String.format("http://api.chatservice.example/index.php?fun=giveflower&fromuser=%s&touser=%s&timesign=%s&tvprogramid=%s&roomid=%s"
                        , strLocalId+"-"+strPwdEncrypt,strUserTo+"-"+strPwdToEncrypt,timestamp+"-"+strTimeEncrypt,nTVProgramId,strRoomId));
                // The response is ignored and the task returns null, so this is fire-and-forget.
                DownloadManager.getInstance().doGet(url);
                return null;
            }
        });
	}
	
	/**
	 * 返回此应用程序是否在后台
	 * */
	public boolean isBackgrounded(){
		return mBackgrounded;
	}
	
	public boolean isConnectioned(){
	    // True after the first connect attempt even if it failed; isConnectionSuccess holds the
	    // last outcome.
	    return mConnectioned;
	}
	
	public boolean isConnectionSuccess(){
        // Set by notifyConnectionListener, so it becomes false after an error close.
        return mConnectionSuccess;
    }
	
	public void requestConnection(){
	    mSparkSystem.requestConnection();
	}
	
	/**
	 * 返回系统网络是否在Wifi状态下
	 * */
	public boolean isWifiConnection(){
		return mAtomicWifiConnection.get();
	}
	
	public LayoutInflater getLayoutInflater(){
		return mLayoutInflater;
	}
	
	public boolean canEnterChat(){
	    // Needs both a login and local user info.
	    return LoginManager.getInstance().isLogined() && mUserInfoManager.hasLocalUserInfo();
	}
	
	public boolean isShowBulletin(){
	    return mShowBulletin;
	}
	
	/** 设置是否显示过了公告 */
	public void setShowBulletin(boolean bShow){
		mShowBulletin = bShow;
	}
	
	public void updateUserShield(String strUserId,boolean bShield){
	    mSparkSystem.updateUserShield(strUserId, bShield);
	}
	
	public boolean isUserShield(String strUserId){
	    return mSparkSystem.isUserShield(strUserId);
	}
	
	public List<UserInfo> getAllShieldUser(){
	    return mSparkSystem.getAllShieldUser();
	}
	
	public ChatStorage.ChatStorageUpdater createChatStorageUpdater(){
	    // The updater is an inner-class instance bound to the shared ChatStorage.
	    return mChatStorage.new ChatStorageUpdater();
	}
	
	void addGuestsUserId(String strUserId,String strNickPrefix){
		// A null or empty prefix becomes the default one, and every prefix is wrapped in 【】, so 主持
		// is stored as 【主持】; a second call for the same user replaces the first.
		if(TextUtils.isEmpty(strNickPrefix)){
			strNickPrefix = "嘉宾主持";
		}
		strNickPrefix = "【"+strNickPrefix+"】";
		
		// ConcurrentHashMap rejects null keys, so strUserId must not be null.
		mMapGuestsUserIdToNickPrefix.put(strUserId, strNickPrefix);
	}
	
	public String getGuestsNickPrefix(String strUserId){
		// Null for users never added as guests.
		return this.mMapGuestsUserIdToNickPrefix.get(strUserId);
	}
	
	public Bulletin getCacheBulletin(int nTVProgramId){
	    // Filled by BulletinDownload whenever a bulletin arrives and cleared at the start of each
	    // room join.
	    return mMapTVProgramIdToBulletin.get(nTVProgramId);
	}
	
	public Handler getHandler(){
	    return mHandlerMain;
	}
	
	/**
	 * 供其他组件调用，用于在当前选择的栏目中，根据电视节目名称来获取电视节目对象
	 */
	public TVTypeAndColumn findTVTypeAndColumnByName(String strName){
		// Needs the current position to be a valid index into the tab list and strName to be
		// non-null; returns the first item whose name matches, or null.
		EventNoticeTab eventNoticeTab = mEventNoticeTabSet.mListEventNoticeTab.get(mEventNoticeTabPositionCurrentChoose);
		List<TVTypeAndColumn> listTVTypeAndColumn = eventNoticeTab.getAllTVTypeAndColumn();
		TVTypeAndColumn tvTypeAndColumn = null;
		for(TVTypeAndColumn tvTypeAndColumn2:listTVTypeAndColumn){
			if(strName.equals(tvTypeAndColumn2.getName())){
				tvTypeAndColumn = tvTypeAndColumn2;
				break;
			}
		}
		
		return tvTypeAndColumn;
	}
	
	/**
	 * 供其他组件调用，用于在所有栏目中，根据类型id和栏目id来获取对象，栏目id为0的项匹配任意栏目
	 */
	public TVTypeAndColumn findTVTypeAndColumn(int typeId,int columnId){
		// Scans all tabs in order and returns the first item whose type matches and whose column
		// either equals columnId or is 0; for type 3 and column 7, an item (3,0) in the first tab
		// is returned even if a later tab holds (3,7). The labelled break ends both loops.
		List<EventNoticeTab> listEventNoticeTab = mEventNoticeTabSet.mListEventNoticeTab;
		TVTypeAndColumn tvTypeAndColumn = null;
		outloop:
		for(EventNoticeTab eventNoticeTab:listEventNoticeTab){
			List<TVTypeAndColumn> listTVTypeAndColumn = eventNoticeTab.getAllTVTypeAndColumn();
			for(TVTypeAndColumn tvTypeAndColumn2:listTVTypeAndColumn){
				if(tvTypeAndColumn2.getTVTypeId() == typeId && 
				        (tvTypeAndColumn2.getTVColumnId() == columnId || tvTypeAndColumn2.getTVColumnId() == 0)){
					tvTypeAndColumn = tvTypeAndColumn2;
					break outloop;
				}
			}
		}
		
		return tvTypeAndColumn;
	}
	
    /** 触发连接回调 */
    private void notifyConnectionListener(boolean bConnect){
        // Stored before listeners run, so a listener that calls isConnectionSuccess sees the new
        // value; the list is iterated directly, so listeners must not add or remove connection
        // listeners inside the callback.
        mConnectionSuccess = bConnect;
        Iterator<OnConnectionListener> it = mListOnConnectionListener.iterator();
        while(it.hasNext()){
            it.next().onConnectionChanged(bConnect);
        }
    }
	
	/**
	 * 当下载完成后的回调函数
	 * */
	public interface OnBitmapRequestListener{	
		/**
		 * Only the URL is passed and it is also called when the download failed, so the listener
		 * should call requestBitmap or requestSlideBitmap again and allow for null.
		 */
		public void onBitmapRequested(String strUrl);
	}
	
	// If no listener is set, onConflict exits the process.
	public interface OnConflictListener{
		/**
		 * 出现账号冲突时的回调,函数内，应该处理断开后的重连操作
		 */
		public void onConflicted();
	}
	
	private class URLBitmap extends DownloadObject{
		private String mUrl;
		private Bitmap mDownloadedBitmap;
		
		public URLBitmap(String url){
			mUrl = url;
		}
		
		@Override
		public Object downloadInBackground() {
			Bitmap bmp = null;
			if(mUrl.startsWith("http://")){
				ChatStorage chatStorage = ChatStorage.getInstance();
				bmp = chatStorage.readURLBitmap(mUrl);
				if(bmp == null){
					DownloadManager downloadManager = DownloadManager.getInstance();
					InputStream is = null;
					try{
						is = downloadManager.doGetInputStream(mUrl);
						if(is != null){
							bmp = BitmapFactory.decodeStream(is);
						}
					}finally{
						if(is != null){
							try{
								is.close();
							}catch(Exception e){
								e.printStackTrace();
							}
						}
					}

					if(bmp != null){
						chatStorage.writeURLBitmap(mUrl, bmp);
					}
				}
			}
			
			// onDownloaded reads this field rather than its argument.
			mDownloadedBitmap = bmp;
			return bmp;
		}
		@Override
		public void onDownloaded(Object o) {
			Bitmap bmpDownloaded = mDownloadedBitmap;
			String strUrl = mUrl;
			if(bmpDownloaded != null){
				mMapUrlToBmp.put(strUrl, bmpDownloaded);
			}
			List<OnBitmapRequestListener> listListener = mMapUrlToBitmapListener.get(strUrl);
			if(listListener != null){
				Iterator<OnBitmapRequestListener> it =  listListener.iterator();
				while(it.hasNext()){
					OnBitmapRequestListener listener = it.next();
					listener.onBitmapRequested(strUrl);
				}
				mMapUrlToBitmapListener.remove(strUrl);
			}
			// Clearing the pending mark after a failure lets the next request for this URL try
			// again.
			mListBitmapUrlInRequesting.remove(strUrl);
		}
	}
	
	/** 应用系统状态 */
	private enum SystemState{
		/**
		 * STARTED is set only by a successful onConnected.
		 */
		STARTING,STARTED,END;
	}
	
	
	// A failed fetch returns null; onDownloaded then clears the slide list and still notifies
	// observers with the now-empty list.
	private class SlideSetDownload extends DownloadObject{

		@Override
		public Object downloadInBackground() {
			String downloadJson = mDownloadManager.doGet(URLUtils.CompletionURL(sInstance, "http://api.chatservice.example/index.php?fun=gethomepageshow"));
			ArrayList<Slide> listRet = null;
			if(downloadJson != null){
				listRet = new ArrayList<Slide>();
				JsonParse.parseSlides(downloadJson, listRet);
			}
			return listRet;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onDownloaded(Object result) {
			mListSlide.clear();
			if(result != null){
				List<Slide> listRet = (List<Slide>) result;
				mListSlide.addAll(listRet);
				
				// 缓存节目信息
				for(Slide slide : mListSlide){
				    // Slides of program type with a program attached also refresh the TV program
				    // cache.
				    if(slide.getType() == Slide.TYPE_TVPROGRAM && slide.getTVProgram() != null){
				        mTVProgramManager.updateCacheTVProgram(slide.getTVProgram());
				    }
				}
			}
			
			Iterator<SlideObserver> it = mListSlideObserver.iterator();
			while(it.hasNext()){
				// Observers get the live list, which the next download clears and refills.
				it.next().onSlideChanged(mListSlide);
			}
		}
		
	}
	
	// Stores slide images in the slide folder of the external cache, named by the last URL path
	// segment, so two URLs ending in the same segment share one file.
	private class SlideBitampDownload extends DownloadObject{
		private static final String FOLDERNAME = "slide";
		private String mUrl;
		
		public SlideBitampDownload(String strUrl){
			mUrl = strUrl;
		}
		
		@Override
		public Object downloadInBackground() {
			Bitmap bmp = null;
			String strFilename = buildFilename(mUrl);
			
			// A null file name skips the disk cache both for reading and writing.
			if(strFilename != null){
				bmp = ChatUtils.createBitmapFromPath(ChatUtils.getExternalCachePath()+File.separator+
		    			FOLDERNAME+File.separator+strFilename);
			}
			
    		if(bmp == null){
    			InputStream is = mDownloadManager.doGetInputStream(mUrl);
    			if(is != null){
    				try{
    					bmp = BitmapFactory.decodeStream(is);
    				}finally{
    					if(is != null){
    						try{
    							is.close();
    						}catch(Exception e){
    							e.printStackTrace();
    						}
    					}
    				}
    				if(bmp != null && strFilename != null){
    					String strPath = ChatUtils.getExternalCachePath()+File.separator+FOLDERNAME+
    							File.separator+strFilename;
    					// If writing fails and the folder is missing, the folder is created and
    					// the write tried once more; if the folder exists the failure is left as
    					// is.
    					if(!ChatUtils.writeBitmapByPath(bmp, strPath)){
    						File file = new File(ChatUtils.getExternalCachePath()+
    								File.separator+FOLDERNAME);
    						if(!file.exists()){
    							if(file.mkdirs()){
    								ChatUtils.writeBitmapByPath(bmp, strPath);
    							}
    						}
    					}
    				}
    			}
    		}
    		
			return bmp;
		}
		
		@Override
		public void onDownloaded(Object result) {
			if(result != null){
				Bitmap bmp = (Bitmap) result;
				// The bitmap goes into the slide cache, not the general one, but listeners and the
				// pending mark are handled like URLBitmap.
				mMapUrlToSlideBitmap.put(mUrl, bmp);
			}
			List<OnBitmapRequestListener> listListener = mMapUrlToBitmapListener.get(mUrl);
			if(listListener != null){
				Iterator<OnBitmapRequestListener> it =  listListener.iterator();
				while(it.hasNext()){
					OnBitmapRequestListener listener = it.next();
					listener.onBitmapRequested(mUrl);
				}
				mMapUrlToBitmapListener.remove(mUrl);
			}
			mListBitmapUrlInRequesting.remove(mUrl);
		}
		
		private String buildFilename(String strUrl){
			// Takes the text after the last slash, so /img/a.jpg gives a.jpg; a URL without a
			// slash gives null.
			int nStart = mUrl.lastIndexOf("/");
			
			String strFilename = null;
			
			if(nStart != -1){
				strFilename = mUrl.substring(nStart + 1);
			}
			return strFilename;
		}
		
	}
	
	/**
	 * 当前屏幕中分类列表的提供者
	 */
	private class EventNoticeTabSet extends DownloadObject{
		/**
		 * One instance is reused for every request; this public list is handed out directly,
		 * cleared and refilled in place.
		 */
		public List<EventNoticeTab> mListEventNoticeTab = new ArrayList<EventNoticeTab>();

		@Override
		public Object downloadInBackground() {
			String strResult = mDownloadManager.doGet(URLUtils.CompletionURL(sInstance, "http://api.chatservice.example/index.php?fun=gettab"));
			ArrayList<EventNoticeTab> listDownloaded = null;
			if(strResult != null){
				listDownloaded = new ArrayList<EventNoticeTab>();
				JsonParse.parseTab(strResult, listDownloaded);
			}
			return listDownloaded;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onDownloaded(Object result) {
			// Cleared before the null check, so a failed fetch leaves an empty list, as the
			// observer interface documents.
			mListEventNoticeTab.clear();
			if(result != null){
				List<EventNoticeTab> listEventNoticeTab = (List<EventNoticeTab>) result;
				mListEventNoticeTab.addAll(listEventNoticeTab);
			}
			Iterator<EventNoticeTabObserver> it = mListEventNoticeTabObserver.iterator();
			while(it.hasNext()){
				it.next().onEventNoticeTabChanged(mEventNoticeTabSet.mListEventNoticeTab);
			}
		}
	}
	
	/**
	 * 轮播页信息更新之后回调
	 */
	public interface SlideObserver{
		/**
		 * Receives the same live list held in mListSlide.
		 */
		public void onSlideChanged(List<Slide> listSlide);
	}
	
	public interface OnConnectionListener{
	    /**
	     * Called with true or false after each connect attempt and with false after an error
	     * close.
	     */
	    public void onConnectionChanged(boolean bConnect);
	}
	
	public interface EventNoticeTabObserver{
		/**
		 * 当分类列表发生变化的时候回调
		 * @param listEventNoticeTab :最新的EventNoticeTab列表，如果服务器访问失败会返回空List
		 */
		public void onEventNoticeTabChanged(List<EventNoticeTab> listEventNoticeTab);
	}
	
	// One reusable instance; setTVProgramId must run before each request. A non-null bulletin is
	// always cached by program id, but it is saved and announced only when it has content and a
	// higher version than stored: stored 3 and downloaded 4 with two entries is saved and
	// announced, while a downloaded 3 is only cached.
	private class BulletinDownload extends DownloadObject{
	    private int mTVProgramIdDownload;
	    private int mOldVersion;
	    
        public void setTVProgramId(int nTVProgramId){
            mTVProgramIdDownload = nTVProgramId;
        }

        @Override
        public Object downloadInBackground() {
            Bulletin bulletin = null;
            String strRet = mDownloadManager.doGet(URLUtils.CompletionURL(sInstance, String.format("http://api.chatservice.example/index.php?fun=getbulletin&tvprogramid=%s", mTVProgramIdDownload)));
            if(strRet != null){
                bulletin = Bulletin.Builder.jsonBuild(strRet);
                // The stored version is read only after a successful fetch; onDownloaded does not
                // use it when the result is null.
                mOldVersion = mChatStorage.readBulletinVersion(mTVProgramIdDownload);
            }
            return bulletin;
        }

        @Override
        public void onDownloaded(Object object) {
            if(object != null){
                Bulletin bulletin = (Bulletin) object;
                // 缓存公告
                mMapTVProgramIdToBulletin.put(mTVProgramIdDownload, bulletin);
                
                List<Bulletin.BulletinContent> listBulletinContent = bulletin.getAllBulletinContent();
                if(listBulletinContent.size() > 0 && bulletin.getVersion() > mOldVersion){
                    mChatStorage.updateBulletin(bulletin);
                    // Iterating over a copy lets a listener remove itself while being notified.
                    for(OnBulletinListener il:new ArrayList<OnBulletinListener>(mListOnBulletinListener)){
                        il.onReceivedNewBulletin(bulletin);
                    }
                }
            }
        }
	    
	}
	
	public interface OnBulletinListener{
	    public void onReceivedNewBulletin(Bulletin bulletin);
	}
	
	public interface OnServerTimeRequestListener{
        public void onServerTimeRequested(String servertime);
    }
	
	/* 系统事件监听回调 */
	private SparkSystem.OnTaskListener mOnSparkSystemTaskListener = new SparkSystem.OnTaskListener() {
		
		// Leaving a room closes voice play, tells the program manager, drops guess data and lets
		// the bulletin be shown again.
		@Override
		public void onLeavedRoom() {
			mGroupChatVoicePlayManager.close();
			mTVProgramManager.notifyChatRoomLeaved();
			GuessManager.getInstance().clearUserGuessInfo();
			mShowBulletin = false;
		}
		
		@Override
		public void onReJoinedRoom(String strRoomId,boolean bSucess,boolean bFull) {
			mTVProgramManager.notifyChatRoomReEntered(strRoomId,bSucess,bFull);
		}
		
		@Override
		public void onJoinedRoomFinish() {
		    ChatRoom chatroom = mTVProgramManager.getCurrentEnterChatRoom();
	        if(chatroom != null){
	            if(!TopicChatRoom.isTopicChatRoom(chatroom.getRoomId())){
	                final int nTVProgramId = chatroom.getTVProgramId();
	                // For non-topic rooms the bulletin is fetched 1000 ms later on the main
	                // handler, using the program id captured at join time. If the Requester
	                // rejects the shared object, a new one is built with the same id and
	                // requested.
	                mHandlerMain.postDelayed(new Runnable() {
	                    
	                    @Override
	                    public void run() {
	                        mBulletinDownload.setTVProgramId(nTVProgramId);
	                        if(!mRequester.request(mBulletinDownload)){
	                            mBulletinDownload = new BulletinDownload();
	                            mBulletinDownload.setTVProgramId(nTVProgramId);
	                            mRequester.request(mBulletinDownload);
	                        }
	                    }
	                }, 1000);
	            }
	        }
		}
		
		@Override
		public void onReceiveGuess(String strUserId, String strSupport, String strScore) {
			// Guesses are filed under the program of the room currently entered.
			GuessManager.getInstance().saveUserGuessInfo(strUserId, mTVProgramManager.getCurrentEnterTVProgramId(), strSupport, strScore);
		}
		
		@Override
        public void onUserJoined(String nickname) {
            Iterator<UserJoinProcessable> it = mListUserJoinProcessable.iterator();
            while(it.hasNext()){
                it.next().processUserJoin(nickname);
            }
        }
	};
	
	private SparkSystem.OnSparkSystemListener mOnSparkSystemListener = new SparkSystem.OnSparkSystemListener() {
		
		@Override
		public void onRegistered() {
		}
		
		@Override
		public void onReConnected(boolean success) {
		}
		
		// A failed connect leaves the state at STARTING, so startSystem stays a no-op until a
		// close sets END.
		@Override
		public void onConnected(boolean success) {
			if(success){
				mSystemState = SystemState.STARTED;
			}
			mConnectioned = true;
			
			notifyConnectionListener(success);
		}
		
		@Override
		public void onConflict() {
            // Reconnect is switched off before login data is cleared, and a registered listener is
            // expected to recover, for example through processConflictDefault.
            mSparkSystem.setReconnect(false);
            LoginManager loginManager = LoginManager.getInstance();
            /* 清除登录用户信息 */
            loginManager.clearLoginInfo(sInstance);
            /* 告诉用户中心，清除登录用户的密码 */
            mUserInfoManager.clearLoginInfo(sInstance);
            /* 注销掉PushService服务 */
            Intent intentPush = new Intent(sInstance,PushService.class);
            stopService(intentPush);
			// 回调处理服务器冲突之后的操作，如果没有对应的监听器，那么直接退出系统
			if(mOnConflictListener != null){
				mOnConflictListener.onConflicted();
			}else{
				System.exit(0);
			}
		}
		
		@Override
		public void onConnectionClosedOnError() {
			// Error closes notify connection listeners with false; a normal close in
			// onConnectionClosed does not notify them but closes voice play.
			mSystemState = SystemState.END;
			notifyConnectionListener(false);
		}
		
		@Override
		public void onConnectionClosed() {
			mSystemState = SystemState.END;
			mGroupChatVoicePlayManager.close();
		}
	};
	
	// A new login id invalidates the current login, so it is cleared and the push service stopped,
	// only if a login existed.
	private UserInfoManager.SparkLoginIdObserver mSparkLoginIdObserver = new UserInfoManager.SparkLoginIdObserver() {
        
        @Override
        public void onLoginIdChanged(String strLoginIdNew) {
            LoginManager loginManager = LoginManager.getInstance();
            if(loginManager.isLogined()){
                loginManager.clearLoginInfo(sInstance);
                Intent intentPush = new Intent(sInstance,PushService.class);
                sInstance.stopService(intentPush);
            }
        }
    };
	
	private LoginManager.OnLoginListener mOnLoginListener = new LoginManager.OnLoginListener() {
		
		@Override
		public void onLogined(boolean success) {
			// Login or registration success starts the push service and re-enables reconnect; only
			// login also clears the status bar.
			if(success){
				Intent intentPush = new Intent(sInstance, PushService.class);
				startService(intentPush);
				mSparkSystem.setReconnect(true);
				StatusBarManager.getInstance().clearStatusBar();
			}
		}
		
		@Override
		public void onRegistered(boolean success) {
			if(success){
				Intent intentPush = new Intent(sInstance, PushService.class);
				startService(intentPush);
				mSparkSystem.setReconnect(true);
			}
		}
	};
	
	// Registered in startSystem and unregistered in stopSystem.
	private BroadcastReceiver mBroadcastReceiverConnectivity = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Parcelable parcelable = intent
					.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			if (parcelable != null) {
				NetworkInfo networkInfo = (NetworkInfo) parcelable;
				// Wi-Fi is true only for a connected Wi-Fi network; any other type, or Wi-Fi not
				// connected, gives false.
				boolean bWifi = false;
				// Wi-Fi counts only while it is connected.
				if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected()) {
					bWifi = true;
				}
				// 发生改变，执行相应操作
				if (mAtomicWifiConnection.get() != bWifi) {
					// Only a change is forwarded: starting from false, a connected Wi-Fi broadcast
					// sets true and calls processWifiChanged(true), and a repeated one does
					// nothing.
					mAtomicWifiConnection.set(bWifi);
					mSparkSystem.processWifiChanged(bWifi);
				}
			}
		}
	};
}
