/*
 * One-to-one chat screen built on CommonChatActivity that adds a menu for creating a group with
 * this peer, viewing their profile, adding or removing them as a friend, and blocking them. The
 * menu opens from the hardware Menu key or the title's settings button; onCreateDialog builds the
 * items and onPrepareDialog removes, restores and relabels them before each show from mShield and
 * the peer's contact status. Group creation runs through ChooseGroupMemberActivity, then
 * requestCreateGroup, then onGroupCreated, which opens the group chat at once or waits for it
 * through the contact-list observer. The block flag is reread on resume and flipped by
 * processShield, which swaps the message list and input for the block panel.
 */
package com.garbenor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.garbenor.adapter.MenuItemAdapter;
import com.garbenor.app.UserInfoManager;
import com.garbenor.app.chatcontent.ChatContent;
import com.garbenor.app.contact.Contact;
import com.garbenor.app.contact.ContactManager;
import com.garbenor.app.contact.ContactManager.ContactListObserver;
import com.garbenor.app.contact.ContactManager.OnAddContactListener;
import com.garbenor.app.contact.ContactManager.OnCreateGroupListener;
import com.garbenor.app.contact.ContactManager.OnDeleteContactListener;
import com.garbenor.app.utils.ChatUtils;

import java.util.ArrayList;
import java.util.List;

public class SingleChatActivity extends CommonChatActivity
							implements OnAddContactListener,
										OnDeleteContactListener,
										OnCreateGroupListener,
										ContactListObserver,
										DialogInterface.OnClickListener{
	/**
	 * Request code for ChooseGroupMemberActivity, matched in onActivityResult to start group
	 * creation.
	 */
	private static final int REQUESTCODE_CHOOSEMEMBER = 1;
	
	/**
	 * The only dialog id handled here; any other id goes to the base class.
	 */
	private static final int DIALOGID_MENU = 1;
	
	/**
	 * Menu item ids; onClick dispatches on these ids rather than list positions, because
	 * onPrepareDialog removes and reinserts items and positions shift.
	 */
	private static final int MENUID_CREATEGROUP = 1;
	private static final int MENUID_LOOKINFO = 2;
	private static final int MENUID_ADDFRIEND = 3;
	private static final int MENUID_SHIELD = 4;
	
	private MenuItemAdapter mMenuItemAdapter;
	
	private ProgressDialog mProgressDialog;
	
	private View mViewShield;
	/**
	 * True while the peer is blocked; reread from mApplication on every resume and flipped locally
	 * by processShield before the request is answered.
	 */
	private boolean mShield;
	
	/**
	 * Id of the group reported by onGroupCreated, kept so onContactListChanged can wait until that
	 * group shows up in the contact list.
	 */
	private String mGroupIdCreated;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.singlechat);
		
		// When entering chat is not allowed, the user is sent to the main tabs and this screen
		// finishes, so none of the setup below runs.
		if(!mApplication.canEnterChat()){
			MainTabActivity.launch(this);
			finish();
		}else{
			mViewShield = findViewById(R.id.relativeLayoutShield);
			
			initTitle();
			
			mAdapter.setShowArrow(false);
			// Whether support is shown comes from the EXTRA_SHOWSUPPORT extra and is false when
			// the extra is absent.
			mAdapter.setShowSupport(getIntent().getBooleanExtra(EXTRA_SHOWSUPPORT, false));
			
			Button buttonShield = (Button)findViewById(R.id.buttonShield);
			buttonShield.setOnClickListener(mOnClickListener);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaches this screen from ContactManager: its listener and the contact-list observer
		// that onGroupCreated may have registered while waiting for a new group.
		ContactManager.getInstance().clearListener();
		ContactManager.getInstance().removeContactListObserver(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		// Reread on every resume so a block change made on another screen is reflected in the
		// views.
		mShield = mApplication.isUserShield(mId);
		processShieldView();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == Activity.RESULT_OK){
			switch(requestCode){
			case REQUESTCODE_CHOOSEMEMBER:
				if(data != null){
					// The chosen member ids come back as a serializable list; if either it or the
					// group name is missing, no group is requested.
					List<String> listId = (List<String>)data.getSerializableExtra(ChooseGroupMemberActivity.EXTRA_RETURN_CHOOSEID);
					String strGroupName = data.getStringExtra(ChooseGroupMemberActivity.EXTRA_RETURN_GROUPNAME);
					if(listId != null && strGroupName != null){
						// Indeterminate, cancelable progress dialog kept in mProgressDialog so
						// onGroupCreated can dismiss it.
						mProgressDialog = ProgressDialog.show(this, null, getString(R.string.creating_group), true, true);
						final ContactManager contactManager = ContactManager.getInstance();
						contactManager.requestCreateGroup(strGroupName, listId, this);
					}
				}
				break;
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Admin peers get no menu here; the id falls through to the base class, matching
		// initTitle, which adds no settings button for them.
		if(id == DIALOGID_MENU && !UserInfoManager.getInstance().isAdminUserId(mId)){
			if(mMenuItemAdapter == null){
				mMenuItemAdapter = new MenuItemAdapter(this);
			}
			// All four items are added; the last two get blank names because onPrepareDialog sets
			// their labels before every show.
			mMenuItemAdapter.addItem(new MenuItemAdapter.MenuItem(MENUID_CREATEGROUP, getString(R.string.create_group)));
			mMenuItemAdapter.addItem(new MenuItemAdapter.MenuItem(MENUID_LOOKINFO, getString(R.string.look_personal_info)));
			mMenuItemAdapter.addItem(new MenuItemAdapter.MenuItem(MENUID_ADDFRIEND, ""));
			mMenuItemAdapter.addItem(new MenuItemAdapter.MenuItem(MENUID_SHIELD, ""));
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(R.string.menu).setAdapter(mMenuItemAdapter, this);


			dialog = builder.create();
		}else{
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs before every show. Blocked removes add-friend and create-group; unblocked restores
		// them only if add-friend is missing. Example: [look, shield] becomes [create, look,
		// shield] after inserting at 0, then [create, look, add, shield] after inserting at 2, the
		// original order.
		if(id == DIALOGID_MENU){
			if(mShield){
				mMenuItemAdapter.removeItem(MENUID_ADDFRIEND);
				mMenuItemAdapter.removeItem(MENUID_CREATEGROUP);
			}else{
				if(mMenuItemAdapter.getMenuItem(MENUID_ADDFRIEND) == null){
					mMenuItemAdapter.addItem(0, new MenuItemAdapter.MenuItem(MENUID_CREATEGROUP, getString(R.string.create_group)));
					mMenuItemAdapter.addItem(2, new MenuItemAdapter.MenuItem(MENUID_ADDFRIEND, getString(R.string.add_friend)));
				}
			}
			MenuItemAdapter.MenuItem item = mMenuItemAdapter.getMenuItem(MENUID_SHIELD);
			if(item != null){
				// Label toggles between removing the block and blocking, following mShield.
				item.mName = getString(mShield ? R.string.remove_shield : R.string.shield_this);
			}
			item = mMenuItemAdapter.getMenuItem(MENUID_ADDFRIEND);
			if(item != null){
				ContactManager contactManager = ContactManager.getInstance();
				// Same contact test that onClick uses to choose delete or add, so the label
				// matches the action taken.
				item.mName = getString(contactManager.isContact(mId) ? R.string.delete_friend : R.string.add_friend);
			}
				
			// Names were changed in place on existing items, so the adapter must be told to
			// redraw.
			mMenuItemAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(dialog instanceof AlertDialog){
			final ListView listView = ((AlertDialog)dialog).getListView();
			// The tapped row is read back through the dialog's list view and acted on by its menu
			// id.
			Object obj = listView.getItemAtPosition(which);
			if(obj != null && obj instanceof MenuItemAdapter.MenuItem){
				int nId = ((MenuItemAdapter.MenuItem)obj).getId();
				switch(nId){
				case MENUID_CREATEGROUP:{
					ArrayList<String> listDefault = new ArrayList<String>();
					// The peer is passed as the default member so the new group includes them from
					// the start.
					listDefault.add(mId);
					ChooseGroupMemberActivity.launchForResult(SingleChatActivity.this, null, listDefault, REQUESTCODE_CHOOSEMEMBER);
					break;
				}
				case MENUID_LOOKINFO:{
					UserInfoActivity.launch(this, mId);
					break;
				}
				case MENUID_ADDFRIEND:{
					ContactManager contactManager = ContactManager.getInstance();
					// Deletes an existing contact or adds a new one; onDeleted or onAdded
					// dismisses the progress dialog either way.
					if(contactManager.isContact(mId)){
						mProgressDialog = ProgressDialog.show(this, null, getString(R.string.deleting_friend), true, true);
						contactManager.requestDeleteContact(mId, SingleChatActivity.this);
					}else{
						mProgressDialog = ProgressDialog.show(this, null, getString(R.string.adding_friend), true, true);
						contactManager.requestAddContact(mId, mName, SingleChatActivity.this);
					}
					break;
				}
				case MENUID_SHIELD:{
					processShield();
					break;
				}
				}
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bHandle = true;
		// The Menu key opens the menu and is reported as handled; every other key goes to the base
		// class.
		if(keyCode == KeyEvent.KEYCODE_MENU){
			showDialog(DIALOGID_MENU);
		}else{
			bHandle = super.onKeyDown(keyCode, event);
		}
		return bHandle;
	}
	
	@Override
	protected void onSendEvent(ChatContent chatContent, boolean bScrollBottom) {
		// Every outgoing content gets from type 0 before the base class sends it.
		chatContent.setFromType(0);
		super.onSendEvent(chatContent, bScrollBottom);
	}
	
	@Override
	public void onDeleted(boolean bSuccess) {
		// The success flag is ignored; the only effect is closing the progress dialog.
		ChatUtils.dismissProgressDialog(mProgressDialog);
	}
	@Override
	public void onAdded(boolean bSuccess) {
		ChatUtils.dismissProgressDialog(mProgressDialog);
	}
	@Override
	public void onGroupCreated(boolean bSuccess, String strGroupId,
			String strGroupName) {
		ChatUtils.dismissProgressDialog(mProgressDialog);
		if(bSuccess){
			mGroupIdCreated = strGroupId;
			final ContactManager contactManager = ContactManager.getInstance();
			// If the new group is not yet a contact, this screen observes the contact list and
			// opens the chat later; otherwise it opens the group chat now.
			if(contactManager.getContact(strGroupId) == null){
				ContactManager.getInstance().addContactListObserver(this);
			}else{
				CommonChatActivity.launch(this, strGroupId, strGroupName, false, true);
			}
		}
	}
	
	@Override
	protected int getLastReadPosition() {
		// History position and contents are both keyed by the peer id mId.
		return mChatContentManager.getUserChatContentLastPosition(mId);
	}
	@Override
	protected void readChatContent(List<ChatContent> listTemp,int nLastReadPosition) {
		mChatContentManager.getUserChatContent(mId,listTemp,nLastReadPosition);
	}
	
	@Override
	public void onContactListChanged(List<Contact> listContact) {
		final ContactManager contactManager = ContactManager.getInstance();
		// Called on any contact-list change; only once the created group is present does it open
		// that chat and unregister, so the chat opens once.
		Contact contact = contactManager.getContact(mGroupIdCreated);
		if(contact != null){
			CommonChatActivity.launch(this, mGroupIdCreated, contact.getEntityName(), false, true);
			contactManager.removeContactListObserver(this);
		}
	}
	
	private void initTitle(){
		RelativeLayout relativeLayoutTitle = (RelativeLayout)findViewById(R.id.title_common);
		ChatUtils.addCommonTitleText(relativeLayoutTitle, mName);
		
		// The settings button is added only for non-admin peers, consistent with onCreateDialog
		// building no menu for admins.
		if(!UserInfoManager.getInstance().isAdminUserId(mId)){
			ImageButton imageButtonSet = new ImageButton(this);
			imageButtonSet.setBackgroundResource(R.drawable.selector_btn_set);
			imageButtonSet.setOnClickListener(mOnClickListener);
			
			RelativeLayout.LayoutParams paramsButton = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			paramsButton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			paramsButton.topMargin = getResources().getDimensionPixelSize(R.dimen.margin_top_back);
			relativeLayoutTitle.addView(imageButtonSet, paramsButton);
		}
	}
	
	/**
	 * Shared click handler: the block button toggles blocking, and any other view, such as the
	 * title settings button, opens the menu.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.buttonShield:
				processShield();
				break;
			default:
				showDialog(DIALOGID_MENU);
				break;
			}
		}
	};
	
	/**
	 * Flips the local flag first, sends the request with the new value, then updates the views
	 * without waiting for any reply.
	 */
	private void processShield(){
		mShield = !mShield;
		requestShiledUser(mId, mShield);
		processShieldView();
	}
	
	private void processShieldView(){
		// Blocked shows the block panel and hides both the message list and the input; unblocked
		// does the reverse.
		if(mShield){
			mViewShield.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
			mChatEditView.setVisibility(View.GONE);
		}else{
			mViewShield.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mChatEditView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void processChatContent(ChatContent chatContent) {
		// Incoming content without a user name is labeled with the peer's name before the base
		// class handles it.
		if(!chatContent.isFromSelf() && chatContent.getUserName() == null){
			chatContent.setUserName(mName);
		}
		super.processChatContent(chatContent);
	}
}
