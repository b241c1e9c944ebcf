/*
 * Abstract base for voice recording that fixes the output file under the external cache path and
 * holds the listener, leaving open, close, requestRecord and stopRecord to subclasses. getInstance
 * lazily creates a single MediaRecordManagerImpl2 and returns that same instance on later calls.
 */
package com.garbenor.app.mediarecord;

import com.garbenor.app.utils.ChatUtils;

import java.io.File;

public abstract class MediaRecordManager {

	private static final String FILENAME_OUTPUT = "recordcache";

	/**
	 * Bounds in milliseconds checked by stopRecord: under 500 counts as too short and over 60000
	 * as too long.
	 */
	protected static final int TIME_RECORD_MIN = 500;
	protected static final int TIME_RECORD_MAX = 60000;

	private static MediaRecordManager sInstance;

	protected String mCachePathOutput;
	protected OnMediaRecordListener mOnMediaRecordListener;

	public MediaRecordManager() {
		mCachePathOutput = ChatUtils.getExternalCachePath()
				+ File.separator + FILENAME_OUTPUT;
	}

	public static MediaRecordManager getInstance() {
		if (sInstance == null) {
			sInstance = new MediaRecordManagerImpl2();
		}
		return sInstance;
	}

	public String getOutputCachePath() {
		return mCachePathOutput;
	}

	public void setOnMediaRecordListener(OnMediaRecordListener onMediaRecordListener) {
		this.mOnMediaRecordListener = onMediaRecordListener;
	}

	public abstract void open();

	public abstract void close();

	public abstract void requestRecord();

	/**
	 * 
	 * @return <br/> -1: 记录时间太短 <br/> 0: 正常时间范围内 <br/> 1: 超过最大时间限制
	 */
	public abstract int stopRecord();

	public static interface OnMediaRecordListener {
		public void onStarted(boolean success);
		public void onStoped();		
		public void onInterrupted();
		public void onExceedMaxTime();
	}
}
