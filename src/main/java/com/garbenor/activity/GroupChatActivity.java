/*
 * Runs a group chat on top of the shared chat screen, tagging outgoing content with the group id
 * and reading history from group storage keyed by mId. The title bar shows the group name, member
 * count and a settings button, all refreshed whenever the contact list changes. When the contact
 * manager no longer has the group, the activity enters a quit state: the button changes look and
 * opens the options menu instead of the member list. Quitting then clears local data at once;
 * otherwise it sends a quit request through the contact manager and waits for onGroupQuited behind
 * a progress dialog.
 */
package com.garbenor.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garbenor.app.chatcontent.ChatContent;
import com.garbenor.app.contact.Contact;
import com.garbenor.app.contact.ContactManager;
import com.garbenor.app.utils.ChatUtils;

import java.util.List;

public class GroupChatActivity extends CommonChatActivity implements View.OnClickListener,
		ContactManager.ContactListObserver, ContactManager.OnQuitGroupListener{
	
	private TextView mTextViewTitle;
	private TextView mTextViewTitleEx;
	private ImageButton mButtonSet;
	
	private ProgressDialog mProgressDialog;
	
	private PowerManager.WakeLock mWakeLock;
	
	private ContactManager mContactManager;
	
	/**
	 * True once the contact manager has no contact for mId. After onCreate, it is changed only
	 * through processQuitedChanged.
	 */
	private boolean mQuited;
	
	/**
	 * Menu ids and activity request codes are separate namespaces, so both can be 1.
	 */
	private static final int MENUID_QUITGROUP	= 1;
	
	private static final int REQUESTCODE_MEMBERLIST 	= 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.groupchat);
		
		mContactManager = ContactManager.getInstance();
		mQuited = false;
		initTitle();
		mAdapter.setShowArrow(false);
		
		mContactManager.addContactListObserver(this);
		
		// Keeps the screen bright while the chat is in front: acquired in onResume, released in onPause.
		mWakeLock = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "groupchat");
	}

	@Override
	protected void onResume() {
		super.onResume();
		mWakeLock.acquire();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mWakeLock.release();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		mContactManager.removeContactListObserver(this);
		mContactManager.clearListener();
		
		mWakeLock = null;
	}

	@Override
	public void onClick(View v) {
		// In the quit state, the settings button opens the options menu, whose only item added
		// here is the quit entry. Otherwise it opens the member list, and an OK result from it
		// closes this chat.
		if(mQuited){
			openOptionsMenu();
		}else{
			GroupMemberListActivity.launchForResult(this, mId,REQUESTCODE_MEMBERLIST);
		}
	}

	private void initTitle(){
		Contact contact = mContactManager.getContact(mId);

		ImageButton imageButtonSet = ChatUtils.addImageButton(mRelativeLayoutTitle, 
				R.drawable.selector_btn_groupset, getResources().getDimensionPixelSize(R.dimen.margin_top_back));
		imageButtonSet.setOnClickListener(this);
		// mButtonSet must be assigned before processQuitedChanged below, which restyles it.
		mButtonSet = imageButtonSet;
		
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		linearLayout.setPadding(ChatUtils.dipToPixel(80), 0, ChatUtils.dipToPixel(80), 0);
		linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		lp.topMargin = getResources().getDimensionPixelSize(R.dimen.margin_top_titletext);
		
		LinearLayout linearLayoutWrapper = new LinearLayout(this);
		linearLayoutWrapper.setOrientation(LinearLayout.HORIZONTAL);
		linearLayout.addView(linearLayoutWrapper);
		
		LayoutInflater inflater = LayoutInflater.from(this);

		TextView textView = (TextView)inflater.inflate(R.layout.title_text, null);
		LinearLayout.LayoutParams lpText = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// Weight 1 gives any spare width in the wrapper to the name rather than to the member
		// count.
		lpText.weight = 1;
		linearLayoutWrapper.addView(textView, lpText);
		// A missing contact means the group is already gone, so the inherited mName is shown and
		// no member count is set.
		if(contact == null){
			processQuitedChanged(true);
			textView.setText(mName);
		}else{
			textView.setText(contact.getEntityName());
		}
		mTextViewTitle = textView;
		
		textView = (TextView)inflater.inflate(R.layout.title_text, null);
		linearLayoutWrapper.addView(textView);
		if(contact != null){
			textView.setText(ChatUtils.getGroupContactMemberShow(contact.getMemberCount()));
		}
		mTextViewTitleEx = textView;
		
		mRelativeLayoutTitle.addView(linearLayout, lp);
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENUID_QUITGROUP, 0, R.string.quit_group);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bRet = true;
		int nId = item.getItemId();
		if(nId == MENUID_QUITGROUP){
			processQuitGroup();
		}else{
			bRet = super.onOptionsItemSelected(item);
		}
		return bRet;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(resultCode == Activity.RESULT_OK && requestCode == REQUESTCODE_MEMBERLIST){
			finish();
		}
	}

	@Override
	public void onContactListChanged(List<Contact> listContact) {
		// Every contact-list change rechecks membership, so the quit state is left again if the
		// group reappears.
		Contact contact = mContactManager.getContact(mId);
		if(contact == null){
			processQuitedChanged(true);
		}else{
			processQuitedChanged(false);
			mTextViewTitle.setText(contact.getEntityName());
			mTextViewTitleEx.setText(ChatUtils.getGroupContactMemberShow(contact.getMemberCount()));
		}
	}

	@Override
	public void onGroupQuited(boolean bSuccess,String strGroupId) {
		ChatUtils.dismissProgressDialog(mProgressDialog);
		// On failure, the dialog is dismissed but the chat stays open.
		if(bSuccess){
			finish();
		}
	}
	
	private void processQuitedChanged(boolean bQuited){
		// Restyles only on an actual change, so repeated notifications with the same state do
		// nothing.
		if(mQuited != bQuited){
			mQuited = bQuited;
			if(bQuited){
				mButtonSet.setBackgroundResource(R.drawable.selector_btn_set);
			}else{
				mButtonSet.setBackgroundResource(R.drawable.selector_btn_groupset);
			}
		}
	}

	private void processQuitGroup(){
		if(mQuited){
			// If already out of the group, the saved data for this group is cleared locally and
			// the chat closes without any request.
			mContactManager.clearContactSaveInfo(mId, true);
			finish();
		}else{
			// The dialog is indeterminate and cancelable, and onGroupQuited dismisses it when the
			// outcome arrives.
			mProgressDialog = ProgressDialog.show(GroupChatActivity.this, null, getString(R.string.quiting_group), true, true);
			mContactManager.requestQuitGroup(mId, this);
		}
	}

	@Override
	public void onNotifyButtonClicked(ChatContent chatContent) {
		// The notify button on a chat content item follows the same quit path as the menu entry.
		processQuitGroup();
	}

	@Override
	protected void onSendEvent(ChatContent chatContent, boolean bScrollBottom) {
		chatContent.setRoomId(mId);
		// 2 marks the content as coming from a group chat
		chatContent.setFromType(2);
		super.onSendEvent(chatContent, bScrollBottom);
	}

	@Override
	protected int getLastReadPosition() {
		return mChatContentManager.getGroupChatContentLastPosition(mId);
	}

	@Override
	protected void readChatContent(List<ChatContent> listTemp,
			int nLastReadPosition) {
		mChatContentManager.getGroupChatContent(mId, listTemp, nLastReadPosition);
	}

}
