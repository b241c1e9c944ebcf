// Stand-in for the Umeng analytics and update-check SDK (com.mobclick.android), which no registry serves.
// Analytics records nothing; the update check always reports that no update is available.
package com.mobclick.android;

import android.content.Context;

public class MobclickAgent {

	/** Update status the SDK reports when no newer version exists. */
	public static final int STATUS_NO_UPDATE = 1;

	public static boolean updateAutoPopup = true;
	private static UmengUpdateListener sUpdateListener;

	public static void onError(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		sUpdateListener = listener;
	}

	public static void update(Context context) {
		if( sUpdateListener != null ) {
			sUpdateListener.onUpdateReturned(STATUS_NO_UPDATE);
		}
	}

	/**
	 * Does nothing in this stub, whereas the Umeng SDK opens its dialog offering the new version.
	 */
	public static void showUpdateDialog(Context context) {
	}
}
