/*
 * Runs the "more" screen: a header showing the local user's nickname, avatar, profile-completeness
 * prompt and flower count, over a sectioned list whose entries open other screens. The header is
 * redrawn by updateUserInfo on creation, after a successful login or registration, and on
 * user-info change callbacks. The observers for these callbacks are registered in onCreate and
 * removed in onDestroy. onResume reads the flower count from the local cache and, if there is
 * none, requests it asynchronously; the answer arrives in onRequestedFlowerCount. One click
 * listener serves the edit button, the header row and the share popup's targets.
 */
package com.garbenor.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.adapter.MoreItemAdapter;
import com.garbenor.adapter.MoreItemAdapter.MoreItem;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.adapter.SectionDividerAdapter;
import com.garbenor.api.UserInfo;
import com.garbenor.app.LoginManager;
import com.garbenor.app.UserInfoManager;
import com.garbenor.app.UserInfoManager.OnRequestFlowerCountListener;
import com.garbenor.app.UserInfoManager.UserInfoObserver;
import com.garbenor.app.utils.ChatUtils;
import com.garbenor.app.utils.UMPopupShareHelper;

public class MoreActivity extends BaseActivity implements LoginManager.OnLoginListener,
		UserInfoObserver,OnRequestFlowerCountListener{

	/**
	 * Request code for the profile editor started from the feedback entry; onActivityResult
	 * matches it to continue into the admin chat.
	 */
	public static final int REQUESTCODE_EDITUSERINFO	=	3;

	/**
	 * The item click listener dispatches on these ids, so they only need to be unique within this
	 * screen.
	 */
	private final static int ITEMID_MESSAGENOTIFY = 2;
	private final static int ITEMID_FEEDBACK = 3;
	private final static int ITEMID_ABOUT = 4;
	private final static int ITEMID_FORUMEXCHANGE = 5;
	private final static int ITEMID_SHARE = 6;
	private final static int ITEMID_SHIELDLIST = 7;
	
	private UserInfoManager mUserInfoManager;
	
	private ImageView mImageViewArrow;
	private ListView mListView;
	private View mViewExpandInfo;
	private Button mButtonEdit;
	private View mViewPromptUserInfoUnComplete;
	private TextView mTextViewFlowerCount;
	private UMPopupShareHelper mUMPopupShareHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSetBackground = false;
		mCheckProcessInfo = false;
		mAddBackButton = false;
		setContentView(R.layout.more);
		mUserInfoManager = UserInfoManager.getInstance();
		
		ChatUtils.addCommonTitleText(mRelativeLayoutTitle, R.string.more);
		
		mButtonEdit = (Button) findViewById(R.id.buttonEdit);
		mButtonEdit.setOnClickListener(mOnClickListener);
		mImageViewArrow = (ImageView)findViewById(R.id.imageViewArrow);
		
		mViewExpandInfo = findViewById(R.id.viewExpandInfo);
		mViewPromptUserInfoUnComplete = findViewById(R.id.viewPromptUserInfoUnComplete);
		mTextViewFlowerCount = (TextView)findViewById(R.id.textViewFlowerCount);
		
		Resources res = getResources();
		
		mListView = (ListView)findViewById(R.id.listViewSet);
		mListView.setDivider(null);
		mListView.setFadingEdgeLength(0);
		// Two item sections with one 16dp divider between them: notifications and shield list
		// first, then feedback, share, forum and about.
		SectionAdapter sa = new SectionAdapter();
		SectionDividerAdapter sda = new SectionDividerAdapter();
		sda.setDividerHeight(ChatUtils.dipToPixel(16));
		MoreItemAdapter mia = new MoreItemAdapter();
		
		MoreItem mi = new MoreItem(ITEMID_MESSAGENOTIFY);
		mi.mTitle = res.getString(R.string.message_remind_and_notify);
		mia.addItem(mi);
		
		mi = new MoreItem(ITEMID_SHIELDLIST);
		mi.mTitle = res.getString(R.string.shieldlist);
		mia.addItem(mi);
		
		MoreItemAdapter mia2 = new MoreItemAdapter();
		
		mi = new MoreItem(ITEMID_FEEDBACK);
		mi.mTitle = res.getString(R.string.feedback_suggest);
		mia2.addItem(mi);
		
		mi = new MoreItem(ITEMID_SHARE);
		mi.mTitle = res.getString(R.string.share);
		mia2.addItem(mi);
		
		mi = new MoreItem(ITEMID_FORUMEXCHANGE);
		mi.mTitle = res.getString(R.string.forum_exchange);
		mia2.addItem(mi);
		
		mi = new MoreItem(ITEMID_ABOUT);
		mi.mTitle = res.getString(R.string.about);
		mia2.addItem(mi);
		
		sa.addSection(mia);
		sa.addSection(sda);
		sa.addSection(mia2);
		mListView.setAdapter(sa);
		mListView.setOnItemClickListener(mListViewOnItemClickListener);
		
		// Both registrations are undone in onDestroy, so the manager singletons do not keep
		// calling into or referencing a destroyed activity.
		mUserInfoManager.addUserInfoObserver(this);
		LoginManager.getInstance().addOnLoginListener(this);
		
		// The header is drawn from the local cache before any callback arrives.
		updateUserInfo(mUserInfoManager.getUserInfoLocal());
		
		View viewShareTo = LayoutInflater.from(this)
								.inflate(R.layout.umeng_share_shareto, null);
		
		// The popup's share targets are wired to mOnClickListener, so their clicks reach that
		// listener's else branch.
		mUMPopupShareHelper = new UMPopupShareHelper(viewShareTo, mOnClickListener);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mUserInfoManager.removeUserInfoObserver(this);
		mListView.setAdapter(null);
		LoginManager.getInstance().removeOnLoginListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		int nFlowerCount = mUserInfoManager.getFlowerCountLocal();
		// A negative cached count means no value is known yet. For example, -1 shows the querying
		// text and starts a request; if the request fails, the querying text stays.
		if(nFlowerCount < 0){
			mTextViewFlowerCount.setText(R.string.quering);
			mUserInfoManager.requestFlowerCount(mUserInfoManager.getUserInfoLocalId(), this);
		}else{
			mTextViewFlowerCount.setText(ChatUtils.getFlowerCountShow(nFlowerCount));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// mCheckProcessInfo is true only while the activity is started; onCreate sets it false and
		// onStop clears it again.
		mCheckProcessInfo = true;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		mCheckProcessInfo = false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful edit continues: after the profile editor launched from the feedback
		// entry returns RESULT_OK, the admin chat opens, finishing the feedback flow.
		if(resultCode == RESULT_OK){
			if(requestCode == REQUESTCODE_EDITUSERINFO){
				UserInfo admin = mUserInfoManager.getUserInfoAdmin();
				CommonChatActivity.launch(this, admin.getId(), admin.getNickName(), false, false);
			}
		}
	}

	@Override
	public void onLogined(boolean bSucceed) {
		if(bSucceed){
			updateUserInfo(mUserInfoManager.getUserInfoLocal());
		}
	}

	@Override
	public void onRegistered(boolean bSucceed) {
		if(bSucceed){
			updateUserInfo(mUserInfoManager.getUserInfoLocal());
		}
	}
	
	/**
	 * The u parameter is read only in the logged-in branch. The avatar is set from the manager's
	 * bitmap in both branches.
	 */
	private void updateUserInfo(UserInfo u){
		TextView tv = (TextView)findViewById(R.id.textViewNickname);
		LoginManager lm = LoginManager.getInstance();
		if(lm.isLogined()){
			mViewExpandInfo.setVisibility(View.VISIBLE);
			tv.setText(u.getNickName());
			mButtonEdit.setVisibility(View.GONE);
			mImageViewArrow.setVisibility(View.VISIBLE);
			// The header row is clickable only while logged in; when logged out the listener is
			// removed, so taps on the row do nothing.
			findViewById(R.id.relativeLayout).setOnClickListener(mOnClickListener);
			// The incomplete-profile prompt is shown only to logged-in users whose expanded info
			// is not complete.
			if(mUserInfoManager.isLocalUserInfoExpandComplete()){
				mViewPromptUserInfoUnComplete.setVisibility(View.GONE);
			}else{
				mViewPromptUserInfoUnComplete.setVisibility(View.VISIBLE);
			}
		}else{
			mViewExpandInfo.setVisibility(View.GONE);
			tv.setText(R.string.prompt_nologin);
			mButtonEdit.setVisibility(View.VISIBLE);
			mImageViewArrow.setVisibility(View.GONE);
			findViewById(R.id.relativeLayout).setOnClickListener(null);
		}
		
		ImageView iv = (ImageView)findViewById(R.id.imageViewAvatar);
		iv.setImageBitmap(mUserInfoManager.getLocalUserBitmap());
	}
	
	private OnClickListener mOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if(id == R.id.buttonEdit){
				EditUserInfoActivity.launch(MoreActivity.this);
			}else if(id == R.id.relativeLayout){
				LocalUserInfoActivity.launch(MoreActivity.this);
			}else{
				mUMPopupShareHelper.setInfo(null);
				mUMPopupShareHelper.processShare(MoreActivity.this, id, null);
				mUMPopupShareHelper.hide();
			}
		}
	};

	@Override
	public void onRequestedFlowerCount(boolean bSucceed, String strUserId,
			int nFlowerCount) {
		// A failed request leaves the current text unchanged.
		if(bSucceed){
			mTextViewFlowerCount.setText(ChatUtils.getFlowerCountShow(nFlowerCount));
		}
	}

	@Override
	public void onUserInfoChanged(UserInfo user) {
		updateUserInfo(user);
	}

	/**
	 * Update failures do not change the header.
	 */
	@Override
	public void onUpdateFailed(boolean bNetFail) {
		
	}
	
	private OnItemClickListener mListViewOnItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Object obj = parent.getItemAtPosition(position);
			// Null items are skipped and every other item is cast to MoreItem, so every section in
			// this list must return either a MoreItem or null.
			if(obj != null){
				MoreItem item = (MoreItem)obj;
				int nId = item.getId();
				if(nId == ITEMID_FORUMEXCHANGE){
					ChatUtils.startBrowser(MoreActivity.this, "http://bbs.forum.example/forum.php");
				}else if(nId == ITEMID_ABOUT){
					AboutActivity.launch(MoreActivity.this);
				}else if(nId == ITEMID_MESSAGENOTIFY){
					MessageNotifyActivity.launch(MoreActivity.this);
				}else if(nId == ITEMID_FEEDBACK){
					// If chat can be entered, feedback opens the admin chat directly. Otherwise
					// the user first edits their profile, and onActivityResult opens the chat on
					// success.
					if(mApplication.canEnterChat()){
						UserInfo admin = mUserInfoManager.getUserInfoAdmin();
						CommonChatActivity.launch(MoreActivity.this, admin.getId(), admin.getNickName(),false,false);
					}else{
						EditUserInfoActivity.launchForResult(
								MoreActivity.this, MoreActivity.REQUESTCODE_EDITUSERINFO);
					}
				}else if(nId == ITEMID_SHARE){
					mUMPopupShareHelper.show(mListView);
				}else if(nId == ITEMID_SHIELDLIST){
					ShieldUserListActivity.launch(MoreActivity.this);
				}
			}
		}
	};
}
