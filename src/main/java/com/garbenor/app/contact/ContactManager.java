/*
 * Keeps the signed-in user's contacts in memory and forwards contact and group operations to
 * SparkSystem as tasks. A LinkedList ordered users first, then groups, each part by name, and a
 * HashMap from id to contact hold the same entries; addContact and removeContact update both.
 * Contact events pushed by SparkSystem and finished task results feed into these structures and
 * then notify every ContactListObserver with the live list. Each request method stores a single
 * caller listener, and the task callback shows a toast, clears saved chat data where needed, then
 * calls the listener. open must run to register the observer that empties the list when the login
 * id changes.
 */
package com.garbenor.app.contact;

import android.text.TextUtils;

import com.garbenor.activity.R;
import com.garbenor.app.ChatApplication;
import com.garbenor.app.Openable;
import com.garbenor.app.SparkSystem;
import com.garbenor.app.SparkSystem.AddContactTask;
import com.garbenor.app.SparkSystem.AddGroupChatMemberTask;
import com.garbenor.app.SparkSystem.ChangeGroupChatNameTask;
import com.garbenor.app.SparkSystem.CreateGroupTask;
import com.garbenor.app.SparkSystem.DeleteContactTask;
import com.garbenor.app.SparkSystem.DeleteGroupChatMemberTask;
import com.garbenor.app.SparkSystem.DeleteGroupChatTask;
import com.garbenor.app.SparkSystem.QuitGroupChatTask;
import com.garbenor.app.SparkSystem.SparkTask;
import com.garbenor.app.SparkSystem.UpdateContactTask;
import com.garbenor.app.UserInfoManager;
import com.garbenor.app.chatcontent.ChatContentManager;
import com.garbenor.app.chatrecord.ChatRecordManager;
import com.garbenor.app.utils.ToastManager;
import com.garbenor.app.utils.URLUtils;
import com.garbenor.download.DownloadManager;
import com.garbenor.download.DownloadObject;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**通讯录管理类*/
public class ContactManager implements Openable{

	/**
	 * Created lazily by getInstance and reset to null by close, so a later getInstance builds a
	 * fresh manager.
	 */
	private static ContactManager sInstance;
	
	/**
	 * Display order is users first, then groups, each part sorted by name through addContact; this
	 * list and mMapUserIdToContact must hold the same entries, and addContact, removeContact and
	 * the login observer change both together.
	 */
	private List<Contact> mListContact = new LinkedList<Contact>();
	private HashMap<String, Contact> mMapUserIdToContact = new HashMap<String, Contact>();
	
	
	/**
	 * Observers receive the live mListContact on every change, not a copy.
	 */
	private List<ContactListObserver> mListContactListObserver = new LinkedList<ContactManager.ContactListObserver>();
	
	/**
	 * One slot per operation kind: a second request of the same kind before the first finishes
	 * overwrites the stored listener, so the earlier caller is never called back.
	 */
	private OnCreateGroupListener mOnCreateGroupListener;
	private OnAddContactListener mOnAddContactListener;
	private OnAddGroupMemberListener mOnAddGroupMemberListener;
	private OnChangeGroupNameListener mOnChangeGroupNameListener;
	private OnDeleteContactListener mOnDeleteContactListener;
	private OnDeleteGroupListener mOnDeleteGroupListener;
	private OnDeleteGroupMemberListener mOnDeleteGroupMemberListener;
	private OnQuitGroupListener mOnQuitGroupListener;
	private OnSearchUserListener mOnSearchUserListener;
	
	/**
	 * Reused across searches; each request overwrites its email before queuing it again.
	 */
	private SearchUserTask mSearchUserTask;
	
	/**
	 * The cached contacts belong to the previous login, so both structures are emptied and
	 * observers are told the list is now empty.
	 */
	private UserInfoManager.SparkLoginIdObserver mSparkLoginIdObserver = new UserInfoManager.SparkLoginIdObserver() {
		
		@Override
		public void onLoginIdChanged(String strLoginIdNew) {
			mListContact.clear();
			mMapUserIdToContact.clear();
			notifyContactListObserverChanged();
		}
	};
	
	/**
	 * Each pushed contact is merged or removed one at a time, and observers are notified once per
	 * batch rather than once per entry.
	 */
	private SparkSystem.OnContactListener mOnContactListener = new SparkSystem.OnContactListener() {
		
		@Override
		public void onContactUpdated(List<Contact> listContact) {
			for(Contact contact : listContact)
				addContact(contact);
			notifyContactListObserverChanged();
		}
		
		@Override
		public void onContactDeleted(List<String> listId) {
			for(String strId : listId)
				removeContact(strId);
			notifyContactListObserverChanged();
		}
		
		@Override
		public void onContactAdded(List<Contact> listContact) {
			for(Contact contact : listContact)
				addContact(contact);
			notifyContactListObserverChanged();
		}
	};
	
	private SparkSystem.OnSparkTaskListener mOnSparkTaskListener = new SparkSystem.OnSparkTaskListener() {
		
		@Override
		public void onTaskFinished(SparkTask task) {
			// Any exception from a cast or a listener is caught and printed, so it does not
			// propagate out of the task callback.
			try {
				if(task instanceof CreateGroupTask){
					if(!task.mSuccess){
						ToastManager.show(mApplication, R.string.prompt_creategroup_fail);
					}
					if(mOnCreateGroupListener != null){
						// The third argument is read from the task parameters; unlike the other
						// listeners this one is not cleared after the call, so it stays set until
						// replaced or clearListener runs.
						mOnCreateGroupListener.onGroupCreated(task.mSuccess, ((CreateGroupTask) task).mGroupId,(String)task.mParams);
					}
				}else if(task instanceof AddContactTask){
					if(task.mSuccess){
						ToastManager.show(mApplication, R.string.prompt_addcontact_success);
					}else{
						ToastManager.show(mApplication,R.string.prompt_addcontact_fail);
					}
					if(mOnAddContactListener != null){
						mOnAddContactListener.onAdded(task.mSuccess);
						mOnAddContactListener = null;
					}
				}else if(task instanceof DeleteContactTask){
					if(task.mSuccess){
						ToastManager.show(mApplication, R.string.prompt_deletecontact_success);
					}else{
						ToastManager.show(mApplication, R.string.prompt_deletecontact_fail);
					}
					// On success the saved one-to-one chat content and chat record for the deleted
					// id are removed; the in-memory contact list is not changed here.
					if(task.mSuccess){
						clearContactSaveInfo((String)task.mParams, false);
					}
					if(mOnDeleteContactListener != null){
						mOnDeleteContactListener.onDeleted(task.mSuccess);
						mOnDeleteContactListener = null;
					}
				}else if(task instanceof ChangeGroupChatNameTask){
					if(!task.mSuccess){
						ToastManager.show(mApplication, R.string.prompt_changegroupname_fail);
					}
					if(mOnChangeGroupNameListener != null){
						mOnChangeGroupNameListener.onNameChanged(task.mSuccess, ((ChangeGroupChatNameTask) task).mNewName);
						mOnChangeGroupNameListener = null;
					}
				}else if(task instanceof AddGroupChatMemberTask){
					if(!task.mSuccess){
						ToastManager.show(mApplication, R.string.prompt_addgroupmember_fail);
					}
					if(mOnAddGroupMemberListener != null){
						mOnAddGroupMemberListener.onGroupMemberAdded(task.mSuccess);
						mOnAddGroupMemberListener = null;
					}
				}else if(task instanceof DeleteGroupChatMemberTask){
					if(!task.mSuccess){
						ToastManager.show(mApplication, R.string.prompt_deletegroupmember_fail);
					}
					if(mOnDeleteGroupMemberListener != null){
						mOnDeleteGroupMemberListener.onGroupMemberDeleted(task.mSuccess);
						mOnDeleteGroupMemberListener = null;
					}
				}else if(task instanceof DeleteGroupChatTask){
					if(!task.mSuccess){
						ToastManager.show(mApplication, R.string.prompt_deletegroup_fail);
					}else{
						String strId = (String)task.mParams;
						// Deleting and quitting a group both wipe the group's stored chat content
						// and chat record, but only after the task reports success.
						clearContactSaveInfo(strId, true);
					}
					if(mOnDeleteGroupListener != null){
						mOnDeleteGroupListener.onGroupDeleted(task.mSuccess, (String)task.mParams);
						mOnDeleteGroupListener = null;
					}
				}else if(task instanceof QuitGroupChatTask){
					if(!task.mSuccess){
						ToastManager.show(mApplication, R.string.prompt_quitgroup_fail);
					}else{
						String strId = (String)task.mParams;
						clearContactSaveInfo(strId, true);
					}
					if(mOnQuitGroupListener != null){
						mOnQuitGroupListener.onGroupQuited(task.mSuccess, (String)task.mParams);
						mOnQuitGroupListener = null;
					}
				}else if(task instanceof UpdateContactTask){
					if(task.mSuccess){
						// A successful fetch is merged entry by entry, so existing ids keep their
						// list slot and new ones are inserted in order; observers hear once at the
						// end.
						List<Contact> listContact = ((UpdateContactTask)task).mListContact;
						if(listContact != null){
							for(Contact contact : listContact)
								addContact(contact);
							notifyContactListObserverChanged();
						}
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	private SparkSystem mSparkSystem;
	private ChatApplication mApplication;
	
	/**
	 * Registers for contact events at construction; the login-id observer is added separately in
	 * open.
	 */
	public ContactManager(){
		super();
		
		mSparkSystem = SparkSystem.getInstance();
		mSparkSystem.setOnContactListener(mOnContactListener);
		mApplication = ChatApplication.getInstance();
	}
	
	public static ContactManager getInstance(){
		if(sInstance == null){
			sInstance = new ContactManager();
		}
		return sInstance;
	}
	
	@Override
	public void open(ChatApplication application) {
		UserInfoManager.getInstance().addSparkLoginIdObserver(mSparkLoginIdObserver);
	}

	@Override
	public void close() {
		UserInfoManager.getInstance().removeSparkLoginIdObserver(mSparkLoginIdObserver);
		// Dropping the singleton means the next getInstance builds a new manager with empty lists.
		sInstance = null;
	}
	
	public void requestAddContact(String strId,String strName,OnAddContactListener listener){
		AddContactTask task = mSparkSystem.new AddContactTask(strId, strName);
		task.setOnSparkTaskListener(mOnSparkTaskListener);
		// The listener is stored before the task is queued so a completion that arrives quickly
		// still finds it.
		mOnAddContactListener = listener;
		mSparkSystem.requestTask(task);
	}
	
	public void requestDeleteContact(String strId,OnDeleteContactListener listener){
		DeleteContactTask task = mSparkSystem.new DeleteContactTask(strId);
		task.setOnSparkTaskListener(mOnSparkTaskListener);
		mOnDeleteContactListener = listener;
		mSparkSystem.requestTask(task);
	}
	
	public void requestAddGroupMember(String strGroupId,List<String> listUserId,OnAddGroupMemberListener listener){
		AddGroupChatMemberTask task = mSparkSystem.new AddGroupChatMemberTask(strGroupId, listUserId);
		task.setOnSparkTaskListener(mOnSparkTaskListener);
		mOnAddGroupMemberListener = listener;
		mSparkSystem.requestTask(task);
	}
	
	public void requestDeleteGroupMember(String strGroupId,List<String> listUserId,OnDeleteGroupMemberListener listener){
		DeleteGroupChatMemberTask task = mSparkSystem.new DeleteGroupChatMemberTask(strGroupId, listUserId);
		task.setOnSparkTaskListener(mOnSparkTaskListener);
		mOnDeleteGroupMemberListener = listener;
		mSparkSystem.requestTask(task);
	}
	
	public void requestCreateGroup(String strGroupName,List<String> listUserId,OnCreateGroupListener listener){
		CreateGroupTask task = mSparkSystem.new CreateGroupTask(strGroupName,listUserId);
		task.setOnSparkTaskListener(mOnSparkTaskListener);
		mOnCreateGroupListener = listener;
		mSparkSystem.requestTask(task);	
	}
	
	public void requestDeleteGroup(String strGroupId,OnDeleteGroupListener listener){
		DeleteGroupChatTask task = mSparkSystem.new DeleteGroupChatTask(strGroupId);
		task.setOnSparkTaskListener(mOnSparkTaskListener);
		mOnDeleteGroupListener = listener;
		mSparkSystem.requestTask(task);
	}
	
	public void requestQuitGroup(String strGroupId,OnQuitGroupListener listener){
		QuitGroupChatTask task = mSparkSystem.new QuitGroupChatTask(strGroupId);
		task.setOnSparkTaskListener(mOnSparkTaskListener);
		mOnQuitGroupListener = listener;
		mSparkSystem.requestTask(task);
	}
	
	public void requestChangeGroupName(String strGroupId,String strNewName,OnChangeGroupNameListener listener){
		ChangeGroupChatNameTask task = mSparkSystem.new ChangeGroupChatNameTask(strGroupId, strNewName);
		task.setOnSparkTaskListener(mOnSparkTaskListener);
		mOnChangeGroupNameListener = listener;
		mSparkSystem.requestTask(task);
	}
	
	public void requestSearchUser(String strEmail,OnSearchUserListener listener){
		// Created once and reused, so a search issued while another is pending changes the shared
		// email and replaces the listener.
		if(mSearchUserTask == null){
			mSearchUserTask = new SearchUserTask();
		}
		mSearchUserTask.mEmail = strEmail;
		mOnSearchUserListener = listener;
		ChatApplication.getInstance().request(mSearchUserTask);
	}
	
	public void requestUpdateContact(){
		// Fetches only while the list is empty, so after the first load repeated calls do nothing
		// until an account change clears the list.
		if(mListContact.size() == 0){
			UpdateContactTask task = mSparkSystem.new UpdateContactTask();
			task.setOnSparkTaskListener(mOnSparkTaskListener);
			mSparkSystem.requestTask(task);
		}
	}
	
	/**
	 * Group ids clear group chat content and user ids clear user chat content; the chat record for
	 * the id is deleted in both cases.
	 */
	public void clearContactSaveInfo(String strId,boolean bGroup){
		if(bGroup){
			ChatContentManager.getInstance().deleteGroupChatContent(strId);
		}else{
			ChatContentManager.getInstance().deleteUserChatContent(strId);
		}
		ChatRecordManager.getInstance().deleteChatRecord(strId);
	}
	
	/**
	 * Drops all pending callbacks; tasks that finish afterwards still show their toasts and update
	 * saved data but call no listener.
	 */
	public void clearListener(){
		mOnCreateGroupListener = null;
		mOnAddContactListener = null;
		mOnAddGroupMemberListener = null;
		mOnChangeGroupNameListener = null;
		mOnDeleteContactListener = null;
		mOnDeleteGroupListener = null;
		mOnDeleteGroupMemberListener = null;
		mOnQuitGroupListener = null;
		mOnSearchUserListener = null;
	}
	
	
	public boolean isContact(String strId){
		return mMapUserIdToContact.containsKey(strId);
	}

	/**
	 * Returns the internal list itself, so changes made by the caller alter the manager's state
	 * and its ordering.
	 */
	public List<Contact> getAllContact(){
		return mListContact;
	}
	
	public Contact getContact(String strId){
		return mMapUserIdToContact.get(strId);
	}
	

	public void addContactListObserver(ContactListObserver observer){
		mListContactListObserver.add(observer);
	}
	
	public void removeContactListObserver(ContactListObserver observer){
		mListContactListObserver.remove(observer);
	}
	
	
	/**
	 * Null entries are ignored. An id already present replaces its old entry in the same slot; a
	 * new id is inserted so users stay before groups and each part stays in ascending
	 * String.compareTo order, which is case-sensitive.
	 */
	private void addContact(Contact contact){
		if(contact != null){
			Contact contactOld = mMapUserIdToContact.put(contact.getEntityId(), contact);
			if(contactOld != null){
				// indexOf finds the old entry through Contact.equals on id; the slot is reused, so
				// a renamed contact keeps its old position and is not re-sorted.
				mListContact.set(mListContact.indexOf(contactOld),contact);
			}else{
				if(!TextUtils.isEmpty(contact.getEntityName())){//按字母顺序排列
					if(contact.isGroup()){
						boolean bAdd = false;
						int nPos = 0;
						// A named group goes before the first group whose name is not smaller.
						// Example: with [Ann, Zed, Alpha(group)], group Beta passes Ann and Zed,
						// compares greater than Alpha, and is appended at index 3.
						for (Contact con : mListContact) {
							if(con.isGroup()){
								if(contact.getEntityName().compareTo(con.getEntityName())<=0){
									mListContact.add(nPos, contact);
									bAdd = true;
									break;
								}
							}
							nPos++;
						}
						if(!bAdd)
							mListContact.add(contact);
					}else{
						int nPos = 0;
						boolean bAdd = false;
						// A named user goes before the first group or before the first user whose
						// name is not smaller. Example: adding Bob to [Ann, Zed, Alpha(group)]
						// stops at Zed and inserts at index 1; the list is changed only right
						// before break, so iteration never continues over a modified list.
						for (Contact con : mListContact) {
							if (con.isGroup()) {
								mListContact.add(nPos, contact);
								bAdd = true;
								break;
							} else {
								if (contact.getEntityName().compareTo(con.getEntityName()) <= 0) {
									mListContact.add(nPos, contact);
									bAdd = true;
									break;
								}
							}
							nPos++;
						}
						if (!bAdd) {
							mListContact.add(contact);
						}
					}
				}else{
					// A nameless group goes at the start of the groups section; a nameless user
					// goes at the very front of the list.
					if(contact.isGroup()){
						boolean bAdd = false;
						int nPos = 0;
						for (Contact con : mListContact) {
							if (con.isGroup()) {
								mListContact.add(nPos, contact);
								bAdd = true;
								break;
							}
							nPos++;
						}
						if (!bAdd)
							mListContact.add(contact);
					}else{
						mListContact.add(0, contact);
					}
				}
			}
		}
	}
	
	private void removeContact(String strId){
		// An unknown id makes remove return null, and removing null from the list changes nothing,
		// since addContact never stores null.
		Contact contactRemove = mMapUserIdToContact.remove(strId);
		mListContact.remove(contactRemove);
	}

	
	
	/**
	 * Iterates the observer list directly, so an observer that adds or removes observers inside
	 * its callback would cause a ConcurrentModificationException.
	 */
	private void notifyContactListObserverChanged(){
		for(ContactListObserver observer : mListContactListObserver){
			observer.onContactListChanged(mListContact);
		}
	}

	public static interface ContactListObserver{
		public void onContactListChanged(List<Contact> listContact);
	}
	
	public interface OnAddContactListener{
		public void onAdded(boolean bSuccess);
	}
	
	public interface OnAddGroupMemberListener{
		public void onGroupMemberAdded(boolean bSuccess);
	}
	
	public interface OnChangeGroupNameListener{
		public void onNameChanged(boolean bSuccess,String strNewName);
	}
	
	public interface OnCreateGroupListener{
		public void onGroupCreated(boolean bSuccess, String strGroupId,String strGroupName);
	}
	
	public interface OnDeleteContactListener{
		public void onDeleted(boolean bSuccess);
	}
	
	public interface OnDeleteGroupListener{
		public void onGroupDeleted(boolean bSuccess, String strGroupId);
	}
	
	public interface OnDeleteGroupMemberListener{
		public void onGroupMemberDeleted(boolean bSuccess);
	}
	
	public interface OnQuitGroupListener{
		public void onGroupQuited(boolean bSuccess, String strGroupId);
	}
	
	public interface OnSearchUserListener{
		public void onSearched(boolean bSuccess,String strUserName);
	}
	
	/**
	 * Runs the user search as a download job: the lookup runs in downloadInBackground, and its
	 * return value is handed to onDownloaded.
	 */
	private class SearchUserTask extends DownloadObject{
		private String mEmail;
		
		@Override
		public Object downloadInBackground() {
			String strIMUserName = null;
			// The email is URL-encoded before it goes into the query string, and the address is
			// passed through URLUtils.CompletionURL.
			String strUrl = URLUtils.CompletionURL(ChatApplication.getInstance(), String.format("http://api.chatservice.example/index.php?fun=searchuser&user=%s", URLEncoder.encode(mEmail)));
			String strRet = DownloadManager.getInstance().doGet(strUrl);
			if(strRet != null){
				try {
					JSONObject jsonObject = new JSONObject(strRet);
					int nErrorCode = jsonObject.getInt("error");
					// Error code 0 means found and yields the imusername value; any other code
					// shows a toast and returns null, as do a null response and unparsable JSON.
					if(nErrorCode == 0){
						strIMUserName = jsonObject.getString("imusername");
					}else{
						ToastManager.show(ChatApplication.getInstance(), R.string.email_not_exist);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return strIMUserName;
		}
		
		@Override
		public void onDownloaded(Object result) {
			// A null result from any failure path is reported as unsuccessful with a null name,
			// and the listener is then cleared.
			boolean bSuccess = result != null;
			if(mOnSearchUserListener != null){
				mOnSearchUserListener.onSearched(bSuccess, bSuccess ? (String)result : null);
				mOnSearchUserListener = null;
			}
		}
	}
}
