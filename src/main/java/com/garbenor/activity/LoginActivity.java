package com.garbenor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garbenor.app.LoginManager;
import com.garbenor.app.UserInfoManager;
import com.garbenor.app.utils.ChatUtils;
import com.garbenor.view.EditPromptHelper;

import java.util.HashMap;

public class LoginActivity extends BaseActivity implements
View.OnClickListener, LoginManager.OnLoginListener, UserInfoManager.OnLocalUserInfoLoadListener, DialogInterface.OnClickListener{
	
	private static final String EXTRA_EMAIL = "email";
	private static final String EXTRA_FORCELOGIN = "forcelogin";
	private static final int REQUESTCODE_RESET = 1;
	private static final int DIALOGID_EMAIL = 1;
	private static final int DIALOGID_RETRY = 2;
	
	private EditPromptHelper mEditPromptHelperAccount;
	private EditPromptHelper mEditPromptHelperPassword;
	
	private EditText mEditTextAccount;
	private EditText mEditTextPassword;
	
	private boolean mForceLogin;	//是否强制登陆，如果强制登陆，则不能直接返回
	private ProgressDialog mProgressDialog;
	private LoginManager mLoginManager;
	private UserInfoManager mUserInfoManager;
	private String mEmailReset;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so the base class's onCreate already runs with this
		// value. Moving it below the call would change what that step sees.
		mCheckProcessInfo = false;
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.login);
		ChatUtils.addCommonTitleText(mRelativeLayoutTitle, R.string.login);
		
		Intent intent = getIntent();
		// Only launch() writes this extra. Activities opened through launchForResult always run
		// with mForceLogin false.
		mForceLogin = intent.getBooleanExtra(EXTRA_FORCELOGIN, false);
		
		findViewById(R.id.buttonLogin).setOnClickListener(this);
		TextView viewForgetPassword = (TextView)findViewById(R.id.textViewForgetPassword);
		ChatUtils.addUnderline(viewForgetPassword); 
		viewForgetPassword.setOnClickListener(this);
		
		mEditTextAccount = (EditText)findViewById(R.id.editTextAccount);
		mEditTextPassword = (EditText)findViewById(R.id.editTextPassword);
		
		mEditPromptHelperAccount = new EditPromptHelper();
		mEditPromptHelperAccount.onCreate(mEditTextAccount, findViewById(R.id.textViewPromptInputAccount));
		
		mEditPromptHelperPassword = new EditPromptHelper();
		mEditPromptHelperPassword.onCreate(mEditTextPassword, findViewById(R.id.textViewPromptInputPassword));
		
		//设置账号文字，把传入的账号自动填写进去
		mEditTextAccount.setText(intent.getStringExtra(EXTRA_EMAIL));
		
		mLoginManager = LoginManager.getInstance();
		// Registered here and removed in onDestroy. Every login result reaches this activity for
		// as long as it exists.
		mLoginManager.addOnLoginListener(this);
		
		mUserInfoManager = UserInfoManager.getInstance();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		mEditPromptHelperAccount.onDestroy();
		mEditPromptHelperPassword.onDestroy();
		
		mLoginManager.removeOnLoginListener(this);
		// This clears every local-user-info listener on the shared manager, not only this
		// activity.
		mUserInfoManager.clearOnLocalUserInfoLoadListener();
	}

	/**
	 * 以返回为结果启动登陆Activity。
	 * <p>
	 * 当返回时，如果结果={@link Activity#RESULT_OK}，则表示已经登陆成功
	 * @param activity
	 * @param nRequestCode
	 */
	public static void launchForResult(Activity activity,int nRequestCode){
		launchForResult(activity,null,nRequestCode);
	}
	
	/**
	 * 以返回为结果启动登陆Activity。
	 * @param activity
	 * @param strEmail 预设登陆邮箱
	 * @param nRequestCode
	 */
	public static void launchForResult(Activity activity,String strEmail,int nRequestCode){
		Intent intent = new Intent(activity, LoginActivity.class);
		if(strEmail != null){
			intent.putExtra(EXTRA_EMAIL, strEmail);
		}
		activity.startActivityForResult(intent, nRequestCode);
	}
	
	/**
	 * 直接启动登陆
	 * @param activity
	 * @param strEmail
	 * @param bForceLogin 是否强制登陆
	 */
	public static void launch(Activity activity,String strEmail,boolean bForceLogin){
		Intent intent = new Intent(activity, LoginActivity.class);
		intent.putExtra(EXTRA_FORCELOGIN, bForceLogin);
		if(strEmail != null){
			intent.putExtra(EXTRA_EMAIL, strEmail);
		}
		activity.startActivity(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(resultCode == RESULT_OK){
			if(requestCode == REQUESTCODE_RESET){
				if(data != null){
					String strEmail = data.getStringExtra(ResetPasswordActivity.EXTRA_RETURN_EMAIL);
					if(strEmail != null){
						mEmailReset = strEmail;
						// dropped so that the dialog is built again with this address
						removeDialog(DIALOGID_EMAIL);
						showDialog(DIALOGID_EMAIL);
					}
				}
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if(id == DIALOGID_EMAIL){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The labels are crossed: the positive button reads cancel and the negative one opens
			// the mailbox. onClick(DialogInterface, int) acts only on BUTTON_NEGATIVE, so swap
			// both together.
			builder.setMessage(String.format(
					getString(R.string.prompt_reset_email), mEmailReset))
					.setPositiveButton(R.string.cancel, this)
					.setNegativeButton(R.string.open_email, this);
			dialog = builder.create();
		}else if(id == DIALOGID_RETRY){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if(which == DialogInterface.BUTTON_POSITIVE){
						startRequestUserInfo();
					}else{
						processBackByLocalUserInfoLoaded();
					}
				}
			};
			builder.setMessage(R.string.get_userinfo_fail)
			.setPositiveButton(R.string.retry, listener)
			.setNegativeButton(R.string.cancel, listener);
			dialog = builder.create();
		}else{
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		if(which == DialogInterface.BUTTON_NEGATIVE){
			String strEmailSuffix = mEmailReset.substring(mEmailReset.lastIndexOf("@")+1);
			String strUrl = EmailUrl.getUrl(strEmailSuffix.toLowerCase());
			if(strUrl == null){
				strUrl = "http://" + strEmailSuffix;
			}
			ChatUtils.startBrowser(this, strUrl);
		}
	}
	
	/**
	 * Maps a lowercase mail domain to a webmail URL. Matching is exact, so "vip.163.com" needs its
	 * own entry apart from "163.com".
	 */
	private static class EmailUrl{
		
		private static HashMap<String, String> map = new HashMap<String, String>();
		static{
			map.put("163.com", "http://m.mail.163.com");
			map.put("126.com", "http://m.mail.126.com");
			map.put("yeah.net", "http://m.mail.yeah.net");
			map.put("vip.163.com", "http://m.mail.163.com/auth/login.s?domain=vip.163.com");
			map.put("vip.126.com", "http://m.mail.163.com/auth/login.s?domain=vip.126.com");
			map.put("188.com", "http://m.mail.163.com/auth/login.s?domain=188.com");
			
			map.put("sina.com", "http://mail.sina.com.cn");
			map.put("sina.cn", "http://mail.sina.com.cn");
			map.put("vip.sina.com", "http://mail.sina.com.cn");
			
			map.put("139.com", "http://wapmail.10086.cn");
			
			map.put("wo.com.cn", "http://wapmail.wo.com.cn");
			
			map.put("189.cn", "http://wapmail.189.cn");
			
			map.put("sohu.com", "http://wap.mail.sohu.com");
			map.put("vip.sohu.com", "http://m.vip.sohu.com");
			
			map.put("sogou.com", "http://mail.sogou.com");
			
			map.put("qq.com", "http://m.mail.qq.com");
			map.put("vip.qq.com", "http://m.mail.qq.com");
			map.put("foxmail.com", "http://m.mail.qq.com");
			
			map.put("21cn.com", "http://mail.21cn.com");
			
			map.put("3g.cn", "http://mail.3g.cn");
			map.put("3g.net.cn", "http://mail.3g.cn");
			
			map.put("tom.com", "http://mail.tom.com");
			map.put("china.com", "http://mail.china.com");
			map.put("hexun.com", "http://mail.hexun.com");
			map.put("shangmail.com", "http://www.shangmail.com");
			
			map.put("xinhuanet.com", "http://mail.xinhuanet.com");
			
			map.put("yahoo.com.cn", "http://mail.yahoo.com");
			map.put("yahoo.cn", "http://mail.yahoo.com");
			map.put("yahoo.com", "http://mail.yahoo.com");
			
			map.put("gmail.com", "http://gmail.com");
			
			map.put("hotmail.com", "http://mid.live.com/si/login.aspx");
			map.put("live.com", "http://mid.live.com/si/login.aspx");
			map.put("live.cn", "http://mid.live.com/si/login.aspx");
			map.put("msn.com", "http://mid.live.com/si/login.aspx");
		}
		
		/**
		 * Takes a domain, not a full address. Returns null for any domain not listed.
		 */
		public static String getUrl(String strEmail){
			return map.get(strEmail);
		}
	}

	@Override
	public void onLogined(boolean bSuccess) {
		// The progress dialog closes on both outcomes. A failed login only ends the wait and
		// leaves the form as it was.
		ChatUtils.dismissProgressDialog(mProgressDialog);
		if(bSuccess){
			startRequestUserInfo();	//登陆成功后获取自己的用户信息
		}
	}
	
	private void startRequestUserInfo(){
		// This dialog can be cancelled, unlike the login one. Cancelling only hides it; the
		// request keeps running.
		mProgressDialog = ProgressDialog.show(this, null,
				getString(R.string.geting_userinfo), true, true);
		// The answer arrives in onLocalUserInfoLoaded.
		mUserInfoManager.requestUserInfoLocalFromServer(this);
	}

	@Override
	public void onRegistered(boolean bSuccess) {}

	@Override
	public void onClick(View v) {
		int nId = v.getId();
		if(nId == R.id.buttonLogin){
			String strEmailAddress = mEditTextAccount.getEditableText().toString();
			String strPassword = mEditTextPassword.getEditableText().toString();
			// Both fields must be non-empty and pass the ChatUtils check before any request is
			// sent.
			if(!TextUtils.isEmpty(strEmailAddress) && !TextUtils.isEmpty(strPassword)
					&& ChatUtils.isEmailAndPasswordUseable(this, strEmailAddress, strPassword)){
				mProgressDialog = ProgressDialog.show(this, null, getString(R.string.logining), true, false);
				mLoginManager.requestLogin(strEmailAddress, strPassword);
			}
		}else if(nId == R.id.textViewForgetPassword){
			String strEmailAddress = mEditTextAccount.getEditableText().toString();
			// The current account text is passed even when it is empty.
			ResetPasswordActivity.launchForResult(this, strEmailAddress, REQUESTCODE_RESET);
		}
	}

	@Override
	public void onBackPressed() {
		// A forced login can't just be backed out of. It returns to the main tabs and also runs
		// processConflictDefault.
		if(mForceLogin){
			MainTabActivity.launchAndClearTop(this);
			finish();
			mApplication.processConflictDefault();
		}else{
			super.onBackPressed();
		}
	}

	@Override
	public void onLocalUserInfoLoaded(boolean bSuccess) {
		ChatUtils.dismissProgressDialog(mProgressDialog);
		if(bSuccess){
			processBackByLocalUserInfoLoaded();
		}else{
			// Retry refetches the user info. Cancel carries on exactly as if the load had worked.
			showDialog(DIALOGID_RETRY);
		}
	}
	
	/**
	 * A forced login goes back to the main tabs. Otherwise the caller of launchForResult gets
	 * RESULT_OK.
	 */
	private void processBackByLocalUserInfoLoaded(){
		if(mForceLogin){
			MainTabActivity.launchAndClearTop(this);
			finish();
		}else{
			setResult(RESULT_OK);
			finish();
		}
	}
}
