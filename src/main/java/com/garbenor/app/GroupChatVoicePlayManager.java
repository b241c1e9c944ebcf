/*
 * Keeps the voice messages of one open group or discussion chat downloading and playing one after
 * another. Incoming voice messages are recorded in a ChatContentPlayControl and downloaded one at
 * a time. Each finished download is queued on the VoicePlayManager play list named after the chat
 * id, and each finished playback queues the next downloaded message and starts the next pending
 * download, so the two advance as a chain. open must come before the other methods; saveScene and
 * loadScene detach and reattach the playback callbacks, and the manual methods redirect the chain
 * when the user acts.
 */
package com.garbenor.app;

import com.garbenor.app.VoicePlayManager.OnVoicePlayListener;
import com.garbenor.app.chatcontent.ChatContent;
import com.garbenor.app.chatcontent.ChatContentManager;
import com.garbenor.app.chatcontent.ChatContentManager.OnChatContentListener;
import com.garbenor.app.chatcontent.ChatContentManager.OnVoiceDownloadListener;
import com.garbenor.app.utils.ChatContentPlayControl;

/**
 * 功能：群聊连续播放语音管理类
 * 说明：有新的语音聊天消息，自动下载、播放，进、出群聊界面有相应的保存、加载场景
 */
public class GroupChatVoicePlayManager {
	public static interface OnVoiceAutoDownloadListener{
		public void onDownloaded(String strMessageId,boolean bSuccess);
	}
	
	private static GroupChatVoicePlayManager sInstance;
	public static GroupChatVoicePlayManager getInstance(){
		if (sInstance == null) {
			sInstance = new GroupChatVoicePlayManager();
		}
		return sInstance;
	}
	
	private boolean mOpened = false,mPaused = false;
	private ChatContentPlayControl mChatContentPlayControl;
	
	private ChatContentManager mChatContentManager;
	private VoicePlayManager mVoicePlayManager;
	
	private String mPlayListName;
	
	/**
	 * mMessageIdDownload is the message the download listener is attached to, kept so the listener
	 * can be detached later. mMessageIdStoped is the last message reported stopped, and
	 * mMessageIdDownloadManaual is the last message the user downloaded by hand.
	 */
	private String mMessageIdDownload,mMessageIdStoped,mMessageIdDownloadManaual;
	/**
	 * Allows one download at a time. It is set when a download starts and cleared after a failed
	 * download, after each playback and in loadScene; processDownloadVoice does nothing while it
	 * is set.
	 */
	private boolean mIsDownloading;
	private boolean mPlayAuto;
	
	private OnVoiceAutoDownloadListener mOnVoiceAutoDownloadListener;
	
	// 处理语音下载
	private OnVoiceDownloadListener mOnVoiceDownloadListener = new OnVoiceDownloadListener() {
		@Override
		public void onDownloaded(String strMessageId, boolean bSuccess) {
			if (mOnVoiceAutoDownloadListener != null) {
				mOnVoiceAutoDownloadListener.onDownloaded(strMessageId, bSuccess);
			}
			if (bSuccess) {
				ChatContent chatContent = mChatContentPlayControl.getChatContent(strMessageId);
				if (chatContent != null) {	
					// Forced play applies only with auto play off, and only to the message the
					// user downloaded by hand. In auto mode it is always false.
					boolean bForcePlay = !mPlayAuto && strMessageId.equals(mMessageIdDownloadManaual);
					mVoicePlayManager.addToPlayList(mPlayListName, chatContent,bForcePlay);
				}
			}else {
				// A failed download clears the guard and moves on to the next not-downloaded
				// message after the failed one, so one failure does not stop the chain.
				mIsDownloading = false;
				ChatContent chatContentTemp = mChatContentPlayControl.getNextNotDownloadedChatContent(strMessageId);
				if (chatContentTemp != null) {
					processDownloadVoice(chatContentTemp);
				}
			}
		}
	};
	
	//监听所有来自群、讨论组的聊天消息
	private OnChatContentListener mOnMultiChatContentListener = new OnChatContentListener() {
		@Override
		public void processChatContent(ChatContent chatContent) {
			// 2为语音消息
			if (chatContent.getMessageType() == ChatContentManager.CHATCONTENT_RECORD) {
				mChatContentPlayControl.addVoiceChatContent(chatContent);
				// Own messages are recorded for ordering but never downloaded.
				if (!chatContent.isFromSelf()) {
					processDownloadVoice(chatContent);
				}
			}
		}
	};
		
	// 监听播放状态，播放完毕，添加下一条
	private OnVoicePlayListener mOnVoicePlayListener = new OnVoicePlayListener() {
		@Override
		public void onPlayed(String strMessageId, boolean bSuccess) {
			// Example: voices A and B arrive. A starts downloading, and B is only recorded because
			// the guard is set. A finishes downloading and is played; here the next downloaded
			// message after A, if any, is queued, then the guard is cleared and B's download
			// starts.
			ChatContent chatContentNext = mChatContentPlayControl.getNextDownloadedChatContent(strMessageId);
			if (chatContentNext != null) {
				mVoicePlayManager.addToPlayList(mPlayListName, chatContentNext);
			}
			mIsDownloading = false;
			chatContentNext = mChatContentPlayControl.getNextNotDownloadedChatContent(strMessageId);
			if (chatContentNext != null) {
				processDownloadVoice(chatContentNext);
			}
		}
		@Override
		public void onError(String strMessageId) {
		}
		@Override
		public void onCompletioned(String strMessageId) {
		}
		@Override
		public void onStoped(String strMessageId) {
			// Kept so processPlayVoiceManualed can recognise the user replaying the message that
			// was just stopped.
			mMessageIdStoped = strMessageId;
		}
	};
	
	private GroupChatVoicePlayManager(){
		mChatContentManager = ChatContentManager.getInstance();
		mVoicePlayManager = VoicePlayManager.getInstance();
	}
	
	/**
	 * 功能：打开
	 * 参数：strChatId-群id
	 * 返回：无
	 */
	void open(String strChatId){
		// Repeated calls while open are ignored; to switch chats, close first.
		if (!mOpened) {
			mChatContentPlayControl = new ChatContentPlayControl();
			mChatContentPlayControl.onCreate(strChatId);
			// The chat id serves as the play-list name and as the key of the chat-content
			// listener; close reuses it to unregister.
			mPlayListName = strChatId;
			
			mChatContentManager.addOnChatContentListener(strChatId,mOnMultiChatContentListener);
			mVoicePlayManager.addOnVoicePlayListener(mOnVoicePlayListener);
			mVoicePlayManager.createPlayList(mPlayListName);
			
			mOpened = true;
			mPaused = false;
			mIsDownloading = false;
		}
	}
	
	/**
	 * 功能：关闭
	 * 参数：无
	 * 返回：无
	 */
	void close(){
		if (mOpened) {
			mChatContentManager.removeOnChatContentListener(mPlayListName,mOnMultiChatContentListener);
			
			mVoicePlayManager.removeOnVoicePlayListener(mOnVoicePlayListener);
			mVoicePlayManager.destoryPlayList(mPlayListName);
			mVoicePlayManager.stop();
			
			mChatContentPlayControl.onDestroy();
			
			mOpened = false;
		}	
	}
	
	/**
	 * 功能：设置是否自动播放
	 * 参数：bAuto-是否自动
	 * 返回：无
	 */
	public void setPlayAuto(boolean bAuto){
		mPlayAuto = bAuto;
		// Turning auto play off also stops whatever is playing.
		if (!mPlayAuto) {
			mVoicePlayManager.stop();
		}
		mVoicePlayManager.setPlayAuto(mPlayAuto);
	}
	/**
	 * 功能：是否自动播放
	 * 参数：无
	 * 返回：是否自动播放
	 */
	public boolean isPlayAuto(){
		return mPlayAuto;
	}
	/**
	 * 功能：是否已经打开
	 * 参数：无
	 * 返回：是否已经打开
	 */
	public boolean isOpen(){
		return mOpened;
	}
	/**
	 * 功能：是否暂停
	 * 参数：无
	 * 返回：是否暂停
	 * 说明：保存场景时，会自动暂停
	 */
	public boolean isPaused(){
		return mPaused;
	}

	/**
	 * 功能：设置语音自动下载的监听器
	 * 参数：listener-监听器
	 * 返回：无
	 */
	public void setOnVoiceAutoDownloadListener(
			OnVoiceAutoDownloadListener listener) {
		mOnVoiceAutoDownloadListener = listener;
	}
	
	/**
	 * 功能：用户手动点击播放语音消息后，的逻辑处理
	 * 参数：chatContent-手动点击的那条消息
	 * 返回：无
	 */
	public void processPlayVoiceManualed(ChatContent chatContent){
		// Clearing the list and detaching the listener from the download in flight means that
		// download's completion queues nothing over the user's choice.
		mVoicePlayManager.clearPlayList(mPlayListName);
		mChatContentManager.removeOnVoiceDownloadListener(mMessageIdDownload, mOnVoiceDownloadListener);
		if (chatContent.getMessageId().equals(mMessageIdStoped)) {
			//如果是先暂停，再播放，暂停的那条消息是现在播放消息的上一条,需要把上一条消息再放进去播放。
			ChatContent chatContentDownloaded = mChatContentPlayControl.getNextDownloadedChatContent(mMessageIdStoped);
			if (chatContentDownloaded != null) {
				mVoicePlayManager.addToPlayList(mPlayListName, chatContentDownloaded);
			}
		}
	}
	
	/**
	 * 功能：用户手动下载语音消息后，的逻辑处理
	 * 参数：chatContent-手动下载的那条消息
	 * 返回：无
	 */
	public void processDownloadVoiceManualed(ChatContent chatContent){
		// Only moves the download listener to this message and resets playback; the download
		// itself is not requested here.
		mMessageIdDownloadManaual = chatContent.getMessageId();
		mChatContentManager.removeOnVoiceDownloadListener(mMessageIdDownload, mOnVoiceDownloadListener);
		mMessageIdDownload = mMessageIdDownloadManaual;
		mVoicePlayManager.stop();
		mVoicePlayManager.clearPlayList(mPlayListName);
		mChatContentManager.addOnVoiceDownloadListener(chatContent.getMessageId(), mOnVoiceDownloadListener);
	}
	
	/**
	 * 功能：保存场景
	 * 参数：无
	 * 返回：无
	 */
	public void saveScene(){
		mVoicePlayManager.savePlayListState(mPlayListName);
		// With the playback listener removed, finished playbacks stop chaining while the screen is
		// away. The download listener stays attached.
		mVoicePlayManager.removeOnVoicePlayListener(mOnVoicePlayListener);
		mPaused = true;
	}
	
	/**
	 * 功能：加载场景
	 * 参数：无
	 * 返回：无
	 */
	public void loadScene(){
		mVoicePlayManager.resetPlayList(mPlayListName);
		
		//最近一条未播放的语音已下载则加入播放列表，否则先下载
		ChatContent chatContent = mChatContentPlayControl.getRecentlyNotPlayedChatContent();
		if (chatContent != null) {
			if (mChatContentManager.isVoiceExists(chatContent.getMessageId())) {
				mVoicePlayManager.addToPlayList(mPlayListName, chatContent);
			}else {
				// Cleared first so this download starts even if one was marked in progress when
				// the scene was saved.
				mIsDownloading = false;
				processDownloadVoice(chatContent);
			}
		}
		
		mVoicePlayManager.loadPlayListState(mPlayListName);
	
		mVoicePlayManager.addOnVoicePlayListener(mOnVoicePlayListener);
		mPaused = false;
	}
	
	// 处理语音自动下载
	private void processDownloadVoice(ChatContent chatContent){
		if (!mIsDownloading) {
			mIsDownloading = true; 
			// The listener is attached before the request so it is in place for the result. The id
			// is recorded so later calls can detach it.
			mChatContentManager.addOnVoiceDownloadListener(chatContent.getMessageId(), mOnVoiceDownloadListener);
			mChatContentManager.requestDownloadVoice(chatContent);
			mMessageIdDownload = chatContent.getMessageId();
		}
	}
}
