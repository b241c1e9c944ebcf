/*
 * Work flows through mQueue: public methods and SparkTask objects enqueue runnables, and the
 * single worker thread in mRunnableWork runs them in order and also starts reconnects while
 * mNeedConnect is set. Packet, roster and invitation listeners run on library threads; they handle
 * quick cases directly, push network work back onto the queue, and hand every result to the app
 * through post. connect rebuilds the connection, registers the account when login fails and
 * rejoins bookmarked groups, while reconnect also rejoins the room kept in mRoomIdJoined. Room
 * messages wait in mListRoomChatContent until requestStartReceiveGroupChatContent releases them.
 */
package com.garbenor.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.garbenor.api.ChatRoom;
import com.garbenor.api.TVProgram;
import com.garbenor.api.TopicChatRoom;
import com.garbenor.api.UserInfo;
import com.garbenor.api.UserInfoExpand;
import com.garbenor.app.chatcontent.ChatContent;
import com.garbenor.app.chatcontent.ChatContentManager;
import com.garbenor.app.contact.Contact;
import com.garbenor.app.utils.ChatUtils;
import com.garbenor.app.utils.FixedSizeHashMap;
import com.garbenor.app.utils.URLUtils;
import com.garbenor.download.DownloadManager;
import com.garbenor.download.DownloadObject;
import com.garbenor.parse.JsonParse;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.bookmark.BookmarkManager;
import org.jivesoftware.smackx.bookmark.BookmarkedConference;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.Occupant;
import org.jivesoftware.smackx.packet.DelayInformation;
import org.jivesoftware.smackx.packet.DiscoverInfo;
import org.jivesoftware.smackx.packet.MUCAdmin;
import org.jivesoftware.smackx.packet.MUCUser;
import org.jivesoftware.smackx.packet.VCard;

/**
 * XMPP层(Smack)：帐号注册与登录、断线重连、节目房间与话题房间(MUC)、单聊与群聊消息、
 * 通讯录(roster)、群(成员制MUC+书签)、个人资料(vCard)、屏蔽列表。<br>
 * 所有请求在一个工作线程中依次执行，回调都在UI线程中进行。<br>
 * 没有标准形式的数据(消息类型、鲜花、竞猜、话题信息)放在消息属性和房间资料中传递。
 */
public class SparkSystem {
	
	/** XMPP服务器域名(应用自己的主机名) */
	private static final String XMPP_HOST = "im.tvchat.example";
	/**
	 * Every room and group lives on this one service. Room JIDs are built as id@service, and any
	 * presence whose server part equals it is handled as room presence.
	 */
	private static final String MUC_SERVICE = "conference." + XMPP_HOST;
	private static final int XMPP_PORT = 5222;
	/** 固定的资源名：同一帐号在另一处登录时，这里会收到冲突 */
	private static final String RESOURCE = "tvchat";
	
	private static final String VCARD_URI = "vcard://";
	private static final String ASSETS_AVATAR_DIRECTORY = "avatar_internal";
	/**
	 * Room numbers at or above this value mark a program's topic rooms. Positive numbers below it
	 * are the program's regular chat rooms, and 0 is the fast-join marker.
	 */
	private static final int TOPIC_ROOM_START = 100000;
	/**
	 * Upper bound of the retry delay. Starting from 1000 ms, a run of failures gives 2, 4, 8, 16
	 * and 32 s; the next step, 64 s, is clamped to 60 s and stays there until a connect succeeds.
	 */
	private static final int RECONNECT_INTERVAL_MAX = 60 * 1000;
	/**
	 * Number of numbered alternatives tried after the plain nickname is refused: the name itself,
	 * then name1 up to name5, six attempts in all.
	 */
	private static final int NICKNAME_RETRY_MAX = 5;
	/**
	 * Topic room creation gives up after this many retries. i runs from 0, and an error with i
	 * below 10 moves on to the next number, so at most eleven numbers are tried.
	 */
	private static final int TOPIC_ROOM_RETRY_MAX = 10;
	
	// 消息中携带的应用数据
	private static final String PROP_TYPE = "type";
	/**
	 * Keys of the app's message properties. fillMessage always writes the type as an Integer and
	 * the others as strings, and processMessage casts them back the same way, so both sides must
	 * change together.
	 */
	private static final String PROP_MESSAGEID = "messageid";
	private static final String PROP_USERID = "userid";
	private static final String PROP_NICK = "nick";
	private static final String PROP_TARGET = "target";
	private static final String PROP_GROUPID = "groupid";
	
	// vCard中的字段
	private static final String VCARD_URL = "URL";
	/**
	 * Custom vCard fields holding the extended profile. loadVCard reads them into a
	 * UserInfoExpand, and VCardSaveTask writes them back, skipping null values.
	 */
	private static final String VCARD_SEX = "SEX";
	private static final String VCARD_REGION = "REGION";
	private static final String VCARD_DECLARATION = "DECLARATION";
	private static final String VCARD_LOVETEAM = "LOVETEAM";
	private static final String VCARD_LOVESTAR = "LOVESTAR";
	
	// 房间配置表单
	private static final String CONFIG_ROOMNAME = "muc#roomconfig_roomname";
	/**
	 * Answer fields of the room configuration form. They are used when creating topic rooms and
	 * groups and when renaming a group.
	 */
	private static final String CONFIG_ROOMDESC = "muc#roomconfig_roomdesc";
	private static final String CONFIG_PERSISTENT = "muc#roomconfig_persistentroom";
	private static final String CONFIG_PUBLIC = "muc#roomconfig_publicroom";
	private static final String CONFIG_MEMBERSONLY = "muc#roomconfig_membersonly";
	// 房间信息(disco#info)表单
	private static final String INFO_DESCRIPTION = "muc#roominfo_description";
	private static final String INFO_OCCUPANTS = "muc#roominfo_occupants";
	/** 房间里的发言数，由服务器计数 */
	private static final String INFO_POSTCOUNT = "muc#roominfo_postcount";
	
	/** 流错误"conflict"(Smack 3.2.1只记下流错误的最后一个子元素，带text时读不到conflict) */
	private static final String STREAM_CONFLICT = "conflict xmlns='urn:ietf:params:xml:ns:xmpp-streams'";
	
	/**
	 * Event codes that notifySystem turns into OnSparkSystemListener calls. EVENT_CLOSED and any
	 * unknown code both land in the default branch and become onConnectionClosed.
	 */
	private static final int EVENT_REGISTERED = 1;
	private static final int EVENT_RECONNECTED = 2;
	private static final int EVENT_CONNECTED = 3;
	private static final int EVENT_CONFLICT = 4;
	private static final int EVENT_CLOSEDONERROR = 5;
	private static final int EVENT_CLOSED = 6;
	
	private static SparkSystem sInstance;
	/**
	 * Shared by every instance. setReconnectInterval sets it from any thread, reconnect doubles it
	 * after each failure, and a successful connect resets it to 1000 ms, hence volatile.
	 */
	private static volatile int sReconnectInterval = 1000;
	
	public static synchronized SparkSystem getInstance(){
		if(sInstance == null){
			sInstance = new SparkSystem();
		}
		return sInstance;
	}
	
	/**
	 * 设置重连间隔(毫秒)，下一次重连按这个间隔进行，之后每次失败加倍
	 */
	public static void setReconnectInterval(int nInterval){
		sReconnectInterval = nInterval;
	}
	
	/**
	 * 快速加入某节目任一房间时使用的房间号，加入时再选出实际的房间
	 */
	public static String buildFastJoinRoomId(int nTVProgramId){
		// Example: program 42 gives "0-42". chooseRoom never picks number 0, so JoinRoomTask
		// recognises this id and lets chooseRoom select an actual room instead.
		return "0-" + nTVProgramId;
	}
	
	/**
	 * Unbounded queue feeding the worker thread. offer never blocks, so listener threads and the
	 * UI can add work freely, and the worker runs each item to completion before taking the next.
	 */
	private final LinkedBlockingQueue<Runnable> mQueue = new LinkedBlockingQueue<Runnable>();
	private Thread mThread;
	private volatile boolean mRunning;
	/**
	 * Cleared when the server reports a login conflict. That stops both automatic reconnects and
	 * requestConnection until setReconnect(true) is called.
	 */
	private volatile boolean mReconnect = true;
	/**
	 * True after a failed connect or an error close, false after a successful connect. Together
	 * with mReconnect, it tells the worker loop that a reconnect is pending.
	 */
	private volatile boolean mNeedConnect;
	/**
	 * Time of the last connect attempt or error close; the worker loop waits sReconnectInterval
	 * from this moment. setReconnect(true) sets it to zero so the next check is due at once.
	 */
	private volatile long mLastConnectTime;
	
	private volatile XMPPConnection mConnection;
	/**
	 * Set by the socket stream watcher when the conflict marker passes through. It is reset at the
	 * start of each connect and read when the connection closes on error.
	 */
	private volatile boolean mStreamConflict;
	private volatile String mUserId;
	private volatile String mPassword;
	/**
	 * Nickname used in program and topic rooms and as a topic's sponsor. When it is empty,
	 * joinRoom uses the user id and CreateTopicRoomTask uses the local nickname.
	 */
	private volatile String mJoinNickname;
	
	/** 当前所在的节目/话题房间 */
	private volatile MultiUserChat mMultiUserChat;
	private volatile String mRoomIdJoined;
	/** 自己在当前房间(或正在加入的房间)中的JID */
	private volatile String mRoomJidSelf;
	/** 收到自己的出席后，之后的出席才是新进入的用户 */
	private volatile boolean mRoomPresenceReady;
	// 房间消息在房间界面准备好之前先缓存(UI线程)
	private boolean mRoomReceiving;
	/**
	 * Room messages received before the room screen is ready, in arrival order. Like
	 * mRoomReceiving, it is only touched in posted runnables and in UI calls.
	 */
	private final List<ChatContent> mListRoomChatContent = new LinkedList<ChatContent>();
	
	/** 已加入的群 */
	private final Map<String, MultiUserChat> mMapGroupIdToChat = new ConcurrentHashMap<String, MultiUserChat>();
	
	private final Map<String, UserInfo> mMapUserIdToUserInfo = new ConcurrentHashMap<String, UserInfo>();
	private final Map<String, String> mMapUserIdToAvatarUrl = new ConcurrentHashMap<String, String>();
	private final Map<String, UserInfoExpand> mMapUserIdToExpand = new ConcurrentHashMap<String, UserInfoExpand>();
	// UI线程
	private final FixedSizeHashMap<String, Bitmap> mMapUserIdToBitmap = new FixedSizeHashMap<String, Bitmap>(32);
	/**
	 * Users whose avatar download has been started. getBitmapByUri asks only once per id, until
	 * VCardLoadTask clears the entry after a profile reload.
	 */
	private final Set<String> mSetAvatarRequested = new HashSet<String>();
	/**
	 * Loaded from storage on first use by getShieldSet. It is set back to null when the login
	 * switches to another user, so the next access reads that user's list.
	 */
	private Set<String> mSetShieldUserId;
	
	private OnChatContentListener mOnChatContentListener;
	private OnSparkSystemListener mOnSparkSystemListener;
	private OnTaskListener mOnTaskListener;
	private OnContactListener mOnContactListener;
	
	SparkSystem(){
		// Manual mode stops the library from answering subscription requests itself and leaves
		// them to processSubscription.
		Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);
	}
	
	public void setOnChatContentListener(OnChatContentListener listener){
		mOnChatContentListener = listener;
	}
	
	public void setOnSparkSystemListener(OnSparkSystemListener listener){
		mOnSparkSystemListener = listener;
	}
	
	public void setOnTaskListener(OnTaskListener listener){
		mOnTaskListener = listener;
	}
	
	public void setOnContactListener(OnContactListener listener){
		mOnContactListener = listener;
	}
	
	public void setJoinNickname(String strNickname){
		mJoinNickname = strNickname;
	}
	
	/**
	 * 设置登录帐号。已登录时换了帐号，就用新帐号重新登录
	 */
	public void setLoginInfo(String strUserId, String strPassword){
		// Example: old "u1"/"p" and new "u1"/"q" count as a change and, with a connection present,
		// queue a reconnect. The very first call, with mUserId still null, only stores the values.
		boolean bChanged = mUserId != null && (!mUserId.equals(strUserId) || !mPassword.equals(strPassword));
		if(mUserId != null && !mUserId.equals(strUserId)){
			// A different user means a different shield list, so the cached set is dropped here
			// and reread when next needed.
			mSetShieldUserId = null;
		}
		mUserId = strUserId;
		mPassword = strPassword;
		if(bChanged && mConnection != null){
			mQueue.offer(mRunnableReconnect);
		}
	}
	
	public void setReconnect(boolean bReconnect){
		mReconnect = bReconnect;
		if(bReconnect){
			// With the timestamp at zero, the worker loop's interval check passes at once, so a
			// pending reconnect runs on the next loop pass rather than after the delay.
			mLastConnectTime = 0;
		}
	}
	
	/**
	 * 在后台连接服务器并登录，完成后回调onConnected
	 */
	public void start(){
		// Only the first start creates the worker; later calls do nothing until stop has cleared
		// mThread. The initial connect is queued right behind the thread start, so it is the first
		// item the worker runs.
		if(mThread == null){
			mRunning = true;
			mThread = new Thread(mRunnableWork, "SparkSystem");
			mThread.start();
			mQueue.offer(new Runnable() {
				@Override
				public void run() {
					// The initial connect reports through onConnected whether it worked or not;
					// only reconnect also sends onReConnected.
					notifySystem(EVENT_CONNECTED, connect());
				}
			});
		}
	}
	
	public void stop(){
		// Cleared before the interrupt, so the loop still ends when the interrupt arrives while a
		// task is running rather than during poll.
		mRunning = false;
		if(mThread != null){
			mThread.interrupt();
			mThread = null;
		}
		XMPPConnection connection = mConnection;
		mConnection = null;
		if(connection != null){
			connection.disconnect();
		}
	}
	
	public void requestConnection(){
		mQueue.offer(new Runnable() {
			@Override
			public void run() {
				XMPPConnection connection = mConnection;
				// Does nothing on a live, logged-in connection or after a conflict has switched
				// reconnection off.
				if(mReconnect && (connection == null || !connection.isAuthenticated())){
					reconnect();
				}
			}
		});
	}
	
	/**
	 * 网络类型变化后原来的连接多半已不可用，重新连接
	 */
	public void processWifiChanged(boolean bWifi){
		// Any change reported while a connection exists queues a full reconnect, which also
		// rejoins the current room.
		if(mConnection != null){
			mQueue.offer(mRunnableReconnect);
		}
	}
	
	public void requestTask(SparkTask task){
		mQueue.offer(task);
	}
	
	/**
	 * 房间界面准备好了，开始送出房间消息(包括加入房间后收到的历史消息)
	 */
	public void requestStartReceiveGroupChatContent(){
		mRoomReceiving = true;
		// The buffer is copied and emptied before the callbacks run, so each buffered message is
		// delivered exactly once.
		List<ChatContent> list = new ArrayList<ChatContent>(mListRoomChatContent);
		mListRoomChatContent.clear();
		for(ChatContent content : list){
			if(mOnChatContentListener != null){
				mOnChatContentListener.onReceived(content);
			}
		}
	}
	
	public boolean isJoined(){
		return mRoomIdJoined != null;
	}
	
	public String getRoomIdJoined(){
		return mRoomIdJoined;
	}
	
	public int getJoinedRoomMemberCount(){
		MultiUserChat muc = mMultiUserChat;
		// Uses the library's occupant tracking for the joined room; returns 0 when no room is
		// joined.
		return muc == null ? 0 : muc.getOccupantsCount();
	}
	
	public List<UserInfo> getJoinedRoomMemberList(){
		MultiUserChat muc = mMultiUserChat;
		if(muc == null){
			return null;
		}
		List<UserInfo> list = new ArrayList<UserInfo>();
		Iterator<String> it = muc.getOccupants();
		while(it.hasNext()){
			Occupant occupant = muc.getOccupant(it.next());
			// Occupants whose real JID the room does not reveal are skipped, because the user id
			// is the local part of that JID.
			if(occupant != null && occupant.getJid() != null){
				String strUserId = StringUtils.parseName(occupant.getJid());
				UserInfo userInfo = new UserInfo(strUserId);
				userInfo.setNickName(occupant.getNick());
				userInfo.setAvatar(VCARD_URI + strUserId);
				list.add(userInfo);
			}
		}
		return list;
	}
	
	public UserInfo getUserInfo(String strUserId){
		UserInfo userInfo = mMapUserIdToUserInfo.get(strUserId);
		if(userInfo == null){
			UserInfo userInfoSaved = new UserInfo(strUserId);
			if(ChatStorage.getInstance().readVCard(userInfoSaved) != -1){
				if(userInfoSaved.getAvatar() != null){
					mMapUserIdToAvatarUrl.put(strUserId, userInfoSaved.getAvatar());
				}
				userInfoSaved.setAvatar(VCARD_URI + strUserId);
				mMapUserIdToUserInfo.put(strUserId, userInfoSaved);
				userInfo = userInfoSaved;
			}
		}
		return userInfo;
	}
	
	public UserInfoExpand getUserInfoExpand(String strUserId){
		return mMapUserIdToExpand.get(strUserId);
	}
	
	/**
	 * vcard://用户ID 对应的头像，内存中没有时到后台加载，加载好之前返回null
	 */
	public Bitmap getBitmapByUri(String strUri){
		String strUserId = strUri.substring(VCARD_URI.length());
		UserInfoManager userInfoManager = UserInfoManager.getInstance();
		if(strUserId.equals(userInfoManager.getUserInfoLocalId())){
			return userInfoManager.getLocalUserBitmap();
		}
		if(userInfoManager.isHousekeeper(strUserId)){
			return userInfoManager.getAdminBitmap();
		}
		Bitmap bmp = mMapUserIdToBitmap.get(strUserId);
		if(bmp == null && mSetAvatarRequested.add(strUserId)){
			ChatApplication.getInstance().request(new AvatarDownload(strUserId));
		}
		return bmp;
	}
	
	public void updateUserShield(String strUserId, boolean bShield){
		// Storage is updated first. The in-memory set is then changed, and it is loaded from
		// storage first if it has not been read yet.
		ChatStorage.getInstance().updateUserShield(strUserId, bShield);
		if(bShield){
			getShieldSet().add(strUserId);
		}else{
			getShieldSet().remove(strUserId);
		}
	}
	
	public boolean isUserShield(String strUserId){
		return getShieldSet().contains(strUserId);
	}
	
	public List<UserInfo> getAllShieldUser(){
		List<UserInfo> list = new ArrayList<UserInfo>();
		for(String strUserId : getShieldSet()){
			UserInfo userInfo = getUserInfo(strUserId);
			// Users with no cached or stored profile are still listed, carrying only the id and
			// the avatar URI.
			if(userInfo == null){
				userInfo = new UserInfo(strUserId);
				userInfo.setAvatar(VCARD_URI + strUserId);
			}
			list.add(userInfo);
		}
		return list;
	}
	
	private Set<String> getShieldSet(){
		if(mSetShieldUserId == null){
			List<String> list = new ArrayList<String>();
			ChatStorage.getInstance().readUserShield(list);
			mSetShieldUserId = new HashSet<String>(list);
		}
		return mSetShieldUserId;
	}
	
	private final Runnable mRunnableWork = new Runnable() {
		
		@Override
		public void run() {
			while(mRunning){
				try{
					// The 500 ms timeout wakes the loop regularly, so mRunning and a due reconnect
					// are checked even when no work arrives.
					Runnable runnable = mQueue.poll(500, TimeUnit.MILLISECONDS);
					// 连接断开而允许重连时，任务等连上以后再执行
					if(runnable instanceof SparkTask && mNeedConnect && mReconnect){
						reconnect();
					}
					// If that reconnect failed, the task still runs; its getConnection call then
					// throws, and the task reports failure through its listener.
					if(runnable != null){
						runnable.run();
					}
					// Example: with the interval at 4000 ms and the last attempt 3 s ago, nothing
					// happens. Once 4 s have passed a reconnect runs, and if it fails the interval
					// becomes 8000 ms.
					if(mRunning && mNeedConnect && mReconnect
							&& System.currentTimeMillis() - mLastConnectTime >= sReconnectInterval){
						reconnect();
					}
				}catch(InterruptedException e){
					break;
				}catch(Exception e){
					// Any other failure of a queued item is logged, and the loop carries on with
					// the next item.
					e.printStackTrace();
				}
			}
		}
	};
	
	private final Runnable mRunnableReconnect = new Runnable() {
		
		@Override
		public void run() {
			reconnect();
		}
	};
	
	/** 工作线程：重新连接，成功后重新加入原来的房间 */
	private void reconnect(){
		// onReConnected is sent first and, on success, onConnected follows, so listeners of either
		// event are informed.
		boolean bSuccess = connect();
		notifySystem(EVENT_RECONNECTED, bSuccess);
		if(bSuccess){
			notifySystem(EVENT_CONNECTED, true);
			// The room id survives the disconnect because closeConnection leaves it alone. Only a
			// conflict, a full room or a failed rejoin clears it.
			final String strRoomId = mRoomIdJoined;
			if(strRoomId != null){
				boolean bFull = false;
				boolean bJoined = false;
				try{
					// A full room is not rejoined; the listener then gets bSuccess false with
					// bFull true.
					bFull = getOccupantsCount(mConnection, strRoomId) >= ChatRoom.MEMBER_MAX_DEFAULT;
					if(!bFull){
						// Passing false keeps the room's message buffer and receive flag, so the
						// screen already showing the room continues without a reset.
						joinRoom(strRoomId, false);
						bJoined = true;
					}
				}catch(XMPPException e){
					e.printStackTrace();
				}
				if(!bJoined){
					mRoomIdJoined = null;
				}
				final boolean bSuccessJoin = bJoined, bFullJoin = bFull;
				post(new Runnable() {
					@Override
					public void run() {
						if(mOnTaskListener != null){
							mOnTaskListener.onReJoinedRoom(strRoomId, bSuccessJoin, bFullJoin);
						}
					}
				});
			}
		}else{
			// Only failures grow the delay; connect resets it to 1000 ms on success.
			sReconnectInterval = Math.min(sReconnectInterval * 2, RECONNECT_INTERVAL_MAX);
		}
	}
	
	/** 工作线程：连接并登录，帐号还不存在时先注册(XEP-0077) */
	private boolean connect(){
		// Stamped before the attempt, so a failed attempt also starts a new waiting interval from
		// now.
		mLastConnectTime = System.currentTimeMillis();
		// The old connection is dropped after its connection listener is removed, so this
		// deliberate close sends no close event.
		closeConnection();
		// Read once, so a concurrent setLoginInfo cannot mix an old user id with a new password
		// within this attempt.
		String strUserId = mUserId, strPassword = mPassword;
		XMPPConnection connection = null;
		try{
			boolean bRegistered = false;
			mStreamConflict = false;
			connection = openConnection();
			try{
				// A failed login is taken to mean the account does not exist yet, and the catch
				// registers it.
				connection.login(strUserId, strPassword, RESOURCE);
			}catch(XMPPException e){
				// 登录失败后这个连接就不能再用了：在新连接上注册，然后登录
				connection.disconnect();
				// If registration or the second login also fails, the exception leaves through the
				// outer catch and the attempt counts as failed.
				connection = openConnection();
				new AccountManager(connection).createAccount(strUserId, strPassword);
				connection.login(strUserId, strPassword, RESOURCE);
				bRegistered = true;
			}
			// Listeners are attached only after a successful login, so failures while connecting
			// or logging in raise no close events.
			connection.addConnectionListener(mConnectionListener);
			connection.getRoster().addRosterListener(mRosterListener);
			mConnection = connection;
			mNeedConnect = false;
			sReconnectInterval = 1000;
			if(bRegistered){
				notifySystem(EVENT_REGISTERED, true);
			}
			// Groups are rejoined on every connect, because closeConnection and an error close
			// both empty mMapGroupIdToChat.
			joinGroups();
			return true;
		}catch(Exception e){
			e.printStackTrace();
			if(connection != null){
				connection.disconnect();
			}
			mNeedConnect = true;
			return false;
		}
	}
	
	private XMPPConnection openConnection() throws XMPPException{
		// Host, port and service name. TLS is disabled, and the library's own reconnection is
		// turned off because reconnect and the worker loop handle it.
		ConnectionConfiguration config = new ConnectionConfiguration(XMPP_HOST, XMPP_PORT, XMPP_HOST);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		config.setReconnectionAllowed(false);
		// The custom socket factory lets each connection's input stream be watched for the
		// conflict error.
		config.setSocketFactory(mSocketFactory);
		XMPPConnection connection = new XMPPConnection(config);
		// Message and presence listeners are registered before connect, so they are in place for
		// everything the server sends after login.
		connection.addPacketListener(mMessageListener, new PacketTypeFilter(Message.class));
		connection.addPacketListener(mPresenceListener, new PacketTypeFilter(Presence.class));
		connection.connect();
		MultiUserChat.addInvitationListener(connection, mInvitationListener);
		return connection;
	}
	
	/** 不通知地断开当前连接 */
	private void closeConnection(){
		XMPPConnection connection = mConnection;
		mConnection = null;
		// Room and group handles belong to the old connection and are dropped with it.
		// mRoomIdJoined is kept so reconnect can rejoin.
		mMultiUserChat = null;
		mRoomJidSelf = null;
		mMapGroupIdToChat.clear();
		if(connection != null){
			connection.removeConnectionListener(mConnectionListener);
			connection.disconnect();
		}
	}
	
	private XMPPConnection getConnection() throws XMPPException{
		XMPPConnection connection = mConnection;
		// Tasks get the connection through here, so any work without a logged-in connection fails
		// with an XMPPException and the task reports failure.
		if(connection == null || !connection.isAuthenticated()){
			throw new XMPPException("not connected");
		}
		return connection;
	}
	
	private final ConnectionListener mConnectionListener = new ConnectionListener() {
		
		@Override
		public void connectionClosed() {
			// closeConnection removes this listener before disconnecting, so its deliberate closes
			// never arrive here.
			notifySystem(EVENT_CLOSED, true);
		}
		
		@Override
		public void connectionClosedOnError(Exception e) {
			// A conflict is recognised either by the stream watcher or, when the library parsed
			// the stream error, by its code.
			boolean bConflict = mStreamConflict || (e instanceof XMPPException
					&& ((XMPPException) e).getStreamError() != null
					&& "conflict".equals(((XMPPException) e).getStreamError().getCode()));
			mConnection = null;
			mMultiUserChat = null;
			mRoomJidSelf = null;
			mMapGroupIdToChat.clear();
			// Stamping the time makes the worker wait one interval before the first automatic
			// reconnect.
			mLastConnectTime = System.currentTimeMillis();
			mNeedConnect = true;
			if(bConflict){
				// 在别处登录了：不再重连，由应用决定怎么处理
				mReconnect = false;
				// The room is forgotten too, so no later reconnect rejoins it.
				mRoomIdJoined = null;
				notifySystem(EVENT_CONFLICT, true);
			}else{
				notifySystem(EVENT_CLOSEDONERROR, true);
			}
		}
		
		// Empty because openConnection disables the library's own reconnection, so these callbacks
		// carry no retries.
		@Override
		public void reconnectingIn(int seconds) {
		}
		
		@Override
		public void reconnectionSuccessful() {
		}
		
		@Override
		public void reconnectionFailed(Exception e) {
		}
	};
	
	/** 连接的输入流中出现流错误conflict时记下来 */
	private final SocketFactory mSocketFactory = new SocketFactory() {
		
		@Override
		public Socket createSocket(String host, int port) throws IOException {
			// Created unconnected and connected afterwards, so the connection reads through this
			// subclass's watched stream.
			Socket socket = new StreamWatchSocket();
			socket.connect(new InetSocketAddress(host, port));
			return socket;
		}
		
		@Override
		public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
			return createSocket(host, port);
		}
		
		@Override
		public Socket createSocket(InetAddress host, int port) throws IOException {
			Socket socket = new StreamWatchSocket();
			socket.connect(new InetSocketAddress(host, port));
			return socket;
		}
		
		@Override
		public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
			return createSocket(address, port);
		}
	};
	
	/**
	 * A socket whose input stream is wrapped once, lazily and under the lock, so every reader
	 * shares the same watcher and its carried-over tail.
	 */
	private class StreamWatchSocket extends Socket{
		
		private InputStream mInputStream;
		
		@Override
		public synchronized InputStream getInputStream() throws IOException {
			if(mInputStream == null){
				mInputStream = new FilterInputStream(super.getInputStream()) {
					// Characters carried over from the previous read, so that a marker split
					// between two reads is still found.
					private String mTail = "";
					
					@Override
					public int read(byte[] buffer, int offset, int count) throws IOException {
						int n = super.read(buffer, offset, count);
						if(n > 0){
							// ISO-8859-1 maps every byte to one character, so decoding never fails
							// and the ASCII marker matches byte for byte.
							String str = mTail + new String(buffer, offset, n, "ISO-8859-1");
							if(str.contains(STREAM_CONFLICT)){
								mStreamConflict = true;
							}
							// Keeps the last marker-length characters. The marker is 52 characters
							// long, so if one read ends with its first 20 and the next read begins
							// with the other 32, the kept tail plus the new text still contain it
							// whole.
							mTail = str.substring(Math.max(0, str.length() - STREAM_CONFLICT.length()));
						}
						return n;
					}
				};
			}
			return mInputStream;
		}
	}
	
	private final PacketListener mMessageListener = new PacketListener() {
		
		@Override
		public void processPacket(Packet packet) {
			processMessage((Message) packet);
		}
	};
	
	private void processMessage(Message message){
		// The local part of the sender's JID: the room or group id for room messages, the user id
		// for direct messages.
		String strRoomId = StringUtils.parseName(message.getFrom());
		boolean bGroupChat = message.getType() == Message.Type.groupchat;
		boolean bGroup = bGroupChat && mMapGroupIdToChat.containsKey(strRoomId);
		Object objType = message.getProperty(PROP_TYPE);
		// Messages without the type property are not app messages. Apart from the group
		// configuration notice below, they are dropped.
		if(objType == null){
			// 群的配置改了(状态码104)，比如群名称
			MUCUser user = (MUCUser) message.getExtension("x", "http://jabber.org/protocol/muc#user");
			if(bGroup && user != null && user.getStatus() != null && "104".equals(user.getStatus().getCode())){
				offerRefreshGroup(strRoomId);
			}
			return;
		}
		final String strUserId = (String) message.getProperty(PROP_USERID);
		String strMessageId = (String) message.getProperty(PROP_MESSAGEID);
		// Error bounces and messages without a sender id or message id are ignored.
		if(message.getType() == Message.Type.error || strUserId == null || strMessageId == null){
			return;
		}
		// fillMessage always stores the type as an Integer, so the cast holds for messages this
		// class sent.
		int nType = (Integer) objType;
		// Only system messages have a subtype, parsed from the message id. Every other type gets
		// -1, which matches none of the subtype checks below.
		int nSubType = nType == ChatContentManager.CHATCONTENT_SYSTEM ? ChatContentManager.parseSubType(strMessageId) : -1;
		// 房间会把自己发的消息也送回来；群通知除外，自己也显示
		if(strUserId.equals(mUserId) && !(bGroup && nSubType >= ChatContentManager.SUBTYPE_NOTIFY_MEMBERADD
				&& nSubType <= ChatContentManager.SUBTYPE_NOTIFY_MEMBERREMOVE)){
			return;
		}
		final ChatContent content = ChatContentManager.createChatContent(nType, strMessageId);
		content.setMessage(message.getBody());
		content.setUserId(strUserId);
		content.setUserName((String) message.getProperty(PROP_NICK));
		content.setUserAvatar(VCARD_URI + strUserId);
		content.setFromSelf(false);
		content.setReaded(false);
		content.setSendTime(getSendTime(message));
		if(bGroup){
			// From type 2 marks group content, 1 program or topic room content, and 0 direct chat;
			// SendTask uses the same codes when sending.
			content.setFromType(2);
			content.setRoomId(strRoomId);
			if(nSubType == ChatContentManager.SUBTYPE_NOTIFY_MEMBERQUIT){
				offerRemoveQuitMember(strRoomId, strUserId);
			}
			if(nSubType >= ChatContentManager.SUBTYPE_NOTIFY_MEMBERADD && nSubType <= ChatContentManager.SUBTYPE_NOTIFY_MEMBERREMOVE){
				// Membership notices refresh the group's contact entry on the worker thread, since
				// its member list changed.
				offerRefreshGroup(strRoomId);
			}
		}else if(bGroupChat){
			String strRoomJidSelf = mRoomJidSelf;
			// Only messages from the currently joined room pass. Stray messages from any other
			// room, such as one just left, are dropped.
			if(strRoomJidSelf == null || !StringUtils.parseBareAddress(strRoomJidSelf).equals(StringUtils.parseBareAddress(message.getFrom()))){
				return;
			}
			content.setFromType(1);
			content.setRoomId(strRoomId);
			// 送花：userId是收花的人，昵称是送花的人
			String strTarget = (String) message.getProperty(PROP_TARGET);
			// For a flower, the recipient replaces the sender id in the content, while the
			// nickname still comes from PROP_NICK, the sender's.
			if(strTarget != null){
				content.setUserId(strTarget);
			}
			if(nSubType == ChatContentManager.SUBTYPE_GUESS_SUPPORT || nSubType == ChatContentManager.SUBTYPE_GUESS_SCORE){
				final boolean bSupport = nSubType == ChatContentManager.SUBTYPE_GUESS_SUPPORT;
				// Guess messages are also reported to the task listener, with the text passed as
				// support or as score depending on the subtype, in addition to being shown as chat
				// content.
				post(new Runnable() {
					@Override
					public void run() {
						if(mOnTaskListener != null){
							mOnTaskListener.onReceiveGuess(strUserId, bSupport ? content.getMessage() : null, 
									bSupport ? null : content.getMessage());
						}
					}
				});
			}
			post(new Runnable() {
				@Override
				public void run() {
					// The shield check runs at delivery time, in the posted runnable, so a user
					// shielded meanwhile is already filtered.
					if(!isUserShield(strUserId)){
						if(mRoomReceiving){
							if(mOnChatContentListener != null){
								mOnChatContentListener.onReceived(content);
							}
						}else{
							// Kept until requestStartReceiveGroupChatContent, so history that
							// arrives while the room screen is still being built is not lost.
							mListRoomChatContent.add(content);
						}
					}
				}
			});
			return;
		}else{
			// A direct chat message with a group id is a group notice sent to one user, used when
			// that user was removed or the group was dissolved.
			String strGroupId = (String) message.getProperty(PROP_GROUPID);
			if(strGroupId != null){
				content.setFromType(2);
				content.setRoomId(strGroupId);
				if(nSubType == ChatContentManager.SUBTYPE_NOTIFY_KICKED || nSubType == ChatContentManager.SUBTYPE_NOTIFY_GROUPREMOVED){
					// The group is then left, unbookmarked and removed from the contacts, on the
					// worker thread.
					offerRemoveGroup(strGroupId);
				}
			}else{
				content.setFromType(0);
			}
		}
		post(new Runnable() {
			@Override
			public void run() {
				if(!isUserShield(strUserId) && mOnChatContentListener != null){
					mOnChatContentListener.onReceived(content);
				}
			}
		});
	}
	
	/** 离线消息和房间历史消息用服务器记下的时间 */
	private static long getSendTime(Message message){
		// The newer delay element is checked first and the legacy x element second; without
		// either, the arrival time is used.
		PacketExtension extension = message.getExtension("delay", "urn:xmpp:delay");
		if(extension == null){
			extension = message.getExtension("x", "jabber:x:delay");
		}
		if(extension instanceof DelayInformation){
			return ((DelayInformation) extension).getStamp().getTime();
		}
		return System.currentTimeMillis();
	}
	
	private final PacketListener mPresenceListener = new PacketListener() {
		
		@Override
		public void processPacket(Packet packet) {
			final Presence presence = (Presence) packet;
			// Room presence is handled at once. From users only subscribe and unsubscribe matter,
			// and they go to the worker thread because answering them sends packets.
			if(MUC_SERVICE.equals(StringUtils.parseServer(presence.getFrom()))){
				processRoomPresence(presence);
			}else if(presence.getType() == Presence.Type.subscribe || presence.getType() == Presence.Type.unsubscribe){
				mQueue.offer(new Runnable() {
					@Override
					public void run() {
						processSubscription(presence);
					}
				});
			}
		}
	};
	
	private void processRoomPresence(Presence presence){
		String strRoomJidSelf = mRoomJidSelf;
		String strFrom = presence.getFrom();
		// Only presence from the currently joined room counts. Groups share the same service but
		// do not match mRoomJidSelf's room.
		if(strRoomJidSelf == null || !StringUtils.parseBareAddress(strRoomJidSelf).equals(StringUtils.parseBareAddress(strFrom))){
			return;
		}
		// The room sends the existing occupants first and our own presence last, so presence seen
		// after this comes from users who joined later.
		if(strFrom.equals(strRoomJidSelf)){
			mRoomPresenceReady = true;
			return;
		}
		if(presence.getType() != Presence.Type.available){
			return;
		}
		// 房间的管理员(admin)是嘉宾主持
		MUCUser user = (MUCUser) presence.getExtension("x", "http://jabber.org/protocol/muc#user");
		// The guest's user id is the local part of the real JID, so rooms that hide real JIDs
		// report no guests.
		if(user != null && user.getItem() != null && "admin".equals(user.getItem().getAffiliation())
				&& user.getItem().getJid() != null){
			final String strGuestsUserId = StringUtils.parseName(user.getItem().getJid());
			post(new Runnable() {
				@Override
				public void run() {
					ChatApplication.getInstance().addGuestsUserId(strGuestsUserId, null);
				}
			});
		}
		if(mRoomPresenceReady){
			// The nickname is the resource part of the occupant JID room@service/nickname.
			final String strNickname = StringUtils.parseResource(strFrom);
			post(new Runnable() {
				@Override
				public void run() {
					if(mOnTaskListener != null){
						mOnTaskListener.onUserJoined(strNickname);
					}
				}
			});
		}
	}
	
	/** 工作线程：好友是双向的，对方加了自己，自己也加对方；对方删了自己，自己也删掉对方 */
	private void processSubscription(Presence presence){
		XMPPConnection connection = mConnection;
		if(connection == null){
			return;
		}
		String strJid = StringUtils.parseBareAddress(presence.getFrom());
		Roster roster = connection.getRoster();
		try{
			if(presence.getType() == Presence.Type.subscribe){
				// Approves first, then adds the requester only if absent, so a request from an
				// existing friend creates no second entry.
				Presence presenceReply = new Presence(Presence.Type.subscribed);
				presenceReply.setTo(strJid);
				connection.sendPacket(presenceReply);
				if(roster.getEntry(strJid) == null){
					roster.createEntry(strJid, getNickname(StringUtils.parseName(strJid)), null);
				}
			}else{
				// The matching entry is removed; nothing happens when there is none.
				RosterEntry entry = roster.getEntry(strJid);
				if(entry != null){
					roster.removeEntry(entry);
				}
			}
		}catch(XMPPException e){
			e.printStackTrace();
		}
	}
	
	private final RosterListener mRosterListener = new RosterListener() {
		
		@Override
		public void entriesAdded(Collection<String> addresses) {
			// Runs on a library thread. Building the contacts may load vCards over the network
			// before the result is posted.
			notifyContactAdded(buildUserContacts(addresses));
		}
		
		@Override
		public void entriesUpdated(Collection<String> addresses) {
			notifyContactUpdated(buildUserContacts(addresses));
		}
		
		@Override
		public void entriesDeleted(Collection<String> addresses) {
			List<String> list = new ArrayList<String>();
			for(String strJid : addresses){
				list.add(StringUtils.parseName(strJid));
			}
			notifyContactDeleted(list);
		}
		
		@Override
		public void presenceChanged(Presence presence) {
		}
	};
	
	private final InvitationListener mInvitationListener = new InvitationListener() {
		
		@Override
		public void invitationReceived(Connection conn, final String room, String inviter, 
				final String reason, String password, Message message) {
			mQueue.offer(new Runnable() {
				@Override
				public void run() {
					String strGroupId = StringUtils.parseName(room);
					// An invitation to a group already joined is ignored, so repeated invitations
					// add no second bookmark or contact.
					if(!mMapGroupIdToChat.containsKey(strGroupId)){
						try{
							joinGroup(strGroupId);
							// The invitation reason becomes the bookmark name; addGroupMembers
							// sends the group name as that reason.
							BookmarkManager.getBookmarkManager(getConnection()).addBookmarkedConference(
									reason, room, true, mUserId, null);
							notifyContactAdded(Collections.singletonList(buildGroupContact(strGroupId)));
						}catch(XMPPException e){
							e.printStackTrace();
						}
					}
				}
			});
		}
	};
	
	private static String buildRoomJid(String strRoomId){
		return strRoomId + "@" + MUC_SERVICE;
	}
	
	private static String buildUserJid(String strUserId){
		return strUserId + "@" + XMPP_HOST;
	}
	
	/** 房间号"N-P"的N；P不是这个节目或者不是这种格式时为-1 */
	private static int parseRoomNumber(String strRoomId, int nTVProgramId){
		// Examples for program 7: "3-7" gives 3, "100002-7" gives 100002 and "0-7" gives 0, while
		// "3-8", "-7" and "abc" give -1.
		int nIndex = strRoomId.indexOf('-');
		try{
			if(nIndex > 0 && Integer.parseInt(strRoomId.substring(nIndex + 1)) == nTVProgramId){
				return Integer.parseInt(strRoomId.substring(0, nIndex));
			}
		}catch(NumberFormatException e){
		}
		return -1;
	}
	
	/** 公开房间的房间号 */
	private static List<String> getHostedRoomIds(XMPPConnection connection) throws XMPPException{
		List<String> list = new ArrayList<String>();
		// Lists only the rooms the service publishes, which is why joinRoom submits the public
		// flag for rooms it owns.
		for(HostedRoom room : MultiUserChat.getHostedRooms(connection, MUC_SERVICE)){
			list.add(StringUtils.parseName(room.getJid()));
		}
		return list;
	}
	
	/** 房间人数；房间还不存在时为0 */
	private static int getOccupantsCount(XMPPConnection connection, String strRoomId){
		try{
			// A room the server does not know raises an error and counts as 0 occupants; a
			// negative count is also raised to 0.
			return Math.max(0, MultiUserChat.getRoomInfo(connection, buildRoomJid(strRoomId)).getOccupantsCount());
		}catch(XMPPException e){
			return 0;
		}
	}
	
	/** 房间disco#info表单中某项的值，没有时为strDefault */
	private static String getFormValue(Form form, String strName, String strDefault){
		// Each step tolerates null, so a missing form, field or value yields strDefault.
		FormField field = form == null ? null : form.getField(strName);
		Iterator<String> it = field == null ? null : field.getValues();
		return it != null && it.hasNext() ? it.next() : strDefault;
	}
	
	private static DiscussionHistory buildHistory(long lLastSendTime){
		DiscussionHistory history = new DiscussionHistory();
		if(lLastSendTime > 0){
			// Example: a last stored message at time t asks for history since t + 1000 ms, so that
			// message is not delivered again. With no stored time, the server's default history
			// applies.
			history.setSince(new Date(lLastSendTime + 1000));
		}
		return history;
	}
	
	/** 工作线程：离开当前房间，加入新房间；昵称被占用时换一个 */
	private void joinRoom(String strRoomId, boolean bNewRoom) throws XMPPException{
		// The previous room is left first, so at most one program or topic room is joined at any
		// time.
		leaveRoom();
		if(bNewRoom){
			// Posted because the buffer and the flag belong to the UI thread. Only a user's own
			// join resets them; a rejoin after reconnect does not.
			post(new Runnable() {
				@Override
				public void run() {
					mRoomReceiving = false;
					mListRoomChatContent.clear();
				}
			});
		}
		MultiUserChat muc = new MultiUserChat(getConnection(), buildRoomJid(strRoomId));
		DiscussionHistory history = buildHistory(ChatStorage.getInstance().readRoomLastChatContentSendTime(strRoomId));
		String strNickname = TextUtils.isEmpty(mJoinNickname) ? mUserId : mJoinNickname;
		String strTry = strNickname;
		for(int i = 1;; i++){
			mRoomPresenceReady = false;
			// Set before each attempt, so presence arriving during the join is already matched to
			// this room and this nickname.
			mRoomJidSelf = muc.getRoom() + "/" + strTry;
			try{
				muc.join(strTry, null, history, SmackConfiguration.getPacketReplyTimeout());
				break;
			}catch(XMPPException e){
				// Example: with "Tom" taken, the attempts are Tom, then Tom1 through Tom5. A
				// conflict on Tom5, or any other error at any step, fails the join.
				if(i <= NICKNAME_RETRY_MAX && e.getXMPPError() != null && e.getXMPPError().getCode() == 409){
					strTry = strNickname + i;
					continue;
				}
				// Cleared so that presence and messages from the failed room are not taken for the
				// current one.
				mRoomJidSelf = null;
				throw e;
			}
		}
		try{
			// 自己开的房间(自己是owner)：提交一次配置，服务器才在房间列表中列出它
			Form form = muc.getConfigurationForm().createAnswerForm();
			form.setAnswer(CONFIG_PUBLIC, true);
			// Only the owner gets the form. For everyone else the error is ignored, and the join
			// still counts.
			muc.sendConfigurationForm(form);
		}catch(XMPPException e){
		}
		// Recorded only after a successful join. A failed join leaves no room recorded, since
		// leaveRoom already cleared it.
		mMultiUserChat = muc;
		mRoomIdJoined = strRoomId;
		final String strNicknameJoined = strTry;
		post(new Runnable() {
			@Override
			public void run() {
				UserInfoManager userInfoManager = UserInfoManager.getInstance();
				// The UI keeps the nickname actually used, suffix included, but only when the
				// local user has a nickname.
				if(userInfoManager.getUserInfoLocal().getNickName() != null){
					userInfoManager.setJoinNickname(strNicknameJoined);
				}
			}
		});
	}
	
	private void leaveRoom(){
		MultiUserChat muc = mMultiUserChat;
		// State is cleared before leaving, so the room is forgotten even when leaving fails.
		mMultiUserChat = null;
		mRoomIdJoined = null;
		mRoomJidSelf = null;
		if(muc != null){
			try{
				muc.leave();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/** 工作线程：某节目人数未满的房间，都满了就新开一个 */
	private static String chooseRoom(XMPPConnection connection, int nTVProgramId) throws XMPPException{
		List<Integer> listNumber = new ArrayList<Integer>();
		for(String strRoomId : getHostedRoomIds(connection)){
			int nNumber = parseRoomNumber(strRoomId, nTVProgramId);
			// Keeps only this program's regular rooms; topic rooms, the fast-join number 0 and
			// other programs are skipped.
			if(nNumber > 0 && nNumber < TOPIC_ROOM_START){
				listNumber.add(nNumber);
			}
		}
		Collections.sort(listNumber);
		for(int nNumber : listNumber){
			String strRoomId = nNumber + "-" + nTVProgramId;
			if(getOccupantsCount(connection, strRoomId) < ChatRoom.MEMBER_MAX_DEFAULT){
				return strRoomId;
			}
		}
		// Example: rooms 1 and 3 both full give "4-P", and no rooms at all give "1-P". A gap such
		// as 2 is never filled.
		return (listNumber.isEmpty() ? 1 : listNumber.get(listNumber.size() - 1) + 1) + "-" + nTVProgramId;
	}
	
	/** 房间名(服务发现中房间的名称) */
	private String getRoomName(String strRoomJid) throws XMPPException{
		DiscoverInfo info = ServiceDiscoveryManager.getInstanceFor(getConnection()).discoverInfo(strRoomJid);
		Iterator<DiscoverInfo.Identity> it = info.getIdentities();
		// The first identity's name is the room name; a room without one is named by its id.
		return it.hasNext() ? it.next().getName() : StringUtils.parseName(strRoomJid);
	}
	
	/** 工作线程：登录后加入书签里记下的群 */
	private void joinGroups(){
		try{
			BookmarkManager manager = BookmarkManager.getBookmarkManager(getConnection());
			List<Contact> listContact = new ArrayList<Contact>();
			List<String> listDeleted = new ArrayList<String>();
			for(BookmarkedConference conference : manager.getBookmarkedConferences()){
				String strGroupId = StringUtils.parseName(conference.getJid());
				try{
					joinGroup(strGroupId);
					listContact.add(buildGroupContact(strGroupId));
				}catch(XMPPException e){
					// 服务器拒绝：群已解散或者已不是成员
					if(e.getXMPPError() != null){
						// Errors without a server error, such as a timeout, keep the bookmark for
						// the next login.
						manager.removeBookmarkedConference(conference.getJid());
						listDeleted.add(strGroupId);
					}
				}
			}
			// Joined groups are reported as updates and refused ones as deletions; the notify
			// methods skip empty lists.
			notifyContactUpdated(listContact);
			notifyContactDeleted(listDeleted);
		}catch(XMPPException e){
			e.printStackTrace();
		}
	}
	
	/** 群聊用自己的用户ID做昵称 */
	private MultiUserChat joinGroup(String strGroupId) throws XMPPException{
		MultiUserChat muc = new MultiUserChat(getConnection(), buildRoomJid(strGroupId));
		// Entered before joining, so group messages arriving during the join are already
		// recognised; removed again if the join fails.
		mMapGroupIdToChat.put(strGroupId, muc);
		try{
			muc.join(mUserId, null, buildHistory(ChatStorage.getInstance().readGroupLastChatContentSendTime(strGroupId)), 
					SmackConfiguration.getPacketReplyTimeout());
		}catch(XMPPException e){
			mMapGroupIdToChat.remove(strGroupId);
			throw e;
		}
		return muc;
	}
	
	private MultiUserChat getGroup(String strGroupId) throws XMPPException{
		MultiUserChat muc = mMapGroupIdToChat.get(strGroupId);
		if(muc == null){
			throw new XMPPException("group not joined: " + strGroupId);
		}
		return muc;
	}
	
	/** 群的通讯录项：创建者为管理员，其余为普通成员 */
	private Contact buildGroupContact(String strGroupId) throws XMPPException{
		MultiUserChat muc = getGroup(strGroupId);
		List<Contact> listMember = new ArrayList<Contact>();
		// Two queries: owners become admins and members become normal members. The name is taken
		// from service discovery.
		for(String strUserId : getAffiliateUserIds(muc.getRoom(), "owner")){
			listMember.add(buildMemberContact(strUserId, Contact.ROLE_ADMIN));
		}
		for(String strUserId : getAffiliateUserIds(muc.getRoom(), "member")){
			listMember.add(buildMemberContact(strUserId, Contact.ROLE_NORMAL));
		}
		return new Contact(strGroupId, getRoomName(muc.getRoom()), null, null, true, listMember);
	}
	
	private Contact buildMemberContact(String strUserId, String strRole){
		return new Contact(strUserId, getNickname(strUserId), VCARD_URI + strUserId, strRole, false, null);
	}
	
	/**
	 * 房间中某种身份(owner、member)的用户。成员制且公开真实JID的房间里成员也能查询；
	 * Smack 3.2.1的getOwners()用的是旧的muc#owner查询，这里用muc#admin
	 */
	private List<String> getAffiliateUserIds(String strRoomJid, String strAffiliation) throws XMPPException{
		XMPPConnection connection = getConnection();
		MUCAdmin iq = new MUCAdmin();
		iq.setTo(strRoomJid);
		iq.setType(IQ.Type.GET);
		iq.addItem(new MUCAdmin.Item(strAffiliation, null));
		// The collector is created before sending, so a fast reply cannot be missed.
		PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
		connection.sendPacket(iq);
		IQ answer = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		// Cancelled right after the wait, so the collector stops gathering packets whatever the
		// answer was.
		collector.cancel();
		if(answer == null){
			throw new XMPPException("No response from server.");
		}
		if(answer.getError() != null){
			throw new XMPPException(answer.getError());
		}
		List<String> list = new ArrayList<String>();
		Iterator<?> it = ((MUCAdmin) answer).getItems();
		while(it.hasNext()){
			list.add(StringUtils.parseName(((MUCAdmin.Item) it.next()).getJid()));
		}
		return list;
	}
	
	private void offerRefreshGroup(final String strGroupId){
		mQueue.offer(new Runnable() {
			@Override
			public void run() {
				try{
					notifyContactUpdated(Collections.singletonList(buildGroupContact(strGroupId)));
				}catch(XMPPException e){
					e.printStackTrace();
				}
			}
		});
	}
	
	/** 成员不能自己取消成员资格，由群的创建者收到退群通知后取消 */
	private void offerRemoveQuitMember(final String strGroupId, final String strUserId){
		mQueue.offer(new Runnable() {
			@Override
			public void run() {
				MultiUserChat muc = mMapGroupIdToChat.get(strGroupId);
				if(muc != null){
					// Our own occupant entry shows whether we own the group. Only the owner
					// revokes; other members ignore the notice.
					Occupant occupant = muc.getOccupant(muc.getRoom() + "/" + muc.getNickname());
					if(occupant != null && "owner".equals(occupant.getAffiliation())){
						try{
							muc.revokeMembership(buildUserJid(strUserId));
						}catch(XMPPException e){
							e.printStackTrace();
						}
					}
				}
			}
		});
	}
	
	private void offerRemoveGroup(final String strGroupId){
		mQueue.offer(new Runnable() {
			@Override
			public void run() {
				removeGroup(strGroupId);
			}
		});
	}
	
	/** 工作线程：离开群，删掉书签，从通讯录中去掉 */
	private void removeGroup(String strGroupId){
		// Removed from the map first, so later messages from this group are no longer treated as
		// group messages.
		MultiUserChat muc = mMapGroupIdToChat.remove(strGroupId);
		try{
			// Leaving is skipped when the handle is missing or no longer joined; the bookmark is
			// removed either way.
			if(muc != null && muc.isJoined()){
				muc.leave();
			}
			BookmarkManager.getBookmarkManager(getConnection()).removeBookmarkedConference(buildRoomJid(strGroupId));
		}catch(XMPPException e){
			e.printStackTrace();
		}
		// Sent even when leaving or removing the bookmark failed, so the group always leaves the
		// contact list.
		notifyContactDeleted(Collections.singletonList(strGroupId));
	}
	
	private void addGroupMembers(MultiUserChat muc, List<String> listUserId, String strGroupName) throws XMPPException{
		List<String> listJid = new ArrayList<String>();
		for(String strUserId : listUserId){
			listJid.add(buildUserJid(strUserId));
		}
		// Membership is granted before the invitations go out, since a members-only room admits
		// only members.
		muc.grantMembership(listJid);
		for(String strJid : listJid){
			muc.invite(strJid, strGroupName);
		}
	}
	
	private String buildNames(List<String> listUserId){
		StringBuilder sb = new StringBuilder();
		for(String strUserId : listUserId){
			if(sb.length() > 0){
				// Names are joined with the Chinese enumeration comma, as in "A、B、C".
				sb.append("、");
			}
			sb.append(getNickname(strUserId));
		}
		return sb.toString();
	}
	
	/** 群里的通知消息 */
	private void sendGroupNotice(MultiUserChat muc, int nSubType, String strText) throws XMPPException{
		Message message = muc.createMessage();
		fillNoticeMessage(message, nSubType, strText);
		muc.sendMessage(message);
	}
	
	/** 发给某个人的群通知(被移出群、群解散时他已不在群里) */
	private void sendGroupUserNotice(String strUserId, String strGroupId, int nSubType, String strText) throws XMPPException{
		// A direct chat message rather than a room message, because the recipient can no longer
		// read the group.
		Message message = new Message(buildUserJid(strUserId), Message.Type.chat);
		fillNoticeMessage(message, nSubType, strText);
		// The group id makes processMessage on the receiving side file the message as group
		// content and act on its subtype.
		message.setProperty(PROP_GROUPID, strGroupId);
		getConnection().sendPacket(message);
	}
	
	private void fillNoticeMessage(Message message, int nSubType, String strText){
		// The notice content supplies the message type and id. The body is the notice text, and
		// the nick is the local nickname.
		ChatContent content = ChatContentManager.createNotifyChatContent(strText, nSubType);
		fillMessage(message, content.getMessageType(), content.getMessageId(), strText, getLocalNickname());
	}
	
	private void fillMessage(Message message, int nType, String strMessageId, String strBody, String strNickname){
		message.setBody(strBody);
		message.setProperty(PROP_TYPE, nType);
		message.setProperty(PROP_MESSAGEID, strMessageId);
		message.setProperty(PROP_USERID, mUserId);
		message.setProperty(PROP_NICK, strNickname == null ? mUserId : strNickname);
	}
	
	private String getLocalNickname(){
		String strNickname = UserInfoManager.getInstance().getUserInfoLocal().getNickName();
		return strNickname == null ? mUserId : strNickname;
	}
	
	/** 非UI线程：昵称，缓存中没有时读名片；没有昵称时为用户ID */
	private String getNickname(String strUserId){
		UserInfo userInfo = getUserInfo(strUserId);
		String strNickname = userInfo == null ? null : userInfo.getNickName();
		// The vCard is fetched only when nothing is cached or stored. A known user without a
		// nickname, or a failed fetch, yields the user id.
		if(userInfo == null){
			try{
				strNickname = loadVCard(strUserId).getNickName();
			}catch(XMPPException e){
				e.printStackTrace();
			}
		}
		return strNickname == null ? strUserId : strNickname;
	}
	
	/** 读取用户名片并更新缓存 */
	private VCard loadVCard(String strUserId) throws XMPPException{
		VCard vCard = new VCard();
		// Loads from the server, then caches the extended fields in memory and the nickname and
		// avatar address in memory and storage through updateUserCache.
		vCard.load(getConnection(), buildUserJid(strUserId));
		UserInfoExpand expand = new UserInfoExpand();
		expand.setSex(vCard.getField(VCARD_SEX));
		expand.setRegion(vCard.getField(VCARD_REGION));
		expand.setDeclaration(vCard.getField(VCARD_DECLARATION));
		expand.setLoveTeam(vCard.getField(VCARD_LOVETEAM));
		expand.setLoveStar(vCard.getField(VCARD_LOVESTAR));
		mMapUserIdToExpand.put(strUserId, expand);
		updateUserCache(strUserId, vCard.getNickName(), vCard.getField(VCARD_URL));
		return vCard;
	}
	
	private void updateUserCache(String strUserId, String strNickname, String strAvatarUrl){
		UserInfo userInfoSave = new UserInfo(strUserId);
		userInfoSave.setNickName(strNickname);
		userInfoSave.setAvatar(strAvatarUrl);
		ChatStorage.getInstance().updateVCard(userInfoSave);
		if(strAvatarUrl != null){
			mMapUserIdToAvatarUrl.put(strUserId, strAvatarUrl);
		}
		UserInfo userInfo = new UserInfo(strUserId);
		userInfo.setNickName(strNickname);
		userInfo.setAvatar(VCARD_URI + strUserId);
		mMapUserIdToUserInfo.put(strUserId, userInfo);
	}
	
	private static void putField(VCard vCard, String strField, String strValue){
		// Null values are skipped, so a field already present in the vCard keeps its old value.
		if(strValue != null){
			vCard.setField(strField, strValue);
		}
	}
	
	/** 头像地址对应的图片：内置头像从assets中取，其他先查缓存再下载 */
	private static Bitmap loadAvatarBitmap(String strUrl){
		Bitmap bmp = null;
		InputStream is = null;
		try{
			// Built-in avatar: the text after the public prefix is a file name under
			// avatar_internal in assets.
			if(strUrl.startsWith(URLUtils.URL_PUBLIC_AVATAR)){
				is = ChatApplication.getInstance().getAssets().open(ASSETS_AVATAR_DIRECTORY + File.separator
						+ strUrl.substring(URLUtils.URL_PUBLIC_AVATAR.length()));
				bmp = BitmapFactory.decodeStream(is);
			}else{
				ChatStorage chatStorage = ChatStorage.getInstance();
				bmp = chatStorage.readURLBitmap(strUrl);
				// Not in storage yet: the image is downloaded, decoded and written back, so the
				// next load is served from storage.
				if(bmp == null){
					is = DownloadManager.getInstance().doGetInputStream(strUrl);
					if(is != null){
						bmp = BitmapFactory.decodeStream(is);
						if(bmp != null){
							chatStorage.writeURLBitmap(strUrl, bmp);
						}
					}
				}
			}
		}catch(IOException e){
			e.printStackTrace();
		}finally{
			if(is != null){
				try{
					is.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		return bmp;
	}
	
	/**
	 * Job for one user's avatar, handed to ChatApplication.request. The address comes from memory
	 * or from a vCard load, and the bitmap ends up in mMapUserIdToBitmap.
	 */
	private class AvatarDownload extends DownloadObject{
		
		private final String mAvatarUserId;
		
		AvatarDownload(String strUserId){
			mAvatarUserId = strUserId;
		}
		
		@Override
		public Object downloadInBackground() {
			// Without a known address the vCard is loaded, which also fills the profile caches.
			String strUrl = mMapUserIdToAvatarUrl.get(mAvatarUserId);
			if(strUrl == null){
				try{
					strUrl = loadVCard(mAvatarUserId).getField(VCARD_URL);
				}catch(XMPPException e){
					e.printStackTrace();
				}
			}
			return TextUtils.isEmpty(strUrl) ? null : loadAvatarBitmap(strUrl);
		}
		
		@Override
		public void onDownloaded(Object result) {
			// On null the id stays in mSetAvatarRequested, so getBitmapByUri does not retry until
			// VCardLoadTask clears it.
			if(result != null){
				mMapUserIdToBitmap.put(mAvatarUserId, (Bitmap) result);
			}
		}
	}
	
	private static void post(Runnable runnable){
		ChatApplication.getInstance().getHandler().post(runnable);
	}
	
	private void notifySystem(final int nEvent, final boolean bSuccess){
		post(new Runnable() {
			@Override
			public void run() {
				// Events are dropped, not kept, while no listener is set.
				OnSparkSystemListener listener = mOnSparkSystemListener;
				if(listener == null){
					return;
				}
				switch(nEvent){
				case EVENT_REGISTERED:
					listener.onRegistered();
					break;
				case EVENT_RECONNECTED:
					listener.onReConnected(bSuccess);
					break;
				case EVENT_CONNECTED:
					listener.onConnected(bSuccess);
					break;
				case EVENT_CONFLICT:
					listener.onConflict();
					break;
				case EVENT_CLOSEDONERROR:
					listener.onConnectionClosedOnError();
					break;
				default:
					listener.onConnectionClosed();
					break;
				}
			}
		});
	}
	
	private List<Contact> buildUserContacts(Collection<String> addresses){
		List<Contact> list = new ArrayList<Contact>();
		XMPPConnection connection = mConnection;
		for(String strJid : addresses){
			RosterEntry entry = connection == null ? null : connection.getRoster().getEntry(strJid);
			String strUserId = StringUtils.parseName(strJid);
			String strName = getNickname(strUserId);
			// The roster name is used only when no nickname was found and getNickname fell back to
			// the user id.
			if(strName.equals(strUserId) && entry != null && !TextUtils.isEmpty(entry.getName())){
				strName = entry.getName();
			}
			list.add(new Contact(strUserId, strName, VCARD_URI + strUserId, null, false, null));
		}
		return list;
	}
	
	private void notifyContactAdded(final List<Contact> list){
		post(new Runnable() {
			@Override
			public void run() {
				if(mOnContactListener != null && !list.isEmpty()){
					mOnContactListener.onContactAdded(list);
				}
			}
		});
	}
	
	private void notifyContactUpdated(final List<Contact> list){
		post(new Runnable() {
			@Override
			public void run() {
				if(mOnContactListener != null && !list.isEmpty()){
					mOnContactListener.onContactUpdated(list);
				}
			}
		});
	}
	
	private void notifyContactDeleted(final List<String> list){
		post(new Runnable() {
			@Override
			public void run() {
				if(mOnContactListener != null && !list.isEmpty()){
					mOnContactListener.onContactDeleted(list);
				}
			}
		});
	}
	
	/**
	 * 在工作线程中执行的任务，完成后在UI线程中回调监听器
	 */
	public abstract class SparkTask implements Runnable{
		
		public boolean mSuccess;
		public Object mParams;
		private OnSparkTaskListener mOnSparkTaskListener;
		
		public void setOnSparkTaskListener(OnSparkTaskListener listener){
			mOnSparkTaskListener = listener;
		}
		
		/** 工作线程中执行，成功时设置mSuccess */
		abstract void execute() throws Exception;
		
		/** UI线程中，任务监听器之后调用 */
		void onFinished(){
		}
		
		@Override
		public void run() {
			try{
				// execute sets mSuccess itself on success; an exception forces it to false.
				execute();
			}catch(Exception e){
				e.printStackTrace();
				mSuccess = false;
			}
			// Posted whatever the outcome, so every task gets exactly one callback on the handler.
			post(new Runnable() {
				@Override
				public void run() {
					if(mOnSparkTaskListener != null){
						mOnSparkTaskListener.onTaskFinished(SparkTask.this);
					}
					onFinished();
				}
			});
		}
	}
	
	/**
	 * Sends one chat content: from type 0 goes to a user, 1 to the joined program or topic room,
	 * and anything else to a group.
	 */
	public class SendTask extends SparkTask{
		
		private final ChatContent mChatContent;
		
		public SendTask(ChatContent chatContent){
			mChatContent = chatContent;
			mParams = chatContent;
		}
		
		@Override
		void execute() throws Exception {
			XMPPConnection connection = getConnection();
			ChatContent content = mChatContent;
			int nFromType = content.getFromType();
			Message message;
			String strNickname;
			if(nFromType == 0){
				message = new Message(buildUserJid(content.getUserId()), Message.Type.chat);
				strNickname = getLocalNickname();
			}else if(nFromType == 1){
				MultiUserChat muc = mMultiUserChat;
				// Content meant for a room other than the joined one fails instead of going to the
				// wrong room.
				if(muc == null || !content.getRoomId().equals(mRoomIdJoined)){
					throw new XMPPException("room not joined: " + content.getRoomId());
				}
				message = muc.createMessage();
				strNickname = muc.getNickname();
				// A room message without a user id is our own; for flowers the caller puts the
				// recipient's id here.
				if(content.getUserId() == null){
					content.setUserId(mUserId);
				}
				if(content.getMessageType() == ChatContentManager.CHATCONTENT_SYSTEM 
						&& ChatContentManager.parseSubType(content.getMessageId()) == ChatContentManager.SUBTYPE_NOTIFY_FLOWER){
					// For a flower, the content's user id is the recipient and travels in
					// PROP_TARGET, while PROP_USERID still carries the sender.
					message.setProperty(PROP_TARGET, content.getUserId());
				}
			}else{
				message = getGroup(content.getRoomId()).createMessage();
				strNickname = getLocalNickname();
			}
			fillMessage(message, content.getMessageType(), content.getMessageId(), content.getMessage(), strNickname);
			connection.sendPacket(message);
			mSuccess = true;
		}
		
		@Override
		void onFinished() {
			// Records the outcome on the content before onSended; this runs after the task
			// listener.
			mChatContent.setSendSuccess(mSuccess);
			if(mOnChatContentListener != null){
				mOnChatContentListener.onSended(mChatContent);
			}
		}
	}
	
	/**
	 * Joins a program room by id or, given the fast-join id, the first room with space. mParams
	 * ends up holding the room actually joined, for example "1-42" for "0-42".
	 */
	public class JoinRoomTask extends SparkTask{
		
		/**
		 * Set when the named room is already full; the task then fails without joining.
		 */
		public boolean mFull;
		private final int mTVProgramId;
		
		public JoinRoomTask(String strRoomId, int nTVProgramId, boolean bAuto){
			mParams = strRoomId;
			mTVProgramId = nTVProgramId;
		}
		
		public JoinRoomTask(String strRoomId, int nTVProgramId){
			this(strRoomId, nTVProgramId, false);
		}
		
		@Override
		void execute() throws Exception {
			XMPPConnection connection = getConnection();
			String strRoomId = (String) mParams;
			// Only a named room is checked for space. A room picked by chooseRoom already had
			// space or is new.
			if(strRoomId.equals(buildFastJoinRoomId(mTVProgramId))){
				strRoomId = chooseRoom(connection, mTVProgramId);
			}else if(getOccupantsCount(connection, strRoomId) >= ChatRoom.MEMBER_MAX_DEFAULT){
				mFull = true;
				return;
			}
			joinRoom(strRoomId, true);
			mParams = strRoomId;
			mSuccess = true;
		}
		
		@Override
		void onFinished() {
			if(mSuccess && mOnTaskListener != null){
				mOnTaskListener.onJoinedRoomFinish();
			}
		}
	}
	
	/**
	 * Leaves the current program or topic room and then clears its message buffer on the UI
	 * thread.
	 */
	public class LeaveRoomTask extends SparkTask{
		
		@Override
		void execute() throws Exception {
			leaveRoom();
			mSuccess = true;
		}
		
		@Override
		void onFinished() {
			// UI thread: the buffer is dropped and receiving stops, so the next room starts empty.
			mRoomReceiving = false;
			mListRoomChatContent.clear();
			if(mOnTaskListener != null){
				mOnTaskListener.onLeavedRoom();
			}
		}
	}
	
	/**
	 * Changes our nickname in the current room, if there is one; without a room it succeeds at
	 * once.
	 */
	public class ChangeNicknameTask extends SparkTask{
		
		private final String mNickname;
		
		public ChangeNicknameTask(String strNickname){
			mNickname = strNickname;
		}
		
		@Override
		void execute() throws Exception {
			MultiUserChat muc = mMultiUserChat;
			if(muc != null){
				String strRoomJidSelf = mRoomJidSelf;
				// Updated before the change, so presence under the new nickname is recognised as
				// our own; restored if the change fails.
				mRoomJidSelf = muc.getRoom() + "/" + mNickname;
				try{
					muc.changeNickname(mNickname);
				}catch(XMPPException e){
					mRoomJidSelf = strRoomJidSelf;
					throw e;
				}
			}
			mSuccess = true;
		}
	}
	
	/**
	 * 这些节目的房间和人数；话题房间的人数记在节目第一个房间上
	 */
	public class GetRoomInfoTask extends SparkTask{
		
		public List<ChatRoom> mListChatRoom;
		
		public GetRoomInfoTask(List<TVProgram> listTVProgram){
			mParams = listTVProgram;
		}
		
		@SuppressWarnings("unchecked")
		@Override
		void execute() throws Exception {
			XMPPConnection connection = getConnection();
			// One room listing serves every program in the list.
			List<String> listRoomId = getHostedRoomIds(connection);
			List<ChatRoom> list = new ArrayList<ChatRoom>();
			for(TVProgram tvProgram : (List<TVProgram>) mParams){
				ChatRoom chatRoomFirst = null;
				int nTopicMemberCount = 0;
				for(String strRoomId : listRoomId){
					int nNumber = parseRoomNumber(strRoomId, tvProgram.getId());
					// Skips other programs, malformed ids and the fast-join number 0.
					if(nNumber < 1){
						continue;
					}
					int nCount = getOccupantsCount(connection, strRoomId);
					// Topic rooms only add to the program's topic total; they are not listed as
					// rooms.
					if(nNumber >= TOPIC_ROOM_START){
						nTopicMemberCount += nCount;
						continue;
					}
					ChatRoom chatRoom = new ChatRoom(strRoomId);
					chatRoom.setMemberCount(nCount);
					chatRoom.setMaxMemberCount(ChatRoom.MEMBER_MAX_DEFAULT);
					list.add(chatRoom);
					// Tracks the lowest-numbered regular room, which receives the topic total. If
					// a program has no regular room, its topic total is dropped.
					if(chatRoomFirst == null || nNumber < chatRoomFirst.getRoomNumber()){
						chatRoomFirst = chatRoom;
					}
				}
				if(chatRoomFirst != null){
					chatRoomFirst.setTopicMemberCount(nTopicMemberCount);
				}
			}
			// One sort by getRoomNumber over the rooms of all programs together.
			Collections.sort(list, new Comparator<ChatRoom>() {
				@Override
				public int compare(ChatRoom lhs, ChatRoom rhs) {
					return lhs.getRoomNumber() - rhs.getRoomNumber();
				}
			});
			mListChatRoom = list;
			mSuccess = true;
		}
	}
	
	/**
	 * 这些节目所有房间的总人数
	 */
	public class GetChatMemberCountTask extends SparkTask{
		
		public int mMemberCount;
		
		public GetChatMemberCountTask(List<Integer> listTVProgramId){
			mParams = listTVProgramId;
		}
		
		@SuppressWarnings("unchecked")
		@Override
		void execute() throws Exception {
			XMPPConnection connection = getConnection();
			int nCount = 0;
			for(String strRoomId : getHostedRoomIds(connection)){
				for(int nTVProgramId : (List<Integer>) mParams){
					// Each room is checked against every program id, and each match costs one
					// occupant query.
					if(parseRoomNumber(strRoomId, nTVProgramId) > 0){
						nCount += getOccupantsCount(connection, strRoomId);
					}
				}
			}
			mMemberCount = nCount;
			mSuccess = true;
		}
	}
	
	/**
	 * 某节目的话题房间。发起人和发起时间记在房间描述中，查看人数是房间现在的人数，发言数由服务器计数；
	 * "hot"按查看人数排序，其他按发起时间排序
	 */
	public class GetTopicRoomTask extends SparkTask{
		
		public List<TopicChatRoom> mListTopicRoom;
		private final int mTVProgramId;
		private final String mSort;
		
		public GetTopicRoomTask(int nTVProgramId, String strSort){
			mTVProgramId = nTVProgramId;
			mSort = strSort;
		}
		
		@Override
		void execute() throws Exception {
			XMPPConnection connection = getConnection();
			String strNow = ChatUtils.getDateFormatString().format(new Date());
			List<TopicChatRoom> list = new ArrayList<TopicChatRoom>();
			for(HostedRoom room : MultiUserChat.getHostedRooms(connection, MUC_SERVICE)){
				String strRoomId = StringUtils.parseName(room.getJid());
				// Keeps only this program's topic rooms; the -1 returned for other programs is
				// also below the start.
				if(parseRoomNumber(strRoomId, mTVProgramId) < TOPIC_ROOM_START){
					continue;
				}
				Form form = Form.getFormFrom(ServiceDiscoveryManager.getInstanceFor(connection).discoverInfo(room.getJid()));
				String strDescription = getFormValue(form, INFO_DESCRIPTION, "");
				// The description is "sponsor\ncreate time", as CreateTopicRoomTask writes it.
				// Without a newline, the whole text is taken as the sponsor and the time is now.
				int nIndex = strDescription.lastIndexOf('\n');
				TopicChatRoom topicChatRoom = new TopicChatRoom(strRoomId, 
						nIndex == -1 ? strDescription : strDescription.substring(0, nIndex), 
						nIndex == -1 ? strNow : strDescription.substring(nIndex + 1), strNow);
				topicChatRoom.setName(room.getName());
				// Missing counts default to 0; a non-numeric value throws and fails the task.
				topicChatRoom.setViewMemberCount(Integer.parseInt(getFormValue(form, INFO_OCCUPANTS, "0")));
				topicChatRoom.setPostCount(Integer.parseInt(getFormValue(form, INFO_POSTCOUNT, "0")));
				list.add(topicChatRoom);
			}
			// Hot: most viewers first. Otherwise newest first, comparing the formatted create
			// times as strings.
			final boolean bHot = "hot".equals(mSort);
			Collections.sort(list, new Comparator<TopicChatRoom>() {
				@Override
				public int compare(TopicChatRoom lhs, TopicChatRoom rhs) {
					return bHot ? rhs.getViewMemberCount() - lhs.getViewMemberCount() 
							: rhs.getCreateTime().compareTo(lhs.getCreateTime());
				}
			});
			mListTopicRoom = list;
			mSuccess = true;
		}
	}
	
	/**
	 * 在某节目下开一个话题房间：房间号从100000起取下一个，话题作为房间名
	 */
	public class CreateTopicRoomTask extends SparkTask{
		
		public TopicChatRoom mTopicChatRoom;
		public String mName;
		
		public CreateTopicRoomTask(String strRoomId, String strTopic){
			mParams = strRoomId;
			mName = strTopic;
		}
		
		@Override
		void execute() throws Exception {
			XMPPConnection connection = getConnection();
			// mParams is one of the program's room ids; only the program id is taken from it.
			int nTVProgramId = TVProgramManager.parseTVProgramId((String) mParams);
			int nNumber = TOPIC_ROOM_START;
			for(String strRoomId : getHostedRoomIds(connection)){
				int n = parseRoomNumber(strRoomId, nTVProgramId);
				// Starts above the highest existing number and never below 100000. Example: topic
				// rooms 100000 and 100003 give 100004, and no topic rooms give 100000.
				if(n >= nNumber){
					nNumber = n + 1;
				}
			}
			String strSponsor = TextUtils.isEmpty(mJoinNickname) ? getLocalNickname() : mJoinNickname;
			String strCreateTime = ChatUtils.getDateFormatString().format(new Date());
			for(int i = 0;; i++, nNumber++){
				String strRoomId = nNumber + "-" + nTVProgramId;
				MultiUserChat muc = new MultiUserChat(connection, buildRoomJid(strRoomId));
				// Joining a room that does not exist creates it, with us as owner.
				muc.join(mUserId);
				try{
					// 只有房间的创建者能取得配置表单；房间号已被人占用时换下一个
					Form form = muc.getConfigurationForm().createAnswerForm();
					// The topic becomes the room name, and the sponsor and time go into the
					// description in the format GetTopicRoomTask parses.
					form.setAnswer(CONFIG_ROOMNAME, mName);
					form.setAnswer(CONFIG_ROOMDESC, strSponsor + "\n" + strCreateTime);
					form.setAnswer(CONFIG_PERSISTENT, true);
					form.setAnswer(CONFIG_PUBLIC, true);
					muc.sendConfigurationForm(form);
					// Leaves right after configuring; the room stays because it is persistent.
					muc.leave();
				}catch(XMPPException e){
					muc.leave();
					// A server error, such as when someone else owns this number, moves on to the
					// next number; any other failure stops.
					if(i < TOPIC_ROOM_RETRY_MAX && e.getXMPPError() != null){
						continue;
					}
					throw e;
				}
				TopicChatRoom topicChatRoom = new TopicChatRoom(strRoomId, strSponsor, strCreateTime, strCreateTime);
				topicChatRoom.setName(mName);
				mTopicChatRoom = topicChatRoom;
				mSuccess = true;
				return;
			}
		}
	}
	
	/**
	 * 加好友：加入自己的通讯录并请求对方订阅，再给对方发一条加好友通知
	 */
	public class AddContactTask extends SparkTask{
		
		private final String mContactUserId;
		private final String mName;
		
		public AddContactTask(String strUserId, String strName){
			mContactUserId = strUserId;
			mName = strName;
		}
		
		@Override
		void execute() throws Exception {
			XMPPConnection connection = getConnection();
			// Adding the entry also asks the other user for a subscription, and the notice tells
			// them who added them.
			connection.getRoster().createEntry(buildUserJid(mContactUserId), mName, null);
			Message message = new Message(buildUserJid(mContactUserId), Message.Type.chat);
			fillNoticeMessage(message, ChatContentManager.SUBTYPE_NOTIFY_ADDFRIEND, getLocalNickname() + " 加你为好友");
			connection.sendPacket(message);
			mSuccess = true;
		}
	}
	
	/**
	 * Removes a friend from the roster; a missing entry still counts as success.
	 */
	public class DeleteContactTask extends SparkTask{
		
		public DeleteContactTask(String strUserId){
			mParams = strUserId;
		}
		
		@Override
		void execute() throws Exception {
			Roster roster = getConnection().getRoster();
			RosterEntry entry = roster.getEntry(buildUserJid((String) mParams));
			if(entry != null){
				roster.removeEntry(entry);
			}
			mSuccess = true;
		}
	}
	
	/**
	 * 整个通讯录：好友和群
	 */
	public class UpdateContactTask extends SparkTask{
		
		public List<Contact> mListContact;
		
		@Override
		void execute() throws Exception {
			List<String> listJid = new ArrayList<String>();
			for(RosterEntry entry : getConnection().getRoster().getEntries()){
				listJid.add(entry.getUser());
			}
			List<Contact> list = buildUserContacts(listJid);
			// Only groups joined on the current connection are listed.
			for(String strGroupId : mMapGroupIdToChat.keySet()){
				list.add(buildGroupContact(strGroupId));
			}
			mListContact = list;
			mSuccess = true;
		}
	}
	
	/**
	 * 建群：成员制的永久房间，自己是创建者；成员收到邀请后加入。自己的群记在书签中
	 */
	public class CreateGroupTask extends SparkTask{
		
		public String mGroupId;
		private final List<String> mListUserId;
		
		public CreateGroupTask(String strGroupName, List<String> listUserId){
			mParams = strGroupName;
			mListUserId = listUserId;
		}
		
		@Override
		void execute() throws Exception {
			XMPPConnection connection = getConnection();
			String strGroupName = (String) mParams;
			// The id is "g", followed by the current time in hex and a random number below 0x10000
			// in hex.
			String strGroupId = "g" + Long.toHexString(System.currentTimeMillis()) + Integer.toHexString(new Random().nextInt(0x10000));
			// joinGroup creates the room, with us as owner, and records it in mMapGroupIdToChat.
			MultiUserChat muc = joinGroup(strGroupId);
			Form form = muc.getConfigurationForm().createAnswerForm();
			form.setAnswer(CONFIG_ROOMNAME, strGroupName);
			form.setAnswer(CONFIG_PERSISTENT, true);
			// Private, members-only and persistent: the room survives when empty and admits only
			// invited members.
			form.setAnswer(CONFIG_PUBLIC, false);
			form.setAnswer(CONFIG_MEMBERSONLY, true);
			muc.sendConfigurationForm(form);
			addGroupMembers(muc, mListUserId, strGroupName);
			// Bookmarked so that joinGroups rejoins it after each login.
			BookmarkManager.getBookmarkManager(connection).addBookmarkedConference(strGroupName, muc.getRoom(), true, mUserId, null);
			mGroupId = strGroupId;
			mSuccess = true;
			// Reported to the contact listener before the task callback.
			notifyContactAdded(Collections.singletonList(buildGroupContact(strGroupId)));
		}
	}
	
	/**
	 * Adds members to a joined group, invites them with the group's current name and announces the
	 * addition in the group.
	 */
	public class AddGroupChatMemberTask extends SparkTask{
		
		private final String mGroupId;
		private final List<String> mListUserId;
		
		public AddGroupChatMemberTask(String strGroupId, List<String> listUserId){
			mGroupId = strGroupId;
			mListUserId = listUserId;
		}
		
		@Override
		void execute() throws Exception {
			MultiUserChat muc = getGroup(mGroupId);
			// The group's current name goes with each invitation as its reason and becomes the
			// invitee's bookmark name.
			addGroupMembers(muc, mListUserId, getRoomName(muc.getRoom()));
			sendGroupNotice(muc, ChatContentManager.SUBTYPE_NOTIFY_MEMBERADD, 
					getLocalNickname() + " 邀请 " + buildNames(mListUserId) + " 加入了群");
			mSuccess = true;
		}
	}
	
	/**
	 * Removes members: revokes their membership, tells each of them directly and announces the
	 * removal in the group.
	 */
	public class DeleteGroupChatMemberTask extends SparkTask{
		
		private final String mGroupId;
		private final List<String> mListUserId;
		
		public DeleteGroupChatMemberTask(String strGroupId, List<String> listUserId){
			mGroupId = strGroupId;
			mListUserId = listUserId;
		}
		
		@Override
		void execute() throws Exception {
			MultiUserChat muc = getGroup(mGroupId);
			List<String> listJid = new ArrayList<String>();
			for(String strUserId : mListUserId){
				listJid.add(buildUserJid(strUserId));
			}
			// Revoked first; the removed users are told directly because they can no longer read
			// the group.
			muc.revokeMembership(listJid);
			String strGroupName = getRoomName(muc.getRoom());
			for(String strUserId : mListUserId){
				sendGroupUserNotice(strUserId, mGroupId, ChatContentManager.SUBTYPE_NOTIFY_KICKED, 
						"你已被移出群“" + strGroupName + "”");
			}
			sendGroupNotice(muc, ChatContentManager.SUBTYPE_NOTIFY_MEMBERREMOVE, 
					getLocalNickname() + " 将 " + buildNames(mListUserId) + " 移出了群");
			mSuccess = true;
		}
	}
	
	/**
	 * Renames a group in its configuration and its bookmark, then refreshes its contact entry.
	 */
	public class ChangeGroupChatNameTask extends SparkTask{
		
		public String mNewName;
		private final String mGroupId;
		
		public ChangeGroupChatNameTask(String strGroupId, String strNewName){
			mGroupId = strGroupId;
			mNewName = strNewName;
		}
		
		@Override
		void execute() throws Exception {
			MultiUserChat muc = getGroup(mGroupId);
			Form form = muc.getConfigurationForm().createAnswerForm();
			form.setAnswer(CONFIG_ROOMNAME, mNewName);
			muc.sendConfigurationForm(form);
			BookmarkManager manager = BookmarkManager.getBookmarkManager(getConnection());
			// The bookmark is replaced so that its name follows the new group name.
			manager.removeBookmarkedConference(muc.getRoom());
			manager.addBookmarkedConference(mNewName, muc.getRoom(), true, mUserId, null);
			mSuccess = true;
			notifyContactUpdated(Collections.singletonList(buildGroupContact(mGroupId)));
		}
	}
	
	/**
	 * 退群：告诉群里的人，然后离开并删掉书签(成员资格由创建者取消)
	 */
	public class QuitGroupChatTask extends SparkTask{
		
		public QuitGroupChatTask(String strGroupId){
			mParams = strGroupId;
		}
		
		@Override
		void execute() throws Exception {
			String strGroupId = (String) mParams;
			// The notice goes out while we are still in the group; the owner revokes the
			// membership on receiving it.
			sendGroupNotice(getGroup(strGroupId), ChatContentManager.SUBTYPE_NOTIFY_MEMBERQUIT, getLocalNickname() + " 退出了群");
			removeGroup(strGroupId);
			mSuccess = true;
		}
	}
	
	/**
	 * 解散群：通知每个成员，然后销毁房间
	 */
	public class DeleteGroupChatTask extends SparkTask{
		
		public DeleteGroupChatTask(String strGroupId){
			mParams = strGroupId;
		}
		
		@Override
		void execute() throws Exception {
			String strGroupId = (String) mParams;
			MultiUserChat muc = getGroup(strGroupId);
			Contact contact = buildGroupContact(strGroupId);
			for(Contact member : contact.getAllMember()){
				// Every member except ourselves is told directly, before the room is destroyed.
				if(!member.getEntityId().equals(mUserId)){
					sendGroupUserNotice(member.getEntityId(), strGroupId, ChatContentManager.SUBTYPE_NOTIFY_GROUPREMOVED, 
							"群“" + contact.getEntityName() + "”已被解散");
				}
			}
			muc.destroy("群已解散", null);
			removeGroup(strGroupId);
			mSuccess = true;
		}
	}
	
	/**
	 * 读取用户名片(昵称、头像地址和扩展资料)
	 */
	public class VCardLoadTask extends SparkTask{
		
		public boolean mForceLoad;
		public String mNickname;
		
		public VCardLoadTask(String strUserId){
			mParams = strUserId;
		}
		
		@Override
		void execute() throws Exception {
			String strUserId = (String) mParams;
			UserInfo userInfo = getUserInfo(strUserId);
			// The cache is used only when no forced load was asked for and both the extended
			// profile and the user info exist.
			if(!mForceLoad && mMapUserIdToExpand.containsKey(strUserId) && userInfo != null){
				mNickname = userInfo.getNickName();
			}else{
				mNickname = loadVCard(strUserId).getNickName();
			}
			mSuccess = true;
		}
		
		@Override
		void onFinished() {
			if(mSuccess){
				// UI thread: drops the cached bitmap and the request mark, so the next
				// getBitmapByUri downloads the avatar again.
				mMapUserIdToBitmap.remove(mParams);
				mSetAvatarRequested.remove(mParams);
			}
		}
	}
	
	/**
	 * 读取本地用户自己的名片(邮箱登录后)，保存到本地
	 */
	public class LocalVCardLoadTask extends SparkTask{
		
		private final String mLocalUserId;
		private String mNickname;
		private String mInternalAvatarFilename;
		private Bitmap mBitmap;
		
		public LocalVCardLoadTask(String strLocalUserId){
			mLocalUserId = strLocalUserId;
		}
		
		@Override
		void execute() throws Exception {
			VCard vCard = loadVCard(mLocalUserId);
			String strUrl = vCard.getField(VCARD_URL);
			if(strUrl != null){
				// Built-in avatars keep only the file name; other avatars are downloaded as a
				// bitmap.
				if(strUrl.startsWith(URLUtils.URL_PUBLIC_AVATAR)){
					mInternalAvatarFilename = strUrl.substring(URLUtils.URL_PUBLIC_AVATAR.length());
				}else{
					mBitmap = loadAvatarBitmap(strUrl);
				}
				UserInfoManager.getInstance().saveUploadAvatarUrl(strUrl);
			}
			mNickname = vCard.getNickName();
			mSuccess = true;
		}
		
		@Override
		void onFinished() {
			UserInfoExpand expand = mMapUserIdToExpand.get(mLocalUserId);
			// Runs even on failure and saves whatever was read; missing extended data becomes an
			// empty UserInfoExpand.
			UserInfoManager.getInstance().saveUserInfo(mNickname, mInternalAvatarFilename, mBitmap, 
					expand == null ? new UserInfoExpand() : expand);
		}
	}
	
	/**
	 * 保存自己的名片。mExpand为false时更新昵称和头像：上传头像图片(内置头像用其公共地址)
	 */
	public class VCardSaveTask extends SparkTask{
		
		public boolean mExpand = true;
		public UserInfoExpand mUserInfoExpand;
		private final UserInfo mUserInfo;
		private final String mAvatarUrl;
		
		public VCardSaveTask(UserInfo userInfo, UserInfoExpand userInfoExpand, String strUploadAvatarUrl){
			mUserInfo = userInfo;
			mUserInfoExpand = userInfoExpand;
			mAvatarUrl = strUploadAvatarUrl;
		}
		
		@Override
		void execute() throws Exception {
			XMPPConnection connection = getConnection();
			UserInfoManager userInfoManager = UserInfoManager.getInstance();
			String strUrl = mAvatarUrl;
			// Profile-only saves keep mAvatarUrl. An avatar save uses the built-in public address
			// or uploads the local file first.
			if(!mExpand){
				if(userInfoManager.isInternalAvatar()){
					strUrl = URLUtils.URL_PUBLIC_AVATAR + userInfoManager.getLocalAvatarFileName();
				}else{
					String strResult = DownloadManager.getInstance().doUpload(URLUtils.URL_PRIVATE_AVATAR, mUserInfo.getAvatar());
					strUrl = strResult == null ? null : JsonParse.parseUrl(strResult);
					if(strUrl == null){
						// A failed upload ends the task with mSuccess false and the vCard
						// untouched.
						return;
					}
				}
			}
			VCard vCard = new VCard();
			// The current vCard is loaded first, so fields not set here keep their values.
			vCard.load(connection);
			vCard.setNickName(mUserInfo.getNickName());
			putField(vCard, VCARD_URL, strUrl);
			if(mUserInfoExpand != null){
				putField(vCard, VCARD_SEX, mUserInfoExpand.getSexDec());
				putField(vCard, VCARD_REGION, mUserInfoExpand.getRegion());
				putField(vCard, VCARD_DECLARATION, mUserInfoExpand.getDeclaration());
				putField(vCard, VCARD_LOVETEAM, mUserInfoExpand.getLoveTeam());
				putField(vCard, VCARD_LOVESTAR, mUserInfoExpand.getLoveStar());
				// Our own extended profile is cached under mUserId right away.
				mMapUserIdToExpand.put(mUserId, new UserInfoExpand(mUserInfoExpand));
			}
			vCard.save(connection);
			if(!mExpand){
				userInfoManager.saveUploadAvatarUrl(strUrl);
			}
			// The cache takes the URL from the saved vCard, which stays the old one when strUrl
			// was null.
			updateUserCache(mUserId, mUserInfo.getNickName(), vCard.getField(VCARD_URL));
			mSuccess = true;
		}
	}
	
	public interface OnSparkTaskListener{
		public void onTaskFinished(SparkTask task);
	}
	
	public interface OnChatContentListener{
		public void onSended(ChatContent content);
		public void onReceived(ChatContent content);
	}
	
	public interface OnSparkSystemListener{
		/** 在服务器上注册了新帐号 */
		public void onRegistered();
		public void onReConnected(boolean success);
		public void onConnected(boolean success);
		/** 同一帐号在别处登录 */
		public void onConflict();
		public void onConnectionClosedOnError();
		public void onConnectionClosed();
	}
	
	public interface OnTaskListener{
		public void onLeavedRoom();
		public void onReJoinedRoom(String strRoomId, boolean bSuccess, boolean bFull);
		public void onJoinedRoomFinish();
		public void onReceiveGuess(String strUserId, String strSupport, String strScore);
		public void onUserJoined(String nickname);
	}
	
	public interface OnContactListener{
		public void onContactUpdated(List<Contact> listContact);
		public void onContactDeleted(List<String> listId);
		public void onContactAdded(List<Contact> listContact);
	}
}
