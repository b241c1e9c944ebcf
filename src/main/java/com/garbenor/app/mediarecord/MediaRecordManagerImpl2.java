/*
 * Records 8 kHz mono 16-bit PCM with AudioRecord and encodes it to AMR through AmrCoding into the
 * cache path. requestRecord sets the recording flag and posts WHAT_RECORD. The worker starts
 * capture, reports success to the main-thread Handler, and feeds an EncodeThread until the flag is
 * cleared, then posts WHAT_STOP. Each stop path clears that flag, and the main thread's WHAT_STOP
 * handling sends onStoped and clears mDoing. open must precede requestRecord, and open and close
 * are counted.
 */
package com.garbenor.app.mediarecord;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.garbenor.app.VoicePlayManager;
import com.garbenor.app.utils.ConcurrentShortQueue;
import com.garbenor.parse.AmrCoding;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class MediaRecordManagerImpl2 extends MediaRecordManager {

	private static final int WHAT_RECORD = 1;
	private static final int WHAT_STOP = 2;

	private static final int SAMPLE_RATE = 8000;
	private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
	private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

	private AtomicBoolean mAtomicRecording = new AtomicBoolean(false);
	private MediaRecordDoingHandler mMediaRecordDoingHandler;

	/**
	 * Unlike the MediaRecorder version, the timer only clears the flag here. onStoped follows once
	 * the worker has drained the encoder and posted WHAT_STOP.
	 */
	private Runnable mRunnableExceedMaxTime = new Runnable() {

		@Override
		public void run() {
			mStoped = true;
			mStarted = false; 
			if (mOnMediaRecordListener != null) {
				mOnMediaRecordListener.onExceedMaxTime();
			}
			doStopAndRelease(true);
		}
	};

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == WHAT_STOP) {
				mCheckAudioFocus = false;
				// onStoped is sent only for a stop that asked for it. Clearing mDoing is what lets
				// the next requestRecord post a new WHAT_RECORD.
				if (mNotifyStoped) {
					if (mOnMediaRecordListener != null) {
						mOnMediaRecordListener.onStoped();
					}
					mNotifyStoped = false;
				}
				mDoing = false;
			} else {
				boolean success = msg.arg1 == 1;
				// stopRecord already cleared the recording flag, so the worker's loop ends. Its
				// WHAT_STOP sends no onStoped because mNotifyStoped is false. A failed start posts
				// no WHAT_STOP, so mDoing is cleared here.
				if (mStoped) {
					doStopAndRelease(false);
					if (!success) {
						mDoing = false;
					}
				} else {
					if (success) {
						mVoicePlayManager.pause(); 
						mStarted = true;
						mCheckAudioFocus = true;
						mHandler.postDelayed(mRunnableExceedMaxTime, TIME_RECORD_MAX + 200l);
					} else {
						mDoing = false;
					}
					if (mOnMediaRecordListener != null) {
						mOnMediaRecordListener.onStarted(success);
					}
				}
			}
		}

	};

	private AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {

		@Override
		public void onAudioFocusChange(int focusChange) {
			if (mCheckAudioFocus) {
				if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS) {
					mStoped = true; 
					mStarted = false;
					if (mOnMediaRecordListener != null) {
						mOnMediaRecordListener.onInterrupted();
					}

					doStopAndRelease(true);
				}
			}
		}
	};

	private AtomicLong mAtomicMediaRecordTimeStart = new AtomicLong();
	private VoicePlayManager mVoicePlayManager;
	private boolean mStarted;
	private boolean mStoped;
	private boolean mNotifyStoped;
	private boolean mDoing;
	private boolean mCheckAudioFocus;
	private int mOpenTimes;
	
	public MediaRecordManagerImpl2() {
		mVoicePlayManager = VoicePlayManager.getInstance();
		mDoing = false;
		mCheckAudioFocus = false;
		mOpenTimes = 0;
	}

	@Override
	public void requestRecord() {
		mStarted = false;
		mStoped = false;
		if (!mDoing) {
			mDoing = true;
			mAtomicRecording.set(true);
			mMediaRecordDoingHandler.sendEmptyMessage(WHAT_RECORD);
		}
	}

	/**
	 * Clearing mAtomicRecording ends the worker's read loop. Only a notifying stop also resumes
	 * paused playback and cancels the timer.
	 */
	private void doStopAndRelease(boolean delayStop) {
		mCheckAudioFocus = false;
		mNotifyStoped = delayStop;
		mAtomicRecording.set(false);
		if (delayStop) {
			mVoicePlayManager.resume();
			mHandler.removeCallbacks(mRunnableExceedMaxTime);
		}
	}

	@Override
	public int stopRecord() {
		int time = 0;
		mStoped = true;
		if (mStarted) {
			// mDoing stays set until WHAT_STOP arrives, so a requestRecord made before the worker
			// finishes encoding posts nothing.
			doStopAndRelease(true);
			mStarted = false;

			// Example: 300 ms gives -1, 5000 gives 0 and 60100 gives 1. Once the timer has fired,
			// mStarted is false and the result is -1.
			long timeSub = System.currentTimeMillis()
					- mAtomicMediaRecordTimeStart.get();
			if (timeSub < MediaRecordManager.TIME_RECORD_MIN) {
				time = -1;
			} else if (timeSub > MediaRecordManager.TIME_RECORD_MAX) {
				time = 1;
			}
		} else {
			// A start still in flight sees the cleared flag, so its read loop ends at once, and
			// the result handler handles it through mStoped.
			mAtomicRecording.set(false);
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
			// A recording still running is stopped, so the worker leaves its capture loop.
			stopRecord();
			mOnMediaRecordListener = null;
			// quit discards messages still queued on the worker. A read loop already running ends
			// because stopRecord cleared the flag.
			mMediaRecordDoingHandler.getLooper().quit();
			mVoicePlayManager.setOnAudioFocusChangeListener(null);
		}
		mHandler.removeCallbacks(mRunnableExceedMaxTime);
	}
 
	private class MediaRecordDoingHandler extends Handler {
		private static final int ONE_FRAME_SHORT_SIZE = 160;

		public MediaRecordDoingHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {
			case WHAT_RECORD:
				AudioRecord audioRecord = null;
				try {
					mVoicePlayManager.requestVibrate();
					
					int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
							CHANNEL_CONFIG, AUDIO_FORMAT);
					// Example: a minimum of 640 is used as is, and anything below 320 is raised to
					// 320. That count sizes the short read buffer and the encode queue, while
					// AudioRecord gets three times it as its byte buffer.
					if (bufferSize < 320) {
						bufferSize = 320;
					}
					audioRecord = new AudioRecord(
							MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
							CHANNEL_CONFIG, AUDIO_FORMAT, bufferSize * 3);
					AmrCoding.EncodeInit(mCachePathOutput);
					audioRecord.startRecording();

					// stopRecord measures the recording length from this stamp, which is taken
					// before the first read.
					mAtomicMediaRecordTimeStart.set(System.currentTimeMillis());
					Message m = mHandler.obtainMessage();
					m.arg1 = 1;
					m.sendToTarget();
					short[] shortArray = new short[bufferSize];
					EncodeThread thread = new EncodeThread(bufferSize);
					thread.start();
					try {
						while (mAtomicRecording.get()) { // 开始录音
							int nread = audioRecord.read(shortArray, 0, bufferSize);
							if (nread > 0) {
								thread.putByteBuffer(shortArray, 0, nread);
							}
						}
					} finally {
						// The finally block makes the encoder drain even if a read throws, before
						// EncodeExit runs.
						thread.waitToStop();
					}

					audioRecord.stop();
					audioRecord.release();
					AmrCoding.EncodeExit();

					mHandler.obtainMessage(WHAT_STOP).sendToTarget();
				} catch (Throwable e) {
					e.printStackTrace();
					if (audioRecord != null) {
						audioRecord.release();
					}
					AmrCoding.EncodeExit();
					Message m = mHandler.obtainMessage();
					m.arg1 = 0;
					m.sendToTarget();
				}
				break;
			default:
				break;
			}
		}

		/**
		 * Consumer thread that takes whole 160-short frames from the queue and encodes them,
		 * waiting up to 100 ms when less than a frame is queued. putByteBuffer wakes it.
		 */
		private class EncodeThread extends Thread {

			private final ConcurrentShortQueue mShortQueue;
			private boolean mEncode;
			private AtomicBoolean mAtomicAlive = new AtomicBoolean();
			private short[] mSpeechBuffer;

			public EncodeThread(int capacity) { 
				mShortQueue = new ConcurrentShortQueue(capacity);
				mEncode = true;
				mSpeechBuffer = new short[ONE_FRAME_SHORT_SIZE];
			}

			@Override
			public void run() {
				mAtomicAlive.set(true);
				try {
					while (mEncode) {
						if (mShortQueue.length() >= ONE_FRAME_SHORT_SIZE) {
							mShortQueue.get(mSpeechBuffer);
							AmrCoding.EncodeDo(mSpeechBuffer);
						} else {
							synchronized (mShortQueue) {
								mShortQueue.wait(100);
							}
						}
					}
				} catch (Exception e) {
				} finally {
					synchronized (mAtomicAlive) {
						mAtomicAlive.set(false); 
						mAtomicAlive.notify();
					}
				}
			}

			public void putByteBuffer(short[] buffer, int offset, int maxLen) {
				mShortQueue.put(buffer, offset, maxLen);
				synchronized (mShortQueue) {
					mShortQueue.notify();
				}
			}

			/**
			 * Stops the consumer, waits at most 500 ms for it to exit, then encodes the remaining
			 * whole frames on the calling thread. A tail under 160 shorts is not encoded.
			 */
			public void waitToStop() {

				mEncode = false;
				synchronized (mShortQueue) {
					mShortQueue.notify();
				}
				try {
					synchronized (mAtomicAlive) {
						if (mAtomicAlive.get()) {
							mAtomicAlive.wait(500);
						}
					}
					while (mShortQueue.length() >= ONE_FRAME_SHORT_SIZE) {
						mShortQueue.get(mSpeechBuffer);
						AmrCoding.EncodeDo(mSpeechBuffer);
					}
				} catch (Exception e) {
				}
			}
		}

	}

}
