/*
 * Shows a single-line text editor filled from the launch intent and hands the typed text back to
 * the caller when the title's save button is tapped. launchForResult puts the starting text in the
 * intent, and onCreate reads it back and caps editing at 32 characters. onClick checks the text
 * and either keeps the screen open or finishes with RESULT_OK, carrying the value under
 * EXTRA_RETURN_VALUE.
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

public class TextSingleLineEditActivity extends BaseActivity implements View.OnClickListener{

	public final static String EXTRA_RETURN_VALUE = "value";
	
	private final static String EXTRA_CONTENT = "content";
	
	private EditText mEditText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Set before super.onCreate, so the field already holds false while the base class's
		// onCreate runs.
		mSetBackground = false;
		
		super.onCreate(savedInstanceState);
		setContentView( R.layout.text_singleline_edit);
		
		ChatUtils.addCommonTitleText(mRelativeLayoutTitle, R.string.change_groupname);
		ChatUtils.addTextButton(mRelativeLayoutTitle, R.string.save, false).setOnClickListener(this);
		
		mEditText = (EditText) findViewById(R.id.editText);
		mEditText.setText(getIntent().getStringExtra(EXTRA_CONTENT));
		// The filter is attached after setText, so it limits later edits rather than trimming the
		// text that was passed in.
		mEditText.getEditableText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
	}

	@Override
	protected void onDestroy() {
		
		super.onDestroy();
	}

	public static void launchForResult(Activity activity,String strContent,int nRequestCode){
		
		Intent intent = new Intent(activity, TextSingleLineEditActivity.class);
		intent.putExtra(EXTRA_CONTENT, strContent);
		activity.startActivityForResult(intent, nRequestCode);
	}

	@Override
	public void onClick(View v) {
		
		String strValue = mEditText.getEditableText().toString();
		// Empty text is ignored without feedback. Text containing a sensitive word shows a toast
		// and leaves the screen open for editing.
		if(!TextUtils.isEmpty(strValue)){
			if(SensitiveWordHelper.hasSensitive1(this, strValue)){
				ToastManager.show(this, R.string.prompt_groupname_hassensitive);
			}else{
				Intent intent = new Intent();
				intent.putExtra(EXTRA_RETURN_VALUE, strValue);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	}
	
}
