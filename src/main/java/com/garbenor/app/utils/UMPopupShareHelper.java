/*
 * Shows a centred popup with three share buttons and sends share content through UMSnsService to
 * the target of the clicked button. Callers set the options (stencil, picture, info text) and call
 * processShare with the button's id. The shared callback then shows a success or failure toast. On
 * success it also stores a persistent flag, sends a background notice request and calls the
 * listener from the latest processShare. onCreate, whether called directly or through the
 * two-argument constructor, must run before update, show or hide.
 */
package com.garbenor.app.utils;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.umeng.api.exp.UMSNSException;
import com.umeng.api.sns.UMSnsService;
import com.garbenor.activity.R;
import com.garbenor.app.ChatApplication;
import com.garbenor.download.DownloadManager;
import com.garbenor.download.DownloadObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class UMPopupShareHelper {
	
	public interface OnShareListener{
		public void onShareSuccessed();
	}
	
	/**
	 * Key of the boolean in the "chat" shared preferences that records that a share has succeeded.
	 * The callback and setShareSuccessed write it, and isShareSuccessed reads it.
	 */
	private static final String SP_SHARESUCCESSD = "ShareSuccessed";
	
	private PopupWindow mPopupWindow;
	
	/**
	 * The defaults are plain text with the picture attached; reset restores them.
	 */
	private boolean mUseStencil = false, mUsePicture = true;
	private String mInfo =null;
	
	private OnShareListener mOnShareListener;
	
	public UMPopupShareHelper() {
	}
	
	public UMPopupShareHelper(View umView,View.OnClickListener onClickListener) {
		onCreate(umView, onClickListener);
	}
	
	public void onCreate(View umView,View.OnClickListener onClickListener) {
		// Measures first because the popup takes its width and height from the measured view.
		measureView(umView);
		mPopupWindow = new PopupWindow(umView);
		mPopupWindow.setWidth(umView.getMeasuredWidth());
		mPopupWindow.setHeight(umView.getMeasuredHeight());
		mPopupWindow.setFocusable(true);
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
        mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        umView.findViewById(R.id.btnToSina).setOnClickListener(onClickListener);
		umView.findViewById(R.id.btnToTenc).setOnClickListener(onClickListener);
		umView.findViewById(R.id.btnToRenR).setOnClickListener(onClickListener);
	}

	/**
	 * Swaps in a new content view and resizes the popup to it while keeping the same window; the
	 * new view's buttons get the listener.
	 */
	public void update(View umView, View.OnClickListener onClickListener) {
		measureView(umView);
		mPopupWindow.setContentView(umView);
		mPopupWindow.setWidth(umView.getMeasuredWidth());
		mPopupWindow.setHeight(umView.getMeasuredHeight());
		umView.findViewById(R.id.btnToSina).setOnClickListener(onClickListener);
		umView.findViewById(R.id.btnToTenc).setOnClickListener(onClickListener);
		umView.findViewById(R.id.btnToRenR).setOnClickListener(onClickListener);
	}
	
	
	public void reset() {
		mUseStencil = false;
		mUsePicture = true;
		mInfo = null;
	}
	
	public void setUseStencil(boolean bUse) {
		mUseStencil = bUse;
	}
	
	public void setInfo(String strInfo) {
		mInfo = strInfo;
	}
	
	public void setUsePicture(boolean bUse) {
		mUsePicture = bUse;
	}
	
	public String getInfo() {
		return mInfo;
	}
	
	private UMSnsService.DataSendCallbackListener mDataSendCallbackListener = new UMSnsService.DataSendCallbackListener() {
		
		@Override
		public void onDataSendFinished(UMSnsService.RETURN_STATUS status, UMSnsService.SHARE_TO platform) {
			ChatApplication application = ChatApplication.getInstance();
			// Only UPDATED counts as success; any other status shows the failure toast.
			if( status == UMSnsService.RETURN_STATUS.UPDATED ) {
				int nResId;
				if( platform == UMSnsService.SHARE_TO.SINA ) {
					nResId = R.string.umeng_share_update_updated_tosina;
				}else if( platform == UMSnsService.SHARE_TO.TENC ) {
					nResId = R.string.umeng_share_update_updated_totenc;
				}else {
					// Any platform other than the first two is treated as the third, here and in
					// the platform codes below.
					nResId = R.string.umeng_share_update_updated_torenr;
				}
				ToastManager.show(application, nResId);
				
				application
					.getSharedPreferences("chat", Context.MODE_PRIVATE)
					.edit()
					.putBoolean(SP_SHARESUCCESSD, true)
					.commit();
				
				// Notifies the server through the application's background request, passing 0, 1
				// or 2 for the platform in an address built by
				// URLUtils.CompletionAndEncryptUserURL.
				application.request(new DownloadObject() {
					
					@Override
					public Object downloadInBackground() {
						DownloadManager.getInstance().doGet(
							URLUtils.CompletionAndEncryptUserURL(application, String.format("http://api.chatapp.example/index.php?fun=weibosendok&weibotype=%s",
								platform == UMSnsService.SHARE_TO.SINA ? "0" : (platform == UMSnsService.SHARE_TO.TENC ? "1" : "2" )))
						);
						return null;
					}
				});
				// Calls the listener given to the most recent processShare, so overlapping shares
				// all report to that one listener.
				if( mOnShareListener != null ) {
					mOnShareListener.onShareSuccessed();
				}
			}else {
				int nResId;
				if( platform == UMSnsService.SHARE_TO.SINA ) {
					nResId = R.string.umeng_share_update_fail_tosina;
				}else if( platform == UMSnsService.SHARE_TO.TENC ) {
					nResId = R.string.umeng_share_update_fail_totenc;
				}else {
					nResId = R.string.umeng_share_update_fail_torenr;
				}
				ToastManager.show(ChatApplication.getInstance(), nResId);
			}
			
		}
		
		@Override
		public void onDataSendFailedWithException(UMSNSException exception,
				UMSnsService.SHARE_TO platform) {
			int nResId;
			if( platform == UMSnsService.SHARE_TO.SINA ) {
				nResId = R.string.umeng_share_update_fail_tosina;
			}else if( platform == UMSnsService.SHARE_TO.TENC ) {
				nResId = R.string.umeng_share_update_fail_totenc;
			}else {
				nResId = R.string.umeng_share_update_fail_torenr;
			}
			ToastManager.show(ChatApplication.getInstance(), nResId);
		}
	};
	
	public void processShare(Context context,int nResId,OnShareListener onShareListener) {
		mOnShareListener = onShareListener;
		HashMap<String, String> mapPlaceHolder = null;
		String strInfo = null;
		// With the stencil on, the info is sent as the "PName" placeholder value. Otherwise it
		// fills the share_content format string. In both cases a null info becomes "".
		if( this.mUseStencil ) {
			mapPlaceHolder = new HashMap<String, String>();
			mapPlaceHolder.put("PName", mInfo == null ? "" : mInfo);
		}else {
			strInfo = String.format(context.getString(R.string.share_content),mInfo == null ? "" : mInfo);
		}
		byte[] data = null;
		if( mUsePicture ) {
			InputStream inputStream = null;
			try {
				inputStream = context.getResources().openRawResource(R.raw.share);
				if( inputStream != null ) {
					// Sizes the buffer by available(). Any exception here is swallowed, and if it
					// happens before the array is created, data stays null and the form without a
					// picture is sent.
					int nSize = inputStream.available();
					data = new byte[nSize];
					inputStream.read(data);
				}
			} catch (Exception e) {
			} finally {
				if( inputStream != null ) {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		// Each button has four calls, chosen by whether a placeholder map or plain text is sent
		// and whether picture bytes exist. An id that matches no button sends nothing.
		if( nResId == R.id.btnToSina ) {
			if( mapPlaceHolder == null ) {
				if( data == null ) {
					UMSnsService.shareToSina(context, strInfo , mDataSendCallbackListener);
				}else {
					UMSnsService.shareToSina(context, data, strInfo, mDataSendCallbackListener);
				}
			}else {
				if( data == null ) {
					UMSnsService.shareToSina(context, mapPlaceHolder, mDataSendCallbackListener);
				}else {
					UMSnsService.shareToSina(context, data, mapPlaceHolder, mDataSendCallbackListener);
				}
			}
		}else if( nResId == R.id.btnToTenc ) {
			if( mapPlaceHolder == null ) {
				if( data == null ) {
					UMSnsService.shareToTenc(context,strInfo, mDataSendCallbackListener);
				}else {
					UMSnsService.shareToTenc(context, data, strInfo, mDataSendCallbackListener);
				}
			}else {
				if( data == null ) {
					UMSnsService.shareToTenc(context,mapPlaceHolder, mDataSendCallbackListener);
				}else {
					UMSnsService.shareToTenc(context, data, mapPlaceHolder, mDataSendCallbackListener);
				}
			}
		}else if( nResId == R.id.btnToRenR ) {
			if( mapPlaceHolder == null ) {
				if( data == null ) {
					UMSnsService.shareToRenr(context,strInfo, mDataSendCallbackListener);
				}else {
					UMSnsService.shareToRenr(context, data, strInfo, mDataSendCallbackListener);
				}
			}else {
				if( data == null ) {
					UMSnsService.shareToRenr(context,mapPlaceHolder, mDataSendCallbackListener);
				}else {
					UMSnsService.shareToRenr(context, data, mapPlaceHolder, mDataSendCallbackListener);
				}
			}
		}
	}
	
	public static boolean isShareSuccessed(Context context) {
		return context.getSharedPreferences("chat", Context.MODE_PRIVATE)
				.getBoolean(SP_SHARESUCCESSD, false);
	}
	
	public static void setShareSuccessed(Context context) {
		// Writes the same flag as the success callback, so callers can set it without a share.
		context.getSharedPreferences("chat", Context.MODE_PRIVATE)
			.edit()
			.putBoolean(SP_SHARESUCCESSD, true)
			.commit();
	}
	
	/**
	 * Centres the popup in the window that holds parentView.
	 */
	public void show(View parentView) {
		mPopupWindow.showAtLocation(parentView, Gravity.CENTER, 0, 0);
	}
	
	public void hide() {
		hide(true);
	}
	
	public void hide(boolean bDelayTime) {
		if( bDelayTime ) {
			// Dismisses after 500 ms. new Handler() binds to the calling thread's Looper, so this
			// must be called on a thread that has one, such as the UI thread.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					mPopupWindow.dismiss();
				}
			}, 500);
		}else {
			mPopupWindow.dismiss();
		}
	}
	
	private void measureView(View umView) {
		ViewGroup.LayoutParams layoutParams = umView.getLayoutParams();
		if( layoutParams == null ) {
			layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// With an unspecified parent spec of size 0, a fixed width is measured exactly, while wrap
		// or match width is measured without a limit.
		int nWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, layoutParams.width);
		int nHeightSpec;
		int nHeight = layoutParams.height;
		// A positive height is measured exactly; wrap, match or zero height is measured without a
		// limit.
		if (nHeight > 0) {
            nHeightSpec = View.MeasureSpec.makeMeasureSpec(nHeight, View.MeasureSpec.EXACTLY);
        } else {
            nHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }
		umView.measure(nWidthSpec, nHeightSpec);
	}
}
