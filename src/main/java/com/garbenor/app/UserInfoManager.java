/*
 * Keeps the local user's login id, nickname, expanded profile and avatar bitmap in memory, and
 * stores them in an XML info file and an avatar image under a per-user folder of the external
 * cache. The login id, password, chosen built-in avatar name and upload URL live in the "chat"
 * SharedPreferences. Profile edits go out as SparkSystem vCard tasks, and the shared
 * mOnSparkTaskListener receives their results; only after server success are local files written,
 * caches updated and observers told. A nickname or avatar change takes two steps: a VCardSaveTask
 * with mExpand false, then the background AvatarSaveTask. Flower counts are fetched over HTTP and
 * handed to per-user listeners, and changing the login id clears the cached profile and informs
 * SparkSystem and the login-id observers.
 */
package com.garbenor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.garbenor.activity.R;
import com.garbenor.api.UserInfo;
import com.garbenor.api.UserInfoExpand;
import com.garbenor.app.utils.ChatUtils;
import com.garbenor.app.utils.Encrypter;
import com.garbenor.app.utils.FixedSizeHashMap;
import com.garbenor.app.utils.URLUtils;
import com.garbenor.download.DownloadManager;
import com.garbenor.download.DownloadObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 封装用户信息的基本操作。<hr>
 * <br> 
 * 创建该类首先通过{@link #getInstance()}。<br>
 * 该类还提供了很多实用工具，有:<br>
 * {@link #getInstance()}静态实例;<br>
 * {@link #requestUserInfoLocalFromServer(OnLocalUserInfoLoadListener)}从服务器上请求本地用户信息；<br>
 * {@link #requestFlowerCount(String, OnRequestFlowerCountListener)}请求用户鲜花数<br>
 * {@link #requestUserInfo(String)}查询通信录信息<br>
 * {@link #requestUserInfoExpand(String, boolean)}向服务器查询通信录扩展信息<br>
 * {@link #updateUserInfo(String, Bitmap)}保存用户信息。如果出现无效昵称或头像，则不响应该方法<br>
 * 
 */
public class UserInfoManager {
	
	public static final int AVATAR_SAVE_SIZE = 100;
	
	/**
	 * File names inside the per-user folder built by getPersonalFolderPath, so each login id gets
	 * its own info and avatar file.
	 */
	private static final String FILENAME_PERSONALINFO = "personalinfo";
	private static final String FILENAME_AVATAR = "myavatar";
	
	/**
	 * Keys in the "chat" preferences; SP_UNIQUEID holds the login id, which the constructor,
	 * saveLoginInfo and changeLoginId all read or write.
	 */
	private static final String
			SP_UNIQUEID = "uniqueid",
			SP_PASSWORD = "password",
			SP_LOCALAVATARFILENAME = "avatarfilename",
			SP_UPLOADAVATARURL = "uploadurl";
	
	/**
	 * Asset folder holding the built-in avatars, including the "tx_19.png" image used as the
	 * default avatar.
	 */
	private static final String ASSETS_AVATAR_DIRECTORY = "avatar_internal";
	
	private static UserInfoManager sInstance;
	
    /**
     * Creates the single instance lazily on the first call; construction reads preferences, files
     * and assets, so that first call does I/O.
     */
    public static UserInfoManager getInstance(){
    	if(sInstance == null){
    		sInstance = new UserInfoManager();
    	}
    	return sInstance;
    }
    
    /**
     * 从SharedPreferences "chat"中取出密码，没有则使用登录ID的前8位
     * @param context
     * @param strLoginId 
     * @return
     */
    public static String getLoginPassword(Context context,String strLoginId){
    	SharedPreferences sp = context.getSharedPreferences("chat", Context.MODE_PRIVATE);
    	String strPassword = sp.getString(SP_PASSWORD, null);
    	if(TextUtils.isEmpty(strPassword)){
    		// With no stored password, the first 8 characters of the login id are used; strLoginId
    		// must then be at least 8 characters long or substring throws
    		// StringIndexOutOfBoundsException.
    		strPassword = strLoginId.substring(0, 8);
    	}
    	return strPassword;
    }
    
    /**
     * Stores the user name under the same key the constructor reads as the login id, so an
     * instance built afterwards uses this name as its id.
     */
    static void saveLoginInfo(Context context,String strUserName,String strPassword){
    	SharedPreferences sp = context.getSharedPreferences("chat", Context.MODE_PRIVATE);
    	sp.edit()
    	.putString(SP_PASSWORD, strPassword)
    	.putString(SP_UNIQUEID, strUserName)
    	.commit();
    }
	
    /** 本地用户的鲜花数，未获取时为-1 */
    private int mFlowerCount = -1;
	
	/** 记录本地用户的基本信息 */
    private final UserInfo mUserInfoLocal;		
    /** 记录本地用户的扩展信息 */
    private UserInfoExpand mUserInfoExpandLocal;
                                       
    /**
     * Replaced by loadUserInfoLocal, updateOldData, saveUserInfo and AvatarSaveTask.onDownloaded,
     * and set to null by clearCache; hasLocalUserInfo depends on it being non-null.
     */
    private Bitmap mBmpLocalUserCache,		//记录本地用户头像，一旦发生改变均需（必须）更新此变量
    		mBmpAdminCache;					//管家头像
    /**
     * Loaded from the asset "tx_19.png" and, if that fails, decoded from the drawable resource, so
     * it is null only if both fail.
     */
    private Bitmap mBmpDefault;				//默认头像
    /**
     * Holds a nickname only while it differs from the current local nickname, as decided by
     * setJoinNickname; getJoinNickname prefers it whenever it is non-empty.
     */
    private AtomicReference<String>			//昵称改变，原子变量更新。存放新昵称，暂未和服务器同步
					mAtomicNicknameChanged;
    /**
     * Filled from R.array.avatar_filename; it stays null if that lookup throws.
     */
    private String[] mInternalAvatarFilenames;//默认头像文件名
    /**
     * Holds at most 16 decoded built-in avatars, keyed by asset file name; which entry is dropped
     * when the map is full is decided by FixedSizeHashMap.
     */
    private FixedSizeHashMap<String, Bitmap>//默认头像缓存
    					mCacheMapInternalAvatarFilenameToBitmap = new FixedSizeHashMap<String, Bitmap>(16);
    
    /**
     * A non-null value means the avatar is a built-in asset image (see isInternalAvatar); null
     * means a custom bitmap.
     */
    private String mLocalAvatarFilename;//用户设置的头像文件名

    /**
     * Last uploaded avatar URL, mirrored in SP_UPLOADAVATARURL and passed to every expand-field
     * VCardSaveTask.
     */
    private AtomicReference<String>
                mAtomicUploadAvatarUrl;

    /**
     * Fixed identity built in the constructor; isAdminUserId matches it by prefix, while
     * isHousekeeper needs exact equality.
     */
    private final UserInfo mUserInfoAdmin				/** 记录管理员的用户信息 */;
    
    /**
     * Only one pending listener is held; saveUserInfo calls it once with the outcome and then
     * clears it, so every request must pass its listener again.
     */
    private OnLocalUserInfoLoadListener							//本地信息获取
            mOnLocalUserInfoLoadListener;
    
    private OnUserInfoExpandUpdateListener mOnUserInfoExpandUpdateListener;
	
    /**
     * One listener per user id; a new request for the same id replaces the old listener, and the
     * entry is removed when a result arrives.
     */
    private HashMap<String, OnRequestFlowerCountListener> 	//鲜花数请求
    						mMapUserIdToOnRequestFlowerCountListener;

	private ChatApplication mApplication;
	private SparkSystem mSparkSystem;
	
	/**
	 * Notifications iterate over a copy of this list, so an observer may remove itself from inside
	 * its callback.
	 */
	private List<UserInfoObserver> mListUserInfoObserver;
	
	/**
	 * Created lazily on the first add and set back to null when the last listener is removed.
	 */
	private List<OnRequestUserInfoExpandListener> mListRequestUserInfoExpandListener;
	
	private List<SparkLoginIdObserver> mListSparkLoginIdObserver;

	/**
	 * One instance is reused for every nickname or avatar change; a second updateUserInfo before
	 * the first completes overwrites its bitmap and nickname.
	 */
	private AvatarSaveTask mAvatarSaveTask;

	/**
	 * Order matters here: the login id must be known and set on mUserInfoLocal before
	 * loadUserInfoLocal, because the personal folder path includes that id.
	 */
	private UserInfoManager(){
		mApplication = ChatApplication.getInstance();
		mSparkSystem = SparkSystem.getInstance();
    	
    	SharedPreferences sp = mApplication.getSharedPreferences("chat", Context.MODE_PRIVATE);
    	String strUniqueId = sp.getString(SP_UNIQUEID, null);
        // On first run the login id is a SHA-1 of a random UUID, and the password is the first 8
        // characters of a second random UUID.
        if(strUniqueId == null){
            strUniqueId = Encrypter.encryptBySHA1(UUID.randomUUID().toString());  
            sp.edit()
            	.putString(SP_UNIQUEID, strUniqueId)
            	.putString(SP_PASSWORD, UUID.randomUUID().toString().substring(0, 8))//给个随机密码
            	.commit();
        }
        
        mUserInfoLocal = new UserInfo();
    	mUserInfoLocal.setId(strUniqueId);
    	mUserInfoExpandLocal = new UserInfoExpand();
    	// If loading reports storage as unavailable, a receiver waits for media mounting; the
    	// "file" data scheme is needed because media-mounted intents carry a file URI, and without
    	// it the filter would not match.
    	if(!loadUserInfoLocal()){
    		//sd卡不可用。注册广播，等待SD卡挂载
    		IntentFilter intentFilter =new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
    		intentFilter.addDataScheme("file"); 
    		mApplication.registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Reloads and notifies observers, then unregisters itself so this runs only
					// for the first mount event.
					loadUserInfoLocal();
					notifyUserInfoChanged();
                    mApplication.unregisterReceiver(this);
				}
			}, intentFilter);
    	}
    	
    	//载入管家图像
    	mBmpAdminCache = BitmapFactory.decodeResource(mApplication.getResources(), 
    			R.drawable.image_avatar_admin);
    	
    	mBmpDefault = null;
    	InputStream is = null;
    	try {
    		is = mApplication.getAssets().open(ASSETS_AVATAR_DIRECTORY + File.separator + "tx_19.png");
    		if (is != null) {
    			mBmpDefault = BitmapFactory.decodeStream(is);
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	} finally {
    		if (is != null) {
    			try {
    				is.close();
    			} catch (IOException e) {
    			}
    		}
    	}
    	
    	// Falls back to the bundled drawable when the asset could not be opened or decoded.
    	if (mBmpDefault == null) {
    		mBmpDefault = BitmapFactory.decodeResource(mApplication.getResources(), 
        			R.drawable.avatar_default);
    	}
    	
    	mAtomicNicknameChanged = new AtomicReference<String>(null);
    	
    	try {
    		mInternalAvatarFilenames = mApplication.getResources().getStringArray(R.array.avatar_filename);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	mUserInfoAdmin = new UserInfo();
    	mUserInfoAdmin.setId("球迷汇");
    	mUserInfoAdmin.setNickName("球迷汇小管家");
    	mUserInfoAdmin.setAvatar("vcard://" + mUserInfoAdmin.getId());
        
        mAvatarSaveTask = new AvatarSaveTask();
        
        mListUserInfoObserver = new LinkedList<UserInfoManager.UserInfoObserver>();
	}
	
	/**
	 * Parses the file written by writePersonalInfoFile: one <info> element whose attributes fill
	 * the nickname and expand fields. A missing attribute gives null. A missing file or a parse
	 * error is printed and swallowed, leaving the fields as they were, and the avatar URI,
	 * preferences and bitmap are still loaded afterwards.
	 */
	private boolean loadUserInfoLocal(){
		//记载本地用户个人信息
    	SharedPreferences sp = mApplication.getSharedPreferences("chat", Context.MODE_PRIVATE);
    	FileReader reader = null;
    	try {
			XmlPullParserFactory pullFactory = XmlPullParserFactory.newInstance();
		    XmlPullParser xmlPullParser = pullFactory.newPullParser();
		    reader = new FileReader(new File(getPersonalFolderPath() 
		    		+ File.separator 
		    		+ FILENAME_PERSONALINFO));
		    xmlPullParser.setInput(reader);
			int eventType = xmlPullParser.getEventType();
			while(eventType!=XmlPullParser.END_DOCUMENT){
				switch(eventType){
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					// For example, <info nick="A" region="B"/> sets the nickname to "A" and the
					// region to "B", and sex, dec, team and star to null.
					if("info".equals(xmlPullParser.getName())){
						mUserInfoLocal.setNickName(xmlPullParser.getAttributeValue("", "nick"));
						mUserInfoExpandLocal.setSex(xmlPullParser.getAttributeValue("", "sex"));
						mUserInfoExpandLocal.setRegion(xmlPullParser.getAttributeValue("", "region"));
						mUserInfoExpandLocal.setDeclaration(xmlPullParser.getAttributeValue("", "dec"));
						mUserInfoExpandLocal.setLoveTeam(xmlPullParser.getAttributeValue("", "team"));
						mUserInfoExpandLocal.setLoveStar(xmlPullParser.getAttributeValue("", "star"));
					}
					break;
				case XmlPullParser.END_TAG:
				default:
					break;
				}
				eventType = xmlPullParser.next();
			}
		}  catch (Exception e) {
			e.printStackTrace();
        } finally {
        	if (reader != null) {
        		try {
        			reader.close();
        		} catch (IOException e) {
        		}
        	}
        }
    	
    	// The avatar URI is derived from the id, so it must be set again whenever the id changes.
    	mUserInfoLocal.setAvatar("vcard://" + mUserInfoLocal.getId());
        
        mLocalAvatarFilename = sp.getString(SP_LOCALAVATARFILENAME, null);

        // Each load replaces the atomic reference with a new one seeded from preferences.
        mAtomicUploadAvatarUrl = new AtomicReference<String>(sp.getString(SP_UPLOADAVATARURL, null));

        mBmpLocalUserCache = ChatUtils.createBitmapFromPath(getAvatarSavePath());
        
        // During construction mBmpAdminCache is not yet assigned (it is decoded after this call),
        // so the result then depends only on the SD card mount state; on the receiver's reload it
        // is already set, so the result is true.
        return mBmpAdminCache != null || ChatUtils.isSDCardMounted();
	}
	
	/**
	 * Resets every in-memory profile field except the id and sets the flower count back to -1.
	 * Observers are notified through a Runnable posted to the application handler, so they run
	 * later rather than inside this call.
	 */
	private void clearCache(){
        mUserInfoLocal.setNickName(null);
        mBmpLocalUserCache = null;
        mUserInfoExpandLocal = new UserInfoExpand();
        mLocalAvatarFilename = null;
        mFlowerCount = -1;
        mApplication.getHandler().post(new Runnable() {
			public void run() {
                for(UserInfoObserver observer : new ArrayList<UserInfoManager.UserInfoObserver>(mListUserInfoObserver)){
					observer.onUserInfoChanged(mUserInfoLocal);
				}
			}
		});
	}
	
	/**
	 * Moves data kept in an older layout into the per-user folder: the nickname from the
	 * "nickname" preference and the avatar from "myavatar" directly under the external cache root.
	 * Each old copy is removed after the move, and observers are notified through the handler.
	 */
	void updateOldData(){
		SharedPreferences sp = mApplication.getSharedPreferences("chat", Context.MODE_PRIVATE);
		//记载本地用户基本信息
        String strOldNick = sp.getString("nickname", null);
        // Read before anything is written; the result is null when the old file is absent.
        Bitmap bmpOld = ChatUtils.createBitmapFromPath(ChatUtils.getExternalCachePath() + File.separator + "myavatar");
        if(strOldNick != null){
        	mUserInfoLocal.setNickName(strOldNick);
        	mSparkSystem.setJoinNickname(strOldNick);
            writePersonalInfoFile(strOldNick, mUserInfoExpandLocal);
            sp.edit().remove("nickname").commit();
        }
        if(bmpOld != null){
            ChatUtils.writeBitmapByPath(bmpOld, getAvatarSavePath());
            mBmpLocalUserCache = bmpOld;
            ChatUtils.deleteFile(ChatUtils.getExternalCachePath() + File.separator + "myavatar");
        }
        mApplication.getHandler().post(new Runnable() {
			public void run() {
				notifyUserInfoChanged();
			}
		});
	}
	
	/**
	 * Discards the old-layout nickname and avatar without moving them.
	 */
	void deleteOldData(){
		//删除以前版本存储在sharedpreference里面的数据
		SharedPreferences sp = mApplication.getSharedPreferences("chat", Context.MODE_PRIVATE);
        sp.edit().remove("nickname").commit();
        ChatUtils.deleteFile(ChatUtils.getExternalCachePath() + File.separator + "myavatar");
	}
	
    /**
     * 清空登录信息
     * @param context
     */
    public void clearLoginInfo(Context context){
    	SharedPreferences sp = context.getSharedPreferences("chat", Context.MODE_PRIVATE);
    	sp.edit()
    	.remove(SP_UNIQUEID)
    	.remove(SP_PASSWORD)
    	.remove(SP_LOCALAVATARFILENAME)
    	.remove(SP_UPLOADAVATARURL)
    	.commit();
    	// The atomic copy is cleared too, because it would otherwise keep the removed URL in
    	// memory.
    	mAtomicUploadAvatarUrl.set(null);
    	clearCache();
    }
    
    /**
     * 生成新的登录ID并且保存，新帐号也有自己的随机密码。
     * @return
     */
    String buildNewLoginId(Context context){
        String strLoginId =Encrypter.encryptBySHA1(UUID.randomUUID().toString());
        // The new password is committed before changeLoginId runs, because changeLoginId reads it
        // back through getLoginPassword.
        context.getSharedPreferences("chat", Context.MODE_PRIVATE).edit()
                .putString(SP_PASSWORD, UUID.randomUUID().toString().substring(0, 8))//给个随机密码
                .commit();
        changeLoginId(strLoginId);
        return strLoginId;
    }

    /**
     * Persists the id, clears the cached profile, switches mUserInfoLocal to the new id and gives
     * SparkSystem the new credentials. Login-id observers are then called on a copy of their list.
     * It does not call loadUserInfoLocal, so files saved under the new id's folder are not read
     * here.
     */
    void changeLoginId(String strLoginId){
        SharedPreferences sp = ChatApplication.getInstance().getSharedPreferences("chat", Context.MODE_PRIVATE);

        sp.edit()
                .putString(UserInfoManager.SP_UNIQUEID, strLoginId)
                .commit();
        clearCache();
        mUserInfoLocal.setId(strLoginId);
        SparkSystem sparkSystem = SparkSystem.getInstance();
        sparkSystem.setLoginInfo(strLoginId, UserInfoManager.getLoginPassword(mApplication, strLoginId));
        if(mListSparkLoginIdObserver != null){
            for(SparkLoginIdObserver listener : new ArrayList<SparkLoginIdObserver>(mListSparkLoginIdObserver)){
                listener.onLoginIdChanged(strLoginId);
            }
        }
    }
	
	/**
	 * For example, <external cache>/<login id>/myavatar; the path follows whatever id
	 * mUserInfoLocal currently has.
	 */
	private String getAvatarSavePath(){
		return getPersonalFolderPath() + File.separator + FILENAME_AVATAR;
	}
	
	private String getPersonalFolderPath(){
		return ChatUtils.getExternalCachePath() + File.separator + mUserInfoLocal.getId();
    }
	
	public String[] getInternalAvatarFilenames() {
		return mInternalAvatarFilenames;
	}
	
	/**
	 * Serves from the cache when possible; otherwise it opens the asset, decodes it and caches
	 * only a non-null bitmap. A missing asset throws inside the try and is swallowed, so the
	 * method returns null.
	 */
	public Bitmap getBitmapByInternalAvatarFilename(String strAvatarFilename) {
		Bitmap bmp = mCacheMapInternalAvatarFilenameToBitmap.get(strAvatarFilename);
		if (bmp == null) {
			InputStream is = null;
	    	try {
	    		is = mApplication.getAssets().open(ASSETS_AVATAR_DIRECTORY + File.separator + strAvatarFilename);
	    		if (is != null) {
	    			bmp = BitmapFactory.decodeStream(is);
	    			if (bmp != null) {
	    				mCacheMapInternalAvatarFilenameToBitmap.put(strAvatarFilename, bmp);
	    			}
	    		}
	    	} catch (Exception e) {
	    	} finally {
	    		if (is != null) {
	    			try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
	    		}
	    	}
		}
		return bmp;
	}
	
	/**
	 * 获取本地用户ID
	 * @return
	 */
	public String getUserInfoLocalId(){
		return mUserInfoLocal.getId();
	}
	
	/**
	 * 获取本地用户的鲜花数
	 * @return
	 */
	public int getFlowerCountLocal(){
		return mFlowerCount;
	}
	
	/**
	 * 获取本地用户
	 * @return
	 */
	public UserInfo getUserInfoLocal(){
		return mUserInfoLocal;
	}
	
	public UserInfoExpand getUserInfoExpandLocal(){
		return mUserInfoExpandLocal;
	}
	
	public UserInfo getUserInfoAdmin(){
		return mUserInfoAdmin;
	}
	
	/**
	 * 获取系统消息的用户ID
	 * @return
	 */
	public String getSystemMessageUserId(){
		return "system";
	}
	
	public Bitmap getLocalUserBitmap(){
		return mBmpLocalUserCache;
	}
	
	public Bitmap getAdminBitmap(){
		return mBmpAdminCache;
	}
	
	public Bitmap getDefaultBitmap() {
		return mBmpDefault;
	}
	
	public boolean hasLocalUserInfo(){
		// Both a nickname and a cached avatar bitmap are needed.
		return mUserInfoLocal.getNickName() != null && mBmpLocalUserCache != null;
	}
	
	public boolean isLocalUserInfoExpandComplete(){
		return mUserInfoExpandLocal.isComplete();
	}
	
	/**
	 * Judge if id contains the local user id
	 * @param strUserId
	 * @return
	 */
	public boolean isLocalUserId(String strUserId){
		// Substring test: an id such as "abc@host/res" counts as local when the local id is "abc".
		// strUserId must be non-null.
		return strUserId.contains(mUserInfoLocal.getId());
	}
	
	/**
	 * Judge if id starts with the admin id
	 * @param strUserId
	 * @return
	 */
	public boolean isAdminUserId(String strUserId){
        // Prefix test that returns false for null.
        return strUserId != null && strUserId.startsWith(mUserInfoAdmin.getId());
	}
	
	/**
	 * Judge if id is equ to housekeeper
	 * @param strUserId
	 * @return
	 */
	public boolean isHousekeeper(String strUserId){
		// Exact equality; a null argument gives false.
		return mUserInfoAdmin.getId().equals(strUserId);
	}
	
	boolean isInternalAvatar(){
		return mLocalAvatarFilename != null;
	}
	
	void setJoinNickname(String strNickname) {
		// Requires a non-null local nickname. Passing the current nickname clears any pending
		// change instead of storing a duplicate.
		if (! mUserInfoLocal.getNickName().equals(strNickname)) {
			mAtomicNicknameChanged.set(strNickname);
		} else {
			mAtomicNicknameChanged.set(null);
		}
	}
	
	/**
	 * 获取昵称，加入房间专用，优先获取之前设置过的修改的昵称
	 * @return
	 */
	public String getJoinNickname() {
		String strNickChanged = mAtomicNicknameChanged.get();
		// Both null and "" fall back to the stored nickname.
		if (TextUtils.isEmpty(strNickChanged)) {
			strNickChanged = mUserInfoLocal.getNickName();
		}
		return strNickChanged;
	}
	
	void saveUploadAvatarUrl(String strUrl) {
		SharedPreferences sp = mApplication.getSharedPreferences("chat", Context.MODE_PRIVATE);
		// Persisted first, then mirrored in memory so that later VCardSaveTasks pick it up.
		sp.edit()
        	.putString(SP_UPLOADAVATARURL, strUrl)
        	.commit();
		mAtomicUploadAvatarUrl.set(strUrl);
	}
	
	String getUploadAvatarUrl() {
		return mAtomicUploadAvatarUrl.get();
	}
	
	public String getLocalAvatarFileName() {
		return mLocalAvatarFilename;
	}
	
	/**
	 * Writes one self-closing <info> element and leaves out null fields. Every value except sex is
	 * XML-escaped, and sex is written from getSexDec, which the loader feeds back through setSex.
	 * Returns true only when the write and flush succeed; any exception is swallowed and gives
	 * false.
	 */
	private boolean writePersonalInfoFile(String strNick,UserInfoExpand userInfoExpand){
		FileOutputStream fos = null;
		try {
			fos = ChatUtils.createFileOutputStream(getPersonalFolderPath() + File.separator + FILENAME_PERSONALINFO);
			StringBuffer sb = new StringBuffer();
			sb.append("<info ");
			if(strNick != null){
				sb.append("nick=\"").append(StringUtils.escapeForXML(strNick)).append("\"");
			}
			String sex = userInfoExpand.getSexDec();
			if(sex != null){
				sb.append(" sex=\"").append(sex).append("\"");
			}
			String region = userInfoExpand.getRegion();
			if(region != null){
				sb.append(" region=\"").append(StringUtils.escapeForXML(region)).append("\"");
			}
			String dec = userInfoExpand.getDeclaration();
			if(dec != null){
				sb.append(" dec=\"").append(StringUtils.escapeForXML(dec)).append("\"");
			}
			String team = userInfoExpand.getLoveTeam();
			if(team != null){
				sb.append(" team=\"").append(StringUtils.escapeForXML(team)).append("\"");
			}
			String star = userInfoExpand.getLoveStar();
			if(star != null){
				sb.append(" star=\"").append(StringUtils.escapeForXML(star)).append("\"");
			}
			sb.append("/>");
			// getBytes uses the platform default charset, which FileReader in loadUserInfoLocal
			// also uses, so reading matches writing.
			fos.write(sb.toString().getBytes());
			fos.flush();
			return true;
		} catch (Exception e) {
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}
	
    /**
     * 清除本地用户信息加载的监听器
     */
    public void clearOnLocalUserInfoLoadListener(){
        mOnLocalUserInfoLoadListener = null;
    }
    
    /**
     * 清除鲜花监听器
     * @param strUserId
     */
    public void clearOnRequestFlowerCountListener(String strUserId) {
    	if (mMapUserIdToOnRequestFlowerCountListener != null) {
    		mMapUserIdToOnRequestFlowerCountListener.remove(strUserId);
    	}
    }
	
	/**
	 * 从服务器端请求个人信息。（本地保存）<br>
	 * 需回调处理 
	 * @param l OnLocalUserInfoLoadListener
	 * @see {@link OnLocalUserInfoLoadListener}
	 */
	public void requestUserInfoLocalFromServer(OnLocalUserInfoLoadListener l){
		// A second request before the first completes replaces this listener; saveUserInfo is the
		// method here that calls and clears it.
		mOnLocalUserInfoLoadListener = l;
        mSparkSystem.requestTask(mSparkSystem.new LocalVCardLoadTask(mUserInfoLocal.getId()));
	}
	
	/**
	 * 请求个人鲜花数
	 * @param strUserId
	 * @param l
	 */
	public void requestFlowerCount(String strUserId, OnRequestFlowerCountListener l) {
		// The map is created lazily, so clearOnRequestFlowerCountListener must allow it to be
		// null.
		if (mMapUserIdToOnRequestFlowerCountListener == null) {
			mMapUserIdToOnRequestFlowerCountListener = new HashMap<String, UserInfoManager.OnRequestFlowerCountListener>();
		}
		mMapUserIdToOnRequestFlowerCountListener.put(strUserId, l);
		// The task runs through mApplication.request, and its onDownloaded delivers the result to
		// the listener stored here.
		mApplication.request(new RequestFlowerCountTask(strUserId));
	}

    /**
     * 获取某个用户信息，由{@link SparkSystem}提供。
     * @param strUserId 请求的某个用户
     * @return 用户信息
     */
    public UserInfo requestUserInfo(String strUserId){
        return mSparkSystem.getUserInfo(strUserId);
    }
    
    /**
     * 从服务器上请求某个拓展用户资料<br>
     * 当{@code force}为false时会首先查询本地拓展信息，如果本地有完整信息，直接返回结果;
     * 否则从服务器中更新,返回null；<br>
     * 当{@code force}为true，从服务器中更新，并返回当前本地的拓展信息<br>
     * 请求完成后，通过{@link OnRequestUserInfoExpandListener}通知。
     * @param strUserId 某个用户
     * @param force 
     * @return 拓展信息{@link UserInfoExpand}
     */
    public UserInfoExpand requestUserInfoExpand(String strUserId,boolean force){
    	// Worked cases: with force false and a complete local copy, that copy is returned and
    	// nothing is requested; with a null or incomplete copy a load is queued and null is
    	// returned. With force true a load is always queued and the current local copy, which may
    	// be null, is returned. Every load sets mForceLoad and reports to the expand listeners
    	// through mOnSparkTaskListener.
    	UserInfoExpand userInfoExpand = null;
        if(force){
			SparkSystem.VCardLoadTask task = mSparkSystem.new VCardLoadTask(strUserId);
    		task.setOnSparkTaskListener(mOnSparkTaskListener);
			task.mForceLoad = true;
			mSparkSystem.requestTask(task);
			//查询本地数据
			userInfoExpand = mSparkSystem.getUserInfoExpand(strUserId);
        }else{
        	userInfoExpand = mSparkSystem.getUserInfoExpand(strUserId);
            if(userInfoExpand == null){
                SparkSystem.VCardLoadTask task = mSparkSystem.new VCardLoadTask(strUserId);
        		task.setOnSparkTaskListener(mOnSparkTaskListener);
                task.mForceLoad = true;
                mSparkSystem.requestTask(task);
            }else if(!userInfoExpand.isComplete()){
                SparkSystem.VCardLoadTask task = mSparkSystem.new VCardLoadTask(strUserId);
        		task.setOnSparkTaskListener(mOnSparkTaskListener);
                task.mForceLoad = true;
                mSparkSystem.requestTask(task);
                userInfoExpand = null;
            }
        }
        return userInfoExpand;
    }
    
    public void updateSex(String strSex){
        // Changes a copy, so mUserInfoExpandLocal keeps its old value until the server confirms
        // and mOnSparkTaskListener stores the copy.
        UserInfoExpand userInfoExpand = new UserInfoExpand(mUserInfoExpandLocal);
        userInfoExpand.setSex(strSex);
        SparkSystem.VCardSaveTask task = mSparkSystem.new VCardSaveTask(mUserInfoLocal, 
        		userInfoExpand, mAtomicUploadAvatarUrl.get());
		task.setOnSparkTaskListener(mOnSparkTaskListener);
		mSparkSystem.requestTask(task);
    }
    
    public void updateRegion(String strRegion){
        // Same copy-then-save path as updateSex, for the region.
        UserInfoExpand userInfoExpand = new UserInfoExpand(mUserInfoExpandLocal);
        userInfoExpand.setRegion(strRegion);
        SparkSystem.VCardSaveTask task = mSparkSystem.new VCardSaveTask(mUserInfoLocal, 
        		userInfoExpand, mAtomicUploadAvatarUrl.get());
		task.setOnSparkTaskListener(mOnSparkTaskListener);
		mSparkSystem.requestTask(task);
    }
    
    public void updateDeclaration(String strDec){
        // Same copy-then-save path as updateSex, for the declaration.
        UserInfoExpand userInfoExpand = new UserInfoExpand(mUserInfoExpandLocal);
        userInfoExpand.setDeclaration(strDec);
        SparkSystem.VCardSaveTask task = mSparkSystem.new VCardSaveTask(mUserInfoLocal, 
        		userInfoExpand, mAtomicUploadAvatarUrl.get());
		task.setOnSparkTaskListener(mOnSparkTaskListener);
		mSparkSystem.requestTask(task);
    }
    
    public void updateLoveTeam(String strTeam){
        // Same copy-then-save path as updateSex, for the favourite team.
        UserInfoExpand userInfoExpand = new UserInfoExpand(mUserInfoExpandLocal);
        userInfoExpand.setLoveTeam(strTeam);
        SparkSystem.VCardSaveTask task = mSparkSystem.new VCardSaveTask(mUserInfoLocal, 
        		userInfoExpand, mAtomicUploadAvatarUrl.get());
		task.setOnSparkTaskListener(mOnSparkTaskListener);
		mSparkSystem.requestTask(task);
    }
    
    public void updateLoveStar(String strStar){
        // Same copy-then-save path as updateSex, for the favourite star.
        UserInfoExpand userInfoExpand = new UserInfoExpand(mUserInfoExpandLocal);
        userInfoExpand.setLoveStar(strStar);
        SparkSystem.VCardSaveTask task = mSparkSystem.new VCardSaveTask(mUserInfoLocal, 
        		userInfoExpand, mAtomicUploadAvatarUrl.get());
		task.setOnSparkTaskListener(mOnSparkTaskListener);
		mSparkSystem.requestTask(task);
    }
	
    /**
     * 保存用户信息到本地。<br>
     * @param strNickname
     * @param bmpAvatar
     */
    void saveUserInfo(String strNickname,String strUploadFilename,Bitmap bmpAvatar,UserInfoExpand userInfoExpand){
        // The avatar is resolved in order: the given bitmap, then the built-in asset named by
        // strUploadFilename, otherwise failure. Every outcome calls the pending load listener once
        // and then clears it.
        if(bmpAvatar == null){
        	if (strUploadFilename == null) {
        		if(mOnLocalUserInfoLoadListener != null){
                    mOnLocalUserInfoLoadListener.onLocalUserInfoLoaded(false);
            		mOnLocalUserInfoLoadListener = null;
                }
                return;
        	} else {
        		bmpAvatar = getBitmapByInternalAvatarFilename(strUploadFilename);
        		if (bmpAvatar == null) {
        			if(mOnLocalUserInfoLoadListener != null){
        	    		mOnLocalUserInfoLoadListener.onLocalUserInfoLoaded(false);
        	    		mOnLocalUserInfoLoadListener = null;
        	    	}
                    return;
        		}
        	}
        }
        
    	// The avatar is written before the info file, and memory is updated only after both writes
    	// succeed.
    	if(ChatUtils.writeBitmapByPath(bmpAvatar, getAvatarSavePath())){
    		//保存昵称
    		if(writePersonalInfoFile(strNickname, userInfoExpand)){
    			mLocalAvatarFilename = strUploadFilename;
    			
                mUserInfoLocal.setNickName(strNickname);
                mSparkSystem.setJoinNickname(strNickname);
                
                mBmpLocalUserCache = bmpAvatar;
                
                // Copies the values into the existing object, so references already returned by
                // getUserInfoExpandLocal see the update.
                mUserInfoExpandLocal.set(userInfoExpand);
                
                SharedPreferences sp = mApplication.getSharedPreferences("chat", Context.MODE_PRIVATE);
            	sp.edit()
                	.putString(SP_LOCALAVATARFILENAME, mLocalAvatarFilename)
                	.commit();

                //通知观察者，用户信息改变
                notifyUserInfoChanged();
                if(mOnLocalUserInfoLoadListener != null){
                    mOnLocalUserInfoLoadListener.onLocalUserInfoLoaded(true);
            		mOnLocalUserInfoLoadListener = null;
                }
    		}else{
    			if(mOnLocalUserInfoLoadListener != null){
        			mOnLocalUserInfoLoadListener.onLocalUserInfoLoaded(false);
        			mOnLocalUserInfoLoadListener = null;
        		}
    		}
    	}else{
    		// Called when the avatar could not be written, before the failure is reported.
    		ChatUtils.checkExternalStorageAvailable();
    		if(mOnLocalUserInfoLoadListener != null){
    			mOnLocalUserInfoLoadListener.onLocalUserInfoLoaded(false);
    			mOnLocalUserInfoLoadListener = null;
    		}
    	}
    }
    
    /**
     * Uses a built-in avatar; if the asset cannot be decoded the bitmap is null, and the
     * three-argument method returns without any callback.
     */
    public void updateUserInfo(String strNickname, String strUploadFilename) {
    	updateUserInfo(strNickname, 
    			getBitmapByInternalAvatarFilename(strUploadFilename), 
    			strUploadFilename);
    }
    
    public void updateUserInfo(String strNickname, Bitmap bmpAvatar) {
    	// A custom bitmap has no asset file name, so it is written to the upload cache file before
    	// the save.
    	updateUserInfo(strNickname, bmpAvatar, null);
    }
    
    /**
     * Change nickname and avatar
     * @param strNickname new nickname
     * @param bmpAvatar new avatar bitmap
     */
    void updateUserInfo(final String strNickname, final Bitmap bmpAvatar, final String strAvatarFilename) {
        // Both values are required; otherwise nothing happens and no observer is told.
        if(strNickname == null || bmpAvatar == null){
            return ;
        }
        
        // Stashes the values in the shared task for the second step, which runs only after the
        // server accepts the vCard.
        mAvatarSaveTask.setSaveBitmap(bmpAvatar);
        mAvatarSaveTask.mNickname = strNickname;
        // Set before the server answers; it reaches preferences only in
        // AvatarSaveTask.onDownloaded.
        mLocalAvatarFilename = strAvatarFilename;
        
        String strCacheFilePath = ChatUtils.getExternalCachePath() + File.separator + "uploadcache";
        UserInfo userInfo = new UserInfo();
        userInfo.setId(mUserInfoLocal.getId());
        userInfo.setNickName(strNickname);
        // The vCard avatar points at the cache file path; for a built-in avatar that file is not
        // rewritten below.
        userInfo.setAvatar(strCacheFilePath);
        
        if (strAvatarFilename == null) {
	        ChatUtils.writeBitmapByPath(bmpAvatar, strCacheFilePath);
        }
        // mExpand false marks this as a nickname and avatar save, which mOnSparkTaskListener
        // routes to the AvatarSaveTask step; no upload URL is passed.
        SparkSystem.VCardSaveTask task = mSparkSystem.new VCardSaveTask(userInfo, mUserInfoExpandLocal, null);
        task.mExpand = false;
        task.setOnSparkTaskListener(mOnSparkTaskListener);
        mSparkSystem.requestTask(task);
    }
    
    /**
     * Routes every finished task: a load notifies the expand listeners, an expand save updates the
     * info file, and a nickname or avatar save starts the second step.
     */
    private SparkSystem.OnSparkTaskListener mOnSparkTaskListener = new SparkSystem.OnSparkTaskListener() {
		
		@Override
		public void onTaskFinished(SparkSystem.SparkTask task) {
			if(task instanceof SparkSystem.VCardLoadTask){
                for(OnRequestUserInfoExpandListener listener : ChatUtils.copyList(mListRequestUserInfoExpandListener)){
                    // The user id is read from task.mParams, and the expand info is looked up
                    // again in SparkSystem after the load.
                    listener.onRequestedUserInfoExpand(task.mSuccess, 
                    		mSparkSystem.getUserInfoExpand((String)task.mParams), ((SparkSystem.VCardLoadTask) task).mNickname);
                }
			}else if(task instanceof SparkSystem.VCardSaveTask){
				SparkSystem.VCardSaveTask vCardSaveTask = (SparkSystem.VCardSaveTask) task;
				if(vCardSaveTask.mExpand){
					if (task.mSuccess) {
						UserInfoExpand userInfoExpand = vCardSaveTask.mUserInfoExpand;
	                    //服务器保存成功后，写入本地文件
	                    if(writePersonalInfoFile(mUserInfoLocal.getNickName(), userInfoExpand)){
	                        mUserInfoExpandLocal.set(userInfoExpand);
	                        if(mOnUserInfoExpandUpdateListener != null){
	                            
	                            mOnUserInfoExpandUpdateListener.onUserInfoExpandUpdated(true, false);
	                        }
	                        notifyUserInfoChanged();
	                    }else{
	                        if(mOnUserInfoExpandUpdateListener != null){
	                            
	                            mOnUserInfoExpandUpdateListener.onUserInfoExpandUpdated(false, false);
	                        }
	                    }
					} else {
						if(mOnUserInfoExpandUpdateListener != null){
	
	                        // bServerFailed true tells the listener that the server save failed,
	                        // not the local write.
	                        mOnUserInfoExpandUpdateListener.onUserInfoExpandUpdated(false, true);
	                    }
					}
                }else{
                	
                	if (task.mSuccess) {
                		// Queues the background file write; if SparkSystem reports being joined,
                		// the nickname is also changed there, using the stashed nickname.
                		mApplication.request(mAvatarSaveTask);
                		if (mSparkSystem.isJoined()) {
                			mSparkSystem.requestTask(mSparkSystem.new ChangeNicknameTask(mAvatarSaveTask.mNickname));
                		}
                	} else {
                		for(UserInfoObserver observer : new ArrayList<UserInfoManager.UserInfoObserver>(mListUserInfoObserver)){
	                		// true means the vCard update failed, as opposed to a local file
	                		// failure.
	                		observer.onUpdateFailed(true);
                		}
                	}
                }
			}
		}
	};
	
	public void addUserInfoObserver(UserInfoObserver o){
		mListUserInfoObserver.add(o);
	}
	
	public void removeUserInfoObserver(UserInfoObserver o){
		mListUserInfoObserver.remove(o);
	}
	
	public void setOnUserInfoExpandUpdateListener(OnUserInfoExpandUpdateListener l) {
        mOnUserInfoExpandUpdateListener = l;
    }

	public void addOnRequestUserInfoExpandListener(OnRequestUserInfoExpandListener l){
		if(mListRequestUserInfoExpandListener == null){
			mListRequestUserInfoExpandListener = new LinkedList<UserInfoManager.OnRequestUserInfoExpandListener>();
		}
		mListRequestUserInfoExpandListener.add(l);
	}
	
	public void removeOnRequestUserInfoExpandListener(OnRequestUserInfoExpandListener l){
		if(mListRequestUserInfoExpandListener != null){
			mListRequestUserInfoExpandListener.remove(l);
			// Emptying the list sets it back to null, so the next add creates a fresh list.
			if(mListRequestUserInfoExpandListener.size() == 0){
				mListRequestUserInfoExpandListener = null;
			}
		}
	}
	
	public void addSparkLoginIdObserver(SparkLoginIdObserver l){
		if(mListSparkLoginIdObserver == null){
			mListSparkLoginIdObserver = new LinkedList<UserInfoManager.SparkLoginIdObserver>();
		}
		mListSparkLoginIdObserver.add(l);
	}
	
	public void removeSparkLoginIdObserver(SparkLoginIdObserver l){
		if(mListSparkLoginIdObserver != null){
			mListSparkLoginIdObserver.remove(l);
			if(mListSparkLoginIdObserver.size() == 0){
				mListSparkLoginIdObserver = null;
			}
		}
	}
	
	private void notifyUserInfoChanged(){
		// Iterates a copy so observers may add or remove observers during the callback.
		for(UserInfoObserver observer : new ArrayList<UserInfoManager.UserInfoObserver>(mListUserInfoObserver)){
			observer.onUserInfoChanged(mUserInfoLocal);
		}
	}
	
    /**
     * Second step of a nickname or avatar change: downloadInBackground writes the files and
     * returns a Boolean, which onDownloaded casts back before updating memory and preferences.
     */
    private class AvatarSaveTask extends DownloadObject{

        Bitmap mBmpSave;
        String mNickname;
        
        public void setSaveBitmap(Bitmap bmp) {
            mBmpSave = bmp;
        }

        @Override
        public Object downloadInBackground() {
        	boolean bSuccess = true;
        	// The info file is attempted only if the avatar write succeeded.
        	if(!ChatUtils.writeBitmapByPath(mBmpSave, getAvatarSavePath())){
        		ChatUtils.checkExternalStorageAvailable();
        		bSuccess = false;
        	}else{
        		//保存昵称
        		if(!writePersonalInfoFile(mNickname, mUserInfoExpandLocal)){
        			bSuccess = false;
        		}
        	}
            return bSuccess;
        }

		@Override
		public void onDownloaded(Object result) {
			boolean bSuccess = (Boolean) result;

            if(bSuccess){
                String strNickname = mNickname;
                mUserInfoLocal.setNickName(strNickname);
                mSparkSystem.setJoinNickname(strNickname);
                
                if (mBmpSave != null) {
                    // Caches an immutable ARGB_8888 copy, so later changes to the caller's bitmap
                    // do not reach the cache; mBmpSave is dropped after this.
                    mBmpLocalUserCache = mBmpSave.copy(Bitmap.Config.ARGB_8888, false);
                }
                
                SharedPreferences sp = mApplication.getSharedPreferences("chat", Context.MODE_PRIVATE);
            	sp.edit()
                	.putString(SP_LOCALAVATARFILENAME, mLocalAvatarFilename)
                	.commit();
                
                mBmpSave = null;
                
                //通知观察者，用户信息改变
                notifyUserInfoChanged();
            }else{
                for(UserInfoObserver observer : new ArrayList<UserInfoManager.UserInfoObserver>(mListUserInfoObserver)){
					// false means the local avatar or info file write failed, as opposed to the
					// vCard save.
					observer.onUpdateFailed(false);
				}
            }
		}
    }
    
    /**
     * Fetches one user's flower count over HTTP and delivers it to the listener registered for
     * that user id.
     */
    private class RequestFlowerCountTask extends DownloadObject {
    	
    	private final String mUserId;
    	
    	public RequestFlowerCountTask(String strUserId) {
    		mUserId = strUserId;
		}

		@Override
		public Object downloadInBackground() {
			// The user id is inserted at %s before the URL is completed by URLUtils.
			String strRet = DownloadManager.getInstance().doGet(URLUtils.CompletionURLWithoutIMUser(mApplication, 
					String.format("http://api.fanclub.example/index.php?fun=queryflower&username=%s", mUserId)));
			if (strRet != null) {
				try {
					// For example, a body {"count":5} gives 5; a null body or any parse error
					// gives null.
					return new JSONObject(strRet).getInt("count");
				} catch (Exception e) {
				}
			}
			return null;
		}

		@Override
		public void onDownloaded(Object result) {
			// A null result means failure and reports a count of 0; mFlowerCount changes only when
			// isLocalUserId matches this id.
			boolean bSuccess = result != null;
			int nCount = 0;
			if (bSuccess) {
				nCount = ((Integer) result).intValue();
				if (isLocalUserId(mUserId)) {
					mFlowerCount = nCount;
				}
			}
			if (mMapUserIdToOnRequestFlowerCountListener != null) {
				OnRequestFlowerCountListener listener = 
						mMapUserIdToOnRequestFlowerCountListener.remove(mUserId);
				if (listener != null) {
					listener.onRequestedFlowerCount(bSuccess, mUserId, nCount);
				}
			}
		}
    }
    
    /**
     * saveUserInfo calls this once per request, then clears the listener.
     */
    public interface OnLocalUserInfoLoadListener{
        /**
         * 本地用户信息加载完成。
         * @param bSuccess TRUE，加载成功；FALSE，加载失败。
         */
    	public void onLocalUserInfoLoaded(boolean bSuccess);
    }
    
    public interface OnRequestFlowerCountListener {
    	
    	/**
    	 * 
    	 * @param bSuccess
    	 * @param strUserId
    	 * @param nFlowerCount 不成功为0
    	 */
    	public void onRequestedFlowerCount(boolean bSuccess, String strUserId, int nFlowerCount);
    }
    
    /**
     * The outcomes are (true, false) when both saves succeed, (false, false) when the server
     * succeeded but the local write failed, and (false, true) when the server save failed.
     */
    public interface OnUserInfoExpandUpdateListener{
    	
    	/**
    	 * 
    	 * @param bSuccess
    	 * @param bServerFailed 服务器保存失败，TRUE；否则FALSE
    	 */
    	public void onUserInfoExpandUpdated(boolean bSuccess, boolean bServerFailed);
    }
    
    /**
     * Called for every finished VCardLoadTask, whether or not the load succeeded.
     */
    public interface OnRequestUserInfoExpandListener{
    	
    	/**
    	 * @param <b>bSucess</b> false,服务器查询失败
    	 * @param <b>userInfoExpand</b> 返回扩展信息
    	 * @param <b>nickname</b> 用户昵称
    	 */
    	public void onRequestedUserInfoExpand(boolean bSuccess, 
    			UserInfoExpand userInfoExpand, String nickname);
    	
    }
    
    /**
     * onUpdateFailed(true) comes from a failed vCard save, and onUpdateFailed(false) from a failed
     * local write in AvatarSaveTask.
     */
    public interface UserInfoObserver {
    	public void onUserInfoChanged(UserInfo userInfo);
    	
    	/**
    	 * 
    	 * @param bSaveVCard TRUE，更新vcard失败；FALSE，本地保存头像和昵称失败
    	 */
    	public void onUpdateFailed(boolean bSaveVCard);
    }
    
    /**
     * Called from changeLoginId after the new credentials have been given to SparkSystem.
     */
    public interface SparkLoginIdObserver{
    	public void onLoginIdChanged(String strLoginId);
    }
}
