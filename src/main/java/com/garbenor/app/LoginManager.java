/*
 * Handles login, registration and password reset against a remote HTTP API, each as a request
 * object passed to ChatApplication.request. Its downloadInBackground builds the URL, reads the
 * JSON "error" code and shows toasts, and its onDownloaded applies the result. A successful login
 * or registration stores the account email in the private "chat" preferences, which isLogined and
 * getAccount read lazily; clearLoginInfo removes it and keeps it in memory as the last account.
 * Login and registration results go to every registered OnLoginListener, while a reset result goes
 * only to the listener passed with that request.
 */
package com.garbenor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garbenor.activity.R;
import com.garbenor.app.utils.Encrypter;
import com.garbenor.app.utils.ToastManager;
import com.garbenor.app.utils.URLUtils;
import com.garbenor.download.DownloadManager;
import com.garbenor.download.DownloadObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * 功能：登录的管理类
 */
public class LoginManager {
	public static interface OnLoginListener{
		
		public void onLogined(boolean bSuccess);
		
		public void onRegistered(boolean bSuccess);
	}
	
	private static final String SP_LOGINACCOUNT = "loginaccount";
	private static LoginManager sInstance;
	public static LoginManager getInstance(){
		if (sInstance == null) {
			sInstance = new LoginManager();
		}
		return sInstance;
	}
	
    private OnResetPasswordListener mOnResetPasswordListener;
	
	/**
	 * mLoginAccount caches the stored account and is null when none is stored. mLoginAccountLast
	 * holds the account removed by the latest clearLoginInfo and lives only in memory.
	 */
	private String mLoginAccount,mLoginAccountLast;
	/**
	 * Null while no listener is registered. It is created on the first add and dropped when the
	 * last listener is removed.
	 */
	private List<OnLoginListener> mListOnLoginListener;
	
	private LoginManager(){
	}
	
	/**
	 * 功能：是否已经登录(注册)过
	 * 参数：无
	 * 返回：如果注册过，则为true
	 */
	public boolean isLogined(){
		// The preference is read only while the cache is null, so after clearLoginInfo the next
		// call sees whatever is stored at that time.
		if (mLoginAccount == null) {
			mLoginAccount = ChatApplication.getInstance()
					.getSharedPreferences("chat", Context.MODE_PRIVATE).getString(SP_LOGINACCOUNT, null);
		}
		return mLoginAccount != null;
	}
	
	/**
	 * 功能：获取账号
	 * 参数：无
	 * 返回：账号
	 */
	public String getAccount(){
		if (mLoginAccount == null) {
			mLoginAccount = ChatApplication.getInstance()
					.getSharedPreferences("chat", Context.MODE_PRIVATE).getString(SP_LOGINACCOUNT, null);
		}
		return mLoginAccount;
	}
	
	/**
	 * 功能：获取上次登录的(邮箱)账号
	 * 参数：无
	 * 返回：上次登录的(邮箱)账号
	 */
	public String getAccountLastLogin(){
		return mLoginAccountLast;
	}
	
	void clearLoginInfo(Context context){
		// Captured before removal so getAccountLastLogin still returns it.
		mLoginAccountLast = getAccount();
		context.getSharedPreferences("chat", Context.MODE_PRIVATE).edit().remove(SP_LOGINACCOUNT).commit();
		mLoginAccount = null;
	}
	
	private void setLogined(Context context,String strEmailAddress){
		SharedPreferences sp = context.getSharedPreferences("chat", Context.MODE_PRIVATE);
		// Only the preference is written; mLoginAccount picks it up on the next isLogined or
		// getAccount call made while the cache is null.
		sp.edit().putString(SP_LOGINACCOUNT, strEmailAddress).commit();
	}
	
	/**
	 * 功能：请求登录
	 * 参数：strEmailAddress-邮箱地址，strPassword-密码
	 * 返回：无
	 */
	public void requestLogin(final String strEmailAddress,final String strPassword){
		final ChatApplication application = ChatApplication.getInstance();
		application.request(new DownloadObject() {
			// These fields carry the result from the background step to onDownloaded, because
			// downloadInBackground always returns null.
			private String mIMUsername;
			private String mIMPassword;
			@Override
			public Object downloadInBackground() {
				DownloadManager dm = DownloadManager.getInstance();
				try {
					// The password is sent as the output of Encrypter.encryptByMD5, and the email
					// is URL-encoded before it goes into the query.
					String strPasswordEncrypt = Encrypter.encryptByMD5(strPassword);
					String strUrl = URLUtils.CompletionURL(application,
							String.format("http://api.chatservice.example/index.php?fun=login&user=%s&pwd=%s", URLEncoder.encode(strEmailAddress),strPasswordEncrypt));
					String strRet = dm.doGet(strUrl);
					if (strRet != null) {
						JSONObject jsonObject = new JSONObject(strRet);
						int error = jsonObject.getInt("error");
						// Error 0 counts as success only if both IM credentials are non-empty.
						// Errors 1 and 2 get specific toasts and other codes get none; a null
						// response or an exception gets the generic failure toast.
						if (error == 0) {
							mIMUsername = jsonObject.getString("imusername");
							mIMPassword = jsonObject.getString("impwd");
							if (TextUtils.isEmpty(mIMUsername) || TextUtils.isEmpty(mIMPassword)) {
								ToastManager.show(application, R.string.login_fail);
								mIMUsername = null;
								mIMPassword = null;
							}else {
								// If decryptByDes returns null, the received password is kept
								// unchanged.
								String strTemp = Encrypter.decryptByDes(mIMPassword);
								if (strTemp != null) {
									mIMPassword = strTemp;
								}
							}
						}else {
							if (error == 1) {
								ToastManager.show(application,R.string.email_not_exist);
							}else if (error == 2) {
								ToastManager.show(application, R.string.password_wrong);
							}
						}
					}else {
						ToastManager.show(application, R.string.login_fail);
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastManager.show(application, R.string.login_fail);
				}
				return null;
			}
			@Override
			public void onDownloaded(Object obj) {
				// Success means mIMUsername survived the background step. In that case the IM
				// credentials are saved, the local user id is switched if it differs, and the
				// email is stored as the logged-in account.
				boolean bSuccess = mIMUsername != null;
				if (bSuccess) {
					UserInfoManager.saveLoginInfo(application, mIMUsername, mIMPassword);
					UserInfoManager userInfoManager = UserInfoManager.getInstance();
					if (!mIMUsername.equals(userInfoManager.getUserInfoLocalId())) {
						userInfoManager.changeLoginId(mIMUsername);
					}
					LoginManager.this.setLogined(application, strEmailAddress);
				}
				if (mListOnLoginListener != null) {
					// Looping over a copy lets a listener remove itself during the callback
					// without a ConcurrentModificationException.
					for (OnLoginListener onLoginListener : new ArrayList<OnLoginListener>(mListOnLoginListener)) {
						onLoginListener.onLogined(bSuccess);
					}
				}
			}
		});
	}
	
	/**
	 * 功能：请求注册
	 * 参数：strEmailAddress-邮箱地址，strPassword-密码
	 * 返回：无
	 */
	public void requestRegister(final String strEmailAddress,final String strPassword){
		final ChatApplication application = ChatApplication.getInstance();
		application.request(new DownloadObject() {
			@Override
			public Object downloadInBackground() {
				String strError = application.getString(R.string.register_fail);
				DownloadManager dm = DownloadManager.getInstance();
				try {
					String strPasswordMD5 = Encrypter.encryptByMD5(strPassword);
					// Registration sends the current local user id as the IM user name, plus its
					// stored password passed through encryptByDes and then URL-encoded.
					String strLoginId = UserInfoManager.getInstance().getUserInfoLocal().getId();
					String strIMPassword = UserInfoManager.getLoginPassword(application, strLoginId);
					String strIMPasswordDes = Encrypter.encryptByDes(strIMPassword);
					String strUrl = URLUtils.CompletionURL(application,
							String.format("http://api.chatservice.example/index.php?fun=register&user=%s&imusername=%s&pwd=%s&impwd=%s" ,
									URLEncoder.encode(strEmailAddress),strLoginId,strPasswordMD5,URLEncoder.encode(strIMPasswordDes)));
					String strRet = dm.doGet(strUrl);
					if( strRet != null ){
						JSONObject jsonObject = new JSONObject(strRet);
						int error = jsonObject.getInt("error");
						// The returned string is null on success and otherwise the message to
						// show. Code 2 maps to the marker "jid", and a null response or an
						// exception leaves the generic register-failure text.
						if (error == 0) {
							strError = null;
						}
						if (error == 1) {
							strError = application.getString(R.string.prompt_email_used);
						}else if (error == 2) {
							strError = "jid";
						}else if (error == 3) {
							strError = jsonObject.getString("errorinfo");
						}
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				return strError;
			}

			@Override
			public void onDownloaded(Object obj) {
				boolean bSuccess = obj == null;
				boolean bNotify = true;
				if (bSuccess) {
					LoginManager.this.setLogined(application, strEmailAddress);
				}else {
					String strError = (String) obj;
					// The "jid" marker leads to a new login id being built, old data deleted and
					// registration retried with the same email and password. Listeners are told
					// only by the retried request.
					if ("jid".equals(strError)) {
						UserInfoManager userInfoManager = UserInfoManager.getInstance();
						userInfoManager.buildNewLoginId(application);
						UserInfoManager.getInstance().deleteOldData();
						bNotify = false;
						LoginManager.this.requestRegister(strEmailAddress, strPassword);
					}else {
						ToastManager.show(application, strError);
					}
				}
				if (bNotify && mListOnLoginListener != null) {
					for (OnLoginListener onLoginListener : new ArrayList<OnLoginListener>(mListOnLoginListener)) {
						onLoginListener.onRegistered(bSuccess);
					}
				}
			}
		});
	}
	
	/**
	 * 功能：请求重置密码
	 * 参数：strEmailAddress-邮箱地址，listener-监听器
	 * 返回：无
	 */
	public void requestResetPassword(final String strEmailAddress,
			OnResetPasswordListener listener) {
		mOnResetPasswordListener = listener;
		final ChatApplication application = ChatApplication.getInstance();
		application.request(new DownloadObject() {
			@Override
			public Object downloadInBackground() {
				// Null means there was no response or an exception, which onDownloaded reports as
				// a network failure. Otherwise the server's code is passed on.
				Integer error = null;
				DownloadManager dm = DownloadManager.getInstance();
				try {
					String strUrl = URLUtils.CompletionURL(application,
							String.format("http://api.chatservice.example/index.php?fun=reset&user=%s" ,URLEncoder.encode(strEmailAddress)));
					String strRet = dm.doGet(strUrl);
					if( strRet != null ){
						JSONObject jsonObject = new JSONObject(strRet);
						error = jsonObject.getInt("error");
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				return error;
			}

			@Override
			public void onDownloaded(Object obj) {
				boolean bSuccess = false; 
				if (obj == null) {
					ToastManager.show(application, R.string.reset_fail_net);
				}else {
					int error = (Integer)obj;
					if (error == 0) {
						bSuccess = true;
					}else {
						if (error == 1) {
							ToastManager.show(application, R.string.email_not_exist);
						}else {
							ToastManager.show(application, R.string.reset_fail_other);
						}
					}
				}
				// The listener is used once and then cleared, and a later request replaces it, so
				// only the most recently set listener is notified.
				if (mOnResetPasswordListener != null) {
					mOnResetPasswordListener.onReseted(bSuccess);
					mOnResetPasswordListener = null;
				}
			}
		});
	}
	
	/**
	 * 功能：增加登录监听器
	 * 参数：listener-登录监听器
	 * 返回：无
	 */
	public void addOnLoginListener(OnLoginListener listener){
		if (mListOnLoginListener == null) {
			mListOnLoginListener = new LinkedList<LoginManager.OnLoginListener>();
		}
		mListOnLoginListener.add(listener);
	}
	
	/**
	 * 功能：移除登录监听器
	 * 参数：listener-登录监听器
	 * 返回：无
	 */
	public void removeOnLoginListener(OnLoginListener listener){
		if (mListOnLoginListener != null) {
			mListOnLoginListener.remove(listener);
			// The empty list is dropped so the null checks in the callbacks skip notifying.
			if (mListOnLoginListener.size() == 0) {
				mListOnLoginListener = null;
			}
		}
	}
	
	public static interface OnResetPasswordListener{
		public void onReseted(boolean bSuccess);
	}
}
