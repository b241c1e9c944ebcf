/*
 * Shows toasts on the application handler's thread and keeps the last toast so a new one can
 * cancel it. The resource-id form ignores a repeat of the same id within 2000 ms of the last show.
 * It also removes any pending post, so only the newest id gets shown.
 */
package com.garbenor.app.utils;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.garbenor.app.ChatApplication;

public class ToastManager {

	private static int sResIdLast;
	private static long sShowTimeLast;
	private static Toast sToastLast;
	
	private static Runnable mRunnable = new Runnable() {
		
		@Override
		public void run() {
			sToastLast = Toast.makeText( ChatApplication.getInstance() , sResIdLast, Toast.LENGTH_SHORT);
			sToastLast.show();
			sShowTimeLast = System.currentTimeMillis();
		}
	};
	
	public static void show(final Context context, final int nResId) {
		// For example, the same id at 0 ms and again at 1500 ms shows once, and a third call at
		// 2100 ms shows again.
		if( nResId != sResIdLast || System.currentTimeMillis() - sShowTimeLast >= 2000) {
			if( sToastLast != null ) {
				sToastLast.cancel();
			}
			sResIdLast = nResId;
			Handler handler = ChatApplication.getInstance().getHandler();
			handler.removeCallbacks(mRunnable);
			handler.post(mRunnable);
		}
	}
	
	public static void show(final Context context, final String strText) {
		ChatApplication.getInstance().getHandler().post(new Runnable() {
			
			@Override
			public void run() {
				sToastLast = Toast.makeText( context , strText, Toast.LENGTH_LONG );
				sToastLast.show();
				sShowTimeLast = System.currentTimeMillis();
			}
		});
	}
}
