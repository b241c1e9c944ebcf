/*
 * Shows another user's profile and the actions the viewer can take on that user. Name and avatar
 * come from the cached UserInfo at start. The expanded profile and the flower count arrive later
 * through UserInfoManager callbacks, which refresh the header and the three expand rows. The list
 * is a SectionAdapter holding the expand rows, a spacer, one row with the chat, add, delete and
 * shield buttons, and the spacer again. updateShiledUI picks the visible buttons from the shield
 * flag and the contact state; it runs on resume, after a shield toggle and after add or delete
 * replies.
 */
package com.garbenor.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.adapter.SectionAdapter;
import com.garbenor.adapter.SectionDividerAdapter;
import com.garbenor.adapter.UserInfoExpandAdapter;
import com.garbenor.api.UserInfo;
import com.garbenor.api.UserInfoExpand;
import com.garbenor.app.UserInfoManager;
import com.garbenor.app.contact.ContactManager;
import com.garbenor.app.utils.ChatUtils;
import com.garbenor.app.utils.ToastManager;

public class UserInfoActivity extends BaseActivity implements View.OnClickListener,
										UserInfoManager.OnRequestUserInfoExpandListener,UserInfoManager.OnRequestFlowerCountListener,
										ContactManager.OnAddContactListener,ContactManager.OnDeleteContactListener{
	
	private ListView mListView;
	
	private ImageView mImageViewAvatar;
	private TextView mTextViewSex;
	private TextView mTextViewName;
	private TextView mTextViewRegion;
	private TextView mTextViewFlowerCount;
	
	private Button mButtonChat;
	private Button mButtonAddFriend;
	private Button mButtonDeleteFriend;
	private Button mButtonShiled;
	private View mViewPromptShiled;
	private ProgressDialog mProgressDialog;
	
	/**
	 * Holds the three expand rows keyed by EIID_DEC, EIID_TEAM and EIID_STAR. updateExpandInfoUI
	 * writes their values in place.
	 */
	private UserInfoExpandAdapter mAdapter;
	
	/**
	 * Nickname shown in the header and passed to chat and to add-contact. A non-empty nickname
	 * from the expand reply replaces it.
	 */
	private String mUserName;
	
	/**
	 * Avatar path read once in onCreate and reused when the expand reply redraws the avatar.
	 */
	private String mUserPic;
	
	private SectionAdapter mSectionAdapter;
	
	private static final int EIID_DEC = 1;
	private static final int EIID_TEAM = 2;
	private static final int EIID_STAR = 3;
	
	private String mUserId;
	/**
	 * False only when launch marked the id as an admin. onResume then hides the add, delete and
	 * shield controls.
	 */
	private boolean mCanAddFriend;
	/**
	 * When true, starting a chat from here also closes this screen.
	 */
	private boolean mFinishWhenTalk;
	private UserInfoManager mUserInfoManager;
	private ContactManager mContactManager;
	
	private static final String EXTRA_USERID = "userid";
	private static final String EXTRA_CANADDFRIEND = "canaddfriend";
	private static final String EXTRA_FINISHWHENTALK = "finishwhentalk";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mSetBackground = false;
		setContentView(R.layout.userinfo);
			
		ChatUtils.addCommonTitleText(mRelativeLayoutTitle, R.string.personal_info);
		
		Intent intent = getIntent();
		mUserId = intent.getStringExtra(EXTRA_USERID);
		// A missing extra means friends can be added.
		mCanAddFriend = intent.getBooleanExtra(EXTRA_CANADDFRIEND, true);
		mFinishWhenTalk = intent.getBooleanExtra(EXTRA_FINISHWHENTALK, false);
		
		String strAvatar = null;
		
		mUserInfoManager = UserInfoManager.getInstance();
		mContactManager = ContactManager.getInstance();
		
		// May return null. Name and avatar then stay null until an expand reply brings a nickname.
		UserInfo userInfo = mUserInfoManager.requestUserInfo(mUserId);
		if ( userInfo != null ){
			mUserName = userInfo.getNickName();
			strAvatar = userInfo.getAvatar();
		}
		
		// Inflated once without a parent. It is the single row served by UserInfoEditAdapter, so
		// the buttons found here are the ones shown in the list.
		View viewEdit = LayoutInflater.from(this).inflate(R.layout.userinfo_edit_item, null);
		mViewPromptShiled = viewEdit.findViewById(R.id.textViewShield);
		mButtonChat = (Button) viewEdit.findViewById(R.id.buttonChat);
		mButtonAddFriend = (Button) viewEdit.findViewById(R.id.buttonAddFriend);
		mButtonDeleteFriend = (Button) viewEdit.findViewById(R.id.buttonDeleteFriend);
		mButtonShiled = (Button) viewEdit.findViewById(R.id.buttonShield);
		mButtonChat.setOnClickListener(this);
		mButtonAddFriend.setOnClickListener(this);
		mButtonDeleteFriend.setOnClickListener(this);
		mButtonShiled.setOnClickListener(this);
		
		// The listener is registered before the request so its reply is not missed. The value
		// returned right away is shown now and may be null.
		mUserInfoManager.addOnRequestUserInfoExpandListener(this);
		UserInfoExpand userInfoExpand = mUserInfoManager.requestUserInfoExpand(mUserId,true);
		
		mListView = (ListView) findViewById(R.id.listView);
		mListView.setDivider(null);
		mListView.setFadingEdgeLength(0);
		
		mSectionAdapter = new SectionAdapter();
		
		mAdapter = new UserInfoExpandAdapter();
		// Values start null; updateExpandInfoUI fills each one by its id.
		mAdapter.addItem(new UserInfoExpandAdapter.ExpandInfo(EIID_DEC, getString(R.string.declaration), null));
		mAdapter.addItem(new UserInfoExpandAdapter.ExpandInfo(EIID_TEAM,getString(R.string.loveteam), null));
		mAdapter.addItem(new UserInfoExpandAdapter.ExpandInfo(EIID_STAR, getString(R.string.lovestar), null));
		mSectionAdapter.addSection(mAdapter);
		UserInfoEditAdapter userInfoEditAdapter = new UserInfoEditAdapter(viewEdit);
		// One 15 dp spacer adapter is added twice, above and below the button row.
		SectionDividerAdapter sectionDividerAdapter = new SectionDividerAdapter(ChatUtils.dipToPixel(15));
		mSectionAdapter.addSection(sectionDividerAdapter);
		mSectionAdapter.addSection(userInfoEditAdapter);
		mSectionAdapter.addSection(sectionDividerAdapter);
		
		mListView.setAdapter(mSectionAdapter);
		
		mImageViewAvatar = (ImageView) findViewById(R.id.imageViewAvatar);
		mTextViewSex = (TextView) findViewById(R.id.textViewSex);
		mTextViewName = (TextView) findViewById(R.id.textViewName);
		mTextViewRegion = (TextView)findViewById(R.id.textViewAddress);
		mTextViewFlowerCount = (TextView) findViewById(R.id.textViewFlowerCount);
		
		// strAvatar is null when no UserInfo was found.
		mImageViewAvatar.setImageBitmap(mApplication.requestBitmap(strAvatar));
		mUserPic = strAvatar;
		
		mTextViewName.setText(mUserName);
		
		// Must run after mAdapter, mListView and the header text views are assigned, since
		// updateExpandInfoUI uses all of them.
		updateExpandInfoUI(userInfoExpand);
		
		// Shows a querying text until onRequestedFlowerCount replaces it with the count or a
		// failure text.
		mTextViewFlowerCount.setText(R.string.quering);
		mUserInfoManager.requestFlowerCount(mUserId, this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Both callbacks are unregistered, the flower one by user id. The adapter is detached from
		// the list before its sections are cleared.
		mUserInfoManager.removeOnRequestUserInfoExpandListener(this);
		mUserInfoManager.clearOnRequestFlowerCountListener(mUserId);
		
		mListView.setAdapter(null);
		mSectionAdapter.clear();
		mAdapter.clean();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Shield and contact state are read again on every resume rather than kept in fields.
		if ( mCanAddFriend ){
			updateShiledUI(mApplication.isUserShield(mUserId),mContactManager.isContact(mUserId));
		}else{
			// Without friend actions, every control here except the chat button is hidden.
			mViewPromptShiled.setVisibility(View.GONE);
			mButtonAddFriend.setVisibility(View.GONE);
			mButtonDeleteFriend.setVisibility(View.GONE);
			mButtonShiled.setVisibility(View.GONE);
		}
		
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Same as the three-argument launch with bFinishWhenTalk false.
	 */
	public static void launch(Activity activity,String strUserId){
		launch(activity, strUserId, false);
	}

	public static void launch(Activity activity,String strUserId,boolean bFinishWhenTalk){
		// An empty or null id opens nothing.
		if ( !TextUtils.isEmpty(strUserId) ){
			UserInfoManager uim = UserInfoManager.getInstance();
			// Housekeeper ids open a chat directly, named with the admin user's nickname. The
			// local user's own id opens the local profile screen instead.
			if ( uim.isHousekeeper(strUserId) ){
				UserInfo userInfo = uim.getUserInfoAdmin();
				CommonChatActivity.launch(activity, strUserId, userInfo.getNickName(), false, false);
			}else if ( uim.isLocalUserId(strUserId) ){
				LocalUserInfoActivity.launch(activity);
			}else{
				Intent intent = new Intent(activity,UserInfoActivity.class);
				intent.putExtra(EXTRA_USERID, strUserId);
				// Admin ids get the profile without friend actions.
				if ( uim.isAdminUserId(strUserId) ){
					intent.putExtra(EXTRA_CANADDFRIEND, false);
				}
				intent.putExtra(EXTRA_FINISHWHENTALK, bFinishWhenTalk);
				// With CLEAR_TOP, any screens above an instance of this screen already in the task
				// are closed.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(intent);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		int nId = v.getId();
		if ( nId == R.id.buttonShield ){
			// The shield flag is flipped in storage, and the UI is redrawn from the new value
			// without reading it back.
			boolean bShiled = mApplication.isUserShield(mUserId);
			mApplication.updateUserShield(mUserId, !bShiled);
			updateShiledUI(!bShiled,mContactManager.isContact(mUserId));
		}else if ( nId == R.id.buttonAddFriend ){
			// The add and delete dialogs are indeterminate and cancelable. onAdded or onDeleted
			// closes them when the contact reply comes.
			mProgressDialog = ProgressDialog.show(this, null, getString(R.string.adding_friend), true, true);
			mContactManager.requestAddContact(mUserId, mUserName,this);
		}else if ( nId == R.id.buttonDeleteFriend ){
			mProgressDialog = ProgressDialog.show(this, null, getString(R.string.deleting_friend), true, true);
			mContactManager.requestDeleteContact(mUserId, this);
		}else if ( nId == R.id.buttonChat ){
			CommonChatActivity.launch(this, mUserId, mUserName, false, false);
			// Closes this screen only when it was launched with bFinishWhenTalk.
			if ( mFinishWhenTalk ){
				finish();
			}
		}
	}

	@Override
	public void onRequestedFlowerCount(boolean bResult, String strUserId,int nCount) {
		if ( bResult ){
			mTextViewFlowerCount.setText(ChatUtils.getFlowerCountShow(nCount));
		}else{
			mTextViewFlowerCount.setText(R.string.query_fail);
		}
	}

	@Override
	public void onRequestedUserInfoExpand(boolean bResult,UserInfoExpand userInfoExpand,String strNickname) {
		// On success the expand fields are redrawn and a non-empty nickname replaces the name. The
		// avatar is requested again from the stored path. On failure only a toast is shown.
		if ( bResult ){
			updateExpandInfoUI(userInfoExpand);
			if ( !TextUtils.isEmpty(strNickname)){
				mUserName = strNickname;
				mTextViewName.setText(mUserName);
			}
			mImageViewAvatar.setImageBitmap(mApplication.requestBitmap(mUserPic));
		}else{
			ToastManager.show(this, R.string.prompt_query_fail);
		}
	}

	private void updateExpandInfoUI(UserInfoExpand userInfoExpand){
		// A null value is drawn as an empty UserInfoExpand, so every field falls back to that
		// object's defaults.
		if ( userInfoExpand == null ){
			userInfoExpand = new UserInfoExpand();
		}
		
		String strRegion = userInfoExpand.getRegion();
		// Region visibility is set first because the sex text below depends on it.
		if(TextUtils.isEmpty(strRegion)){
			mTextViewRegion.setVisibility(View.GONE);
		}
		else{
			mTextViewRegion.setVisibility(View.VISIBLE);
			mTextViewRegion.setText(strRegion);
		}
		// Each row is matched by id to its field. The values are written into the adapter's own
		// objects, so the list needs the invalidateViews call below to show them.
		for ( UserInfoExpandAdapter.ExpandInfo ei : mAdapter.getAllExpandInfo() ){
            int nId = ei.getId();
			if ( nId == EIID_DEC ){
				ei.mExpandValue = userInfoExpand.getDeclaration();
			}else if ( nId == EIID_TEAM ){
				ei.mExpandValue = userInfoExpand.getLoveTeam();
			}else if ( nId == EIID_STAR ){
				ei.mExpandValue = userInfoExpand.getLoveStar();
			}
		}
		int nSex = userInfoExpand.getSex();
		if(nSex==UserInfoExpand.SEX_MALE){
			if(mTextViewRegion.getVisibility()==View.VISIBLE){
				mTextViewSex.setText(userInfoExpand.getSexDec()+"，");
			}
			// Example: a male user with a visible region gets getSexDec() followed by a full-width
			// comma; with the region hidden the text is getSexDec() alone. This line sets the
			// final text in both cases.
			mTextViewSex.setText(mTextViewRegion.getVisibility()==View.VISIBLE?userInfoExpand.getSexDec()+"，":userInfoExpand.getSexDec());
		}
		else if(nSex==UserInfoExpand.SEX_FEMALE){
			if(mTextViewRegion.getVisibility()==View.VISIBLE){
				mTextViewSex.setText(userInfoExpand.getSexDec()+"，");
			}
			mTextViewSex.setText(mTextViewRegion.getVisibility()==View.VISIBLE?
					userInfoExpand.getSexDec()+"，":userInfoExpand.getSexDec());
		}
		else{
			// Any other sex value clears the text.
			mTextViewSex.setText(null);
		}
		
		mListView.invalidateViews();
	}
	
	/**
	 * For a shielded user the prompt shows, chat, add and delete are hidden, and the shield button
	 * offers removal. Otherwise chat shows, and add or delete is chosen by the contact state.
	 */
	private void updateShiledUI(boolean bShiled,boolean isContact){
		if ( bShiled ){
			mViewPromptShiled.setVisibility(View.VISIBLE);
			mButtonChat.setVisibility(View.GONE);
			mButtonAddFriend.setVisibility(View.GONE);
			mButtonDeleteFriend.setVisibility(View.GONE);
			mButtonShiled.setText(R.string.remove_shield);
		}else{
			mViewPromptShiled.setVisibility(View.GONE);
			mButtonChat.setVisibility(View.VISIBLE);
			if ( isContact ){
				mButtonAddFriend.setVisibility(View.GONE);
				mButtonDeleteFriend.setVisibility(View.VISIBLE);
			}else{
				mButtonAddFriend.setVisibility(View.VISIBLE);
				mButtonDeleteFriend.setVisibility(View.GONE);
			}
			mButtonShiled.setText(R.string.shield_this);
		}
	}
	
	/**
	 * Single-row adapter that always returns the same button view and ignores convertView. It
	 * holds no data, so getItem gives null and getItemId gives 0.
	 */
	private static class UserInfoEditAdapter extends BaseAdapter{
		private View mViewEdit;
		public UserInfoEditAdapter(View v){
			mViewEdit = v;
		}
		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView,ViewGroup parent) {
			return mViewEdit;
		}
		
	}

	@Override
	public void onAdded(boolean bSuccess) {
		// The dialog is closed on either result. On success the buttons swap, with the contact
		// state set directly; on failure they stay as they were.
		ChatUtils.dismissProgressDialog(mProgressDialog);
		if ( bSuccess ){
			updateShiledUI(mApplication.isUserShield(mUserId), true);
		}
	}

	@Override
	public void onDeleted(boolean bSuccess) {
		// Mirrors onAdded, with the contact state set to false on success.
		ChatUtils.dismissProgressDialog(mProgressDialog);
		if ( bSuccess ){
			updateShiledUI(mApplication.isUserShield(mUserId), false);
		}
	}
}
