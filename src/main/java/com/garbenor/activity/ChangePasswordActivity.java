/*
 * Screen with fields for the current and a new password, an OK button and an underlined
 * forgot-password link, and both clickable views share onClick. onClick reads both fields and,
 * only when both are non-empty, checks the new one with isPasswordUseable, showing a toast if it
 * is rejected. The prompt helper tied to the new-password field is created in onCreate and
 * released in onDestroy.
 */
package com.garbenor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garbenor.app.utils.ChatUtils;
import com.garbenor.app.utils.ToastManager;
import com.garbenor.view.EditPromptHelper;

public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener{

	private EditPromptHelper mEditPromptHelperPasswordNew;
	
	private EditText mEditTextPasswordCurrent;
	private EditText mEditTextPasswordNew;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_password);
		
		ChatUtils.addCommonTitleText(mRelativeLayoutTitle, R.string.change_password);
		
		mEditTextPasswordCurrent = (EditText)findViewById(R.id.editTextPasswordCurrent);
		mEditTextPasswordNew = (EditText)findViewById(R.id.editTextPassword);
		
		mEditPromptHelperPasswordNew = new EditPromptHelper();
		mEditPromptHelperPasswordNew.onCreate(mEditTextPasswordNew, findViewById(R.id.textViewPromptInputPassword));
	
		findViewById(R.id.buttonOK).setOnClickListener(this);
		TextView textViewForgetPassword = (TextView)findViewById(R.id.textViewForgetPassword);
		ChatUtils.addUnderline(textViewForgetPassword);
		textViewForgetPassword.setOnClickListener(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mEditPromptHelperPasswordNew.onDestroy();
	}

	public static void launch(Activity activity){
		Intent it = new Intent(activity,ChangePasswordActivity.class);
		activity.startActivity(it);
	}
	
	@Override
	public void onClick(View v) {
		// Both views route here and v is never examined, so the same field check runs whichever of
		// them was tapped.
		String strPasswordCurrent = mEditTextPasswordCurrent.getEditableText().toString();
		String strPasswordNew = mEditTextPasswordNew.getEditableText().toString();
		// If either field is empty nothing happens, not even a toast.
		if(!TextUtils.isEmpty(strPasswordCurrent) && 
				!TextUtils.isEmpty(strPasswordNew)){
			if(!ChatUtils.isPasswordUseable(strPasswordNew)){
				ToastManager.show(this, R.string.prompt_password_error);
				return;
			}
		}
	}

	
}
