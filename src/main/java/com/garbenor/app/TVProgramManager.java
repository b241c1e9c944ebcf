/*
 * Keeps the app's TV program lists and their chat rooms in step with the server and with the
 * SparkSystem chat layer. Program lists are fetched by DownloadObject subclasses queued through
 * ChatApplication.request. When one finishes, its programs replace the entries in a shared
 * id-to-program cache and its observers are told. On success a GetRoomInfoTask is then queued to
 * attach chat rooms to those same program objects. A statistics download chains the same way into
 * a member-count task, matched back to its statistic through a map keyed by the program id list.
 * Join, leave and topic-room requests go out as SparkSystem tasks, and one shared listener updates
 * cached state before calling the registered listeners.
 */
package com.garbenor.app;

import android.text.TextUtils;

import com.garbenor.activity.R;
import com.garbenor.api.ChatRoom;
import com.garbenor.api.EventNoticeTab;
import com.garbenor.api.TVProgram;
import com.garbenor.api.TVProgramStatistic;
import com.garbenor.api.TVTypeAndColumn;
import com.garbenor.api.TopicChatRoom;
import com.garbenor.api.UserInfo;
import com.garbenor.app.SparkSystem.CreateTopicRoomTask;
import com.garbenor.app.SparkSystem.GetChatMemberCountTask;
import com.garbenor.app.SparkSystem.GetRoomInfoTask;
import com.garbenor.app.SparkSystem.GetTopicRoomTask;
import com.garbenor.app.SparkSystem.JoinRoomTask;
import com.garbenor.app.SparkSystem.OnSparkTaskListener;
import com.garbenor.app.SparkSystem.SparkTask;
import com.garbenor.app.chatcontent.ChatContentManager;
import com.garbenor.app.utils.ChatUtils;
import com.garbenor.app.utils.ToastManager;
import com.garbenor.app.utils.URLUtils;
import com.garbenor.download.DownloadManager;
import com.garbenor.download.DownloadObject;
import com.garbenor.download.DownloadObject.OnDownloadListener;
import com.garbenor.parse.JsonParse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class TVProgramManager{

	/**
	 * Values for the nType argument of requestTVProgram: type 3 expects a type-and-column unique
	 * id String as param, type 4 a time String, and types 1 and 2 ignore param.
	 */
	public static final int TVPROGRAMSET_TYPE_TALKING = 1;
	public static final int TVPROGRAMSET_TYPE_HOT = 2;
	public static final int TVPROGRAMSET_TYPE_TVTYPEANDCOLUMN = 3;
	public static final int TVPROGRAMSET_TYPE_DAY = 4;
	
	/**
	 * Called after a GetRoomInfoTask for the given programs finishes; on success each program's
	 * chat rooms have already been replaced, and on failure they are left as they were.
	 */
	public interface TVProgramChatRoomObserver{
		public void onChatRoomChanged(List<TVProgram> listTVProgram,boolean bSuccess);
	}
	
	public interface OnHotRecentlyTVProgramChangeListener{
		public void onHotRecentlyTVProgramChanged(List<TVProgram> listTVProgram,boolean bSuccess);
	}
	
	public interface OnTalkingTVProgramChangeListener{
		public void onTalkingProgramChanged(List<TVProgram> listTVProgram,boolean bSuccess);
	}
	
	/**
	 * strDayTime is the key made by ChatUtils.getDayTime, and the list is the same live list that
	 * requestTVProgram returned for that key.
	 */
	public interface DayTVProgramObserver{
		public void onDayTVProgramChanged(
				String strDayTime,List<TVProgram> listTVProgram,boolean bSuccess);
	}
	
	public interface TypeAndColumnTVProgramObserver{
		public void onTypeAndColumnTVProgramChanged(
				String strUniqueId,List<TVProgram> listTVProgram,boolean bSuccess);
	}
	
	public interface TVProgramStatisticObserver{
		public void onTVProgramStatisticChanged(TVProgramStatistic tvProgramStatistic,boolean bSuccess);
	}
	
	/**
	 * Reports the member count for the type and column of a finished statistic; when the statistic
	 * lists no program ids the count is 0 with success.
	 */
	public interface TVProgramStatisticChatMemberCountObserver{
		public void onChatMemberCountChanged(int nTVTypeId,int nTVColumnId,int nChatMemberCount,boolean bSuccess);
	}
	
	public interface OnTopicChatRoomListener{
		public void onTopicChatRoomRequested(List<TopicChatRoom> listTopicChatRoom,boolean bSuccess);
	}
	
	public interface OnCreateTopicChatRoomListener{
		public void onTopicChatRoomCreated(String strTVProgramId,String strTopic,String strRoomId,boolean bSuccess);
	}
	
	/**
	 * bFull comes straight from the finished JoinRoomTask.
	 */
	public interface OnEnterChatRoomListener{
		public void onEntered(boolean bSuccess,boolean bFull);
	}
	
	public interface OnReEnterChatRoomListener{
		public void onReEntered(boolean bSuccess,boolean bFull);
	}
	
	public interface OnLeaveChatRoomListener{
		public void onLeaved();
	}
	
	/**
	 * Fetches the room statistic for one type and column id pair; a fresh instance is made for
	 * every request, so the parsed result lives in a field of that instance.
	 */
	private class TVProgramStatisticDownload extends DownloadObject{

		private int mTVTypeId;
		private int mTVColumnId;
		private TVProgramStatistic mTVProgramStatistic;
		
		public TVProgramStatisticDownload(int nTVTypeId,int nTVColumnId){
			
			mTVTypeId = nTVTypeId;
			mTVColumnId = nTVColumnId;
		}
		
		/**
		 * Always returns null; the parsed statistic is kept in mTVProgramStatistic instead, which
		 * stays null when the GET returns null, and that field alone decides success in
		 * onDownloaded.
		 */
		@Override
		public Object downloadInBackground() {

			DownloadManager downloadManager = DownloadManager.getInstance();
			String strUrl = URLUtils.CompletionURL(mApplication, 
					String.format("http://api.tvchat.example/index.php?fun=getroomstat&tvtypeids=%s&tvcolumnids=%s",
							mTVTypeId,mTVColumnId));
			String strRet = downloadManager.doGet(strUrl);
			if(strRet != null){
				mTVProgramStatistic = TVProgramStatistic.Builder.jsonBuild(strRet);
			}
			return null;
		}
		
		@Override
		public void onDownloaded(Object data) {
			
			processStatisticDownloaded(mTVProgramStatistic);
		}
	}
	
	/**
	 * Base for the program list downloads: subclasses only build the request and parse the reply,
	 * returning null on a failed GET, and this class turns that into the stored list and the
	 * success flag. Each set object is reused across requests, so mListTVProgram is the same
	 * LinkedList handed out by requestTVProgram and refilled in place.
	 */
	private abstract class TVProgramSet extends DownloadObject{

		protected List<TVProgram> mListTVProgram = new LinkedList<TVProgram>();
		
		private boolean mDownloadSuccess;
		
		@Override
		public void onDownloaded(Object data) {
			
			// A null result means the request failed; the list is then emptied, so observers get
			// an empty list with a false flag rather than the previous programs.
			mDownloadSuccess = (data != null);
			if(mDownloadSuccess){
				List<TVProgram> listTVProgram = (List<TVProgram>) data;
				update(listTVProgram);
			}else{
				mListTVProgram.clear();
			}
			// The flag and the list are set before the base call, since the download listener
			// registered on this set reads both.
			super.onDownloaded(data);
		}
		
		public void update(List<TVProgram> listTVProgram){
			
			// Each incoming program goes through the shared cache first, which hands any chat
			// rooms held by the previous instance with the same id to the new one; only then does
			// the list switch to the new instances.
			for(TVProgram tvProgram : listTVProgram){
				
				updateCacheTVProgram(tvProgram);
			}
			mListTVProgram.clear();
			mListTVProgram.addAll(listTVProgram);
		}
	}
	
	private class TalkingProgram extends TVProgramSet{

		@Override
		public Object downloadInBackground() {
			
			DownloadManager downloadManager = DownloadManager.getInstance();
			String strUrl = URLUtils.CompletionURL(mApplication, 
					"http://api.tvchat.example/index.php?fun=gettvprogram&type=1");
			String strResult = downloadManager.doGet(strUrl);
			
			List<TVProgram> list = null;
			// A null body yields null so the base class reports failure; a body that parses to no
			// programs still yields an empty list and counts as success.
			if(strResult != null){
				list = new ArrayList<TVProgram>();
				JsonParse.parseTVPrograms(strResult, list);
			}
			return list;
		}
	}
	
	private class TypeAndColumnTVProgram extends TVProgramSet{
		
		private String mTVTypeAndColumnUniqueId;
		private int mTVTypeId;
		private int mTVColumnId;
		
		/**
		 * The unique id must resolve through TVTypeAndColumn.getTypeAndColumnId to a type id and a
		 * column id; otherwise construction throws IllegalArgumentException, which
		 * requestTVProgram passes on before anything is cached for that id.
		 */
		public TypeAndColumnTVProgram(String strTVTypeAndColumnUniqueId){
			
			int[] nIds = TVTypeAndColumn.getTypeAndColumnId(strTVTypeAndColumnUniqueId);
			if(nIds == null){
				
				throw new IllegalArgumentException("ChatApplication TypeAndColumnTVProgram strTVTypeAndColumnUniqueId:" 
						+ strTVTypeAndColumnUniqueId + " is invalid");
			}
			
			mTVTypeId = nIds[0];
			mTVColumnId = nIds[1];
			mTVTypeAndColumnUniqueId = strTVTypeAndColumnUniqueId;
		}

		@Override
		public Object downloadInBackground() {
			
			String strUrl = URLUtils.CompletionURL(mApplication, 
					String.format("http://api.tvchat.example/index.php?fun=gettvprogram&type=3&tvtypeid=%s&tvcolumnid=%s",
							mTVTypeId,mTVColumnId));
			DownloadManager downloadManager = DownloadManager.getInstance();
			String strResult = downloadManager.doGet(strUrl);
			
			List<TVProgram> list = null;
			if(strResult != null){
				list = new ArrayList<TVProgram>();
				JsonParse.parseTVPrograms(strResult, list);
			}
			return list;
		}
	}
	
	private class HotRecentlyTVProgram extends TVProgramSet{

		@Override
		public Object downloadInBackground() {
			
			DownloadManager downloadManager = DownloadManager.getInstance();
			String strUrl = URLUtils.CompletionURL(mApplication, 
					"http://api.tvchat.example/index.php?fun=gettvprogram&type=2");
			String strResult = downloadManager.doGet(strUrl);
			
			List<TVProgram> list = null;
			if(strResult != null){
				list = new ArrayList<TVProgram>();
				JsonParse.parseTVPrograms(strResult, list);
			}
			return list;
		}
	}
	
	private class DayTVProgram extends TVProgramSet{

		private String mDayTime,mTimeStartBegin,mTimeStartEnd;
		
		public DayTVProgram(String strTime){
			
			mDayTime = strTime;
			// Only the first eight characters of the day string are used, so strTime must be at
			// least that long or substring throws; with a prefix D the bounds become D followed by
			// 000000 and D followed by 235959.
			String strDate = mDayTime.substring(0, 8);
			mTimeStartBegin = strDate + "000000";
			mTimeStartEnd = strDate + "235959";
		}
		
		@Override
		public Object downloadInBackground() {
	
			DownloadManager downloadManager = DownloadManager.getInstance();
			// The type and column filters are read from the currently chosen event notice tab at
			// download time, and go out as empty strings when there is no tab or its ids are
			// empty. The set is still cached only by day, so a day's list reflects whichever tab
			// was chosen at its last download.
			EventNoticeTab tab = mApplication.getCurrentChooseEventNoticeTab();
			String strTVTypeId = "";
			String strTVColumnId = "";
			if(tab != null){
				
				String str = tab.getTVTypeId();
				if(!TextUtils.isEmpty(str)){
					strTVTypeId = str;
				}
				str = tab.getTVColumnId();
				if(!TextUtils.isEmpty(str)){
					strTVColumnId = str;
				}
			}
			String strUrl = URLUtils.CompletionURL(mApplication, 
					String.format("http://api.tvchat.example/index.php?fun=gettvprogram&type=0&stbegin=%s&stend=%s&tvtypeid=%s&tvcolumnid=%s",
							mTimeStartBegin,mTimeStartEnd,strTVTypeId,strTVColumnId));
			String strResult = downloadManager.doGet(strUrl);
			
			List<TVProgram> list = null;
			if(strResult != null){
				list = new ArrayList<TVProgram>();
				JsonParse.parseTVPrograms(strResult, list);
			}
			return list;
		}
	}
	
	private static TVProgramManager sInstance;
	
	/**
	 * Created lazily on the first call, with no locking.
	 */
	public static TVProgramManager getInstance(){
		
		if(sInstance == null){
			
			sInstance = new TVProgramManager();
		}
		return sInstance;
	}
	
	private List<TVProgramStatisticObserver> mListTVProgramStatisticObserver;
	private List<TVProgramStatisticChatMemberCountObserver> mListTVProgramStatisticChatMemberCountObserver;
	/**
	 * Statistics waiting for their member count, keyed by the list of program ids they carry; an
	 * entry is removed when its count is reported.
	 */
	private HashMap<Object, TVProgramStatistic> mMapParamsToTVProgramStatistic;
	
	private SparkSystem mSparkSystem;
	
	private ChatApplication mApplication;
	
	/**
	 * Newest TVProgram instance per program id across every program set; chat room lookups by room
	 * id go through it.
	 */
	private HashMap<Integer, TVProgram> mMapTVProgramIdToTVProgram;

	private TalkingProgram mTalkingProgram;
	
	private OnTalkingTVProgramChangeListener mOnTalkingTVProgramChangeListener;
	
	private HotRecentlyTVProgram mHotRecentlyTVProgram;
	
	private OnHotRecentlyTVProgramChangeListener mOnHotRecentlyTVProgramChangeListener;
	
	/**
	 * One reusable set per unique id, created on its first request and kept from then on.
	 */
	private HashMap<String, TypeAndColumnTVProgram> mMapTVTypeAndColumnUniqueIdToTVProgramSet;
	
	/**
	 * One reusable set per normalised day string, created on its first request and kept from then
	 * on.
	 */
	private HashMap<String, DayTVProgram> mMapTimeToDayTVProgram;
	
	private List<DayTVProgramObserver> mListDayTVProgramObserver;
	
	private List<TypeAndColumnTVProgramObserver> mListTypeAndColumnTVProgramObserver;

	private List<TVProgramChatRoomObserver> mListTVProgramChatRoomObserver;
	
	private OnTopicChatRoomListener mOnTopicChatRoomListener;
	
	private OnCreateTopicChatRoomListener mOnCreateTopicChatRoomListener;
	
	private List<OnEnterChatRoomListener> mListOnEnterChatRoomListener;
	
	private List<OnLeaveChatRoomListener> mListOnLeaveChatRoomListener;
	
	private List<OnReEnterChatRoomListener> mListOnReEnterChatRoomListener;
	
	/**
	 * Program id parsed from the room id of the last join that succeeded through this manager's
	 * task listener; it starts at 0 and nothing in this class resets it.
	 */
	private int mTVProgramIdCurrentEnter;
	
	/**
	 * Topic rooms from the last successful topic room request plus any rooms created since; null
	 * until one of those succeeds.
	 */
	private List<TopicChatRoom> mListCacheTopicChatRoom;
	
	private TVProgramManager(){
		
		mMapTVProgramIdToTVProgram = new HashMap<Integer, TVProgram>(128);
		
		mApplication = ChatApplication.getInstance();
		mSparkSystem = SparkSystem.getInstance();
		mListTVProgramStatisticObserver = new LinkedList<TVProgramManager.TVProgramStatisticObserver>();
		mListTVProgramStatisticChatMemberCountObserver = new LinkedList<TVProgramManager.TVProgramStatisticChatMemberCountObserver>();
		mMapParamsToTVProgramStatistic = new HashMap<Object, TVProgramStatistic>();
		
		mListOnReEnterChatRoomListener = new LinkedList<TVProgramManager.OnReEnterChatRoomListener>();
		
		mMapTVTypeAndColumnUniqueIdToTVProgramSet = new HashMap<String, TypeAndColumnTVProgram>();
		mListTypeAndColumnTVProgramObserver = new LinkedList<TypeAndColumnTVProgramObserver>();
		
		// The listener field is initialised before this constructor body runs, even though it is
		// declared further down, so it is not null here. The talking and hot sets are built once
		// and reused for every request of their type.
		mTalkingProgram = new TalkingProgram();
		mTalkingProgram.setOnDownloadListener(mOnDownloadListenerTVProgramSet);
		
		mHotRecentlyTVProgram = new HotRecentlyTVProgram();
		mHotRecentlyTVProgram.setOnDownloadListener(mOnDownloadListenerTVProgramSet);
		
		mMapTimeToDayTVProgram = new HashMap<String, TVProgramManager.DayTVProgram>();
		
		mListDayTVProgramObserver = new LinkedList<TVProgramManager.DayTVProgramObserver>();
		
		mListTVProgramChatRoomObserver = new LinkedList<TVProgramManager.TVProgramChatRoomObserver>();
		
		mListOnEnterChatRoomListener = new LinkedList<TVProgramManager.OnEnterChatRoomListener>();
		
		mListOnLeaveChatRoomListener = new LinkedList<TVProgramManager.OnLeaveChatRoomListener>();
	}
	
	public void setOnTalkingTVProgramChangeListener(OnTalkingTVProgramChangeListener l){
		
		mOnTalkingTVProgramChangeListener = l;
	}
	
	public void setOnHotRecentlyTVProgramChangeListener(OnHotRecentlyTVProgramChangeListener l){
		
		mOnHotRecentlyTVProgramChangeListener = l;
	}
	
	public void addDayTVProgramObserver(DayTVProgramObserver o){
		
		// Day observers are added only once; the other add methods do not check, so adding the
		// same observer twice makes it receive each callback twice.
		if(!mListDayTVProgramObserver.contains(o)){
			
			mListDayTVProgramObserver.add(o);
		}
	}
	
	public void removeDayTVProgramObserver(DayTVProgramObserver o){
		
		mListDayTVProgramObserver.remove(o);
	}
	
	public void addTypeAndColumnTVProgramObserver(TypeAndColumnTVProgramObserver o){
		
		mListTypeAndColumnTVProgramObserver.add(o);
	}
	
	public void removeTypeAndColumnTVProgramObserver(TypeAndColumnTVProgramObserver o){
		
		mListTypeAndColumnTVProgramObserver.remove(o);
	}
	
	public void addTVProgramStatisticObserver(TVProgramStatisticObserver  o){
		
		mListTVProgramStatisticObserver.add(o);
	}
	
	public void removeTVProgramStatisticObserver(TVProgramStatisticObserver o){
		
		mListTVProgramStatisticObserver.remove(o);
	}
	
	public void addTVProgramStatisticChatMemberCountObserver(TVProgramStatisticChatMemberCountObserver o){
		
		mListTVProgramStatisticChatMemberCountObserver.add(o);
	}
	
	public void removeTVProgramStatisticChatMemberCountObserver(TVProgramStatisticChatMemberCountObserver o){
		
		mListTVProgramStatisticChatMemberCountObserver.remove(o);
	}
	
	public void addTVProgramChatRoomObserver(TVProgramChatRoomObserver o){
		
		mListTVProgramChatRoomObserver.add(o);
	}
	
	public void removeTVProgramChatRoomObserver(TVProgramChatRoomObserver o){
		
		mListTVProgramChatRoomObserver.remove(o);
	}
	
	
	public void clearOnTopicChatRoomListener(){
		
		mOnTopicChatRoomListener = null;
	}
	
	public void clearOnCreateTopicChatRoomListener(){
		
		mOnCreateTopicChatRoomListener = null;
	}
	
	public void  addOnEnterChatRoomListener(OnEnterChatRoomListener l){
		
		mListOnEnterChatRoomListener.add(l);
	}
	
	public void removeOnEnterChatRoomListener(OnEnterChatRoomListener l){
		
		mListOnEnterChatRoomListener.remove(l);
	}
	
	public void addOnReEnterChatRoomListener(OnReEnterChatRoomListener l){
		
		mListOnReEnterChatRoomListener.add(l);
	}
	
	public void removeOnReEnterChatRoomListener(OnReEnterChatRoomListener l){
		
		mListOnReEnterChatRoomListener.remove(l);
	}
	
	
	public void addOnLeaveChatRoomListener(OnLeaveChatRoomListener l){
		
		mListOnLeaveChatRoomListener.add(l);
	}
	
	public void removeOnLeaveChatRoomListener(OnLeaveChatRoomListener l){
		
		mListOnLeaveChatRoomListener.remove(l);
	}
	
	
	/**
	 * Queues a refresh of the chosen set and returns at once. Types 3 and 4 return that set's live
	 * list, which keeps its old contents until the download finishes and is then refilled in
	 * place; types 1 and 2 and any other value return null. For types 3 and 4, param must be a
	 * String or the cast throws.
	 */
	public List<TVProgram> requestTVProgram(int nType,Object param){
		
		if(nType == TVPROGRAMSET_TYPE_TALKING){
		
			mApplication.request(mTalkingProgram);
		}else if(nType == TVPROGRAMSET_TYPE_HOT){
			
			mApplication.request(mHotRecentlyTVProgram);
		}else if(nType == TVPROGRAMSET_TYPE_TVTYPEANDCOLUMN){
			
			String strUniqueId = (String) param;
			TypeAndColumnTVProgram tvProgramSet = mMapTVTypeAndColumnUniqueIdToTVProgramSet.get(strUniqueId);
			if(tvProgramSet == null){
				
				tvProgramSet = new TypeAndColumnTVProgram(strUniqueId);
				tvProgramSet.setOnDownloadListener(mOnDownloadListenerTVProgramSet);
				mMapTVTypeAndColumnUniqueIdToTVProgramSet.put(strUniqueId, tvProgramSet);
			}
			mApplication.request(tvProgramSet);
			return tvProgramSet.mListTVProgram;
		}else if(nType == TVPROGRAMSET_TYPE_DAY){
			
			String strTime = (String) param;
			// Sets are cached under the day string from ChatUtils.getDayTime, so different times
			// that map to the same day string share one set and one list.
			String strDayTime = ChatUtils.getDayTime(strTime);
			DayTVProgram dayTVProgram = mMapTimeToDayTVProgram.get(strDayTime);
			if(dayTVProgram == null){
				
				dayTVProgram = new DayTVProgram(strDayTime);
				dayTVProgram.setOnDownloadListener(mOnDownloadListenerTVProgramSet);
				mMapTimeToDayTVProgram.put(strDayTime, dayTVProgram);
			}
			mApplication.request(dayTVProgram);
			return dayTVProgram.mListTVProgram;
		}
		return null;
	}
	
	public void requestTVProgramStatistic(int nTVTypeId,int nTVColumnId){
		
		// A new download object per call, so concurrent requests for different pairs each keep
		// their own result.
		mApplication.request(new TVProgramStatisticDownload(nTVTypeId, nTVColumnId));
	}
	
	public void requestChatRoom(TVProgram tvProgram){
		
		if(tvProgram != null){
			
			List<TVProgram> list = new ArrayList<TVProgram>();
			list.add(tvProgram);
			requestChatRoom(list);
		}
	}
	
	/**
	 * Null or empty input queues nothing, and no chat room observer is called. The same list
	 * object goes to the task, and the finishing callback casts the task's mParams back to a
	 * program list to update those very programs.
	 */
	public void requestChatRoom(List<TVProgram> listTVProgram){
		
		if(listTVProgram != null && listTVProgram.size() > 0){
			
			GetRoomInfoTask task = mSparkSystem.new GetRoomInfoTask(listTVProgram);
			task.setOnSparkTaskListener(mOnSparkTaskListener);
			mSparkSystem.requestTask(task);
		}
	}
	
	public void requestTopicChatRoom(int nTVProgramId,String strSort,OnTopicChatRoomListener l){
		
		GetTopicRoomTask task = mSparkSystem.new GetTopicRoomTask(nTVProgramId,strSort);
		task.setOnSparkTaskListener(mOnSparkTaskListener);
		// Only one topic listener is kept: a second request before the first finishes replaces it,
		// and the listener is cleared after its one callback.
		mOnTopicChatRoomListener = l;
		mSparkSystem.requestTask(task);
	}
	
	public void requestCreateTopicChatRoom(String strRoomId,String strName,OnCreateTopicChatRoomListener l){
		
		CreateTopicRoomTask task = mSparkSystem.new CreateTopicRoomTask(strRoomId,strName);
		task.setOnSparkTaskListener(mOnSparkTaskListener);
		mOnCreateTopicChatRoomListener = l;
		mSparkSystem.requestTask(task);
	}
	
	public boolean requestEnterChatRoom(ChatRoom chatRoom){
		
		return requestEnterChatRoom(chatRoom, false);
	}
	
	/**
	 * Returns false, queueing nothing, only when a room is already joined and its id equals this
	 * room's id. Manual joins call processJoinRoomStart and attach this manager's listener; auto
	 * joins do neither, so this class's join handling does not run for them.
	 */
	public boolean requestEnterChatRoom(ChatRoom chatRoom,boolean bAuto){
		
		if(mSparkSystem.isJoined()){
			
			if(mSparkSystem.getRoomIdJoined().equals(chatRoom.getRoomId())){
				
				return false;
			}
		}
		JoinRoomTask task = mSparkSystem.new JoinRoomTask(
				chatRoom.getRoomId(),chatRoom.getTVProgramId(),bAuto);
		if(!bAuto){
			mApplication.processJoinRoomStart();
			task.setOnSparkTaskListener(mOnSparkTaskListener);
		}
		mSparkSystem.requestTask(task);
		return true;
	}
	
	/**
	 * Unlike requestEnterChatRoom, this does not compare with the joined room and always attaches
	 * the manager's listener; the room id comes from SparkSystem.buildFastJoinRoomId.
	 */
	public void requestEnterChatRoomRandom(int nTVProgramId){
		
		mApplication.processJoinRoomStart();
		JoinRoomTask task = mSparkSystem.new JoinRoomTask(SparkSystem.buildFastJoinRoomId(nTVProgramId),nTVProgramId);
		task.setOnSparkTaskListener(mOnSparkTaskListener);
		mSparkSystem.requestTask(task);
	}
	
	public void requestLeaveChatRoom(){
		
		// Local room chat content is released right after the leave task is queued, without
		// waiting for it to finish.
		mSparkSystem.requestTask(mSparkSystem.new LeaveRoomTask());
		ChatContentManager.getInstance().releaseAllRoomChatContent();
	}
	
	public int getCurrentEnterTVProgramId(){
		
		return mTVProgramIdCurrentEnter;
	}
	
	private OnDownloadListener mOnDownloadListenerTVProgramSet = new OnDownloadListener() {
		
		@Override
		public void onDownloaded(DownloadObject downloadObject) {

			// All four set types share this listener, and the cast holds because it is registered
			// only on TVProgramSet objects.
			processTVProgramSetDownloaded((TVProgramSet) downloadObject);
		}
	};
	
	private void processStatisticDownloaded(TVProgramStatistic tvProgramStatistic){
		
		boolean bSuccess = false;
		if(tvProgramStatistic != null){
			
			bSuccess = true;
		}
		// Statistic observers hear of every result first, success or not; only a success goes on
		// to the member count step.
		for(TVProgramStatisticObserver o : mListTVProgramStatisticObserver){
			
			o.onTVProgramStatisticChanged(tvProgramStatistic, bSuccess);
		}
		if(bSuccess){
			List<Integer> list = tvProgramStatistic.getTVProgramIds();
			if(list != null){
				// The id list is the key that notifyTVProgramStatisticChatMemberCountObserver
				// later looks up with the finished task's mParams, so the count is matched back to
				// this statistic. HashMap compares lists by content, so two pending statistics
				// with equal id lists share one entry: the later put replaces the earlier, and the
				// first count result consumes it.
				mMapParamsToTVProgramStatistic.put(list, tvProgramStatistic);
				
				if(list.size() > 0){
					GetChatMemberCountTask task = mSparkSystem.new GetChatMemberCountTask(list);
					task.setOnSparkTaskListener(mOnSparkTaskListener);
					mSparkSystem.requestTask(task);
				}else{
					// An empty id list needs no server query, so member count observers are told
					// at once with a count of 0 and success. A null list stores nothing and tells
					// them nothing.
					notifyTVProgramStatisticChatMemberCountObserver(list,0,true);
				}
			}
		}else{
			
			ToastManager.show(mApplication,R.string.prompt_network_unavailable);
		}
	}
	
	private void processTVProgramSetDownloaded(TVProgramSet tvProgramSet){
		
		// Talking and hot sets have a single listener each, which may be null; day and
		// type-and-column sets notify every registered observer along with their key.
		if(tvProgramSet instanceof TalkingProgram){
			
			if(mOnTalkingTVProgramChangeListener != null){
				mOnTalkingTVProgramChangeListener.onTalkingProgramChanged(mTalkingProgram.mListTVProgram,
						tvProgramSet.mDownloadSuccess);
			}
		}else if(tvProgramSet instanceof HotRecentlyTVProgram){
			
			if(mOnHotRecentlyTVProgramChangeListener != null){
				mOnHotRecentlyTVProgramChangeListener.onHotRecentlyTVProgramChanged(mHotRecentlyTVProgram.mListTVProgram,
						tvProgramSet.mDownloadSuccess);
			}
		} else if(tvProgramSet instanceof DayTVProgram){
			
			DayTVProgram dayTVProgram = (DayTVProgram) tvProgramSet;
			for(DayTVProgramObserver o : mListDayTVProgramObserver){
				
				o.onDayTVProgramChanged(dayTVProgram.mDayTime, dayTVProgram.mListTVProgram,
						tvProgramSet.mDownloadSuccess);
			}
		} else if(tvProgramSet instanceof TypeAndColumnTVProgram){
			
			TypeAndColumnTVProgram typeAndColumnTVProgram = (TypeAndColumnTVProgram) tvProgramSet;
			for(TypeAndColumnTVProgramObserver o : mListTypeAndColumnTVProgramObserver){
				
				o.onTypeAndColumnTVProgramChanged(typeAndColumnTVProgram.mTVTypeAndColumnUniqueId,
						typeAndColumnTVProgram.mListTVProgram, tvProgramSet.mDownloadSuccess);
			}
		}
		// After a successful download the same live list is sent for room info, so chat room
		// observers later receive it again with rooms attached; an empty list stops there because
		// requestChatRoom ignores it.
		if(tvProgramSet.mDownloadSuccess){
			
			requestChatRoom(tvProgramSet.mListTVProgram);
		}else{
			
			ToastManager.show(mApplication,R.string.prompt_network_unavailable);
		}
	}
	
	public TVProgram findTVProgramById(int nId){
		
		return mMapTVProgramIdToTVProgram.get(nId);
	}
	
	/**
	 * Finds a room only when its id carries a program id after the first dash and that program is
	 * in the cache; otherwise null.
	 */
	public ChatRoom findChatRoomById(String strRoomId){
		
		ChatRoom chatRoom = null;
		int nId = parseTVProgramId(strRoomId);
		TVProgram tvProgram = findTVProgramById(nId);
		if(tvProgram != null){
			
			chatRoom = tvProgram.getChatRoom(strRoomId);
		}
		return chatRoom;
	}
	
	/**
	 * Linear search of the cached topic rooms by exact room id.
	 */
	public TopicChatRoom findTopicChatRoom(String strRoomId){
		
		if(mListCacheTopicChatRoom != null){
			
			for(TopicChatRoom topicChatRoom : mListCacheTopicChatRoom){
				
				if(topicChatRoom.getRoomId().equals(strRoomId)){
					
					return topicChatRoom;
				}
			}
		}
		return null;
	}
	
	public int getCurrentEnterChatRoomMemberCount(){
		
		return mSparkSystem.getJoinedRoomMemberCount();
	}
	
	/**
	 * Resolved through the room id, so it is null when the joined room's program is not cached or
	 * the program does not know that room.
	 */
	public ChatRoom getCurrentEnterChatRoom(){
		
		return findChatRoomById(mSparkSystem.getRoomIdJoined());
	}
	
	public List<UserInfo> getCurrentEnterChatRoomMemberList(){
		
		return mSparkSystem.getJoinedRoomMemberList();
	}
	
	// The TV program id is the part of the room id after the first "-".
	public static int parseTVProgramId(String strRoomId){
		
		// For "1-42" the dash is at index 1 and "42" parses to 42. Without a dash indexOf gives
		// -1, so the whole string is parsed and "42" also yields 42. For "1-2-3" the text after
		// the first dash, "2-3", fails to parse, the exception is caught and INVALID_ID comes
		// back, as it does for null.
		int nId = TVProgram.INVALID_ID;
		if(strRoomId != null){
			
			try{
				
				int nFlag = strRoomId.indexOf("-");
				nId = Integer.parseInt(strRoomId.substring(nFlag + 1));
			}catch (NumberFormatException e){
				
				e.printStackTrace();
			}
		}
		return nId;
	}
	
	private static String buildFirstRoomId(int nTVProgramId){
		
		// For program 42 this gives "1-42", which parseTVProgramId maps back to 42.
		return "1" + "-" + nTVProgramId;
	}
	
	TVProgram updateCacheTVProgram(TVProgram newTVProgram){
		
		// put returns the replaced instance, so rooms known on the old instance are handed to the
		// new one before the set's list switches over. If one list holds the same id twice, the
		// second instance takes the first's rooms and stays in the cache.
		TVProgram oldTVProgram = mMapTVProgramIdToTVProgram.put(newTVProgram.getId(), newTVProgram);
		if(oldTVProgram != null){
			List<ChatRoom> list = oldTVProgram.getAllChatRoom();
			newTVProgram.replaceAllChatRoom(list);
		}
		return newTVProgram;
	}
	
	public static ChatRoom buildFirstChatRoom(int nProgramId){
		

		// Builds a room whose id is "1-" plus the program id, with the default maximum and zero
		// members, without adding it to any program.
		ChatRoom chatRoom = new ChatRoom(buildFirstRoomId(nProgramId));
		chatRoom.setMaxMemberCount(ChatRoom.MEMBER_MAX_DEFAULT);
		chatRoom.setMemberCount(0);
		return chatRoom;
	}
	
	private void updateTVProgramWithChatRoom(List<TVProgram> listTVProgram,List<ChatRoom> listChatRoom){
		
		// A null room list marks failure and leaves the programs untouched. An empty program list
		// sends no notification at all.
		if(listChatRoom == null){
			
			notifyTVProgramChatRoomChanged(listTVProgram, false);
		}else{
			
			if(listTVProgram.size() > 0){
				// Rooms are grouped by program id, with an empty bucket per program so each
				// program's rooms are replaced even when none came back; rooms for ids outside the
				// list are dropped. For programs 5 and 7 and rooms for 5, 5 and 9, program 5 gets
				// two rooms, program 7 gets none, and the room for 9 is ignored.
				HashMap<Integer, List<ChatRoom>> mapChatRoom = new HashMap<Integer, List<ChatRoom>>();
				for(TVProgram tvProgram : listTVProgram){
					List<ChatRoom> list = new ArrayList<ChatRoom>();
					mapChatRoom.put(tvProgram.getId(), list);
				}
				
				for(ChatRoom chatRoom : listChatRoom){
					int nId = chatRoom.getTVProgramId();
					List<ChatRoom> list = mapChatRoom.get(nId);
					if(list != null){
						list.add(chatRoom);
					}
				}
				
				for(TVProgram tvProgram : listTVProgram){
					List<ChatRoom> list = mapChatRoom.get(tvProgram.getId());
					tvProgram.replaceAllChatRoom(list);
				}
				
				notifyTVProgramChatRoomChanged(listTVProgram,true);
			}
		}
	}
	
	private void notifyTVProgramStatisticChatMemberCountObserver(Object param,int nCount,boolean bSuccess){
		
		// One-shot: the entry is removed before observers run, so a later result with the same
		// key, or one with no stored statistic, notifies no one.
		TVProgramStatistic st = mMapParamsToTVProgramStatistic.get(param);
		if(st != null){
			
			mMapParamsToTVProgramStatistic.remove(param);
			for(TVProgramStatisticChatMemberCountObserver o : mListTVProgramStatisticChatMemberCountObserver){
				
				o.onChatMemberCountChanged(st.getTVTypeId(),st.getTVColumnId(), nCount, bSuccess);
			}
		}
	}
	
	void notifyTVProgramChatRoomChanged(List<TVProgram> listTVProgram,boolean bSuccess){
		
		for(TVProgramChatRoomObserver o : mListTVProgramChatRoomObserver){
			
			o.onChatRoomChanged(listTVProgram, bSuccess);
		}
	}
	
	private void notifyChatRoomEntered(String strRoomId,boolean bSuccess,boolean bFull){
		
		if(bSuccess){
			// A successful join into a room the cache does not know yet adds that room to its
			// program, counted as one member at the default maximum, so later lookups such as
			// getCurrentEnterChatRoom find it; if the program itself is not cached, nothing is
			// added.
			ChatRoom chatRoom = findChatRoomById(strRoomId);
			if(chatRoom == null){
				
				int nId = parseTVProgramId(strRoomId);
				TVProgram tvProgram = findTVProgramById(nId);
				if(tvProgram != null){
					chatRoom = new ChatRoom(strRoomId);
					chatRoom.setMaxMemberCount(ChatRoom.MEMBER_MAX_DEFAULT);
					chatRoom.setMemberCount(1);
					tvProgram.addChatRoom(chatRoom);
				}
			}
		}
		
		// Listeners are called over a copy, so one may add or remove enter listeners from inside
		// onEntered without disturbing the loop.
		List<OnEnterChatRoomListener> listTemp = new ArrayList<TVProgramManager.OnEnterChatRoomListener>();
		listTemp.addAll(mListOnEnterChatRoomListener);
		
		for(OnEnterChatRoomListener l : listTemp){
			
			l.onEntered(bSuccess, bFull);
		}
		listTemp.clear();
	}
	
	void notifyChatRoomReEntered(String strRoomId,boolean bSuccess,boolean bFull){
		
		// This loop and the leave loop run over the live lists, so a listener must not register or
		// unregister listeners of the same kind inside its callback.
		for(OnReEnterChatRoomListener l : mListOnReEnterChatRoomListener){
			
			l.onReEntered(bSuccess, bFull);
		}
	}
	
	void notifyChatRoomLeaved(){
		
		for(OnLeaveChatRoomListener l : mListOnLeaveChatRoomListener){
			
			l.onLeaved();
		}
	}
	
	private OnSparkTaskListener mOnSparkTaskListener = new OnSparkTaskListener() {
		
		@SuppressWarnings("unchecked")
		@Override
		public void onTaskFinished(SparkTask sparkTask) {

			// Every task this manager attached its listener to comes back here and is routed by
			// its concrete type; any other task type is ignored.
			if(sparkTask instanceof GetRoomInfoTask){
				
				GetRoomInfoTask getRoomInfoTask = (GetRoomInfoTask) sparkTask;
				updateTVProgramWithChatRoom((List<TVProgram>) getRoomInfoTask.mParams, 
						getRoomInfoTask.mListChatRoom);
			}else if(sparkTask instanceof GetChatMemberCountTask){
				
				GetChatMemberCountTask getChatMemberCountTask = (GetChatMemberCountTask) sparkTask;
				notifyTVProgramStatisticChatMemberCountObserver(getChatMemberCountTask.mParams, 
						getChatMemberCountTask.mMemberCount, getChatMemberCountTask.mSuccess);
			}else if(sparkTask instanceof JoinRoomTask){
				
				JoinRoomTask joinRoomTask = (JoinRoomTask) sparkTask;
				// For join tasks mParams is read as the room id. The current program id and the
				// application's join state are updated before the enter listeners run, so the
				// listeners already see the new room.
				String strRoomId = (String) joinRoomTask.mParams;
				if(joinRoomTask.mSuccess){
					
					mTVProgramIdCurrentEnter = parseTVProgramId(strRoomId);
					mApplication.processJoinRoomSuccess(strRoomId);
				}
				notifyChatRoomEntered(strRoomId,joinRoomTask.mSuccess,joinRoomTask.mFull);
			}else if(sparkTask instanceof GetTopicRoomTask){
				
				GetTopicRoomTask getTopicRoomTask = (GetTopicRoomTask) sparkTask;
				
				// A successful fetch replaces the whole cache, including topic rooms created
				// earlier; a failure keeps the old cache and shows a network toast.
				if(sparkTask.mSuccess){
					
					mListCacheTopicChatRoom = getTopicRoomTask.mListTopicRoom;
				}else{
					
					ToastManager.show(mApplication,R.string.prompt_network_unavailable);
				}
				if(mOnTopicChatRoomListener != null){
					
					mOnTopicChatRoomListener.onTopicChatRoomRequested(getTopicRoomTask.mListTopicRoom, 
							sparkTask.mSuccess);
					mOnTopicChatRoomListener = null;
				}
			}else if(sparkTask instanceof CreateTopicRoomTask){
				
				CreateTopicRoomTask createTopicRoomTask = (CreateTopicRoomTask) sparkTask;
				TopicChatRoom topicChatRoom = createTopicRoomTask.mTopicChatRoom;
				
				// A created room is appended to the cache, which is started empty if no topic
				// fetch has succeeded yet, and a failure shows the create-failed toast. The
				// listener still runs either way and is then cleared, receiving null as the room
				// id when no room came back.
				if(sparkTask.mSuccess){
					if(topicChatRoom != null){
						if(mListCacheTopicChatRoom == null){
							mListCacheTopicChatRoom = new ArrayList<TopicChatRoom>();
						}
						mListCacheTopicChatRoom.add(topicChatRoom);
					}
				}else{
					
					ToastManager.show(mApplication,R.string.prompt_createTopicroom_fail);
				}
				
				if(mOnCreateTopicChatRoomListener != null){
					
					mOnCreateTopicChatRoomListener.onTopicChatRoomCreated((String)sparkTask.mParams, 
							createTopicRoomTask.mName, topicChatRoom == null ? null : topicChatRoom.getRoomId(), 
							sparkTask.mSuccess);
					mOnCreateTopicChatRoomListener = null;
				}
			}
		}
	};
}
