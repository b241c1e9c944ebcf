/*
 * Common base for the app's screens: it hooks each activity into the shared ChatApplication, wraps
 * setContentView to paint a background and add a back button to the common title bar, and tracks
 * whether the whole process went to the background. The flags mNotifyConnection, mSetBackground,
 * mAddBackButton and mCheckProcessInfo are read inside onCreate, setContentView and onStop, so
 * subclasses must set them before those run. When connection notices are on, an overlay window
 * shows the connection state until the connection comes back or onDestroy removes it. The resumed
 * activity becomes the conflict listener and answers a conflict with a non-cancelable logout
 * dialog.
 */
package com.garbenor.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mobclick.android.MobclickAgent;
import com.garbenor.app.ChatApplication;
import com.garbenor.app.LoginManager;
import com.garbenor.app.utils.ChatUtils;

import java.util.List;

public abstract class BaseActivity extends Activity implements ChatApplication.OnConflictListener{

	protected RelativeLayout mRelativeLayoutTitle;
	
	protected static ChatApplication mApplication;
	
	private static ActivityManager sActivityManager;
	/**
	 * Shared by all activities: set by whichever activity's onStop finds the process out of the
	 * foreground, cleared by the next onStart, so onProcessBackground and onProcessFoceground
	 * alternate once per trip.
	 */
	private static boolean sBackgrounded;
	
	protected boolean mSetBackground = true;
	protected boolean mCheckProcessInfo = true;
	protected boolean mAddBackButton = true;
	protected boolean mNotifyConnection = false;
	private InternalOnConnectionListener mOnConnectionListener;
	
	private View mViewPromptConnection;
	private View mViewConnecting;
	private View mViewNormal;
	private ImageView mImageViewPromptConnection;
	
	private static final int DIALOGID_LOGOUT = 20;
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, which subclasses call after super.onCreate returns.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		mApplication = ChatApplication.getInstance();
		
		if(sActivityManager == null)
			sActivityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		
		if(mNotifyConnection){
			mOnConnectionListener = new InternalOnConnectionListener();
			mApplication.addOnConnectionListener(mOnConnectionListener);
			// The overlay and a reconnect request happen only when isConnectioned is true but
			// isConnectionSuccess is false. Later changes arrive through the listener.
			if(mApplication.isConnectioned() && !mApplication.isConnectionSuccess())
			{
				addConnectionPromptView();
				mApplication.requestConnection();
			}
		}
		
		mApplication.onActivityCreate(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mRelativeLayoutTitle = null;
		if(mOnConnectionListener != null){
			mApplication.removeOnConnectionListener(mOnConnectionListener);
			mOnConnectionListener = null;
		}
		// The overlay lives in the WindowManager, not in the activity's layout, so it has to be
		// removed here or it would outlive the activity.
		if(mViewPromptConnection != null){
			removeConnectionPromptView();
		}
		mApplication.onActivityDestory(this);
	};
	
	@Override
	protected void onStart() {
		super.onStart();
		if(sBackgrounded){
			sBackgrounded = false;
			mApplication.onProcessFoceground();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if(mCheckProcessInfo){
			List<RunningAppProcessInfo> listAppProcessInfo = sActivityManager.getRunningAppProcesses();
			// With no process list nothing is known, so the backgrounded state stays unchanged.
			if(listAppProcessInfo == null)
				return;
			
			String strPackageName = getPackageName();
			for(RunningAppProcessInfo appProcess : listAppProcessInfo){
				if(appProcess.processName.equals(strPackageName)){
					// FOREGROUND is not among these, so stopping one activity while another of
					// this app is in front does not count as going to the background.
					if(appProcess.importance == RunningAppProcessInfo.IMPORTANCE_BACKGROUND ||
						 appProcess.importance == RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE ||
						 appProcess.importance == RunningAppProcessInfo.IMPORTANCE_SERVICE ||
						 appProcess.importance == RunningAppProcessInfo.IMPORTANCE_VISIBLE){
						sBackgrounded = true;
						mApplication.onProcessBackground();
					}
					break;
				}
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Registered again on every resume, so the activity in front is the one that shows the
		// logout dialog.
		mApplication.setOnConflictListener(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void setContentView(int layoutResID) {
		if(mSetBackground){
			// Inflated with no parent so the background can be set on the root before it is
			// attached.
			View view = LayoutInflater.from(this).inflate(layoutResID, null);
			view.setBackgroundResource(R.drawable.background_main);
			super.setContentView(view);
		}else
			super.setContentView(layoutResID);
		// Every layout used while mAddBackButton is true must contain title_common, otherwise the
		// addView below fails on null.
		mRelativeLayoutTitle = (RelativeLayout)findViewById(R.id.title_common);
		
		if(mAddBackButton){
			ImageButton imageButtonBack = new ImageButton(this);
			imageButtonBack.setBackgroundResource(R.drawable.selector_btn_back);
			imageButtonBack.setOnClickListener(mOnClickListener);
			RelativeLayout.LayoutParams paramsButton = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			paramsButton.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			paramsButton.topMargin = getResources().getDimensionPixelSize(R.dimen.margin_top_back);
			mRelativeLayoutTitle.addView(imageButtonBack,paramsButton);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOGID_LOGOUT:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Not cancelable, so the only way out is OK, which opens the login screen with the
			// last logged-in account.
			builder.setMessage(R.string.prompt_logout)
					.setCancelable(false)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									LoginActivity.launch(BaseActivity.this, LoginManager.getInstance().getAccountLastLogin(), true);
								}
							});
			dialog = builder.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	@Override
	public void onConflicted() {
		showDialog(DIALOGID_LOGOUT);
	}
	
	protected void startUnConnectionAnimation(){
		if(mViewPromptConnection == null)
			return;
		// Animates only while the normal view is shown, which happens after the listener reports a
		// disconnect while the overlay is already up.
		if(mViewNormal.getVisibility() == View.VISIBLE){
			mImageViewPromptConnection = (ImageView)mViewPromptConnection.findViewById(R.id.imageView);
			mImageViewPromptConnection.setBackgroundDrawable(null);
			mImageViewPromptConnection.setBackgroundResource(R.drawable.animlist_prompt_connection);
			AnimationDrawable animation = (AnimationDrawable)mImageViewPromptConnection.getBackground();
			animation.start();
		}
	}
	
	private void addConnectionPromptView(){
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		mViewPromptConnection = mApplication.getLayoutInflater().inflate(R.layout.prompt_connection,null);
		mViewConnecting = mViewPromptConnection.findViewById(R.id.viewConnecting);
		mViewNormal = mViewPromptConnection.findViewById(R.id.viewNormal);
		mViewConnecting.setVisibility(View.VISIBLE);
		mViewNormal.setVisibility(View.GONE);
		// Full width and content height. The two flags let touches outside the overlay reach the
		// activity and keep key focus away from the overlay. It sits 50 dp below the top.
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.RGBA_8888);
		layoutParams.y = ChatUtils.dipToPixel(50);
		layoutParams.gravity = Gravity.TOP;
		windowManager.addView(mViewPromptConnection, layoutParams);
	}
	
	private void removeConnectionPromptView(){
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		windowManager.removeView(mViewPromptConnection);
		// The other methods check for null here to know the overlay is gone.
		mViewPromptConnection = null;
	}
	
	private class InternalOnConnectionListener implements ChatApplication.OnConnectionListener{

		@Override
		public void onConnectionChanged(boolean bConnect) {
			// A connect removes the overlay. A disconnect adds the overlay in its connecting state
			// if it is absent, or switches an existing overlay from the connecting view to the
			// normal view.
			if(bConnect){
				if(mViewPromptConnection != null)
					removeConnectionPromptView();
			}else{
				if(mViewPromptConnection == null)
					addConnectionPromptView();
				else{
					mViewConnecting.setVisibility(View.GONE);
					mViewNormal.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	
}
