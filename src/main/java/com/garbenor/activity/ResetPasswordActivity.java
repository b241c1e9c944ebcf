/*
 * Asks for a password reset for an email address. The box is prefilled from the launching intent.
 * The email must be non-empty and pass the email check. LoginManager then gets the request while a
 * progress dialog that cannot be cancelled stays up. On success, the trimmed address goes back to
 * the caller under EXTRA_RETURN_EMAIL and the screen closes. On failure, the dialog is dismissed
 * and the screen stays for another try.
 */
package com.garbenor.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.garbenor.app.LoginManager;
import com.garbenor.app.utils.ChatUtils;
import com.garbenor.app.utils.ToastManager;
import com.garbenor.view.EditPromptHelper;

public class ResetPasswordActivity extends BaseActivity implements View.OnClickListener,
	LoginManager.OnResetPasswordListener{

	public static final String EXTRA_RETURN_EMAIL = "email";
	private static final String EXTRA_EMAILTOREST = "emailToReset";
	
	public static void launchForResult(Activity activity,String strEmailToRest,int nRequestCode){
		Intent intent = new Intent(activity,ResetPasswordActivity.class);
		intent.putExtra(EXTRA_EMAILTOREST, strEmailToRest);
		activity.startActivityForResult(intent, nRequestCode);
	}
	
	private EditPromptHelper	mEditPromptHelper;
	private EditText			mEditTextAccount;
	
	private LoginManager		mLoginManager;
	private ProgressDialog		mProgressDialog;
	
	private String		mEmailAddress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_password);
		
		ChatUtils.addCommonTitleText(mRelativeLayoutTitle, R.string.reset_password);
		
		mEditTextAccount = (EditText)findViewById(R.id.editTextAccount);
		mEditPromptHelper = new EditPromptHelper();
		mEditPromptHelper.onCreate(mEditTextAccount, findViewById(R.id.textViewPromptInput));
		findViewById(R.id.buttonOK).setOnClickListener(this);
		mEditTextAccount.setText(getIntent().getStringExtra(EXTRA_EMAILTOREST));
		
		mLoginManager = LoginManager.getInstance();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mEditPromptHelper.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		// Only buttonOK registers this listener, so any click here is a submit. Empty input is
		// ignored without a message.
		String strAccount = mEditTextAccount.getEditableText().toString();
		if (TextUtils.isEmpty(strAccount)) {
			return;
		}
		if (!ChatUtils.isEmailAddress(strAccount)) {
			ToastManager.show(this, R.string.prompt_email_error);
			return;
		}
		// The check runs on the raw text, but the trimmed address is what is sent and returned.
		mEmailAddress = strAccount.trim();
		// The dialog is indeterminate and not cancelable, so the user waits until onReseted
		// dismisses it.
		mProgressDialog = ProgressDialog.show(this, null, getString(R.string.reseting), true, false);
		mLoginManager.requestResetPassword(mEmailAddress, this);
	}

	@Override
	public void onReseted(boolean bSuccess) {
		ChatUtils.dismissProgressDialog(mProgressDialog);
		if (bSuccess) {
			Intent intent = new Intent();
			intent.putExtra(EXTRA_RETURN_EMAIL, mEmailAddress);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
