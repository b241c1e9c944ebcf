/*
 * Lets the user look up another user by an email-style account. The OK button validates the typed
 * text, shows a progress dialog and asks the shared ContactManager to search, passing this
 * activity as the listener. The result arrives in onSearched, which closes the dialog and, on a
 * hit, opens that user's info screen. onDestroy releases the prompt helper and clears the
 * ContactManager listener.
 */
package com.garbenor.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.garbenor.app.contact.ContactManager;
import com.garbenor.app.utils.ChatUtils;
import com.garbenor.app.utils.ToastManager;
import com.garbenor.view.EditPromptHelper;

public class AddFriendActivity extends BaseActivity implements View.OnClickListener,ContactManager.OnSearchUserListener{

	private EditPromptHelper mEditPromptHelperAccount;
	
	private EditText mEditTextAccount;
	
	private ProgressDialog mProgressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_friend);
		
		ChatUtils.addCommonTitleText(mRelativeLayoutTitle, R.string.add_friend);
		
		mEditTextAccount = (EditText)findViewById(R.id.editTextAccount);
		
		mEditPromptHelperAccount = new EditPromptHelper();
		mEditPromptHelperAccount.onCreate(mEditTextAccount, findViewById(R.id.textViewPromptInputAccount));
		
		findViewById(R.id.buttonOK).setOnClickListener(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mEditPromptHelperAccount.onDestroy();
		ContactManager.getInstance().clearListener();
	}

	public static void launch(Activity activity){
		Intent it = new Intent(activity,AddFriendActivity.class);
		activity.startActivity(it);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonOK:
			String strAccount = mEditTextAccount.getEditableText().toString();
			// Empty input is ignored without any message. Only non-empty text that fails the email
			// check gets a toast, and that case breaks out before any search starts.
			if(!TextUtils.isEmpty(strAccount)){
				if(!ChatUtils.isEmailAddress(strAccount)){
					ToastManager.show(this, R.string.prompt_email_error);
					break;
				}
				ContactManager contactManager = ContactManager.getInstance();
				// Indeterminate and cancelable, so the user can back out. The reference is kept so
				// onSearched can dismiss it.
				mProgressDialog = ProgressDialog.show(this, null, getString(R.string.searching_user), true,true);
				contactManager.requestSearchUser(strAccount, this);
			}
			break;
		}
	}

	@Override
	public void onSearched(boolean bSuccess, String userId) {
		ChatUtils.dismissProgressDialog(mProgressDialog);
		// A failed search or a null id only closes the dialog; nothing else is shown.
		if(bSuccess &&
				userId != null){
			UserInfoActivity.launch(AddFriendActivity.this, userId);
		}
	}

	
}
