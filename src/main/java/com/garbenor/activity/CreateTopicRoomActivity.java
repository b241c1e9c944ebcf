/*
 * Lets the user name a new topic discussion under a room id passed in through launchForResult.
 * Pressing Done checks that the text is non-empty and free of sensitive words, shows a progress
 * dialog and asks TVProgramManager to create the room with this activity as listener. On success
 * the topic id and name go back to the caller with RESULT_OK and the screen finishes. On failure
 * only the dialog is dismissed, so the user can edit and retry.
 */
package com.garbenor.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garbenor.app.TVProgramManager;
import com.garbenor.app.utils.ChatUtils;
import com.garbenor.app.utils.SensitiveWordHelper;
import com.garbenor.app.utils.ToastManager;
import com.garbenor.view.EditPromptHelper;

public class CreateTopicRoomActivity extends BaseActivity 
		implements View.OnClickListener,TVProgramManager.OnCreateTopicChatRoomListener{

	private static final String EXTRA_ROOMID = "roomid";
	public static final String EXTRA_RETURN_TOPICID = "topicid";
	public static final String EXTRA_RETURN_TOPICNAME = "topicname";
	private EditText mEditText;
	private String mRoomId;
	private EditPromptHelper mEditPromptHelper;
	private ProgressDialog mProgressDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Cleared before super.onCreate so the base class sees the value during its own setup.
		mSetBackground = false;
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.create_topicroom);
		
		mRoomId = getIntent().getStringExtra(EXTRA_ROOMID);
		
		mRelativeLayoutTitle.setBackgroundResource(R.drawable.background_title_black);
		int nCount = mRelativeLayoutTitle.getChildCount();
		// Every ImageButton in the title bar gets the back-button style that matches the black
		// title background.
		for(int i = 0;i < nCount;++i){
			View v = mRelativeLayoutTitle.getChildAt(i);
			if(v instanceof ImageButton){
				v.setBackgroundResource(R.drawable.selector_btn_back1);
			}
		}
		TextView textView = ChatUtils.addCommonTitleText(mRelativeLayoutTitle, "新建话题讨论");
		textView.setTextColor(Color.WHITE);
		textView.setShadowLayer(1, 0, ChatUtils.dipToPixel(1.3f), 0xff0a0e0e);
		
		findViewById(R.id.buttonDone).setOnClickListener(this);
		mEditText = (EditText)findViewById(R.id.editText);
		mEditPromptHelper = new EditPromptHelper();
		mEditPromptHelper.onCreate(mEditText, findViewById(R.id.textViewPromptInput));
		// Caps the topic name at 50 characters as it is typed.
		mEditText.getEditableText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		mEditPromptHelper.onDestroy();
		// Drops the listener registered by requestCreateTopicChatRoom when the screen goes away.
		TVProgramManager.getInstance().clearOnCreateTopicChatRoomListener();
	}
	
	public static void launchForResult(Activity activity,String strRoomId,int nRequestCode){
		Intent intent = new Intent(activity , CreateTopicRoomActivity.class);
		intent.putExtra(EXTRA_ROOMID, strRoomId);
		activity.startActivityForResult(intent, nRequestCode);
	}

	@Override
	public void onClick(View v) {
		String strText = mEditText.getEditableText().toString();
		// Empty input is ignored silently. Sensitive text shows a toast and sends nothing.
		if(!TextUtils.isEmpty(strText)){
			if(SensitiveWordHelper.hasSensitive1(this, strText)){
				ToastManager.show(this, R.string.prompt_topicname_hassensitive);
			}else{
				// The dialog can be cancelled by the user, but cancelling it does not withdraw the
				// request already sent.
				mProgressDialog = ProgressDialog.show(this, null, "正在创建话题...", true, true);
				final TVProgramManager manager = TVProgramManager.getInstance();
				manager.requestCreateTopicChatRoom(mRoomId, strText, this);
			}
		}
	}

	@Override
	public void onTopicChatRoomCreated(String strRoomId, String strName,String strTopicId, boolean bSuccess) {
		ChatUtils.dismissProgressDialog(mProgressDialog);
		// The result extras use the public EXTRA_RETURN_ keys, which the caller reads in
		// onActivityResult.
		if(bSuccess){
			Intent intent = new Intent();
			intent.putExtra(EXTRA_RETURN_TOPICID, strTopicId);
			intent.putExtra(EXTRA_RETURN_TOPICNAME, strName);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
}
