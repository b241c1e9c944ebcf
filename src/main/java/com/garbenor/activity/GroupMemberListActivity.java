/*
 * Shows the members of one group contact in a list headed by an "add member" row, and lets the
 * user add or delete members, rename the group, toggle its notifications and quit or dissolve it.
 * onCreate looks up the group by the id passed through launchForResult and fills a SectionAdapter
 * with the invite row followed by the member adapter. Every ContactManager request passes this
 * activity as its listener; each callback dismisses the shared progress dialog, and contact-list
 * changes refresh the members and title. Delete mode shows the member adapter alone with
 * checkboxes and collects checked ids until the title button submits them or back restores the
 * normal view. Leaving the group, or finding it gone, sets RESULT_OK and finishes.
 */
package com.garbenor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garbenor.adapter.GroupMemberAdapter;
import com.garbenor.adapter.MenuItemAdapter;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.api.UserInfo;
import com.garbenor.app.ChatApplication;
import com.garbenor.app.UserInfoManager;
import com.garbenor.app.contact.Contact;
import com.garbenor.app.contact.ContactManager;
import com.garbenor.app.contact.GroupContactNotifyManager;
import com.garbenor.app.utils.ChatUtils;
import com.garbenor.app.utils.ToastManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The activity is itself the listener for member checkboxes, list clicks, the title button and
 * every ContactManager request it sends, so all results arrive in the callbacks below.
 */
public class GroupMemberListActivity extends BaseActivity 
					implements View.OnClickListener,AdapterView.OnItemClickListener,GroupMemberAdapter.OnCheckListener,
					ContactManager.OnAddGroupMemberListener,ContactManager.OnDeleteGroupMemberListener,ContactManager.OnQuitGroupListener,
					ContactManager.OnDeleteGroupListener,ContactManager.OnChangeGroupNameListener,ContactManager.ContactListObserver{
	
	/**
	 * Intent extra key under which launchForResult stores the group id that onCreate reads back.
	 */
	private static final String EXTRA_GROUPID = "groupid";
	
	/**
	 * Ids carried by the settings menu items; the menu click handler dispatches on these rather
	 * than on list position, because positions shift when the admin-only items are left out.
	 */
	private static final int MENUID_ADDMEMBER = 0;
	private static final int MENUID_DELETEMEMBER = 1;
	private static final int MENUID_CHANGENAME = 2;
	private static final int MENUID_NOTIFY = 3;
	private static final int MENUID_QUIT = 4;
	
	/**
	 * Request codes that tell apart the two activities whose results come back through
	 * onActivityResult.
	 */
	private static final int REQUESTCODE_CHOOSEMEMBER = 1;
	private static final int REQUESTCODE_CHANGENAME = 2;
	
	/**
	 * Ids passed to showDialog: DIALOGID_MENU builds the settings menu, DIALOGID_SURE the
	 * confirmation shown when an admin quits.
	 */
	private static final int DIALOGID_MENU = 1;
	private static final int DIALOGID_SURE = 2;
	/**
	 * Set only after onCreate has built the views and registered the observer, so onDestroy knows
	 * there is something to tear down; it stays false when the group is not found.
	 */
	private boolean mRelease;
	
	/**
	 * True while in delete mode; it changes what the back key and the title button do.
	 */
	private boolean mChoosing;
	private ContactManager mContactManager;
	private String mGroupId;
	
	private GroupMemberAdapter mGroupMemberAdapter;
	private InviteAddGroupAdapter mInviteAdapter;
	private SectionAdapter mSectionAdapter;
	private ListView mListView;
	/**
	 * Ids of members checked in delete mode, in the order they were checked; cleared each time
	 * delete mode starts.
	 */
	private List<String> mListDeleteId;
	private Button mButtonSet;
	/**
	 * One progress dialog shared by all requests; each ContactManager callback dismisses whatever
	 * this field holds at that moment.
	 */
	private ProgressDialog mProgressDialog;
	private TextView mTextViewTitle;
	private TextView mTextViewTitleEx;
	/**
	 * Kept so the notify item's label can be rewritten after a toggle without rebuilding the menu
	 * dialog.
	 */
	private MenuItemAdapter mMenuItemAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSetBackground = false;
		
		setContentView(R.layout.chatroom_memberlist);
		
		mRelease = false;
		mContactManager = ContactManager.getInstance();
		mGroupId = getIntent().getStringExtra(EXTRA_GROUPID);
		// A missing extra or a group that no longer exists ends the activity before any view or
		// observer is set up.
		Contact contact = mContactManager.getContact(mGroupId);
		if(contact == null){
			finish();
		}else{
			mRelease = true;
			
			initTitle(contact);
			
			mListView = (ListView)findViewById(R.id.listView);
			mListView.setDivider(null);
			mListView.setOnItemClickListener(this);
			mSectionAdapter = new SectionAdapter();
			
			mGroupMemberAdapter = new GroupMemberAdapter();
			mGroupMemberAdapter.setOnCheckListener(this);
			mGroupMemberAdapter.replaceAll(contact.getAllMember());
			
			mInviteAdapter = new InviteAddGroupAdapter();
			// The invite section is added before the member section, and onEditChanged(false)
			// restores the same order.
			mSectionAdapter.addSection(mInviteAdapter);
			mSectionAdapter.addSection(mGroupMemberAdapter);
			
			mListView.setAdapter(mSectionAdapter);
			
			mListDeleteId = new LinkedList<String>();
			// Makes onContactListChanged run on contact list updates; removed again in onDestroy.
			mContactManager.addContactListObserver(this);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mRelease){
			// The list is detached before the adapters are emptied.
			mListView.setAdapter(null);
			mGroupMemberAdapter.clean();
			mGroupMemberAdapter.setOnCheckListener(null);
			mSectionAdapter.clear();
			mContactManager.clearListener();
			mContactManager.removeContactListObserver(this);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Redraws the visible rows when the activity comes back to the front.
		mListView.invalidateViews();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * The caller receives RESULT_OK when the user leaves or dissolves the group or the group
	 * disappears.
	 */
	public static void launchForResult(Activity activity,String strGroupId,int nRequestCode){
		Intent intent = new Intent(activity, GroupMemberListActivity.class);
		intent.putExtra(EXTRA_GROUPID, strGroupId);
		activity.startActivityForResult(intent, nRequestCode);
	}

	/**
	 * Builds a title bar of two texts, the group name with weight 1 and the member count beside
	 * it, inside a centered row with 80dp side padding, then adds the setup button.
	 */
	private void initTitle(Contact contact){
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		linearLayout.setPadding(ChatUtils.dipToPixel(80), 0, ChatUtils.dipToPixel(80),0);
		linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.topMargin = getResources().getDimensionPixelSize(R.dimen.margin_top_titletext);
		
		LinearLayout linearLayoutWrapper = new LinearLayout(this);
		linearLayoutWrapper.setOrientation(LinearLayout.HORIZONTAL);
		linearLayout.addView(linearLayoutWrapper);
		
		LayoutInflater inflater = LayoutInflater.from(this);
		TextView textView = (TextView) inflater.inflate(R.layout.title_text, null);
		LinearLayout.LayoutParams lpText = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lpText.weight = 1;
		linearLayoutWrapper.addView(textView,lpText);
		mTextViewTitle = textView;
		
		TextView textView1 = (TextView) inflater.inflate(R.layout.title_text, null);
		linearLayoutWrapper.addView(textView1);
		mTextViewTitleEx = textView1;
		
		if(contact != null){
			updateTitleUI(contact);
		}
		
		mRelativeLayoutTitle.addView(linearLayout, lp);
		
		//set button
		mButtonSet = ChatUtils.addTextButton(mRelativeLayoutTitle, R.string.group_setup,false);
		mButtonSet.setOnClickListener(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Canceled results, null data or a missing extra send no request.
		if(resultCode == Activity.RESULT_OK){
			if(requestCode == REQUESTCODE_CHOOSEMEMBER){
				if(data != null){
					List<String> listId = (List<String>) data.getSerializableExtra(ChooseGroupMemberActivity.EXTRA_RETURN_CHOOSEID);
					if(listId != null){
						// The add-member progress dialog cannot be canceled by the user, while the
						// rename one can.
						mProgressDialog = ProgressDialog.show(this, null, getString(R.string.adding_groupmember),true,false);
						mContactManager.requestAddGroupMember(mGroupId,listId, this);
					}
				}
			}else if(requestCode == REQUESTCODE_CHANGENAME){
				if(data != null){
					String strValue = data.getStringExtra(TextSingleLineEditActivity.EXTRA_RETURN_VALUE);
					if(strValue != null){
						mProgressDialog = ProgressDialog.show(this, null, getString(R.string.changing_groupname),true,true);
						mContactManager.requestChangeGroupName(mGroupId, strValue, this);
					}
				}
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// The hardware menu key opens the same settings dialog as the title button.
		if(keyCode == KeyEvent.KEYCODE_MENU){
			showDialog(DIALOGID_MENU);
		}else{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	@Override
	public void onGroupQuited(boolean bSuccess, String strGroupId) {
		ChatUtils.dismissProgressDialog(mProgressDialog);
		
		if(bSuccess){
			processQuitGroupSuccess();
		}
	}

	@Override
	public void onGroupMemberAdded(boolean bSuccess) {
		ChatUtils.dismissProgressDialog(mProgressDialog);
	}
	
	@Override
	public void onGroupMemberDeleted(boolean bSuccess) {
		ChatUtils.dismissProgressDialog(mProgressDialog);
	}
	
	@Override
	public void onGroupDeleted(boolean bSuccess, String strGroupId) {
		ChatUtils.dismissProgressDialog(mProgressDialog);
		
		if(bSuccess){
			processQuitGroupSuccess();
		}
	};
	
	@Override
	public void onNameChanged(boolean bSuccess, String strNewName) {
		ChatUtils.dismissProgressDialog(mProgressDialog);
	}
	
	@Override
	public void onContactListChanged(List<Contact> listContact) {
		Contact contact = mContactManager.getContact(mGroupId);
		if(contact != null){
			List<Contact> listMember = contact.getAllMember();
			// A null member list leaves the adapter unchanged, but the title is still updated.
			if(listMember != null){
				mGroupMemberAdapter.replaceAll(listMember);
			}
			
			updateTitleUI(contact);
		}else{
			processQuitGroupSuccess();
		}
		
	}
	
	/**
	 * Puts the group name in the main text and the formatted member count in the second text.
	 */
	private void updateTitleUI(Contact contact){
		mTextViewTitle.setText(contact.getEntityName());
		mTextViewTitleEx.setText(ChatUtils.getGroupContactMemberShow(contact.getMemberCount()));
	}
	
	private void processQuitGroupSuccess(){
		// RESULT_OK tells the launching activity that this group was left.
		setResult(Activity.RESULT_OK);
		finish();
	}
	@Override
	public void onCheckChanged(Contact contact, boolean bChecked) {
		if(bChecked){
			mListDeleteId.add(contact.getEntityId());
		}else{
			mListDeleteId.remove(contact.getEntityId());
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if(id == DIALOGID_MENU){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			MenuItemAdapter adapter = new MenuItemAdapter(this);
			
			adapter.addItem(new MenuItemAdapter.MenuItem(MENUID_ADDMEMBER, getString(R.string.add_groupmember)));
			Contact contact = mContactManager.getContact(mGroupId);
			// Rename and delete are offered only to the group admin: a member sees three items
			// (add, notify, quit), an admin five.
			if(contact != null && contact.isAdmin(UserInfoManager.getInstance().getUserInfoLocal().getId())){
				adapter.addItem(new MenuItemAdapter.MenuItem(MENUID_CHANGENAME, getString(R.string.change_groupname)));
				adapter.addItem(new MenuItemAdapter.MenuItem(MENUID_DELETEMEMBER, getString(R.string.delete_groupmember)));
			}
			adapter.addItem(new MenuItemAdapter.MenuItem(MENUID_NOTIFY, 
					GroupContactNotifyManager.isNotify(mGroupId) ?
							getString(R.string.close_groupnotify):getString(R.string.open_groupnotify)));
			adapter.addItem(new MenuItemAdapter.MenuItem(MENUID_QUIT, getString(R.string.quit_group)));
			mMenuItemAdapter = adapter;
			builder.setTitle(R.string.group_setup).setAdapter(adapter,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(dialog instanceof AlertDialog){
						AlertDialog d = (AlertDialog) dialog;
						// Reads the clicked item from the dialog's own list so the choice is made
						// by the item's id.
						Object object = d.getListView().getItemAtPosition(which);
						if(object != null && object instanceof MenuItemAdapter.MenuItem){
							int nId = ((MenuItemAdapter.MenuItem) object).getId();
							if(nId == MENUID_ADDMEMBER){
								requestAddGroupMember();
							}else if(nId == MENUID_DELETEMEMBER){
								onEditChanged(true);
							}else if(nId == MENUID_CHANGENAME){
								Contact contact = mContactManager.getContact(mGroupId);
								TextSingleLineEditActivity.launchForResult(GroupMemberListActivity.this, 
										contact != null ? contact.getEntityName():null,
												REQUESTCODE_CHANGENAME);
							}else if(nId == MENUID_NOTIFY){
								// Flips the stored flag and relabels the item to the opposite
								// action; if notifications were on, they turn off and the item
								// then reads as the "open" action.
								boolean bNotify = GroupContactNotifyManager.isNotify(mGroupId);
								GroupContactNotifyManager.updateNotify(mGroupId,!bNotify);
								mMenuItemAdapter.replaceString(MENUID_NOTIFY, 
										getString(bNotify ?R.string.open_groupnotify:R.string.close_groupnotify));
							}else if(nId == MENUID_QUIT){
								// An admin who quits is asked to confirm and the group is
								// dissolved with requestDeleteGroup; anyone else quits at once.
								boolean bAdminQuit = false;
								Contact contact = mContactManager.getContact(mGroupId);
								if(contact != null){
									bAdminQuit = contact.isAdmin(UserInfoManager.getInstance().getUserInfoLocal().getId());
								}
								if(bAdminQuit){
									showDialog(DIALOGID_SURE);
								}else{
									mProgressDialog = ProgressDialog.show(GroupMemberListActivity.this, null, 
											getString(R.string.quiting_group),true,false);
									mContactManager.requestQuitGroup(mGroupId, GroupMemberListActivity.this);
								}
							}
						}
					}
					
				}
			});
			dialog = builder.create();
		}else if(id == DIALOGID_SURE){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.prompt_admin_quit);
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Both buttons share this listener; only the positive one sends the dissolve
					// request.
					dialog.dismiss();
					if(which == DialogInterface.BUTTON_POSITIVE){
						mProgressDialog = ProgressDialog.show(GroupMemberListActivity.this, null, 
								getString(R.string.quiting_group),true,false);
						mContactManager.requestDeleteGroup(mGroupId, GroupMemberListActivity.this);
					}
				}
			};
			builder.setPositiveButton(R.string.ok, listener);
			builder.setNegativeButton(R.string.cancel, listener);
			dialog = builder.create();
		}else{
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	/**
	 * Passing true enters delete mode, false leaves it; the list is detached while its adapter is
	 * swapped and reattached at the end.
	 */
	private void onEditChanged(boolean bDelete){
		if(bDelete){
			// A fresh selection each time delete mode starts, so ids from an earlier round are not
			// resent.
			mListDeleteId.clear();
			mChoosing = true;
			mGroupMemberAdapter.setShowCheckBox(true);
			mButtonSet.setText(R.string.delete);
			mTextViewTitle.setText(R.string.delete_groupmember1);
			mTextViewTitleEx.setText(null);
			
			mListView.setAdapter(null);
			
			mSectionAdapter.clear();
			Contact contact = mContactManager.getContact(mGroupId);
			if(contact != null){
				// The local user is taken out of the list so they cannot check themselves for
				// deletion.
				mGroupMemberAdapter.removeItem(contact.getMember(UserInfoManager.getInstance().getUserInfoLocal().getId()));
			}
			// Delete mode shows the member adapter alone, without the invite row.
			mListView.setAdapter(mGroupMemberAdapter);
		}else{
			mGroupMemberAdapter.setShowCheckBox(false);
			mButtonSet.setText(R.string.group_setup);
			mChoosing = false;
			
			mListView.setAdapter(null);
			mSectionAdapter.clear();
			mSectionAdapter.addSection(mInviteAdapter);
			mSectionAdapter.addSection(mGroupMemberAdapter);
			Contact contact = mContactManager.getContact(mGroupId);
			if(contact != null){
				// The local user removed on entry is put back at the top of the list.
				mGroupMemberAdapter.addItem(0,contact.getMember(UserInfoManager.getInstance().getUserInfoLocal().getId()));
				updateTitleUI(contact);
			}
			mListView.setAdapter(mSectionAdapter);
		}
	}
	@Override
	public void onBackPressed() {
		// In delete mode back only leaves that mode; a second back closes the activity.
		if(mChoosing){
			onEditChanged(false);
		}else{
			super.onBackPressed();
		}
		
	}
	
	@Override
	public void onClick(View v) {
		if(mChoosing){
			// The request goes out only if at least one member is checked; either way delete mode
			// ends.
			if(mListDeleteId.size() > 0){
				mProgressDialog = ProgressDialog.show(this, null, getString(R.string.delete_groupmember),true,true);
				mContactManager.requestDeleteGroupMember(mGroupId,mListDeleteId, this);
			}
			onEditChanged(false);
		}else{
			showDialog(DIALOGID_MENU);
		}
	}

	/**
	 * Collects the current member ids as a filter; if ChatUtils finds no addable user it shows a
	 * toast, otherwise it opens the chooser whose result returns under REQUESTCODE_CHOOSEMEMBER.
	 */
	private void requestAddGroupMember(){
		Contact contact = mContactManager.getContact(mGroupId);
		// A missing contact or one that is not a group sends nothing and shows nothing.
		if(contact == null || !contact.isGroup()){
			return ;
		}
		ArrayList<String> listIdFilter = new ArrayList<String>();
		for(Contact member:contact.getAllMember()){
			listIdFilter.add(member.getEntityId());
		}
		ArrayList<UserInfo> listUserInfo = ChatUtils.getAddableGroupMember(mApplication, listIdFilter);
		if(listUserInfo == null || listUserInfo.isEmpty()){
			ToastManager.show(mApplication, R.string.prompt_cannot_addgroupmember);
			return;
		}
		ChooseGroupMemberActivity.launchForResult(this, listIdFilter, null, REQUESTCODE_CHOOSEMEMBER);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The invite row's marker item starts the add flow; a member row opens that member's
		// profile.
		Object object = parent.getItemAtPosition(position);
		if(object != null){
			if(object instanceof InviteAddGroupAdapter.InviteItem){
				requestAddGroupMember();
			}else if(object instanceof Contact){
				Contact contact = (Contact) object;
				UserInfoActivity.launch(this, contact.getEntityId(),true);
			}
		}
		
	}

	/**
	 * Single-row adapter for the "add member" row; its item is an InviteItem, the type onItemClick
	 * checks to recognise the row.
	 */
	private static class InviteAddGroupAdapter extends BaseAdapter{

		private InviteItem mInviteItem;
		public InviteAddGroupAdapter(){
			mInviteItem = new InviteItem();
		}
		@Override
		public int getCount() {
			// Always exactly one row, whatever the position.
			return 1;
		}
		
		@Override
		public Object getItem(int position) {
			return mInviteItem;
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if(v == null){
				// Inflates the row only when no recycled view is offered.
				v = ChatApplication.getInstance().getLayoutInflater().inflate(R.layout.groupmemberlist_item_add, null);
			}
			return v;
		}

		/**
		 * Observers are not kept, since the row's content never changes and there is nothing to
		 * notify.
		 */
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		};
		
		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		};
		
		/**
		 * Empty marker type; only its class is checked, never its contents.
		 */
		public static class InviteItem{
			
		}
	}
}
