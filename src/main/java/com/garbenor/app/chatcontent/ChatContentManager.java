/*
 * Manages chat messages for rooms, groups and one-to-one chats. It builds message objects, stamps
 * each with a grouping time, keeps a per-room read cache, persists messages through ChatStorage,
 * and passes incoming ones to listeners registered per room or per user id. Voice messages go
 * through a separate path. On send, the recorded file is copied into a cache folder keyed by
 * message id and uploaded to a randomly chosen file server; the returned URL then becomes the
 * message text and is sent. On receive, the file is downloaded from the URL in the message text
 * and checked as AMR. Uploads and downloads run through two small pools of task objects and retry
 * from queues when a slot frees. Background tasks also prune old room data and oversized voice
 * folders.
 */
package com.garbenor.app.chatcontent;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.garbenor.activity.R;
import com.garbenor.app.ChatApplication;
import com.garbenor.app.ChatContentProcessable;
import com.garbenor.app.ChatStorage;
import com.garbenor.app.ConfigManager;
import com.garbenor.app.Openable;
import com.garbenor.app.SparkSystem;
import com.garbenor.app.TVProgramManager;
import com.garbenor.app.UserInfoManager;
import com.garbenor.app.UserJoinProcessable;
import com.garbenor.app.VoicePlayManager;
import com.garbenor.app.contact.GroupContactNotifyManager;
import com.garbenor.app.mediarecord.MediaRecordManager;
import com.garbenor.app.utils.ChatUtils;
import com.garbenor.download.DownloadManager;
import com.garbenor.download.DownloadObject;
import com.garbenor.parse.AmrParse;
import com.garbenor.parse.JsonParse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Lazily created singleton. The constructor fills the static expression maps and task pools, so
 * static expression lookups only work after getInstance has run once.
 */
public class ChatContentManager implements ChatContentProcessable,Openable,UserJoinProcessable{
	
	/**
	 * Joins a base id to a suffix in message ids. parseSubType reads the number after the last
	 * occurrence of this character.
	 */
	public static final char SEPARATOR = '-';
	
	/**
	 * Values for a ChatContent's message type.
	 */
	public static final int CHATCONTENT_TIME 		= 0;
	public static final int CHATCONTENT_TEXT 		= 1; 
	public static final int CHATCONTENT_RECORD 		= 2;
	public static final int CHATCONTENT_PICTURE 	= 3;
	public static final int CHATCONTENT_SYSTEM 		= 4;
	
	/**
	 * Suffixes appended to system message ids after SEPARATOR and read back by parseSubType.
	 */
	public static final int SUBTYPE_DEFAULT			 = 1;
	public static final int SUBTYPE_USERJOIN 		 = 2;
	public static final int SUBTYPE_GUESS_SUPPORT	 = 3;
	public static final int SUBTYPE_GUESS_SCORE		 = 4;
	public static final int SUBTYPE_NOTIFY_MEMBERADD = 5;
	public static final int SUBTYPE_NOTIFY_MEMBERQUIT = 6;
	public static final int SUBTYPE_NOTIFY_MEMBERREMOVE = 7;
	public static final int SUBTYPE_NOTIFY_KICKED = 8;
	public static final int SUBTYPE_NOTIFY_GROUPREMOVED = 9;
	public static final int SUBTYPE_NOTIFY_ADDFRIEND	= 10;
	public static final int SUBTYPE_NOTIFY_FLOWER = 11;
	public static final int SUBTYPE_GUESS_DEFAULT = 12;
	
	private static final String FOLDER_VOICE = "voice";
	
	/**
	 * Page size for every storage read and for the room cache window.
	 */
	private static final int CHATCONTENT_ONEPAGE_COUNT = 15;
	private static final int DOWNLOAD_COUNT_MAX = 2;
	private static final int UPLOAD_COUNT_MAX = 2;
	
	/**
	 * The index into this array pairs each drawable with the string at the same index of
	 * R.array.expression_coding when the constructor builds the two maps.
	 */
	public static final int[] EXPRESSION_RESIDS = new int[]{
		R.drawable.expression1,R.drawable.expression2,R.drawable.expression3,R.drawable.expression4,
		R.drawable.expression5,R.drawable.expression6,R.drawable.expression7,R.drawable.expression8,
		R.drawable.expression9,R.drawable.expression10,R.drawable.expression11,R.drawable.expression12,
		R.drawable.expression13,R.drawable.expression14,R.drawable.expression15,R.drawable.expression16,
		R.drawable.expression17,R.drawable.expression18,R.drawable.expression19,R.drawable.expression20,
		R.drawable.expression21,R.drawable.expression22,R.drawable.expression23,R.drawable.expression24,
		R.drawable.expression25,R.drawable.expression26,R.drawable.expression27,R.drawable.expression28,
		R.drawable.expression29,R.drawable.expression30,R.drawable.expression31,R.drawable.expression32,
		R.drawable.expression33,R.drawable.expression34,R.drawable.expression35,R.drawable.expression36,
		R.drawable.expression37,R.drawable.expression38,R.drawable.expression39,R.drawable.expression40,
	};
	
	public interface OnVoiceDownloadListener{
		public void onDownloaded(String messageId, boolean success);
	}
	public interface OnVoiceUploadListener{
		public void onUploaded(String messageId, boolean success);
	}
	public interface OnChatContentListener{
		public void processChatContent(ChatContent chatContent);
	}
	
	/**
	 * True only for strings that start with a slash and exactly match a coding string loaded from
	 * resources.
	 */
	public static boolean isExpression(String string){
		return string.startsWith("/") && mMapTextToResId.get(string) != null;
	}
	
	/**
	 * Returns 0 when the message text is not a known coding string.
	 */
	public static int getExpressionChatContentResId(ChatContent chatContent){
		Integer iId = mMapTextToResId.get(chatContent.getMessage());
		return iId != null ? iId : 0;
	}
	
	public static ChatContent createTextChatContent(){
		return createChatContent(CHATCONTENT_TEXT, buildMessageId());
	}
	/**
	 * Stores the coding text for the resource, not the resource id. An id missing from the map
	 * leaves the message null.
	 */
	public static ChatContent createExpressionChatContent(int resId){
		ChatContent chatContent = createChatContent(CHATCONTENT_PICTURE, buildMessageId());
		chatContent.setMessage(mMapResIdToText.get(resId));
		return chatContent;
	}
	
	/**
	 * Uses the given coding text as is, without checking it against the expression map.
	 */
	public static ChatContent createExpressionChatContent(String strCoding){
		ChatContent chatContent = new ChatContent(buildMessageId(),CHATCONTENT_PICTURE);
		chatContent.setMessage(strCoding);
		return chatContent;
	}
	
	/**
	 * The duration text is appended after SEPARATOR, so an id of the form base-5 makes
	 * parseSubType return 5 for this message.
	 */
	public static ChatContent createRecordChatContent(String time){
		return new ChatContent(new StringBuilder().append(buildMessageId()).append(SEPARATOR).append(time).toString(), CHATCONTENT_RECORD);
	}
	
	/**
	 * The time string serves as both the message id and the group time, so two separators created
	 * with the same time share an id.
	 */
	public static ChatContent createTimeChatContent(String time){
		ChatContent chatContent = new ChatContent(time,CHATCONTENT_TIME);
		chatContent.setGroupTime(time);
		return chatContent;
	}
	
	/**
	 * The subtype is encoded only in the id, as base-subType. A call with subType 3 yields an id
	 * ending in -3, which parseSubType turns back into 3.
	 */
	public static ChatContent createGuessChatContent(String info,int subType){
		ChatContent chatContent = new ChatContent(new StringBuilder().append(buildMessageId()).append(SEPARATOR).append(subType).toString(),CHATCONTENT_SYSTEM);
		chatContent.setMessage(info);
		return chatContent;
	}
	
	public static ChatContent createNotifyChatContent(String info,int subType){
		ChatContent chatContent = new ChatContent(new StringBuilder().append(buildMessageId()).append(SEPARATOR).append(subType).toString(), CHATCONTENT_SYSTEM);
		chatContent.setMessage(info);
		return chatContent;
	}
	
	/**
	 * Takes the text after the last SEPARATOR. An id without one gives -1, and a non-numeric tail
	 * also gives -1 after logging the exception.
	 */
	public static int parseSubType(String messageId){
		int defaultSubType = -1;
		int index = messageId.lastIndexOf(SEPARATOR);
		if(index != -1){
			String subType = messageId.substring(index + 1);
			try{
				defaultSubType = Integer.parseInt(subType);
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		return defaultSubType;
	}
	
	public static ChatContent createChatContent(int messageType,String messageId){
		return new ChatContent(messageId, messageType);
	}
	
	/**
	 * Current milliseconds followed by three random digits from 100 to 999, so ids created in the
	 * same millisecond differ only by that suffix.
	 */
	private static String buildMessageId(){
		return String.valueOf(System.currentTimeMillis()) + ChatUtils.randomRange(100, 999);
	}
	
	/**
	 * Two-way mapping between expression drawables and coding strings, filled by the constructor
	 * from resources.
	 */
	private static HashMap<Integer, String> mMapResIdToText = new HashMap<Integer, String>(64);
	private static HashMap<String, Integer> mMapTextToResId = new HashMap<String, Integer>(64);
	
	/**
	 * Created without synchronization, so the first call is expected on a single thread. The
	 * constructor also creates a Handler bound to that thread's Looper.
	 */
	private static ChatContentManager sInstance;
	
	public static ChatContentManager getInstance(){
		if(sInstance == null){
			sInstance = new ChatContentManager();
		}
		return sInstance;
	}
	
	private ChatApplication mApplication;
	private DownloadManager mDownloadManager;
	private FileServerListManager mFileServerListManager;
	private ChatStorage mChatStorage;
	private VoicePlayManager mVoicePlayManager;
	
	/**
	 * Gap in milliseconds (120000) after which a new message starts a new time group.
	 */
	private int mGroupTimeInterval = 2 * 60 * 1000;// 2 mins
	private String mVoiceSaveDirectory;
	private final HashMap<String, List<OnChatContentListener>> mMapIdToChatContentListener = new HashMap<String, List<OnChatContentListener>>();
	private HashMap<String,List<OnVoiceDownloadListener>> mMapMessageIdToOnVoiceDownloadListener;
	private HashMap<String, OnVoiceUploadListener> mMapMessageIdToOnVoiceUploadListener;
	
	/**
	 * Holds every voice message waiting for or undergoing download. A message stays here until its
	 * VoiceDownload finishes.
	 */
	private final List<ChatContent> mListChatContentDownloading;
	/**
	 * Every upload not yet finished is in this list, and each is also in exactly one of the doing
	 * or waiting lists. requestUploadVoice ignores messages already present here.
	 */
	private final List<ChatContent> mListChatContentUploading;//will do/doing/waiting
	private final List<ChatContent> mListChatContentUploadDoing;//doing
	private final List<ChatContent> mListChatContentUploadWaiting;//waiting
	private HashMap<String, RoomChatContentCache> mMapRoomIdToChatContentCache;
	
	/**
	 * Last group time per room or user id, cached as a millisecond string and seeded from storage
	 * on first use.
	 */
	private HashMap<String, String> mMapEntityIdToLastGroupTime;
	
	private SparkSystem mSparkSystem;
	
	private Handler mHandler;
	/**
	 * Static pools capped at DOWNLOAD_COUNT_MAX and UPLOAD_COUNT_MAX entries. A request that finds
	 * its pool empty stays queued until a running task recycles itself.
	 */
	private static final List<VoiceDownload> RECYCLE_DOWNLOAD = new ArrayList<ChatContentManager.VoiceDownload>();
	private static final List<VoiceUpload> RECYCLE_UPLOAD = new ArrayList<ChatContentManager.VoiceUpload>();
	
	/**
	 * Retries the oldest queued download after another one completes.
	 */
	private Runnable mRunnableDelayDownload = new Runnable() {
		
		@Override
		public void run() {
			if(mListChatContentDownloading.size() > 0){
				ChatContent chatContent = mListChatContentDownloading.get(0);
				// requestDownloadVoice skips messages already in the list, so the entry must be
				// removed before it can be re-added and given a pooled task.
				mListChatContentDownloading.remove(chatContent);//remove it and reAdd
				requestDownloadVoice(chatContent);
			}
		}
	};
	
	/**
	 * Takes the oldest waiting upload once a running upload frees its pooled task.
	 */
	private Runnable mRunnableDelayUpload = new Runnable() {
		
		@Override
		public void run() {
			if(mListChatContentUploadWaiting.size() > 0){
				ChatContent chatContent = mListChatContentUploadWaiting.get(0);
				// Removed from both lists first, because requestUploadVoice ignores anything still
				// in the uploading list and files it again as doing or waiting.
				mListChatContentUploading.remove(chatContent);
				mListChatContentUploadWaiting.remove(chatContent);
				requestUploadVoice(chatContent);
			}
		}
	};
	
	private AsyncSaveChatContentHandler mAsyncSaveChatContentHandler;
	
	/**
	 * Also asks the file server list to refresh right away, so upload URLs are usually loaded
	 * before the first voice upload.
	 */
	private ChatContentManager(){
		mApplication = ChatApplication.getInstance();
		mDownloadManager = DownloadManager.getInstance();
		mFileServerListManager = new FileServerListManager();
		mFileServerListManager.requestUpdate();
		
		mChatStorage = ChatStorage.getInstance();
		mSparkSystem = SparkSystem.getInstance();
		mVoicePlayManager = VoicePlayManager.getInstance();
		// Assumes the resource array is no longer than EXPRESSION_RESIDS. Each string is paired
		// with the drawable at the same index.
		String[] strings = mApplication.getResources().getStringArray(R.array.expression_coding);
		int[] resIds = EXPRESSION_RESIDS;
		for(int index = 0;index < strings.length;index++){
			String s = strings[index];
			Integer iId = resIds[index];
			mMapResIdToText.put(iId, s);
			mMapTextToResId.put(s, iId);
		}
		// The pools are static and filled here, so building a second instance would add more
		// pooled tasks than the caps allow.
		for(int i=0;i<DOWNLOAD_COUNT_MAX;i++){
			RECYCLE_DOWNLOAD.add(new VoiceDownload());
		}
		for(int i=0;i<UPLOAD_COUNT_MAX;i++){
			RECYCLE_UPLOAD.add(new VoiceUpload());
		}
		
		mListChatContentDownloading = new LinkedList<ChatContent>();
		mListChatContentUploading = new LinkedList<ChatContent>();
		mListChatContentUploadDoing = new LinkedList<ChatContent>();
		mListChatContentUploadWaiting = new LinkedList<ChatContent>();
		
		mMapRoomIdToChatContentCache = new HashMap<String, RoomChatContentCache>();
		mMapEntityIdToLastGroupTime = new HashMap<String, String>();
		mMapMessageIdToOnVoiceDownloadListener = new HashMap<String, List<OnVoiceDownloadListener>>();
		mMapMessageIdToOnVoiceUploadListener = new HashMap<String, OnVoiceUploadListener>();
		
		mVoiceSaveDirectory = new StringBuilder().append(ChatUtils.getExternalCachePath()).append(File.separator).append(FOLDER_VOICE).toString();
		// Bound to the constructing thread, so download and upload completions post their queue
		// retries back onto that thread.
		mHandler = new Handler();
		// A dedicated thread that writes messages queued through AsyncSaveChatContentHandler one
		// at a time, in arrival order, off the calling thread.
		final HandlerThread handlerThread = new HandlerThread("AsyncSave");
		handlerThread.start();
		mAsyncSaveChatContentHandler = new AsyncSaveChatContentHandler(handlerThread.getLooper());
		checkVoiceSaveDirectoryAvailable();
	}
	
	@Override
	public void open(ChatApplication application) {
		// Starts the room data pruning and the voice folder cleanup in the background each time
		// the manager is opened.
		startClearRoomChatContent();
		new VoiceChatContentClearTask().execute((Void)null);
	}
	
	@Override
	public void close() {
		// Drops queued and active transfer entries and pending retries. The doing and waiting
		// upload lists are left unchanged.
		mListChatContentDownloading.clear();
		mListChatContentUploading.clear();
		mHandler.removeCallbacks(mRunnableDelayDownload);
		mHandler.removeCallbacks(mRunnableDelayUpload);
	}
	
	private void startClearRoomChatContent(){
		mApplication.request(new ClearRoomChatContentTask());
	}
	
	/**
	 * Marks the message as sent by this user and stamps it with the send time. The group time must
	 * be assigned before the write so the stored record includes it.
	 */
	public void requestSendChatContent(ChatContent chatContent){
		chatContent.setFromSelf(true);
		chatContent.setSendTime(System.currentTimeMillis());
		processGroupTime(chatContent);
		processCache(chatContent);
		int type = chatContent.getFromType();
		// Messages with fromType 1 are written on the AsyncSave thread, and all others are written
		// synchronously. Either way the record exists before the upload or send begins.
		if(type == 1){
			mAsyncSaveChatContentHandler.sendMessage(mAsyncSaveChatContentHandler.obtainMessage(1, chatContent));
		}else{
			mChatStorage.writeChatContent(chatContent);
		}
		
		// Voice messages are not sent directly. The recording is first copied to the path named by
		// the message id, and VoiceUpload sends the message once a URL comes back.
		if(chatContent.getMessageType() == CHATCONTENT_RECORD){
			String recordCachePath = MediaRecordManager.getInstance().getOutputCachePath();
			ChatUtils.copyFile(getVoiceSavePath(chatContent.getMessageId()), recordCachePath);
			requestUploadVoice(chatContent);
		}else{
			mSparkSystem.requestTask(mSparkSystem.new SendTask(chatContent));
		}
	}
	
	@Override
	public void processUserJoin(String nickname) {
		// Builds a system message whose id ends with SUBTYPE_USERJOIN and whose text is the
		// nickname, then runs it through the same path as an incoming message.
		ChatContent chatContent = new ChatContent(new StringBuilder().append(buildMessageId()).append(SEPARATOR).append(SUBTYPE_USERJOIN).toString(), CHATCONTENT_SYSTEM);
		chatContent.setRoomId(mSparkSystem.getRoomIdJoined());
		chatContent.setSendTime(System.currentTimeMillis());
		chatContent.setFromType(1);
		chatContent.setFromSelf(false);
		chatContent.setMessage(nickname);
		chatContent.setUserId(UserInfoManager.getInstance().getSystemMessageUserId());
		processNewChatContent(chatContent);
	}
	
	/**
	 * Returns true only when the file is already on disk. Otherwise the message is queued and
	 * false is returned, and a pooled VoiceDownload starts now if one is free. Callers learn of
	 * completion through OnVoiceDownloadListener.
	 */
	public boolean requestDownloadVoice(ChatContent chatContent){
		if(isVoiceExists(chatContent.mMessageId)){
			return true;
		}else{
			if(!mListChatContentDownloading.contains(chatContent)){
				mListChatContentDownloading.add(chatContent);
				VoiceDownload voiceDownload = obtainVoiceDownload();
				if(voiceDownload != null){
					voiceDownload.setChatContentDownload(chatContent);
					mApplication.request(voiceDownload);
				}
			}
		}
		return false;
	}
	
	/**
	 * Messages that are already uploading are ignored, which prevents duplicate uploads for the
	 * same ChatContent.
	 */
	public void requestUploadVoice(ChatContent chatContent){
		if(!mListChatContentUploading.contains(chatContent)){
			mListChatContentUploading.add(chatContent);
			VoiceUpload chatContentUpload = obtainVoiceUpload();
			if(chatContentUpload != null){
				chatContentUpload.mChatContentUpload = chatContent;
				// A request the application rejects, or a request with no free pooled task, lands
				// in the waiting list and is retried by mRunnableDelayUpload after a later upload
				// completes.
				if(mApplication.request(chatContentUpload)){
					mListChatContentUploadDoing.add(chatContent);
				}else{
					mListChatContentUploadWaiting.add(chatContent);
				}
			}else{
				mListChatContentUploadWaiting.add(chatContent);
			}
		}
	}
	
	/**
	 * Forgets every waiting upload and rebuilds the uploading list from the in-progress entries
	 * only.
	 */
	public void cleanUploadInWaiting(){
		mListChatContentUploading.clear();
		mListChatContentUploading.addAll(mListChatContentUploadDoing);
		mListChatContentUploadWaiting.clear();
	}
	
	public void cleanDownloadInWaiting() {
		mListChatContentDownloading.clear();
	}
	
	/**
	 * Ids whose path resolves outside the voice folder are reported as missing without touching
	 * the file system.
	 */
	public boolean isVoiceExists(String messageId){
		String path = getVoiceSavePath(messageId);
		if(!isInVoiceSaveDirectory(path)){
			return false;
		}
		File file = new File(path);
		return file.exists();
	}
	
	public boolean isUploading(String messageId){
		for(ChatContent chatContent : mListChatContentUploading){
			if(chatContent.getMessageId().equals(messageId)){
				return true;
			}
		}
		return false;
	}
	
	public boolean isDownloading(String messageId){
		for(ChatContent chatContent : mListChatContentDownloading){
			if(chatContent.getMessageId().equals(messageId)){
				return true;
			}
		}
		return false;
	}
	
	public void getUserChatContent(String fromUserId,List<ChatContent> listOut,int lastPosition){
		mChatStorage.readUserChatContent(fromUserId, listOut, lastPosition, CHATCONTENT_ONEPAGE_COUNT);
	}
	
	public void getGroupChatContent(String groupId,List<ChatContent> listOut,int lastPosition){
		mChatStorage.readGroupChatMessage(groupId, listOut, lastPosition, CHATCONTENT_ONEPAGE_COUNT);
	}
	
	/**
	 * For an empty conversation this yields -1, which is also the read position
	 * ClearRoomChatContentTask passes to storage.
	 */
	public int getGroupChatContentLastPosition(String groupId){
		return mChatStorage.getGroupChatMessageCount(groupId) - 1;
	}
	
	public void deleteGroupChatContent(String groupId){
		mChatStorage.deleteGroupChatMessage(groupId);
		mChatStorage.deleteGroupNotify(groupId);
	}
	
	public void deleteUserChatContent(String uid){
		mChatStorage.deleteUserChatContent(uid);
	}
	
	public int getUserChatContentLastPosition(String fromUserId){
		return mChatStorage.getUserAllChatContentCount(fromUserId) - 1;
	}
	
	public int getRoomChatContentLastPosition(String roomId){
		return mChatStorage.getRoomAllChatContentCount(roomId) - 1;
	}
	
	/**
	 * Serves a page from the room cache when the position lies inside its window. Otherwise it
	 * reads from storage and prepends the page to the cache, which assumes pages are requested in
	 * descending position order.
	 */
	public void getRoomChatContent(String roomId,List<ChatContent> listOut,int lastPosition){
		RoomChatContentCache cache = mMapRoomIdToChatContentCache.get(roomId);
		if(cache == null){
			cache = new RoomChatContentCache();
			mMapRoomIdToChatContentCache.put(roomId, cache);
		}
		if(cache.canReadPosition(lastPosition)){
			cache.read(listOut, lastPosition);
		}else{
			mChatStorage.readRoomChatContent(roomId, listOut, lastPosition, CHATCONTENT_ONEPAGE_COUNT);
			cache.updateFromStorage(listOut, lastPosition);
		}
	}
	
	public void releaseRoomChatContent(String roomId){
		RoomChatContentCache cache = mMapRoomIdToChatContentCache.get(roomId);
		if(cache != null){
			cache.clear();
			mMapRoomIdToChatContentCache.remove(roomId);
		}
	}
	
	public void releaseAllRoomChatContent(){
		List<String> listRoomId = new ArrayList<String>();
		listRoomId.addAll(mMapRoomIdToChatContentCache.keySet());
		for(String roomId : listRoomId){
			releaseRoomChatContent(roomId);
		}
	}
	
	public int getOnePageChatContentCount(){
		return CHATCONTENT_ONEPAGE_COUNT;
	}
	
	/**
	 * Starts a new group when the gap exceeds the interval. With last 100000 and interval 120000,
	 * current 250000 gives a gap of 150000 and returns 250000, while current 200000 gives a gap of
	 * 100000 and returns 100000.
	 */
	private String getGroupTimeNext(String last,long current){
		if(current - Long.parseLong(last) > mGroupTimeInterval){
			last = String.valueOf(current);
		}
		return last;
	}
	
	/**
	 * Assigns a group time so that messages within mGroupTimeInterval of the first message in a
	 * run share one label. fromType 1 and 2 key by room id and read their seed from room or group
	 * storage, and other types key by user id.
	 */
	private void processGroupTime(ChatContent chatContent){
		int fromType = chatContent.getFromType();
		String entityId;
		String groupTimeLast;
		long sendTime;
		if(fromType == 1){
			entityId = chatContent.getRoomId();
			groupTimeLast = mMapEntityIdToLastGroupTime.get(entityId);
			if(groupTimeLast == null){
				sendTime = mChatStorage.readRoomLastChatContentSendTime(entityId);
				// A stored send time of 0 is treated as having no history, so this message's own
				// send time starts the first group.
				groupTimeLast = sendTime == 0 ? String.valueOf(chatContent.getSendTime()) : String.valueOf(sendTime);
				mMapEntityIdToLastGroupTime.put(entityId, groupTimeLast);
			}
		}else if(fromType == 2){
			entityId = chatContent.getRoomId();
			groupTimeLast = mMapEntityIdToLastGroupTime.get(entityId);
			if(groupTimeLast == null){
				sendTime = mChatStorage.readGroupLastChatContentSendTime(entityId);
				groupTimeLast = sendTime == 0 ? String.valueOf(chatContent.getSendTime()) : String.valueOf(sendTime);
				mMapEntityIdToLastGroupTime.put(entityId, groupTimeLast);
			}
		}else{
			entityId = chatContent.getUserId();
			groupTimeLast = mMapEntityIdToLastGroupTime.get(entityId);
			if(groupTimeLast == null){
				sendTime = mChatStorage.readUserLastChatContentSendTime(entityId);
				groupTimeLast = sendTime == 0 ? String.valueOf(chatContent.getSendTime()) : String.valueOf(sendTime);
				mMapEntityIdToLastGroupTime.put(entityId, groupTimeLast);
			}
		}
		// The cache is updated only when a new group begins. The stored value therefore stays at
		// the start of the run, not at the last message.
		String groupTimeNext = getGroupTimeNext(groupTimeLast, chatContent.getSendTime());
		if(!groupTimeNext.equals(groupTimeLast)){
			mMapEntityIdToLastGroupTime.put(entityId, groupTimeNext);
		}
		chatContent.setGroupTime(groupTimeNext);
	}
	
	/**
	 * Only rooms that already have a cache are appended to. A room that has never been read stays
	 * uncached until getRoomChatContent runs.
	 */
	private void processCache(ChatContent chatContent){
		if(chatContent.getFromType() == 1){
			RoomChatContentCache cache = mMapRoomIdToChatContentCache.get(chatContent.getRoomId());
			if(cache != null){
				cache.update(chatContent);
			}
		}
	}
	
	/**
	 * Handles messages from others and echoes of this user's sends. Incoming messages without a
	 * user id are dropped, and incoming ones get a group time. Listeners for the room or user id
	 * are always notified. Storage and notification sounds apply only to incoming messages.
	 */
	@Override
	public void processNewChatContent(final ChatContent chatContent) {
		if(!chatContent.isFromSelf()){
			if(TextUtils.isEmpty(chatContent.getUserId())){
				return;
			}
			processGroupTime(chatContent);
		}else if(chatContent.isSendSuccess()){
			mVoicePlayManager.requestPlaySendSound();
		}
		// fromType 1 and 2 both key listeners by room id, and every other type uses the user id,
		// the same keys addOnChatContentListener callers must use.
		int fromType = chatContent.getFromType();
		String id;
		if(fromType == 1){
			id = chatContent.getRoomId();
		}else if(fromType == 2){
			id = chatContent.getRoomId();
		}else{
			id = chatContent.getUserId();
		}
		List<OnChatContentListener> listListener = mMapIdToChatContentListener.get(id);
		if(listListener != null){
			for(OnChatContentListener l : listListener){
				l.processChatContent(chatContent);
			}
		}
		// Own messages are skipped here because requestSendChatContent already stored them.
		if(!chatContent.isFromSelf()){
			if(fromType == 1){
				processCache(chatContent);
				mAsyncSaveChatContentHandler.sendMessage(mAsyncSaveChatContentHandler.obtainMessage(1, chatContent));
			}else{
				ConfigManager.Config config = ConfigManager.getInstance().getConfig();
				if(config.isMessageNotification()){
					UserInfoManager userInfoManager = UserInfoManager.getInstance();
					if(userInfoManager.isHousekeeper(chatContent.getUserId())){
						if(config.isHouseKeeperNotification() && !chatContent.isReaded()){
							mVoicePlayManager.requestPlayNotificationSound();
						}
					}else{
						// Non-group messages always qualify for the sound. Group messages qualify
						// only when the group's notification flag is set, and already-read
						// messages never play it.
						if(fromType != 2 || GroupContactNotifyManager.isNotify(chatContent.getRoomId())){
							if(!chatContent.isReaded()){
								mVoicePlayManager.requestPlayNotificationSound();
							}
						}
					}
				}
				// Written synchronously on the calling thread, unlike fromType 1 messages, which
				// go to the AsyncSave thread.
				mChatStorage.writeChatContent(chatContent);
			}
		}
	}
	
	public String getVoiceSavePath(String messageId){
		return new StringBuilder().append(mVoiceSaveDirectory).append(File.separator).append(messageId).toString();
	}
	
	/**
	 * Canonical paths resolve dot segments and links, and the prefix includes a trailing
	 * separator, so the folder itself and any path that escapes it both return false.
	 */
	private boolean isInVoiceSaveDirectory(String path){
		try{
			String base = new File(mVoiceSaveDirectory).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base + File.separator);
		}catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Returns false when external storage is unavailable or the folder cannot be created.
	 * VoiceDownload calls this before retrying a failed write.
	 */
	private boolean checkVoiceSaveDirectoryAvailable(){
		boolean success = true;
		if(ChatUtils.checkExternalStorageAvailable()){
			File file = new File(mVoiceSaveDirectory);
			if(!file.exists()){
				success = file.mkdirs();
			}
		}else{
			success = false;
		}
		return success;
	}
	
	/**
	 * Returns null when all pooled tasks are in use, and the caller then leaves the message
	 * queued.
	 */
	private static VoiceDownload obtainVoiceDownload(){
		VoiceDownload voiceDownload = null;
		if(RECYCLE_DOWNLOAD.size() > 0){
			voiceDownload = RECYCLE_DOWNLOAD.get(0);
			RECYCLE_DOWNLOAD.remove(0);
		}
		return voiceDownload;
	}
	
	/**
	 * Drops the task once the pool is already full, which keeps the pool at or below
	 * DOWNLOAD_COUNT_MAX.
	 */
	private static void recycleVoiceDownload(VoiceDownload voiceDownload){
		if(RECYCLE_DOWNLOAD.size() < DOWNLOAD_COUNT_MAX){
			RECYCLE_DOWNLOAD.add(voiceDownload);
		}
	}
	
	private static VoiceUpload obtainVoiceUpload(){
		VoiceUpload voiceUpload = null;
		if(RECYCLE_UPLOAD.size() > 0){
			voiceUpload = RECYCLE_UPLOAD.get(0);
			RECYCLE_UPLOAD.remove(0);
		}
		return voiceUpload;
	}
	
	private static void recycleVoiceUpload(VoiceUpload voiceUpload){
		if(RECYCLE_UPLOAD.size() < UPLOAD_COUNT_MAX){
			RECYCLE_UPLOAD.add(voiceUpload);
		}
	}
	
	/**
	 * Several listeners can share one id, and the same listener added twice will be called twice.
	 */
	public void addOnChatContentListener(String id,OnChatContentListener listener){
		List<OnChatContentListener> listListener = mMapIdToChatContentListener.get(id);
		if(listListener == null){
			listListener = new LinkedList<ChatContentManager.OnChatContentListener>();
			mMapIdToChatContentListener.put(id, listListener);
		}
		listListener.add(listener);
	}
	
	public void removeOnChatContentListener(String id,OnChatContentListener listener){
		List<OnChatContentListener> listListener = mMapIdToChatContentListener.get(id);
		if(listListener != null){
			listListener.remove(listener);
			if(listListener.size() == 0){
				mMapIdToChatContentListener.remove(id);
			}
		}
	}
	
	public void addOnVoiceDownloadListener(String messageId,OnVoiceDownloadListener onVoiceDownloadListener){
		List<OnVoiceDownloadListener> listListener = mMapMessageIdToOnVoiceDownloadListener.get(messageId);
		if(listListener == null){
			listListener = new LinkedList<ChatContentManager.OnVoiceDownloadListener>();
			mMapMessageIdToOnVoiceDownloadListener.put(messageId, listListener);
		}
		listListener.add(onVoiceDownloadListener);
	}
	
	/**
	 * Unlike the chat listener map, an empty list is left in the map after removal.
	 */
	public void removeOnVoiceDownloadListener(String messageId,OnVoiceDownloadListener onVoiceDownloadListener){
		List<OnVoiceDownloadListener> listListener = mMapMessageIdToOnVoiceDownloadListener.get(messageId);
		if(listListener != null){
			listListener.remove(onVoiceDownloadListener);
		}
	}
	
	/**
	 * Only one upload listener per message id is kept, and a later call replaces the earlier one.
	 * The entry is removed after its single callback.
	 */
	public void addOnVoiceUploadListener(String messageId,OnVoiceUploadListener onVoiceUploadListener){
		mMapMessageIdToOnVoiceUploadListener.put(messageId, onVoiceUploadListener);
	}
	
	/**
	 * Holds the upload URLs returned by the file server list. Getters and removals lock this
	 * object, which doUpdate also holds while rebuilding, so readers never see half-filled lists.
	 */
	private class FileServerListManager{
		
		private List<String> mListUploadUrlPublic;
		private List<String> mListUploadUrlPrivate;
		
		private FileServerListDownloadTask mFileServerListDownloadTask;
		
		private AtomicBoolean mAtomicUpdating;
		
		public FileServerListManager(){
			mListUploadUrlPublic = new ArrayList<String>();
			mListUploadUrlPrivate = new ArrayList<String>();
			mFileServerListDownloadTask = new FileServerListDownloadTask();
			mAtomicUpdating = new AtomicBoolean(false);
		}
		
		public synchronized void removePublicUrl(String url){
			mListUploadUrlPublic.remove(url);
		}
		
		public synchronized void removePrivateUrl(String url){
			mListUploadUrlPrivate.remove(url);
		}
		
		/**
		 * Picks a random entry to spread uploads across servers, and returns null when the list is
		 * empty so VoiceUpload can trigger a refresh.
		 */
		public synchronized String getPublicUploadUrl(){
			String url;
			int count = mListUploadUrlPublic.size();
			if(count == 0){
				url = null;
			}else{
				int index = ChatUtils.randomRange(0, count - 1);
				url = mListUploadUrlPublic.get(index);
			}
			return url;
		}
		
		public synchronized String getPrivateUploadUrl(){
			String url;
			int count = mListUploadUrlPrivate.size();
			if(count == 0){
				url = null;
			}else{
				int index = ChatUtils.randomRange(0, count - 1);
				url = mListUploadUrlPrivate.get(index);
			}
			return url;
		}
		
		public void requestUpdate(){
			mApplication.request(mFileServerListDownloadTask);
		}
		
		// returns true as well when another update is already running
		public boolean doUpdate(){
			// getAndSet lets only one caller refresh at a time. Concurrent callers skip the fetch
			// and return immediately.
			if(!mAtomicUpdating.getAndSet(true)){
				try{
					// The network fetch runs while holding the lock, so URL getters on other
					// threads wait for the whole refresh.
					synchronized (this) {
						String result = mDownloadManager.doGet("http://api.chat-files.example/index.php?fun=getfileserverlist");
						if(result != null){
							// The old lists are cleared only after a non-null response, so a
							// failed fetch keeps the previous URLs.
							mListUploadUrlPrivate.clear();
							mListUploadUrlPublic.clear();
							List<FileServer> listFileServer = new ArrayList<FileServer>();
							JsonParse.parseFileServer(result, listFileServer);
							for(FileServer fileServer : listFileServer){
								// Each server's relative post paths are prefixed with http, the
								// address, the port and a slash. Servers with an empty path
								// contribute nothing to that list.
								String commonUrl = "http://" + fileServer.getAddress() + ":" + fileServer.getPort() + "/";
								String postUrlPublic = fileServer.getPublicPostUrl();
								if(!TextUtils.isEmpty(postUrlPublic)){
									postUrlPublic = commonUrl + postUrlPublic;
									mListUploadUrlPublic.add(postUrlPublic);
								}
								String postUrlPrivate = fileServer.getPrivatePostUrl();
								if(!TextUtils.isEmpty(postUrlPrivate)){
									postUrlPrivate = commonUrl + postUrlPrivate;
									mListUploadUrlPrivate.add(postUrlPrivate);
								}
							}
							// True once at least one server was parsed, even if none of them
							// supplied a URL for the list the caller needs.
							return listFileServer.size() > 0;
						}
					}
					return false;
				}finally{
					mAtomicUpdating.set(false);
				}
			}
			return true;
		}
		
		private class FileServerListDownloadTask extends DownloadObject{

			@Override
			public Object downloadInBackground() {
				doUpdate();
				return null;
			}
		}
	}
	
	/**
	 * Removes room tables, save info, and related guess and bulletin data for rooms whose start
	 * time is more than three days old. Any exception, including a parse failure, ends the whole
	 * pass.
	 */
	private class ClearRoomChatContentTask extends DownloadObject{
		
		@Override
		public Object downloadInBackground() {
			try{
				List<RoomSaveInfo> listRoomId = new ArrayList<RoomSaveInfo>();
				mChatStorage.readRoomSaveInfo(listRoomId);
				for(RoomSaveInfo roomSaveInfo:listRoomId){
					long startTime = ChatUtils.getDateFormatString().parse(roomSaveInfo.mStartTime).getTime();
					// 3 days in milliseconds is 259200000, which still fits in an int, so the
					// product does not overflow before being compared with a long.
					if(System.currentTimeMillis() - startTime > 3 * 24 * 60 * 60 * 1000){
						List<ChatContent> listChatContent = new ArrayList<ChatContent>();
						String roomId = roomSaveInfo.mRoomId;
						// The page is read before the table is dropped so the voice files it
						// references can still be deleted afterwards.
						mChatStorage.readRoomChatContent(roomId, listChatContent, -1, CHATCONTENT_ONEPAGE_COUNT);
						mChatStorage.deleteRoomChatContentTable(roomId);
						mChatStorage.deleteRoomSaveInfo(roomId);
						int tvProgramId = TVProgramManager.parseTVProgramId(roomId);
						if(tvProgramId != -1){
							mChatStorage.deleteGuess(tvProgramId);
							mChatStorage.deleteBulletin(tvProgramId);
						}
						for(ChatContent chatContent : listChatContent){
							if(chatContent.getMessageType() == CHATCONTENT_RECORD){
								String voicePath = getVoiceSavePath(chatContent.getMessageId());
								// Only voice files whose ids resolve inside the voice folder are
								// deleted.
								if(isInVoiceSaveDirectory(voicePath)){
									File file = new File(voicePath);
									file.delete();
								}
							}
						}
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}
	
	/**
	 * Keeps a contiguous window of a room's messages ending at mLastPosition, with index 0 holding
	 * the oldest cached message. -1 means nothing has been read yet.
	 */
	private class RoomChatContentCache{
		List<ChatContent> mListCache;
		int mLastPosition;
		
		public RoomChatContentCache(){
			mListCache = new ArrayList<ChatContent>();
			mLastPosition = -1;
		}
		
		/**
		 * Readable when the position is newer than the oldest cached one. With mLastPosition 29
		 * and 15 entries this is true for positions 15 and above.
		 */
		public boolean canReadPosition(int position){
			return mLastPosition >= 0 && mListCache.size() != 0 && mLastPosition - mListCache.size() < position;
		}
		
		/**
		 * Copies up to one page ending at the requested position, oldest first. With mLastPosition
		 * 29, 15 entries and position 20, the front is 15, the offset is 5, and the start is
		 * clamped from -9 to 0, so six messages are added.
		 */
		public void read(List<ChatContent> listOut,int position){
			int size = mListCache.size();
			int front = mLastPosition - size + 1;
			if(position - front < 0 || position - front >= size){
				return;
			}
			// An offset smaller than a page makes the start negative, so it is clamped to 0 and
			// the page is shorter than CHATCONTENT_ONEPAGE_COUNT.
			int start = (position - front) - CHATCONTENT_ONEPAGE_COUNT + 1;
			if(start < 0){
				start = 0;
			}
			for(int i = start;i <= (position - front);i++){
				listOut.add(mListCache.get(i));
			}
		}
		
		/**
		 * The page is prepended on the assumption that it holds older messages than the cache.
		 * mLastPosition only moves forward.
		 */
		public void updateFromStorage(List<ChatContent> listIn,int readPosition){
			mListCache.addAll(0,listIn);
			if(mLastPosition < readPosition){
				mLastPosition = readPosition;
			}
		}
		
		/**
		 * Each newly sent or received room message extends the window by one at the newest end.
		 */
		public void update(ChatContent chatContent){
			mListCache.add(chatContent);
			mLastPosition++;
		}
		
		public void clear(){
			mListCache.clear();
		}
	}
	
	/**
	 * Downloads the voice file whose URL is stored as the message text into the voice folder under
	 * its message id.
	 */
	private class VoiceDownload extends DownloadObject{
		private ChatContent mChatContentDownload;

		@Override
		public Object downloadInBackground() {
			// The return value is the saved path on success and null on failure, and onDownloaded
			// treats any non-null result as success.
			String url = mChatContentDownload.getMessage();
			String savePath = getVoiceSavePath(mChatContentDownload.getMessageId());
			if(!isInVoiceSaveDirectory(savePath)){
				return null;
			}
			InputStream is = mDownloadManager.doGetInputStream(url);
			try{
				// After a failed write, the stream is closed and the file fetched once more, but
				// only if the voice folder exists or can be created.
				if(!ChatUtils.writeFile(is, savePath)){
					if(checkVoiceSaveDirectoryAvailable()){
						is.close();
						is = mDownloadManager.doGetInputStream(url);
						if(!ChatUtils.writeFile(is, savePath)){
							savePath = null;
						}
					}else{
						savePath = null;
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}finally{
				if(is != null){
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// Even a complete download is rejected unless AmrParse recognizes it, so isVoiceExists
			// will not report a non-AMR file.
			if(savePath != null){
				if(!AmrParse.isAmrFile(savePath)){
					savePath = null;
				}
			}
			if(savePath == null){
				// A partial or invalid file would count as downloaded later, so it is removed.
				new File(getVoiceSavePath(mChatContentDownload.getMessageId())).delete();
			}
			return savePath;
		}
		
		/**
		 * Runs when the download task finishes. It marks the message downloaded whether or not the
		 * download succeeded, notifies and clears the listeners for that id, then frees the queue
		 * slot and the pooled task.
		 */
		@Override
		public void onDownloaded(Object result) {
			String messageId = mChatContentDownload.getMessageId();
			mChatContentDownload.setDownloaded();
			List<OnVoiceDownloadListener> listListener = mMapMessageIdToOnVoiceDownloadListener.get(messageId);
			if(listListener != null){
				boolean success = result != null;
				for(OnVoiceDownloadListener onVoiceDownloadListener:listListener){
					onVoiceDownloadListener.onDownloaded(messageId, success);
				}
				// The listeners are cleared but the empty list stays mapped, so a later download
				// of the same message starts with no listeners.
				listListener.clear();
			}
			mListChatContentDownloading.remove(mChatContentDownload);
			// Posting the retry, instead of calling it directly, starts the next queued download
			// after this callback has returned.
			if(mListChatContentDownloading.size() > 0){
				mHandler.post(mRunnableDelayDownload);
			}
			recycleVoiceDownload(this);
		}
		
		public void setChatContentDownload(ChatContent chatContent){
			mChatContentDownload = chatContent;
		}
	}
	
	/**
	 * Uploads the local voice file and returns the absolute URL of the stored file, or null when
	 * the upload fails.
	 */
	private class VoiceUpload extends DownloadObject{

		private ChatContent mChatContentUpload;
		
		@Override
		public Object downloadInBackground() {
			// fromType 1 messages use the public URL list, and all others use the private list.
			FileServerListManager manager = mFileServerListManager;
			String postUrl;
			boolean publicUrl = mChatContentUpload.getFromType() == 1;
			if(publicUrl){
				postUrl = manager.getPublicUploadUrl();
			}else{
				postUrl = manager.getPrivateUploadUrl();
			}
			// An empty list triggers a synchronous refresh on this background thread, followed by
			// one more pick.
			if(postUrl == null && manager.doUpdate()){
				if(publicUrl){
					postUrl = manager.getPublicUploadUrl();
				}else{
					postUrl = manager.getPrivateUploadUrl();
				}
			}
			String url = null;
			if(postUrl != null){
				String jsonResult = mDownloadManager.doUpload(postUrl, getVoiceSavePath(mChatContentUpload.getMessageId()));
				if(jsonResult != null){
					url = JsonParse.parseUrl(jsonResult);
					boolean successUrl = false;
					if(url != null && !url.startsWith("http")){
						int index = postUrl.indexOf("/");
						if(index != -1){
							index = postUrl.indexOf("/", index + 2);
							if(index != -1){
								String subUrl = postUrl.substring(0, index + 1);
								url = subUrl + url;
								successUrl = true;
							}
						}
					}else if(url != null){
						successUrl = true;
					}
					if(!successUrl){
						url = null;
					}
				}
				// Any failure, including a parse failure, drops that post URL from the list so the
				// next upload picks a different server or forces a refresh.
				if(url == null){
					if(publicUrl){
						manager.removePublicUrl(postUrl);
					}else{
						manager.removePrivateUrl(postUrl);
					}
				}
			}
			return url;
		}
		
		/**
		 * Runs when the upload task finishes. It records the result on the message, calls the one
		 * registered listener, and on success replaces the message text with the returned URL
		 * before the message is finally sent.
		 */
		@Override
		public void onDownloaded(Object result) {
			boolean success = result != null;
			String messageId = mChatContentUpload.getMessageId();
			mChatContentUpload.setUploadSuccess(success);
			OnVoiceUploadListener onVoiceUploadListener = mMapMessageIdToOnVoiceUploadListener.get(messageId);
			if(onVoiceUploadListener != null){
				onVoiceUploadListener.onUploaded(messageId, success);
			}
			// The listener is removed after one callback, so a retry must register again to be
			// notified.
			mMapMessageIdToOnVoiceUploadListener.remove(messageId);
			if(success){
				mChatContentUpload.setMessage((String)result);
				mSparkSystem.requestTask(mSparkSystem.new SendTask(mChatContentUpload));
			}
			mListChatContentUploading.remove(mChatContentUpload);
			mListChatContentUploadDoing.remove(mChatContentUpload);
			// Only waiting uploads are retried here, and the post hands the pooled task back
			// before mRunnableDelayUpload runs.
			if(mListChatContentUploadWaiting.size() > 0){
				mHandler.post(mRunnableDelayUpload);
			}
			recycleVoiceUpload(this);
		}
	}
	
	/**
	 * Deletes any leftover delete folder, then discards the voice folder once it holds more than
	 * 1000 entries by moving it to that path and deleting it there. Removed files are downloaded
	 * again on demand.
	 */
	private class VoiceChatContentClearTask extends AsyncTask<Void, Void, Void>{
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				File file = new File(mVoiceSaveDirectory);
				String folderNameForDelete = new StringBuilder().append(ChatUtils.getExternalCachePath()).append(File.separator).append("delete").toString();
				File fileDelete = new File(folderNameForDelete);
				if(fileDelete.exists()){
					ChatUtils.deleteFolder(folderNameForDelete);
				}
				if(file.exists()){
					String[] filenames = file.list();
					
					// file.list returns null when the path cannot be listed, and that case is
					// skipped.
					if(filenames != null && filenames.length > 1000){
						if(fileDelete.mkdirs()){
							file.renameTo(fileDelete);
							ChatUtils.deleteFolder(folderNameForDelete);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
	}

	/**
	 * Writes each ChatContent passed as the message object on the AsyncSave thread. The what code
	 * is not checked.
	 */
	private class AsyncSaveChatContentHandler extends Handler{

		public AsyncSaveChatContentHandler(Looper looper){
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			ChatContent chatContent = (ChatContent)msg.obj;
			mChatStorage.writeChatContent(chatContent);
		}
	}
}
