// Stand-in for the Umeng SNS share SDK (com.umeng.api.sns), which no registry serves. It reaches no social
// network: each share is taken as posted and the listener is called back on the main thread, as the SDK
// does once the post is done.
package com.umeng.api.sns;

import java.util.Map;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.umeng.api.exp.UMSNSException;

public class UMSnsService {

	public enum RETURN_STATUS { UPDATED }

	public enum SHARE_TO { SINA, TENC, RENR }

	public interface DataSendCallbackListener {
		void onDataSendFinished(RETURN_STATUS status, SHARE_TO platform);

		void onDataSendFailedWithException(UMSNSException exception, SHARE_TO platform);
	}

	/**
	 * Every shareTo overload arrives here with only its platform. The context, text, picture and
	 * placeholder map are dropped, unlike the Umeng SDK, which builds its post from them.
	 * onDataSendFailedWithException is never called.
	 */
	private static void share(final SHARE_TO platform, final DataSendCallbackListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onDataSendFinished(RETURN_STATUS.UPDATED, platform);
			}
		});
	}

	public static void shareToSina(Context context, String content, DataSendCallbackListener listener) {
		share(SHARE_TO.SINA, listener);
	}

	public static void shareToSina(Context context, byte[] picture, String content, DataSendCallbackListener listener) {
		share(SHARE_TO.SINA, listener);
	}

	public static void shareToSina(Context context, Map<String, String> placeHolder, DataSendCallbackListener listener) {
		share(SHARE_TO.SINA, listener);
	}

	public static void shareToSina(Context context, byte[] picture, Map<String, String> placeHolder, DataSendCallbackListener listener) {
		share(SHARE_TO.SINA, listener);
	}

	public static void shareToTenc(Context context, String content, DataSendCallbackListener listener) {
		share(SHARE_TO.TENC, listener);
	}

	public static void shareToTenc(Context context, byte[] picture, String content, DataSendCallbackListener listener) {
		share(SHARE_TO.TENC, listener);
	}

	public static void shareToTenc(Context context, Map<String, String> placeHolder, DataSendCallbackListener listener) {
		share(SHARE_TO.TENC, listener);
	}

	public static void shareToTenc(Context context, byte[] picture, Map<String, String> placeHolder, DataSendCallbackListener listener) {
		share(SHARE_TO.TENC, listener);
	}

	public static void shareToRenr(Context context, String content, DataSendCallbackListener listener) {
		share(SHARE_TO.RENR, listener);
	}

	public static void shareToRenr(Context context, byte[] picture, String content, DataSendCallbackListener listener) {
		share(SHARE_TO.RENR, listener);
	}

	public static void shareToRenr(Context context, Map<String, String> placeHolder, DataSendCallbackListener listener) {
		share(SHARE_TO.RENR, listener);
	}

	public static void shareToRenr(Context context, byte[] picture, Map<String, String> placeHolder, DataSendCallbackListener listener) {
		share(SHARE_TO.RENR, listener);
	}
}
