/*
 * Keeps a fixed pool of five threads and a list of pending jobs. request adds the job to
 * mListRequesting under its lock, or refuses a job equal to one already pending. The pool runs the
 * job, an exception leaves the result null, and a runnable posted to the main looper removes the
 * job and then delivers the result.
 */
package com.garbenor.app;

import android.os.Handler;
import android.os.Looper;

import com.garbenor.download.DownloadObject;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 功能：后台任务的执行者。downloadInBackground在后台线程中运行，onDownloaded在主线程中回调
 */
public class Requester {
	
	private static final int THREAD_COUNT = 5;
	
	private static Requester sInstance;
	public static synchronized Requester getInstance(){
		if (sInstance == null) {
			sInstance = new Requester();
		}
		return sInstance;
	}
	
	private ExecutorService mExecutorService;
	private Handler mHandler;
	/** 已排队或正在执行的任务 */
	private List<DownloadObject> mListRequesting;
	
	private Requester(){
		mExecutorService = Executors.newFixedThreadPool(THREAD_COUNT);
		mHandler = new Handler(Looper.getMainLooper());
		mListRequesting = new LinkedList<DownloadObject>();
	}
	
	/**
	 * 功能：请求执行一个任务
	 * 参数：dobj-任务
	 * 返回：同一任务已在排队或执行中则为false，否则为true
	 */
	public boolean request(final DownloadObject dobj){
		synchronized (mListRequesting) {
			// The check relies on DownloadObject's equals, so two separate objects count as the
			// same job only if they compare equal.
			if (mListRequesting.contains(dobj)) {
				return false;
			}
			mListRequesting.add(dobj);
		}
		mExecutorService.execute(new Runnable() {
			@Override
			public void run() {
				Object result = null;
				try {
					result = dobj.downloadInBackground();
				} catch (Exception e) {
					// A failing job is still delivered, with a null result, so the caller always
					// hears back once.
					e.printStackTrace();
				}
				final Object resultDownloaded = result;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// 先移出，回调中可以再次请求同一任务
						synchronized (mListRequesting) {
							mListRequesting.remove(dobj);
						}
						dobj.onDownloaded(resultDownloaded);
					}
				});
			}
		});
		return true;
	}
}
