/*
 * Shows the signed-in user's profile as one ListView built from stacked section adapters, and lets
 * the user change some of its fields. Clicking a row either opens the sex dialog or starts a
 * region or text editor activity. Each path remembers the row in mExpandInfoCurrentEdit and then
 * calls an update on UserInfoManager. The manager answers through onUserInfoExpandUpdated, which
 * copies the stored value back into that same row. The flower count is requested once in onCreate
 * and filled in by onRequestedFlowerCount, and both listeners are unregistered in onDestroy.
 */
package com.garbenor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.adapter.MenuItemAdapter;
import com.garbenor.adapter.OneTextAdapter;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.adapter.SectionDividerAdapter;
import com.garbenor.adapter.UserInfoExpandAdapter;
import com.garbenor.adapter.UserInfoExpandAdapter.ExpandInfo;
import com.garbenor.api.UserInfo;
import com.garbenor.api.UserInfoExpand;
import com.garbenor.app.LoginManager;
import com.garbenor.app.UserInfoManager;
import com.garbenor.app.utils.ChatUtils;
import com.garbenor.app.utils.ToastManager;

public class LocalUserInfoActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener,
																AdapterView.OnItemLongClickListener,DialogInterface.OnClickListener
																,UserInfoManager.OnUserInfoExpandUpdateListener,UserInfoManager.OnRequestFlowerCountListener{

	/**
	 * Row ids for the ExpandInfo items. EIID_SEX and EIID_ACCOUNT also serve as dialog ids for
	 * showDialog and onCreateDialog, so each of these values must stay distinct.
	 */
	private static final int EIID_ACCOUNT 		= 0;
	private static final int EIID_SEX			= 1;
	private static final int EIID_REGION		= 2;
	private static final int EIID_DECLARATION	= 3;
	private static final int EIID_TEAM			= 4;
	private static final int EIID_STAR			= 5;
	/**
	 * Request codes that onActivityResult uses to tell the text editor's result from the region
	 * chooser's.
	 */
	private static final int REQUESTCODE_EDIT 	= 1;
	private static final int REQUESTCODE_CHOOSEREGION 	= 2;
	private static final String STATE_CURRENTEDIT = "currentedit";
	
	private ListView mListView;
	private SectionAdapter mSectionAdapter;
	/**
	 * Row last clicked or long-clicked. Results from dialogs, child activities and manager
	 * callbacks are all applied to this row, so it must be set before any of them arrives.
	 */
	private UserInfoExpandAdapter.ExpandInfo mExpandInfoCurrentEdit;
	private ProgressDialog mProgressDialog;
	/**
	 * Dialog last handed to onPrepareDialog; the buttonCancel handler dismisses it.
	 */
	private Dialog mDialogCurrent;
	
	private UserInfoManager mUserInfoManager;
	private TextView mTextViewFlowerCount;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Builds the list sections in this order: account, sex and region; a 15dp gap; the fans
		// heading; a 5dp gap; declaration, team and star; then the same 5dp gap again.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_userinfo);
		ChatUtils.addCommonTitleText(mRelativeLayoutTitle, R.string.personal_info);
		findViewById(R.id.buttonEdit).setOnClickListener(this);
		
		mUserInfoManager = UserInfoManager.getInstance();
		mListView = (ListView)findViewById(R.id.listView);
		mListView.setDivider(null);
		mListView.setFadingEdgeLength(0);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mSectionAdapter = new SectionAdapter();
		
		mUserInfoManager.setOnUserInfoExpandUpdateListener(this);
		UserInfoExpand ui = mUserInfoManager.getUserInfoExpandLocal();
		Resources r = getResources();
		{
			UserInfoExpandAdapter adapter = new UserInfoExpandAdapter();
			LoginManager lm = LoginManager.getInstance();
			// The account row gets no arrow, and onItemClick has no branch for it; its only action
			// is the copy menu on long press.
			ExpandInfo ei = new ExpandInfo(EIID_ACCOUNT,getString(R.string.account),lm.getAccount());
			adapter.addItem(ei);
			
			ei = new ExpandInfo(EIID_SEX);
			ei.mExpandName = r.getString(R.string.sex);
			ei.mExpandValue = ui.getSexDec();
			ei.mShowArrow = true;
			adapter.addItem(ei);
			
			ei = new ExpandInfo(EIID_REGION);
			ei.mExpandName = r.getString(R.string.region);
			ei.mExpandValue = ui.getRegion();
			ei.mShowArrow = true;
			adapter.addItem(ei);
			
			mSectionAdapter.addSection(adapter);
		}
		{
			SectionDividerAdapter sectionDividerAdapter = new SectionDividerAdapter();
			sectionDividerAdapter.setDividerHeight(ChatUtils.dipToPixel(15));
			mSectionAdapter.addSection(sectionDividerAdapter);
		}
		{
			OneTextAdapter adapter = new OneTextAdapter(this);
			adapter.setText(r.getString(R.string.fans_info));
			mSectionAdapter.addSection(adapter);
		}
		// the small divider is shared by both sections below
		SectionDividerAdapter sectionDividerAdapterSmall = new SectionDividerAdapter();
		sectionDividerAdapterSmall.setDividerHeight(ChatUtils.dipToPixel(5));
		mSectionAdapter.addSection(sectionDividerAdapterSmall);
		{
			UserInfoExpandAdapter adapter = new UserInfoExpandAdapter();
			ExpandInfo ei = new ExpandInfo(EIID_DECLARATION);
			ei.mExpandName = r.getString(R.string.declaration);
			ei.mExpandValue = ui.getDeclaration();
			// The three free-text rows carry a prompt string, while the sex and region rows above
			// do not.
			ei.mPrompt = r.getString(R.string.prompt_input_userinfoexpand);
			adapter.addItem(ei);
			ei = new ExpandInfo(EIID_TEAM);
			ei.mExpandName = r.getString(R.string.loveteam);
			ei.mExpandValue = ui.getLoveTeam();
			ei.mPrompt = r.getString(R.string.prompt_input_userinfoexpand);
			adapter.addItem(ei);
			ei = new ExpandInfo(EIID_STAR);
			ei.mExpandName = r.getString(R.string.lovestar);
			ei.mExpandValue = ui.getLoveStar();
			ei.mPrompt = r.getString(R.string.prompt_input_userinfoexpand);
			adapter.addItem(ei);
			
			mSectionAdapter.addSection(adapter);
		}
		mSectionAdapter.addSection(sectionDividerAdapterSmall);
		mListView.setAdapter(mSectionAdapter);
		// After a recreation the item being edited is found again by the id kept in
		// onSaveInstanceState, so the editor's or the sex dialog's result still reaches it.
		if(savedInstanceState != null){
			// The default of -1 matches no row id, so with nothing saved the loop selects no row.
			// Ids are unique, so at most one row matches.
			int nCurrentEdit = savedInstanceState.getInt(STATE_CURRENTEDIT, -1);
			for(int nIndex=0;nIndex<mSectionAdapter.getCount();++nIndex){
				Object obj = mSectionAdapter.getItem(nIndex);
				if(obj instanceof ExpandInfo && ((ExpandInfo)obj).getId() == nCurrentEdit){
					mExpandInfoCurrentEdit = (ExpandInfo)obj;
				}
			}
		}
		
		mTextViewFlowerCount = (TextView)findViewById(R.id.textViewFlowerCount);
		int flowercount = mUserInfoManager.getFlowerCountLocal();
		// A negative cached count means no count is known yet, so a querying text is shown until
		// onRequestedFlowerCount replaces it.
		if(flowercount < 0){
			mTextViewFlowerCount.setText(R.string.quering);
		}else{
			mTextViewFlowerCount.setText(ChatUtils.getFlowerCountShow(flowercount));
		}
		// The request is keyed by the local user's id, and onDestroy clears the listener with that
		// same id.
		mUserInfoManager.requestFlowerCount(mUserInfoManager.getUserInfoLocalId(),this);
	}
	
	@Override 
	protected void onDestroy(){ 
		// Detaches the adapter and both manager listeners, so later callbacks no longer reach this
		// activity's views.
		super.onDestroy();
		mListView.setAdapter(null);
		mSectionAdapter.clear();
		mUserInfoManager.setOnUserInfoExpandUpdateListener(null);
		mUserInfoManager.clearOnRequestFlowerCountListener(mUserInfoManager.getUserInfoLocalId());
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(mExpandInfoCurrentEdit != null){
			outState.putInt(STATE_CURRENTEDIT, mExpandInfoCurrentEdit.getId());
		}
	}
	
	@Override
	protected void onResume() {
		// Nickname and avatar are read again on every resume, so changes made in
		// EditUserInfoActivity show up on return.
		super.onResume();

		UserInfoManager userInfoManager = UserInfoManager.getInstance();
		UserInfo localuserinfo = userInfoManager.getUserInfoLocal();
		
		TextView textViewNickname = (TextView)findViewById(R.id.textViewNickname);
		textViewNickname.setText(localuserinfo.getNickName());
		ImageView imageViewAvatar = (ImageView)findViewById(R.id.imageViewAvatar);
		imageViewAvatar.setImageBitmap(userInfoManager.getLocalUserBitmap());
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
	}
	
	public static void launch(final Activity activity){
		
		Intent intent = new Intent(activity,LocalUserInfoActivity.class);
		// With FLAG_ACTIVITY_CLEAR_TOP, activities above an existing instance in the task are
		// cleared and that instance is reused instead of stacking a second copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// For an edit result, the field to update is chosen from the id of mExpandInfoCurrentEdit.
		// The progress dialog shown here is normally dismissed by onUserInfoExpandUpdated; for an
		// id outside the three text fields it is dismissed at once, since nothing is uploaded.
		if(resultCode == RESULT_OK){
			if(requestCode == REQUESTCODE_EDIT){
				if(data != null){
					showProgressDialog();
					
					String str = data.getStringExtra(TextEditActivity.EXTRA_RETURN_CONTENT);
					int eid = mExpandInfoCurrentEdit.getId();
					if(eid == EIID_DECLARATION){
						mUserInfoManager.updateDeclaration(str);
					}else if(eid == EIID_TEAM){
						mUserInfoManager.updateLoveTeam(str);
					}else if(eid == EIID_STAR){
						mUserInfoManager.updateLoveStar(str);
					}else{
						ChatUtils.dismissProgressDialog(mProgressDialog);
					}
				}
			}else if(requestCode == REQUESTCODE_CHOOSEREGION){
				if(data != null){
					String str = data.getStringExtra(ChooseRegionActivity.EXTRA_REGION);
					// A missing region extra leaves everything unchanged, with no upload and no
					// progress dialog.
					if(str != null){
						showProgressDialog();
						
						mUserInfoManager.updateRegion(str);
					}
				}
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// The framework calls this once per dialog id and reuses the dialog afterwards, so the
		// checked sex item reflects the value at first creation.
		Dialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		if(id == EIID_SEX){
			UserInfoExpand ui = mUserInfoManager.getUserInfoExpandLocal();
			int sex = ui.getSex();
			// Maps the stored sex onto an index in R.array.sex: male to 0, female to 1, and
			// anything else to -1, which leaves no item checked.
			int sel = -1; 
			if(sex == UserInfoExpand.SEX_MALE){
				sel = 0; 
			}else if(sex == UserInfoExpand.SEX_FEMALE){
				sel = 1;
			}
			builder.setSingleChoiceItems(R.array.sex, sel, this);
			dialog = builder.create();
		}else if(id == EIID_ACCOUNT){
			final MenuItemAdapter adapter = new MenuItemAdapter(this);
			// The copy entry has id 0, which the click handler below checks for. Copying takes the
			// value of the long-pressed row, skips an empty value, and then clears
			// mExpandInfoCurrentEdit.
			adapter.addItem(new MenuItemAdapter.MenuItem(0, getString(R.string.copy_text)));
			
			builder.setTitle(R.string.account)
	    	.setAdapter(adapter, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
		               dialog.dismiss();
		               AlertDialog ad = (AlertDialog)dialog;
		               Object obj = ad.getListView().getItemAtPosition(which);
		               if(obj != null && obj instanceof MenuItemAdapter.MenuItem){
		            	   int id = ((MenuItemAdapter.MenuItem)obj).getId();
		            	   if(id == 0){
		            		   //复制
		            		   if(mExpandInfoCurrentEdit != null){
		            			   String text = mExpandInfoCurrentEdit.mExpandValue;
		            			   if(!TextUtils.isEmpty(text)){
		            				   ChatUtils.copyToClipBoard(mApplication, text);
		            			   }
		            			   mExpandInfoCurrentEdit = null;
		            		   }
		            	   }
		               }
		           }
		    });
			dialog = builder.create();
		}else{
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Only records the dialog so the cancel button can dismiss it.
		mDialogCurrent = dialog;
	}
	
	private void showProgressDialog(){
		// Indeterminate and not cancelable, so the screen stays blocked until the update callback
		// dismisses it.
		mProgressDialog = ProgressDialog.show(this,null, getString(R.string.uploading), true, false);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Receives the sex dialog's single-choice clicks and acts only while the current row is
		// the sex row. Index 0 or 1 sends the matching array entry to updateSex, then the upload
		// progress is shown.
		if(mExpandInfoCurrentEdit != null){
			int id = mExpandInfoCurrentEdit.getId();
			
			if(id == EIID_SEX){
				String[] sex = getResources().getStringArray(R.array.sex);
				dialog.dismiss();
				if(which == 0){
					mUserInfoManager.updateSex(sex[0]);
				}else if(which == 1){
					mUserInfoManager.updateSex(sex[1]);
				}
				showProgressDialog();
			}
		}
	}

	@Override
	public void onClick(View v) {
		// buttonEdit opens the profile editor; buttonCancel closes whichever dialog was last
		// prepared.
		int id = v.getId();
		if(id == R.id.buttonEdit){
			EditUserInfoActivity.launch(this,true);
		}else if(id == R.id.buttonCancel){
			if(mDialogCurrent != null){
				mDialogCurrent.dismiss();
			}
		}
	}

	@Override
	public void onRequestedFlowerCount(boolean success, String id, int count) {
		// On failure the label keeps any count already shown; the failure text appears only when
		// no cached count exists (negative).
		if(success){
			mTextViewFlowerCount.setText(ChatUtils.getFlowerCountShow(count));
		}else{
			int flowercount = mUserInfoManager.getFlowerCountLocal();
			if(flowercount < 0){
				mTextViewFlowerCount.setText(R.string.query_fail);
			}
		}
	}

	@Override
	public void onUserInfoExpandUpdated(boolean success,boolean failbynet) {
		// The progress dialog is dismissed before the outcome is checked, so it closes on success
		// and failure alike.
		ChatUtils.dismissProgressDialog(mProgressDialog);
		if(success){
			// Reads the new value for the current row from the local UserInfoExpand. For example,
			// after choosing a region, mExpandValue becomes ui.getRegion().
			UserInfoExpand ui = mUserInfoManager.getUserInfoExpandLocal();
			if(mExpandInfoCurrentEdit != null){
				int eid = mExpandInfoCurrentEdit.getId();
				if(eid == EIID_DECLARATION){
					mExpandInfoCurrentEdit.mExpandValue = ui.getDeclaration();
				}else if(eid == EIID_TEAM){
					mExpandInfoCurrentEdit.mExpandValue = ui.getLoveTeam();
				}else if(eid == EIID_STAR){
					mExpandInfoCurrentEdit.mExpandValue = ui.getLoveStar();
				}else if(eid == EIID_SEX){
					mExpandInfoCurrentEdit.mExpandValue = ui.getSexDec();
				}else if(eid == EIID_REGION){
					mExpandInfoCurrentEdit.mExpandValue = ui.getRegion();
				}
				// The row object is changed in place and the adapter is not notified, so
				// invalidateViews is what redraws the list.
				mListView.invalidateViews();
			}
		}else{
			if(failbynet){
				// Only network failures show a toast; other failures close the progress dialog
				// without a message.
				ToastManager.show(this, R.string.prompt_upload_fail);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Heading and divider rows are not ExpandInfo and are ignored. The row is stored after the
		// editor or dialog is launched, which works because their results arrive only later.
		Object obj = parent.getItemAtPosition(position);
		if(obj != null && obj instanceof ExpandInfo){
			ExpandInfo ei = (ExpandInfo)obj;
			
			int eid = ei.getId();
			if(eid == EIID_SEX){
				showDialog(eid);
			}else if(eid == EIID_REGION){
				ChooseRegionActivity.launchForResult(this,REQUESTCODE_CHOOSEREGION);
			}else if(eid == EIID_DECLARATION){
				TextEditActivity.launchForResult(this, ei.mExpandName, ei.mExpandValue,REQUESTCODE_EDIT);
			}else if(eid == EIID_TEAM){
				TextEditActivity.launchForResult(this, ei.mExpandName, ei.mExpandValue,REQUESTCODE_EDIT);
			}else if(eid == EIID_STAR){
				TextEditActivity.launchForResult(this, ei.mExpandName, ei.mExpandValue,REQUESTCODE_EDIT);
			}
			
			mExpandInfoCurrentEdit = ei;
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// A long press on any ExpandInfo row makes it current, but only the account row opens a
		// dialog. Returning false reports the long press as not consumed.
		Object obj = parent.getItemAtPosition(position);
		if(obj != null && obj instanceof ExpandInfo){
			ExpandInfo ei = (ExpandInfo)obj;
			
			int eid = ei.getId();
			if(eid == EIID_ACCOUNT){
				showDialog(eid);
			}
			
			mExpandInfoCurrentEdit = ei;
		}
		return false;
	}
	
}
