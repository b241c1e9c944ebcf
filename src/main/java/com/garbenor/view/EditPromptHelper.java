/*
 * Keeps a prompt view's visibility in step with an EditText. onCreate stores both views, registers
 * the watcher and sets the first state; every edit re-evaluates it; onDestroy unregisters and
 * drops both references.
 */
package com.garbenor.view;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

/**
 * Shows a prompt view while an EditText is empty and hides it once it has text, like a hint.
 * Bound in onCreate and released in onDestroy.
 */
public class EditPromptHelper {
	
	private EditText mEditText;
	private View mViewPrompt;
	
	private TextWatcher mTextWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			updatePrompt();
		}
	};
	
	public void onCreate(EditText editText,View viewPrompt){
		mEditText = editText;
		mViewPrompt = viewPrompt;
		mEditText.addTextChangedListener(mTextWatcher);
		// Run once when bound, because the watcher fires only on later edits and the field may
		// already hold text.
		updatePrompt();
	}
	
	/**
	 * Calling this before onCreate, or twice, throws NullPointerException, since mEditText is then
	 * null.
	 */
	public void onDestroy(){
		mEditText.removeTextChangedListener(mTextWatcher);
		mEditText = null;
		mViewPrompt = null;
	}
	
	private void updatePrompt(){
		// GONE rather than INVISIBLE, so the hidden prompt also gives up its layout space.
		mViewPrompt.setVisibility(TextUtils.isEmpty(mEditText.getText()) ? View.VISIBLE : View.GONE);
	}
}
