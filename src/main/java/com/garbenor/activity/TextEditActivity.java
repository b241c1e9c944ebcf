/*
 * Single-field text editor that returns its text to the caller. launchForResult passes a title and
 * initial content; the title's save button rejects text with sensitive words by showing a toast
 * and staying open, otherwise returns the text under EXTRA_RETURN_CONTENT with RESULT_OK and
 * finishes.
 */
package com.garbenor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.garbenor.app.utils.ChatUtils;
import com.garbenor.app.utils.SensitiveWordHelper;
import com.garbenor.app.utils.ToastManager;

public class TextEditActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Public key under which the caller reads the edited text from the result intent.
	 */
	public static final String EXTRA_RETURN_CONTENT = "returncontent";
	
	private static final String EXTRA_TITLE = "title";
	private static final String EXTRA_CONTENT = "content";
	
	private EditText mEditText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.text_edit);
		Intent intent = getIntent();
		ChatUtils.addCommonTitleText(mRelativeLayoutTitle, intent.getStringExtra(EXTRA_TITLE));
		ChatUtils.addTextButton(mRelativeLayoutTitle, R.string.save, false).setOnClickListener(this);
		
		mEditText = (EditText)findViewById(R.id.editText);
		String strContent = intent.getStringExtra(EXTRA_CONTENT);
		mEditText.setText(strContent);
		// Places the cursor at the end of the initial text; a null content gives position 0.
		mEditText.setSelection(strContent == null ? 0 : strContent.length());
		// Caps input at 100 characters; the filter is set after the initial text and applies to
		// later edits.
		InputFilter[] filters = {new InputFilter.LengthFilter(100)};
		mEditText.getEditableText().setFilters(filters);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	public static void launchForResult(Activity activity,String strTitle,String strContent,int nRequestCode){
		Intent intent = new Intent(activity,TextEditActivity.class);
		intent.putExtra(EXTRA_TITLE, strTitle);
		intent.putExtra(EXTRA_CONTENT, strContent);
		activity.startActivityForResult(intent, nRequestCode);
	}
	
	@Override
	public void onClick(View v) {
		String strText = mEditText.getEditableText().toString();
		// Empty text skips the sensitive-word check and is returned as it is.
		if(!TextUtils.isEmpty(strText) && SensitiveWordHelper.hasSensitive1(this, strText)){
			ToastManager.show(this, R.string.prompt_info_hassensitive);
		}else{
			Intent intent = new Intent();
			intent.putExtra(EXTRA_RETURN_CONTENT, strText);
			setResult(Activity.RESULT_OK,intent);
			finish();
		}
	}

	
}
