/*
 * Records microphone audio to the cache path as raw AMR-NB with MediaRecorder, setting it up on a
 * worker HandlerThread and reporting back through a Handler on the thread that built this object.
 * requestRecord posts WHAT_RECORD, and the worker's result message triggers the listener
 * callbacks, pauses playback and arms a max-time timer. stopRecord, audio focus loss and that
 * timer each end the recording through doStopAndRelease. open must run before requestRecord
 * because it creates the worker, and open and close are counted so that only the last close tears
 * down.
 */
package com.garbenor.app.mediarecord;

import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.garbenor.app.VoicePlayManager;

import java.util.concurrent.atomic.AtomicLong;

public class MediaRecordManagerImpl extends MediaRecordManager {

	private static final String TAG = "MediaRecordManagerImpl ";

	private static final int WHAT_RECORD = 1;
	private static final int WHAT_STOP = 2;

	private MediaRecorder mMediaRecorder;
	private MediaRecordDoingHandler mMediaRecordDoingHandler;

	/**
	 * Fires TIME_RECORD_MAX + 200 ms after a successful start, releasing the recorder right here
	 * and resuming playback before it reports onStoped.
	 */
	private Runnable mRunnableExceedMaxTime = new Runnable() {

		@Override
		public void run() {
			mStoped = true;
			mStarted = false;
			if (mOnMediaRecordListener != null) {
				mOnMediaRecordListener.onExceedMaxTime();
			}
			doStopAndRelease(false);
			mVoicePlayManager.resume();
			if (mOnMediaRecordListener != null) {
				mOnMediaRecordListener.onStoped();
			}
		}
	};

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == WHAT_STOP) {
				doStopAndRelease(false);
				if (mOnMediaRecordListener != null) {
					mOnMediaRecordListener.onStoped();
				}
				return;
			}

			boolean success = msg.arg1 == 1;
			// Set when stopRecord ran while the worker was still starting. The new recorder,
			// started or not, is released here and no onStarted is sent.
			if (mStoped) {
				doStopAndRelease(false);
			} else {
				if (success) {
					mVoicePlayManager.pause();
					mVoicePlayManager.requestPlaySimpleSound();
					mVoicePlayManager.requestVibrate();
					mStarted = true;
					mCheckAudioFocus = true;
					mHandler.postDelayed(mRunnableExceedMaxTime,
							TIME_RECORD_MAX + 200l);
				} else {
					// A failed start releases the recorder at once, which also clears mDoing.
					doStopAndRelease(false);
				}
				if (mOnMediaRecordListener != null) {
					mOnMediaRecordListener.onStarted(success);
				}
			}
		}
	};

	private AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {

		@Override
		public void onAudioFocusChange(int focusChange) {
			// Only AUDIOFOCUS_LOSS and AUDIOFOCUS_LOSS_TRANSIENT end a recording, and only between
			// a successful start and the next doStopAndRelease.
			if (mCheckAudioFocus) {
				if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
						|| focusChange == AudioManager.AUDIOFOCUS_LOSS) {
					mStoped = true;
					mStarted = false;
					if (mOnMediaRecordListener != null) {
						mOnMediaRecordListener.onInterrupted();
					}

					doStopAndRelease(false);
					mVoicePlayManager.resume();

					mHandler.removeCallbacks(mRunnableExceedMaxTime);
					if (mOnMediaRecordListener != null) {
						mOnMediaRecordListener.onStoped();
					}
				}
			}
		}
	};

	private MediaRecorder.OnInfoListener mOnInfoListener = new MediaRecorder.OnInfoListener() {

		@Override
		public void onInfo(MediaRecorder mr, int what, int extra) {
		}
	};

	private AtomicLong mAtomicMediaRecordTimeStart = new AtomicLong();
	private VoicePlayManager mVoicePlayManager;
	private boolean mStarted;
	private boolean mStoped;
	private boolean mDoing;
	private boolean mCheckAudioFocus;
	private int mOpenTimes;

	public MediaRecordManagerImpl(){
		mVoicePlayManager = VoicePlayManager.getInstance();
		mStarted = false;
		mStoped = false;
		mDoing = false;
		mCheckAudioFocus = false;
		mOpenTimes = 0;
	}
		
	@Override
	public void requestRecord() {		
		mStarted = false;
		mStoped = false;
		if(!mDoing){
			mDoing = true;
			mMediaRecordDoingHandler.sendEmptyMessage(WHAT_RECORD);
		} 
	}

	/**
	 * With delayStop the worker pauses 200 ms and posts WHAT_STOP back, so the main thread stops
	 * and releases the recorder and sends onStoped. Without it, this happens at once. A failing
	 * stop() is printed and release still runs. With no recorder, only focus checking is turned
	 * off.
	 */
	private void doStopAndRelease(boolean delayStop) {
		mCheckAudioFocus = false;
		if (mMediaRecorder != null) {
			if (delayStop) {
				Message msg = mMediaRecordDoingHandler.obtainMessage(WHAT_STOP);
				msg.sendToTarget();
			} else {
				try {
					mMediaRecorder.stop();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					mMediaRecorder.release();
				}
				mMediaRecorder = null;
				mDoing = false;
			}
		}
	}

	@Override
	public int stopRecord() {
		int time = 0;
		mStoped = true;
		if (mStarted) {
			mVoicePlayManager.resume();
			mHandler.removeCallbacks(mRunnableExceedMaxTime);
			// mDoing stays set until the delayed release clears it, so a requestRecord in that
			// window starts no second recorder.
			mDoing = true;
			doStopAndRelease(true);
			mStarted = false;

			// Example: stopping 300 ms after the stamped start returns -1, 5000 ms returns 0 and
			// 61000 ms returns 1.
			long timeSub = System.currentTimeMillis()
					- mAtomicMediaRecordTimeStart.get();
			if (timeSub < MediaRecordManager.TIME_RECORD_MIN) {
				time = -1;
			} else if (timeSub > MediaRecordManager.TIME_RECORD_MAX) {
				time = 1;
			}
		} else {
			// Not yet started, or already ended by the timer or focus loss. mStoped makes a start
			// still pending release itself.
			time = -1;
		}
		return time;
	}

	@Override
	public void open() {
		mOpenTimes++;
		if (mOpenTimes == 1) {
			HandlerThread ht = new HandlerThread("MediaRecordTask");
			ht.start();
			mMediaRecordDoingHandler = new MediaRecordDoingHandler(ht.getLooper());
			mVoicePlayManager.setOnAudioFocusChangeListener(mOnAudioFocusChangeListener);
		}
	}

	@Override
	public void close() {
		mOpenTimes--;
		if (mOpenTimes <= 0) {
			// A recording still running is stopped and its recorder released here, as the worker
			// quits before it could take the stop.
			stopRecord();
			doStopAndRelease(false);
			mOnMediaRecordListener = null;
			mMediaRecordDoingHandler.getLooper().quit();
			mVoicePlayManager.setOnAudioFocusChangeListener(null);
		}
		mHandler.removeCallbacks(mRunnableExceedMaxTime);
	}

	private class MediaRecordDoingHandler extends Handler {

		public MediaRecordDoingHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case WHAT_RECORD:
					boolean success = false;
					try {
						mMediaRecorder = new MediaRecorder();
						
						mMediaRecorder.setOnInfoListener(mOnInfoListener);
						mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
						mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.RAW_AMR);
						mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
						mMediaRecorder.setOutputFile(mCachePathOutput);
						mMediaRecorder.setAudioChannels(1);
						mMediaRecorder.prepare();
						mMediaRecorder.start();
						// Because the start time is stamped after this 200 ms pause, stopRecord
						// does not count those first 200 ms.
						Thread.sleep(200);
						mAtomicMediaRecordTimeStart.set(System.currentTimeMillis());
						success = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
					Message m = mHandler.obtainMessage();
					m.arg1 = success ? 1 : 0;
					m.sendToTarget();
					break;
				default:
					// For WHAT_STOP, the worker only waits 200 ms here, and the stop itself runs
					// back on the main thread.
					try { Thread.sleep(200); } catch (InterruptedException e) { e.printStackTrace(); }
					mHandler.obtainMessage(WHAT_STOP).sendToTarget();
					break;
			}
		}
	}

}
