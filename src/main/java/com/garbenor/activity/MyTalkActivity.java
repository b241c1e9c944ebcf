/*
 * Shows a two-tab pull-to-refresh list. Tab 0 lists chat records below an add-group entry, and tab
 * 1 lists contacts below an add-friend entry; both go into the shared section adapter, which
 * observer callbacks from the chat record and contact managers keep current. Taps open chats, user
 * pages or a chatroom screen. If the application says chat cannot be entered yet, the target is
 * saved and the user-info editor is launched for a result, and on success the saved chat is
 * opened. Long presses store the chosen item in a field and show a menu dialog, whose handler
 * reads that field to quit or delete a group, delete a friend, or delete a record with its
 * content.
 */
package com.garbenor.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

import com.garbenor.adapter.AddAdapter;
import com.garbenor.adapter.ChatRecordAdapter;
import com.garbenor.adapter.ContactAdapter;
import com.garbenor.adapter.MenuItemAdapter;
import com.garbenor.api.UserInfo;
import com.garbenor.app.UserInfoManager;
import com.garbenor.app.chatcontent.ChatContentManager;
import com.garbenor.app.chatrecord.ChatRecord;
import com.garbenor.app.chatrecord.ChatRecordManager;
import com.garbenor.app.contact.Contact;
import com.garbenor.app.contact.ContactManager;
import com.garbenor.app.utils.ChatUtils;
import com.garbenor.app.utils.ToastManager;
import com.garbenor.view.TabLinearLayout;

import java.util.ArrayList;
import java.util.List;

public class MyTalkActivity extends PullToRefreshActivity
	implements TabLinearLayout.OnTabChangeListener,ContactManager.ContactListObserver,
				ContactManager.OnCreateGroupListener,ContactManager.OnDeleteGroupListener,
				ContactAdapter.OnClickListener, ContactManager.OnQuitGroupListener,
				ContactManager.OnDeleteContactListener,DialogInterface.OnClickListener,
				ChatRecordAdapter.OnClickListener, ChatRecordManager.ChatRecordSetObserver,
				AdapterView.OnItemLongClickListener{
	
	/**
	 * Ids of the two add entries, matched in onListViewItemClick to choose between adding a friend
	 * and creating a group.
	 */
	private static final int ADDID_FRIEND = 1;
	private static final int ADDID_GROUP = 2;
	/**
	 * Dialog ids passed to showDialog and dispatched in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOGID_MENU_CONTACT = 1;
	private static final int DIALOGID_MENU_RECORD = 2;
	private static final int DIALOGID_SURE = 3;
	/**
	 * Menu item ids, compared in onClick(DialogInterface) to tell which menu dialog was used,
	 * since this activity listens to both.
	 */
	private static final int MENUID_DELETECONTACT = 0;
	private static final int MENUID_DELETERECORD = 1;
	/**
	 * Request codes for startActivityForResult, checked in onActivityResult.
	 */
	private static final int REQUESTCODE_CHOOSEMEMBER = 1;
	private static final int REQUESTCODE_EDITUSERINFO = 2;
	
	/**
	 * Created in onCreate on the main thread, so the posted runnable runs on the UI thread after
	 * the current call returns.
	 */
	private Handler mHandlerControlRefreshTime;
	
	/**
	 * Ends the list's refresh state; it is removed from the handler in onDestroy so it cannot run
	 * after the activity is gone.
	 */
	private Runnable mRunnableControlRefreshTime = new Runnable() {
		
		@Override
		public void run() {
			mListView.endRefresh();
		}
	};
	
	private AddAdapter mAddAdapterFriend;
	private AddAdapter mAddAdapterGroup;
	
	private ContactAdapter mContactAdapter;
	private ChatRecordAdapter mChatRecordAdapter;
	private ContactManager mContactManager;
	private ChatRecordManager mChatRecordManager;
	
	/**
	 * Set by onItemLongClick and read later by the menu and confirm dialogs; cleared once its
	 * action has been requested.
	 */
	private Contact mContactChoose;
	private ChatRecord mChatRecordChoose;
	
	private MenuItemAdapter mMenuItemAdapter;
	
	private ProgressDialog mProgressDialog;
	
	/**
	 * Chat target saved when the user must first edit their info; it is consumed in
	 * onActivityResult for REQUESTCODE_EDITUSERINFO.
	 */
	private String mIdRequestChat;
	private String mNickRequestChat;
	private boolean mGroupRequestChat;
	
	private TabLinearLayout mTabLinearLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mSetBackground = false;
		mCheckProcessInfo = false;
		mTimerRefresh = false;
		// Base class flags; mCheckProcessInfo is switched back on in onStart and off in onStop.
		mAddBackButton = false;
		
		setContentView(R.layout.simple_pull_to_refresh);
		
		// The managers must be set before initChatRecord and initContact, which read from them and
		// register observers.
		mChatRecordManager = ChatRecordManager.getInstance();
		mContactManager = ContactManager.getInstance();
		
		mHandlerControlRefreshTime = new Handler();
		
		mListView.setOnItemLongClickListener(this);
		
		// Both adapter sets must exist before any tab is selected, because onTabChanged adds them
		// to the section adapter.
		initChatRecord();
		initContact();
		
		// Tab order defines the indices used elsewhere: 0 is chats, 1 is friends.
		TabLinearLayout tabLinearLayout = ChatUtils.addCommonTabLinearLayout(mRelativeLayoutTitle);
		Resources res = getResources();
		tabLinearLayout.addTab(res.getString(R.string.chat));
		tabLinearLayout.addTab(res.getString(R.string.friend));
		
		tabLinearLayout.setOnTabChangeListener(this);
		
		tabLinearLayout.setCurrentSelect(0);
		mTabLinearLayout = tabLinearLayout;
	}
	
	@Override
	protected void onDestroy() {
	
		super.onDestroy();
		
		mHandlerControlRefreshTime.removeCallbacks(mRunnableControlRefreshTime);
		mChatRecordAdapter.clean();
		mContactAdapter.clean();
		
		// The contact observer from initContact lives until destroy, while the chat record
		// observer is added and removed in onResume and onPause.
		mContactManager.removeContactListObserver(this);
		mContactManager.clearListener();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The observer is registered only while resumed, so replaceAll pulls in any record changes
		// made while paused.
		mChatRecordManager.addChatRecordSetObserver(this);
		mChatRecordAdapter.replaceAll(mChatRecordManager.getCurrentChatRecordSet());
		if(mTabLinearLayout.getCurrentSelect() == 1){
			mListView.invalidateViews();
		}
		// MainTabActivity leaves a jump target in static fields. If that entity has unread
		// messages, the chat tab is selected and its chat opened. Id and name are then cleared so
		// the jump happens once, and sJumpRecord is only checked when no id is pending.
		if(MainTabActivity.sJumpId != null){
			int unread = mChatRecordManager.getUnreadMessageCount(MainTabActivity.sJumpId);
			if(unread > 0){
				mTabLinearLayout.setCurrentSelect(0);
				
				requestOpenCommonChat(MainTabActivity.sJumpId, MainTabActivity.sJumpName, MainTabActivity.sJumpGroup);
			}
			MainTabActivity.sJumpId = null;
			MainTabActivity.sJumpName = null;
		}else if(MainTabActivity.sJumpRecord){
			MainTabActivity.sJumpRecord = false;
			mTabLinearLayout.setCurrentSelect(0);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		mChatRecordManager.removeChatRecordSetObserver(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		mCheckProcessInfo = true;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		mCheckProcessInfo = false;
	}
	
	/**
	 * Builds the chat-tab adapters; the single add entry carries ADDID_GROUP.
	 */
	private void initChatRecord(){
		mChatRecordAdapter = new ChatRecordAdapter();
		mChatRecordAdapter.setOnClickListener(this);
		mAddAdapterGroup = new AddAdapter(R.drawable.image_addgroup);
		mAddAdapterGroup.setShowDivider(true);
		AddAdapter.AddItem addItem = new AddAdapter.AddItem(ADDID_GROUP);
		addItem.mName = getString(R.string.add_group);
		mAddAdapterGroup.addItem(addItem);
	}
	
	private void initContact(){
		mContactAdapter = new ContactAdapter(this);
		mAddAdapterFriend = new AddAdapter(R.drawable.image_addfriend);
		mAddAdapterFriend.setShowDivider(true);
		AddAdapter.AddItem addItem = new AddAdapter.AddItem(ADDID_FRIEND);
		addItem.mName = getString(R.string.add_friend);
		mAddAdapterFriend.addItem(addItem);
		
		// The observer is registered before reading the list so later changes are not missed. An
		// empty list triggers a server update, while a null list leaves the adapter unfilled and
		// requests nothing.
		mContactManager.addContactListObserver(this);
		List<Contact> contactList = mContactManager.getAllContact();
		if(null != contactList){
			mContactAdapter.replaceAll(contactList);
			if(contactList.size() == 0){
				mContactManager.requestUpdateContact();
			}
			
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK){
			if(requestCode == REQUESTCODE_EDITUSERINFO){
				// A null id means the editor was opened from an add entry, where there is no chat
				// to resume.
				if(mIdRequestChat != null){
					CommonChatActivity.launch(this, mIdRequestChat, mNickRequestChat, false, mGroupRequestChat);
					mIdRequestChat = null;
				}
				
			}else if(requestCode == REQUESTCODE_CHOOSEMEMBER && data != null){
				@SuppressWarnings("unchecked")
				List<String> listId = (List<String>) data.getSerializableExtra(ChooseGroupMemberActivity.EXTRA_RETURN_CHOOSEID);
				String groupName = data.getStringExtra(ChooseGroupMemberActivity.EXTRA_RETURN_GROUPNAME);
				if(listId != null && groupName != null){
					mProgressDialog = ProgressDialog.show(MyTalkActivity.this, null, getString(R.string.creating_group),true,false);
					mContactManager.requestCreateGroup(groupName, listId,this);
				}
			}
		}
	}
	
	@Override
	protected void onRefreshStart() {
		super.onRefreshStart();
		
		// Both tabs end the refresh at once; only the contacts tab also asks the manager for fresh
		// data, which then arrives through onContactListChanged.
		if(mTabLinearLayout.getCurrentSelect() == 0){
			mHandlerControlRefreshTime.post(mRunnableControlRefreshTime);
		}else{
			mHandlerControlRefreshTime.post(mRunnableControlRefreshTime);
			mContactManager.requestUpdateContact();
		}
	}
	
	/**
	 * Opens the chat when allowed; otherwise it saves id, nick and group flag and sends the user
	 * to the info editor, which resumes the chat in onActivityResult.
	 */
	private void requestOpenCommonChat(String id,String nick,boolean group){
		if(mApplication.canEnterChat()){
			CommonChatActivity.launch(MyTalkActivity.this, id, nick,false,group);
		}else{
			mIdRequestChat = id;
			mNickRequestChat = nick;
			mGroupRequestChat = group;
			EditUserInfoActivity.launchForResult(this, REQUESTCODE_EDITUSERINFO);
		}
	}
	
	@Override
	public void onTabChanged(int pos) {
		// The list is detached before the sections are cleared and rebuilt, so it never reads a
		// half-filled section adapter; the add entry is always the first section.
		mListView.setAdapter(null);
		mSectionAdapter.clear();
		if(pos == 0){
			mSectionAdapter.addSection(mAddAdapterGroup);
			mSectionAdapter.addSection(mChatRecordAdapter);
			mListView.setAdapter(mSectionAdapter);
		}else{
			mSectionAdapter.addSection(mAddAdapterFriend);
			mSectionAdapter.addSection(mContactAdapter);
			mListView.setAdapter(mSectionAdapter);
		}
	}

	@Override
	public void onContactListChanged(List<Contact> list) {
		mContactAdapter.replaceAll(list);
	}

	/**
	 * Called for friend deletion; it only dismisses the progress dialog started in onClick.
	 */
	@Override
	public void onDeleted(boolean success) {
		ChatUtils.dismissProgressDialog(mProgressDialog);
	}
	
	/**
	 * On success the group's saved contact info is cleared, just as after deleting a group.
	 */
	@Override
	public void onGroupQuited(boolean success,String groupId){
		ChatUtils.dismissProgressDialog(mProgressDialog);
		if(success){
			mContactManager.clearContactSaveInfo(groupId,true);
		}
	}

	@Override
	public void onGroupCreated(boolean success,String groupId,String groupName) {
		ChatUtils.dismissProgressDialog(mProgressDialog);
		if(success){
			// A newly created group opens its chat directly, without the canEnterChat check.
			CommonChatActivity.launch(this, groupId, groupName,false, true);
		}
	}

	@Override
	public void onGroupDeleted(boolean success,String groupId) {
		ChatUtils.dismissProgressDialog(mProgressDialog);
		if(success){
			mContactManager.clearContactSaveInfo(groupId,true);
		}
	}
	
	@Override
	public void onAvatarClicked(Contact contact) {
		if(contact != null){
			if(contact.isGroup()){
				CommonChatActivity.launch(this, contact.getEntityId(),contact.getEntityName(),false, true);
			}else{
				UserInfoActivity.launch(this, contact.getEntityId());
			}
		}
	}

	/**
	 * Type 1 (tv chatroom) has no avatar action.
	 */
	@Override
	public void onAvatarClicked(ChatRecord chatRecord) {
		if(chatRecord != null){
			int type = chatRecord.getChatType();
			// chat type: 0 user, 1 tv chatroom, 2 group
			if(type == 0){
				UserInfoActivity.launch(this, chatRecord.getEntityId());
			}else if(type == 2){
				CommonChatActivity.launch(this, chatRecord.getEntityId(),chatRecord.getEntityName(),false,true);
			}
		}
	}
	
	/**
	 * Dispatches by the row's object type. A type 1 record opens the program screen titled with
	 * the entity name, a space and the chatroom string; types 0 and 2 open a user or group chat.
	 * An add entry needs canEnterChat, else the editor is opened with no pending target. Creating
	 * a group also needs at least one addable member, otherwise a toast is shown.
	 */
	@Override
	protected void onListViewItemClick(View view, int position, long id) {
			Object obj = mListView.getItemAtPosition(position);
			if(obj != null){
				if(obj instanceof ChatRecord){
					ChatRecord chatrecord = (ChatRecord) obj;
					if(chatrecord != null){
						int type = chatrecord.getChatType();
						if(type == 1){
							TVProgramSetActivity.launch(this, chatrecord.getEntityName()+" "+getString(R.string.chatroom), chatrecord.getEntityId());
						}else {
							if(type == 0){
								requestOpenCommonChat(chatrecord.getEntityId(), chatrecord.getEntityName(),false);
							}else if(type == 2){
								requestOpenCommonChat(chatrecord.getEntityId(), chatrecord.getEntityName(),true);
							}
						}
					}
				}else if (obj instanceof AddAdapter.AddItem){
					if(MyTalkActivity.this.mApplication.canEnterChat()){
						AddAdapter.AddItem add = (AddAdapter.AddItem) obj;
						int addid = add.getId();
						if(addid == ADDID_FRIEND){
							AddFriendActivity.launch(this);
						}else if(addid == ADDID_GROUP){
							ArrayList<UserInfo> userInfos = ChatUtils.getAddableGroupMember(mApplication, null);
							if(userInfos != null && !userInfos.isEmpty()){
								ChooseGroupMemberActivity.launchForResult(this, null, null, REQUESTCODE_CHOOSEMEMBER);
							}else{
								ToastManager.show(MyTalkActivity.this.mApplication, R.string.prompt_cannot_creategroup);
							}
						}
					}else{
						EditUserInfoActivity.launchForResult(MyTalkActivity.this, REQUESTCODE_EDITUSERINFO);
					}
				}else if(obj instanceof Contact){
					Contact contact = (Contact) obj;
					requestOpenCommonChat(contact.getEntityId(),contact.getEntityName(),contact.isGroup());
				}
			}
	}
	
	/**
	 * Handles item taps of both menu dialogs by reading the tapped item from the dialog's own
	 * list. A group admin gets the confirm dialog and keeps the selection for it; other members
	 * quit the group, and friends are deleted. Deleting a record also removes its stored content
	 * for types 0 and 2, while type 1 removes only the record.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(dialog instanceof AlertDialog){
			AlertDialog alert = (AlertDialog) dialog;
			Object obj = alert.getListView().getItemAtPosition(which);
			if(obj != null && obj instanceof MenuItemAdapter.MenuItem){
				MenuItemAdapter.MenuItem menu = (MenuItemAdapter.MenuItem) obj;
				int menuId = menu.getId();
				if(menuId == MENUID_DELETECONTACT){
					if(mContactChoose != null){
						if(mContactChoose.isGroup()){
							if(mContactChoose.isAdmin(UserInfoManager.getInstance().getUserInfoLocal().getId())){
								showDialog(DIALOGID_SURE);
							}else{
								mProgressDialog = ProgressDialog.show(this, null, getString(R.string.quiting_group),true,true);
								mContactManager.requestQuitGroup(mContactChoose.getEntityId(), this);
								mContactChoose = null;
							}
						}else{
							mProgressDialog = ProgressDialog.show(this, null, getString(R.string.deleting_friend),true,true);
							mContactManager.requestDeleteContact(mContactChoose.getEntityId(), this);
							mContactChoose = null;
						}
					}
				}else if(menuId == MENUID_DELETERECORD){
					if(mChatRecordChoose != null){
						int type = mChatRecordChoose.getChatType();
						ChatContentManager chatcontentmanager = ChatContentManager.getInstance();
						String entityId = mChatRecordChoose.getEntityId();
						mChatRecordManager.deleteChatRecord(entityId);
						if(type == 0){
							chatcontentmanager.deleteUserChatContent(entityId);
						}else if(type == 2){
							chatcontentmanager.deleteGroupChatContent(entityId);
						}
						mChatRecordChoose = null;
					}
				}
			}
		}
	}

	/**
	 * With showDialog each dialog is built once and then reused, so onPrepareDialog refreshes
	 * titles and menu text on later shows. The contact menu adapter is kept in a field for that
	 * reason and gets its one item only here. With no chosen contact it falls through to the base
	 * class.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if(id == DIALOGID_MENU_CONTACT){
			if(mContactChoose != null){
				if(mMenuItemAdapter == null){
					mMenuItemAdapter = new MenuItemAdapter(this);
				}
				mMenuItemAdapter.addItem(new MenuItemAdapter.MenuItem(MENUID_DELETECONTACT,
						getString(mContactChoose.isGroup()?R.string.quit_group:R.string.delete_friend)));
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setAdapter(mMenuItemAdapter,this)
				.setTitle(mContactChoose == null?"":mContactChoose.getEntityName());
				return dialog.create();
			}
		}else if(id == DIALOGID_SURE){
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setMessage(R.string.prompt_admin_quit);
			// Shared by both buttons. Confirm asks to delete the whole group, not just quit it;
			// either way the selection is cleared.
			android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if(which == DialogInterface.BUTTON_POSITIVE){
						if(mContactChoose != null){
							mProgressDialog = ProgressDialog.show(MyTalkActivity.this, null, getString(R.string.quiting_group), true, true);
							mContactManager.requestDeleteGroup(mContactChoose.getEntityId(), MyTalkActivity.this);
						}
					}
					mContactChoose = null;
				}
			};
			dialog.setPositiveButton(R.string.ok, listener)
			.setNegativeButton(R.string.cancel, listener);
			return dialog.create();
		}else if(id == DIALOGID_MENU_RECORD){
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			MenuItemAdapter menuItemAdapter = new MenuItemAdapter(this);
			menuItemAdapter.addItem(new MenuItemAdapter.MenuItem(MENUID_DELETERECORD,getString(R.string.delete_record)));
			dialog.setAdapter(menuItemAdapter,this)
			.setTitle(mChatRecordChoose == null?"":mChatRecordChoose.getEntityName());
			return dialog.create();
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Updates the reused dialogs for the current selection, e.g. switching the contact menu text
	 * between quit group and delete friend.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if(id == DIALOGID_MENU_CONTACT){
			if(mContactChoose != null){
				mMenuItemAdapter.replaceString(MENUID_DELETECONTACT, getString(mContactChoose.isGroup()?R.string.quit_group:R.string.delete_friend));
				if(dialog instanceof AlertDialog){
					AlertDialog a = (AlertDialog) dialog;
					a.setTitle(mContactChoose.getEntityName());
				}
			}
		}else if(id == DIALOGID_MENU_RECORD){
			if(mChatRecordChoose != null && dialog instanceof AlertDialog){
				AlertDialog a = (AlertDialog) dialog;
				a.setTitle(mChatRecordChoose.getEntityName());
			}
		}
	}

	@Override
	public void onChanged(List<ChatRecord> list) {
		mChatRecordAdapter.replaceAll(list);
	}

	/**
	 * Returns true for contacts and records so the long press is consumed; add entries and other
	 * rows return false.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
		Object obj = parent.getItemAtPosition(position);
		if(obj != null){
			if(obj instanceof Contact){
				mContactChoose = (Contact) obj;
				showDialog(DIALOGID_MENU_CONTACT);
				return true;
			}else if(obj instanceof ChatRecord){
				mChatRecordChoose = (ChatRecord) obj;
				showDialog(DIALOGID_MENU_RECORD);
				return true;
			}
		}
		return false;
	}

}
