/*
 * Plays chat voice messages through one MediaPlayer, plus short send, receive and completion
 * sounds from a SoundPool and a notification ringtone with vibration. Named play lists queue
 * ChatContent items, and one list is held; while auto play is on, completion, errors, resume and
 * additions to the held list pull its head item and request it. A play request stores the message
 * id in an atomic reference, and a background task prepares the player from that message's saved
 * voice file; the result callback starts playback only if the id is still the latest request.
 * Audio focus is requested when the first list is created and abandoned when the last is
 * destroyed, with focus loss pausing and gain resuming. open must run before playback, since it
 * creates the player and sound pool, and close releases them and drops the singleton.
 */
package com.garbenor.app;

import android.app.Service;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Vibrator;

import com.garbenor.activity.R;
import com.garbenor.app.chatcontent.ChatContent;
import com.garbenor.app.chatcontent.ChatContentManager;
import com.garbenor.download.DownloadObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class VoicePlayManager implements Openable{

	/**
	 * Minimum gap in milliseconds between receive sounds, between notification ringtones and
	 * between vibrations; a second message 800 ms after the first plays no receive sound.
	 */
	private static final int INTERVAL_NOTIFY = 1000;
	
	/**
	 * Created lazily; close sets it back to null, so the next getInstance builds a new manager
	 * that needs open again.
	 */
	private static VoicePlayManager sInstance;
	
	private Vibrator mVibrator;
	private AudioManager mAudioManager;
	private ChatApplication mApplication;
	private ConfigManager mConfigManager;
	private SoundPool mSoundPool;
	private MediaPlayer mMediaPlayer;
	private Ringtone mRingtoneNotification;
	private List<OnVoicePlayListener> mListOnVoicePlayListener;
	/**
	 * Latest requested message id, read by the prepare task both before preparing and when its
	 * result arrives, so a newer request replaces one still in flight.
	 */
	private AtomicReference<String> mAtomicMessageIdRequestPlay;
	/**
	 * Id of the message the player was started for; null after stop, completion, error, a failed
	 * prepare or close.
	 */
	private String mMessageIdPlaying;
	private long mPlayTimeLastNotify;
	private long mVibrateTimeLast;
	private long mVibratorContinueTime;
	private Handler mHandlerDelayRequest;
	private long mPlayTimeLastReceived;
	private boolean mPlayAuto;
	/**
	 * Set by pause and cleared by resume; while set, receive sounds are muted and the held list
	 * does not advance.
	 */
	private boolean mPauseByExternal;
	/**
	 * Records whether pause really paused the player, so resume knows whether to restart it or
	 * advance the list instead.
	 */
	private boolean mHasPause;
	private int mSourceIdReceiveMessage;
	private int mSourceIdSendMessage;
	private int mSourceIdPlayCompletioned;
	private HashMap<String, PlayList> mMapNameToPlayList;
	/**
	 * Name of the list that auto play draws from; null or an unknown name means nothing advances
	 * automatically.
	 */
	private String mPlayListNameHold;
	
	private OnAudioFocusChangeListener mOnAudioFocusChangeListenerCallback;
	
	/**
	 * Submits the prepare task again when a finished prepare turns out to be for an outdated id.
	 */
	private Runnable mRunnableDelayRequest = new Runnable() {
		
		@Override
		public void run() {
			mApplication.request(mMediaPlayerPrepareTask);
		}
	};
	
	private OnCompletionListener mOnCompletionListener = new OnCompletionListener() {
		
		@Override
		public void onCompletion(MediaPlayer mp) {
			for(OnVoicePlayListener listener:mListOnVoicePlayListener){
				listener.onCompletioned(mMessageIdPlaying);
			}
			mMessageIdPlaying = null;
			// The play state is not checked here because the player has just finished, so the next
			// item starts right away.
			processPlayList(false);
			requestPlaySimpleSound();
		}
	};
	
	private OnInfoListener mOnInfoListener = new OnInfoListener() {
		
		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			return false;
		}
	};
	private OnErrorListener mOnErrorListener = new OnErrorListener() {
		
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			for(OnVoicePlayListener listener:mListOnVoicePlayListener){
				listener.onError(mMessageIdPlaying);
			}
			mMessageIdPlaying = null;
			processPlayList(true);
			// handled: the player must not also report completion, which would advance the list again
			return true;
		}
	};
	
	private OnAudioFocusChangeListener mOnAudioFocusChangeListener = new OnAudioFocusChangeListener() {
		
		@Override
		public void onAudioFocusChange(int focusChange) {
			// Only full and transient loss pause and only gain resumes; any other focus change
			// just reaches the forwarded callback.
			switch(focusChange){
			case AudioManager.AUDIOFOCUS_LOSS:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				pause();
				break;
			case AudioManager.AUDIOFOCUS_GAIN:
				resume();
				break;
			}
			if(mOnAudioFocusChangeListenerCallback != null){
				mOnAudioFocusChangeListenerCallback.onAudioFocusChange(focusChange);
			}
		}
	};
	
	public static VoicePlayManager getInstance(){
		if(sInstance == null){
			sInstance = new VoicePlayManager();
		}
		return sInstance;
	}
	
	public void setOnAudioFocusChangeListener(OnAudioFocusChangeListener l){
		mOnAudioFocusChangeListenerCallback = l;
	}
	
	public interface OnVoicePlayListener{
		public void onPlayed(String strMessageId,boolean bSuccess);
		public void onStoped(String strMessageId);
		public void onCompletioned(String strMessageId);
		public void onError(String strMessageId);
	}
	
	private VoicePlayManager(){
		mApplication = ChatApplication.getInstance();
		mMapNameToPlayList = new HashMap<String, VoicePlayManager.PlayList>();
		mAtomicMessageIdRequestPlay = new AtomicReference<String>(null);
		mListOnVoicePlayListener = new LinkedList<VoicePlayManager.OnVoicePlayListener>();
		mMediaPlayerPrepareTask = new MediaPlayerPrepareTask();
		mHandlerDelayRequest = new Handler();
		mPlayAuto = true;
		mAudioManager = (AudioManager)mApplication.getSystemService(Service.AUDIO_SERVICE);
		mRingtoneNotification = RingtoneManager.getRingtone(mApplication, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		mVibrator = (Vibrator)mApplication.getSystemService(Service.VIBRATOR_SERVICE);
		// Length in milliseconds of a notification vibration; requestVibrate uses a shorter 50 ms
		// buzz.
		mVibratorContinueTime = 200;
		mConfigManager = ConfigManager.getInstance();
	}
	
	public void addOnVoicePlayListener(OnVoicePlayListener l){
		mListOnVoicePlayListener.add(l);
	}
	
	public void removeOnVoicePlayListener(OnVoicePlayListener l){
		mListOnVoicePlayListener.remove(l);
	}
	
	/**
	 * Each load returns a sound id for play to use later. The pool allows up to 10 streams at once
	 * on the music stream.
	 */
	@Override
	public void open(ChatApplication application) {
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setLooping(false);
		mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
		mMediaPlayer.setOnErrorListener(mOnErrorListener);
		mMediaPlayer.setOnInfoListener(mOnInfoListener);
		mSoundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
		mSourceIdReceiveMessage = mSoundPool.load(mApplication, R.raw.message_receive, 1);
		mSourceIdSendMessage = mSoundPool.load(mApplication, R.raw.message_send, 1);
		mSourceIdPlayCompletioned = mSoundPool.load(mApplication, R.raw.play_completioned, 1);
	}

	@Override
	public void close() {
		if(mMediaPlayer.isPlaying()){
			mMediaPlayer.stop();
		}
		mMediaPlayer.release();
		mHandlerDelayRequest.removeCallbacks(mRunnableDelayRequest);
		mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener);
		mMapNameToPlayList.clear();
		mPlayListNameHold = null;
		mMessageIdPlaying = null;
		mSoundPool.release();
		sInstance = null;
	}
	
	public void requestPlayReceiveSound(){
		if(mPauseByExternal){
			return;
		}
		long lTimeNow = System.currentTimeMillis();
		// Playback is left at full volume, no loop and normal rate. The timestamp moves only when
		// a sound actually plays.
		if(lTimeNow - mPlayTimeLastReceived > INTERVAL_NOTIFY){
			mSoundPool.play(mSourceIdReceiveMessage, 1, 1, 0, 0, 1);
			mPlayTimeLastReceived = lTimeNow;
		}
	}
	
	public void requestPlaySendSound(){
		mSoundPool.play(mSourceIdSendMessage, 1, 1, 0, 0, 1);
	}
	
	public void requestPlaySimpleSound(){
		mSoundPool.play(mSourceIdPlayCompletioned, 1, 1, 0, 0, 1);
	}
	
	public void requestPlayNotificationSound(){
		long lNowTime = System.currentTimeMillis();
		if(mConfigManager.getConfig().isSoundNotification()){
			if(mRingtoneNotification != null){
				if(!mRingtoneNotification.isPlaying() && lNowTime - mPlayTimeLastNotify > INTERVAL_NOTIFY){
					mRingtoneNotification.play();
				}
				// This timestamp moves even when the ringtone was skipped, so notifications every
				// 900 ms keep it silent after the first one.
				mPlayTimeLastNotify = lNowTime;
			}
		}
		if(mConfigManager.getConfig().isVibrateNotification()){
			// Unlike the ringtone, the vibration timestamp moves only when it vibrates, so it
			// repeats about once a second in a steady stream.
			if(lNowTime - mVibrateTimeLast > INTERVAL_NOTIFY){
				mVibrator.vibrate(mVibratorContinueTime);
				mVibrateTimeLast = lNowTime;
			}
		}
	}
	
	public void requestVibrate(){
		mVibrator.vibrate(50);
	}
	
	public boolean isPlaying(String strMessageId){
		// Needs both real playback and a matching id, so a paused message reports false.
		return mMediaPlayer.isPlaying() && strMessageId.equals(mMessageIdPlaying); 
	}
	
	public boolean hasPlaying(){
		return mMessageIdPlaying != null;
	}
	
	public String getPlayingMessageId(){
		return mMessageIdPlaying;
	}
	
	public void setPlayAuto(boolean bAuto){
		if(mPlayAuto != bAuto){
			mPlayAuto = bAuto;
			// Turning auto play back on starts the held list's head at once if the player is idle.
			if(mPlayAuto){
				processPlayList(true);
			}
		}
	}
	
	public void createPlayList(String strName){
		// Focus is requested only for the first list. Any new list becomes the held one, and
		// reusing a name replaces the old list.
		if(mMapNameToPlayList.size() == 0){
			mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		}
		PlayList playList = new PlayList(strName);
		mMapNameToPlayList.put(strName, playList);
		
		mPlayListNameHold = strName;
	}
	
	public void destoryPlayList(String strName){
		mMapNameToPlayList.remove(strName);
		// The hold name is not cleared here; if the held list is gone, the lookup returns null and
		// auto play does nothing.
		if(mMapNameToPlayList.size() == 0){
			mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener);
		}
	}
	
	public void resetPlayList(String strName){
		PlayList playList = mMapNameToPlayList.get(strName);
		if(playList != null){
			playList.reset();
		}
	}
	
	public void savePlayListState(String strName){
		PlayList playList = mMapNameToPlayList.get(strName);
		if(playList != null){
			// Saves the position of whatever is playing and stops it; if idle, saves 0 so
			// loadPlayListState takes the next item. Releases the hold if this list held it.
			if(mMediaPlayer.isPlaying()){
				playList.mPlayPositionSave = mMediaPlayer.getCurrentPosition();
				doStopPlay();
			}else{
				playList.mPlayPositionSave = 0;
			}
			if(playList.mName.equals(mPlayListNameHold)){
				mPlayListNameHold = null;
			}
		}
	}
	
	public void loadPlayListState(String strName){
		PlayList playList = mMapNameToPlayList.get(strName);
		if(playList != null){
			// A saved position replays the list's last polled item from that point. If the list is
			// empty, the poll gives null and requestPlay does nothing.
			if(playList.mPlayPositionSave > 0){
				requestPlay(playList.mLastPlay, playList.mPlayPositionSave);
				playList.mPlayPositionSave = 0;
			}else{
				ChatContent chatContent = playList.pollHeadItem();
				requestPlay(chatContent);
			}
			mPlayListNameHold = strName;
		}
	}
	
	public void switchPlayList(String strName){
		PlayList playList = mMapNameToPlayList.get(strName);
		if(playList != null){
			mPlayListNameHold = strName;
		}
	}
	
	public void addToPlayList(String strName,ChatContent chatContent){
		this.addToPlayList(strName, chatContent, false);
	}
	
	public void addToPlayList(String strName,ChatContent chatContent,boolean bForcePlay){
		PlayList playList = mMapNameToPlayList.get(strName);
		if(playList != null){
			playList.addItem(chatContent);
			// Force play polls the head, which after sorting may not be the item just added.
			if(bForcePlay){
				requestPlay(playList.pollHeadItem());
			}else{
				if(strName.equals(mPlayListNameHold)){
					processPlayList(true);
				}
			}
		}
	}
	
	public void clearPlayList(String strName){
		PlayList playList = mMapNameToPlayList.get(strName);
		if(playList != null){
			playList.clear();
		}
	}
	
	public void requestPlay(ChatContent chatContent){
		this.requestPlay(chatContent, 0);
	}

	private void requestPlay(ChatContent chatContent,int nPosition){
		if(chatContent != null){
			// Asking for the message already playing acts as a toggle and only stops it.
			if(chatContent.getMessageId().equals(mMessageIdPlaying)){
				doStopPlay();
			}else{
				if(chatContent.isFromSelf() == false){
					chatContent.setPlayed(true);
				}
				// The id is set before stopping so the task and any prepare in flight see the new
				// request. The task object is shared, so a later request overwrites the position.
				mAtomicMessageIdRequestPlay.set(chatContent.getMessageId());
				doStopPlay();
				mMediaPlayerPrepareTask.mPlayPosition = nPosition;
				mApplication.request(mMediaPlayerPrepareTask);
			}
		}
	}
	
	public void stop(){
		doStopPlay();
	}
	
	public synchronized void pause(){
		mPauseByExternal = true;
		if(mMediaPlayer.isPlaying()){
			mHasPause = true;
			// A player that is not playing is left alone, and mHasPause stays false.
			mMediaPlayer.pause();
		}
	}
	
	public synchronized void resume(){
		if(mPauseByExternal){
			mPauseByExternal = false;
			if(mHasPause){
				mMediaPlayer.start();
				mHasPause = false;
			}else{
				// Nothing was paused, for example because focus was lost while idle, so the held
				// list gets the chance to start its next item.
				processPlayList(true);
			}
		}
	}
	
	private void doStopPlay(){
		// Listeners hear onStoped and the id is cleared only when the player is actually playing.
		// A paused player is not stopped here.
		if(mMediaPlayer.isPlaying()){
			mMediaPlayer.stop();
			for(OnVoicePlayListener listener:mListOnVoicePlayListener){
				listener.onStoped(mMessageIdPlaying);
			}
			mMessageIdPlaying = null;
		}
	}
	
	private void processPlayList(boolean bCheckPlayState){
		if(mPlayAuto){
			PlayList playList = mMapNameToPlayList.get(mPlayListNameHold);
			if(playList != null){
				// With bCheckPlayState true, nothing new starts over current playback; false skips
				// that check for callers that know the player is done.
				if(mPauseByExternal == false && (bCheckPlayState == false || !mMediaPlayer.isPlaying())){
					ChatContent chatContent = playList.pollHeadItem();
					if(chatContent != null){
						requestPlay(chatContent);
					}
				}
			}
		}
	}
	
	private MediaPlayerPrepareTask mMediaPlayerPrepareTask;
	private class MediaPlayerPrepareTask extends DownloadObject{

		private String mMessageIdPrepareActure; 
		
		private int mPlayPosition;
		
		@Override
		public Object downloadInBackground() {
			boolean bSuccess = false;
			// The id is read once, so a request made during prepare is caught later by the
			// comparison in onDownloaded.
			mMessageIdPrepareActure = mAtomicMessageIdRequestPlay.get();
			try {
				mMediaPlayer.reset();
				mMediaPlayer.setDataSource(ChatContentManager.getInstance().
						getVoiceSavePath(mMessageIdPrepareActure));
				mMediaPlayer.prepare();
				bSuccess = true;
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return bSuccess;
		}

		@Override
		public void onDownloaded(Object result) {
			boolean bSuccess = ((Boolean)result).booleanValue();
			boolean bPrepareCorrect = false;
			// If the ids differ, the prepared audio is discarded; neither listeners nor the
			// playing id are touched for it.
			if(mMessageIdPrepareActure.equals(mAtomicMessageIdRequestPlay.get())){
				bPrepareCorrect = true;
			}
			if(bPrepareCorrect){
				if(bSuccess){
					// Position 0 plays from the start without a seek; a value saved by
					// savePlayListState resumes there.
					if(mPlayPosition != 0){
						mMediaPlayer.seekTo(mPlayPosition);
					}
					mMessageIdPlaying = mMessageIdPrepareActure;
					mMediaPlayer.start();
					for(OnVoicePlayListener listener:mListOnVoicePlayListener){
						listener.onPlayed(mMessageIdPlaying,true);
					}
				}else{
					for(OnVoicePlayListener listener:mListOnVoicePlayListener){
						listener.onPlayed(mMessageIdPrepareActure,false);
					}
					mMessageIdPlaying = null;
				}
			}else{
				// a newer play request arrived while preparing; prepare again for it
				mHandlerDelayRequest.post(mRunnableDelayRequest);
			}
		}
	}
	
	private class PlayList{
		String mName;
		ChatContent mLastPlay;
		List<ChatContent> mListItem;
		int mPlayPositionSave;
		
		public PlayList(String strName){
			mName = strName;
			mListItem = new LinkedList<ChatContent>();
		}
		
		public ChatContent pollHeadItem(){
			ChatContent chatContent;
			if(mListItem.size() > 0){
				chatContent = mListItem.get(0);
				mListItem.remove(0);
				// The item taken is kept as mLastPlay so loadPlayListState can replay it from a
				// saved position.
				mLastPlay = chatContent;
			}else{
				chatContent = null;
			}
			return chatContent;
		}
		
		// keeps items ordered by message id and skips duplicates
		public void addItem(ChatContent chatContent){
			if(mListItem.size() == 0){
				mListItem.add(chatContent);
			}else{
				int nIndex = 0;
				for(ChatContent chatContentItem:mListItem){
					// Ids compare as strings, so the order is lexicographic, for example "m10"
					// before "m9". Adding "a5" to ["a3","a7"] passes "a3" at index 0 and is
					// inserted at index 1 before "a7".
					int nResult = chatContent.getMessageId().compareTo(chatContentItem.getMessageId());
					if(nResult < 0){
						mListItem.add(nIndex, chatContent);
						return;
					}else if(nResult == 0){
						return;
					}
					nIndex++;
				}
				mListItem.add(chatContent);
			}
		}

		/**
		 * Unlike clear, this also forgets the last played item and the saved position.
		 */
		public void reset() {
			mListItem.clear();
			mLastPlay = null;
			mPlayPositionSave = 0;
		}
		
		public void clear(){
			mListItem.clear();
		}
	}
}
