/*
 * Base class for work done by downloadInBackground. When onDownloaded is called, it notifies the
 * registered listener, if any, passing this object rather than the result.
 */
package com.garbenor.download;

public abstract class DownloadObject {
	
	protected OnDownloadListener mOnDownloadListener;
	
	public abstract Object downloadInBackground();
	
	public void onDownloaded(Object result){
		if(mOnDownloadListener != null){
			mOnDownloadListener.onDownloaded(this);
		}
	}
	
	public void setOnDownloadListener(OnDownloadListener listener){
		mOnDownloadListener = listener;
	}
	
	public static interface OnDownloadListener{
		public void onDownloaded(DownloadObject downloadObject);
	}
}
