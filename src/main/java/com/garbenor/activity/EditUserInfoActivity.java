/*
 * Lets the user register an account with email and password, then choose a nickname and an avatar,
 * on a two-page ViewPager whose swiping is disabled so the page changes only through code. Page 0
 * sends a registration request through LoginManager. Its onRegistered callback may start a
 * ChatStorage update, and onUpdated or a login result then either finishes or moves on to page 1.
 * Page 1 offers bundled avatars in a paged grid, or a camera or gallery picture cropped to a
 * square bitmap, and saves through UserInfoManager, finishing with RESULT_OK when the observer
 * reports the change. When the intent asks for editing only, or a user is already logged in, the
 * activity opens on page 1.
 */
package com.garbenor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garbenor.adapter.AvatarAdapter;
import com.garbenor.api.UserInfo;
import com.garbenor.app.ChatStorage;
import com.garbenor.app.LoginManager;
import com.garbenor.app.UserInfoManager;
import com.garbenor.app.utils.ChatUtils;
import com.garbenor.app.utils.SensitiveWordHelper;
import com.garbenor.app.utils.ToastManager;
import com.garbenor.view.BaseEditText;
import com.garbenor.view.EditPromptHelper;
import com.garbenor.view.PageHorizontalView;
import com.garbenor.view.PageIndicator;

import gnu.inet.encoding.Stringprep;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own listener for the title login button, the account page OK button, register
 * events, ViewPager page changes and ChatStorage updates.
 */
public class EditUserInfoActivity extends BaseActivity
			implements View.OnClickListener,LoginManager.OnLoginListener,ViewPager.OnPageChangeListener,ChatStorage.OnUpdateListener{
	
	/**
	 * Boolean intent extra; when true the account page is skipped and the nickname page is shown
	 * first.
	 */
	private static final String EXTRA_JUSTEDIT = "JustEdit"; 
	
	private static final int REQUESTCODE_CAMERA		= 1;
	private static final int REQUESTCODE_PICTURE	= 2;
	/**
	 * Request code for LoginActivity; the other two are used for camera followed by crop, or for
	 * gallery with crop.
	 */
	private static final int REQUESTCODE_LOGIN		= 3;
	
	private static final int DIALOG_CUSTOMAVATAR = 1;
	
	/**
	 * True when the screen opens on the nickname page, either from the extra or because a login
	 * already exists.
	 */
	private boolean mJustEdit;
	
	private LoginManager 			mLoginManager;
	private UserInfoManager		mUserInfoManager;
	
	private ViewPager				mViewPager;
	private InternalOnPageChangeListener	mOnPageChangeListener;
	
	private ImageView			mImageViewAvatar;
	private PageIndicator		mPageIndicatorAvatar;
	private PageHorizontalView	mPageHorizontalView;
	private EditText			mEditTextNickName;
	private View				mButtonDone;
	private ImageButton			mButtonLogin;
	private EditText			mEditTextAccount;
	private EditText			mEditTextPassword;
	
	private EditPromptHelper	mEditPromptHelperNickname;
	private EditPromptHelper	mEditPromptHelperAccount;
	private EditPromptHelper	mEditPromptHelperPassword;

	
	private Bitmap				mBmpAvatar;

	/**
	 * Set when the nickname differs from mNicknameOld or when any avatar is picked; when false,
	 * the OK button just finishes without saving.
	 */
	private boolean				mInfoEdited;
	/**
	 * Name of a bundled avatar chosen from the grid; null after a camera or gallery picture, which
	 * makes the save upload mBmpAvatar instead.
	 */
	private String				mInternalAvatarFilename;
	private String				mNicknameOld;
	
	private int					mPageItemCount		= 12;	//默认每页12个
	private int					mPageColumnCount	= 4; 	//默认每页4列
	private int					mPadding;					//默认每页两边各留20点空白
	
	private ProgressDialog		mProgressDialog;
	private EditAdapter			mAdapter;
	
	private TextView	mTextViewTitle;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_userinfo);
		mUserInfoManager = UserInfoManager.getInstance();
		mLoginManager = LoginManager.getInstance();
		
		mTextViewTitle = ChatUtils.addCommonTitleText(mRelativeLayoutTitle, R.string.set_account_and_password);
		ImageButton imageButtonLogin = new ImageButton(this);
		imageButtonLogin.setBackgroundResource(R.drawable.selector_btn_login);
		imageButtonLogin.setOnClickListener(this);
		RelativeLayout.LayoutParams paramsButton = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		paramsButton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		paramsButton.topMargin = getResources().getDimensionPixelSize(R.dimen.margin_top_back)
										+ ChatUtils.dipToPixel(2);
		paramsButton.rightMargin = ChatUtils.dipToPixel(8);
		mRelativeLayoutTitle.addView(imageButtonLogin,paramsButton);
		mButtonLogin = imageButtonLogin;
		mButtonLogin.setOnClickListener(this);
		
		mJustEdit = getIntent().getBooleanExtra(EXTRA_JUSTEDIT, false);
		// A stored login overrides a false extra, so a logged-in user does not see the
		// registration page.
		if(mJustEdit == false){
			if(mLoginManager.isLogined()){
				mJustEdit = true;
			}
		}
		mViewPager = (ViewPager)findViewById(R.id.viewPager);
		mAdapter = new EditAdapter();
		LayoutInflater inflater = LayoutInflater.from(this);
		View v = inflater.inflate(R.layout.set_account, null);
		mAdapter.addPage(v);
		initSetAccountView(v);
		
		v = inflater.inflate(R.layout.set_nickname, null);
		initSetNicknameView(v);
		mAdapter.addPage(v);
		
		mViewPager.setOnPageChangeListener(this);
		mViewPager.setAdapter(mAdapter);
		// Consuming every touch blocks swiping, so page changes come from the setCurrentItem calls
		// in this class.
		mViewPager.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		if(mJustEdit){
			mViewPager.setCurrentItem(1);
		}
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		mOnPageChangeListener = null;
		mBmpAvatar = null;
		// Detaches the callbacks registered by this activity so the managers stop calling into it
		// after destruction.
		mUserInfoManager.removeUserInfoObserver(mUserInfoObserver);
		mLoginManager.removeOnLoginListener(this);
		
		if(mEditPromptHelperAccount != null){
			mEditPromptHelperAccount.onDestroy();
		}
		if(mEditPromptHelperPassword != null){
			mEditPromptHelperPassword.onDestroy();
		}
		mEditPromptHelperNickname.onDestroy();
	}
	
	public static void launch(Context context){
		launch(context,false);
	}
	
	/**
	 * The extra is read in onCreate; false still lands on the nickname page when a login already
	 * exists.
	 */
	public static void launch(Context context,boolean just_edit){
		Intent it = new Intent(context,EditUserInfoActivity.class);
		it.putExtra(EXTRA_JUSTEDIT, just_edit);
		context.startActivity(it);
	}
	
	/**
	 * No JustEdit extra is put, so onCreate reads false and shows the account page unless a login
	 * exists. RESULT_OK comes back once registration or login ends with local user info, or once a
	 * profile save succeeds.
	 */
	public static void launchForResult(Activity activity,int request_code){
		Intent it = new Intent(activity,EditUserInfoActivity.class);
		activity.startActivityForResult(it,request_code);
	}
	
	/**
	 * Shared input filter that drops a whole insertion when any character in it encodes to a
	 * UTF-16 unit from 0xD800 to 0xF8FF, a range covering surrogate pairs such as most emoji.
	 * Returning null keeps the insertion unchanged.
	 */
	private static InputFilter mInputFilterEmoji = new InputFilter(){
		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			try {
				int nLength = source.length();
				byte[] byteTemp = source.toString().getBytes("UTF-16");
				
				// skip the 2-byte BOM, then reject any code unit in the surrogate / private use range;
				// Java writes "UTF-16" big-endian, high byte first
				for(int nIndex=0;nIndex<nLength;++nIndex){
					int nTemp = nIndex * 2 + 2;
					// Joins the high and low byte: for the letter A the bytes 0x00 and 0x41 give
					// 0x0041, which passes, while the first unit of a character outside the basic
					// plane is at least 0xD800 and is rejected.
					int nCode = (0xffff & byteTemp[nTemp]<<8) + (0xff & byteTemp[nTemp+1]);
					if(nCode >= 0xd800 && nCode <= 0xf8ff){
						return "";
					}
				}
			} catch (Exception e) {
				// An encoding failure lets the text through unchanged.
				e.printStackTrace();
			}
			return null;
		}
	};
	/**
	 * Builds page 1 from the current local profile and sizes the avatar pager; the nickname page
	 * listeners rely on the fields set here.
	 */
	private void initSetNicknameView(View v){
		mPageHorizontalView = (PageHorizontalView) v.findViewById(R.id.pageHorizontalViewAvatar);
		mPageIndicatorAvatar = (PageIndicator) v.findViewById(R.id.pageIndicatorAvatar);
		mImageViewAvatar = (ImageView) v.findViewById(R.id.imageViewAvatar);
		mEditTextNickName = (EditText) v.findViewById(R.id.editTextNickname);
		
		mEditPromptHelperNickname = new EditPromptHelper();
		mEditPromptHelperNickname.onCreate(mEditTextNickName, v.findViewById(R.id.textViewPromptInput));
		
		// The old nickname is kept so the OK handler can tell whether it changed.
		UserInfo userInfo = mUserInfoManager.getUserInfoLocal();
		mNicknameOld = userInfo.getNickName();
		mEditTextNickName.setText(mNicknameOld);
		mEditTextNickName.setOnKeyListener(mOnKeyListener);
		mEditTextNickName.setOnFocusChangeListener(mOnFocusChangeListener);
		
		// The nickname is capped at 32 characters and also passes through the emoji filter.
		InputFilter[] inputFilters = { new InputFilter.LengthFilter(32), mInputFilterEmoji};
		mEditTextNickName.getEditableText().setFilters(inputFilters);
		
		mBmpAvatar = mUserInfoManager.getLocalUserBitmap();
		mInternalAvatarFilename = mUserInfoManager.getLocalAvatarFileName();
		mImageViewAvatar.setImageBitmap(mBmpAvatar);
		// Loading the stored avatar does not count as an edit, so mInfoEdited is reset after it.
		mInfoEdited = false;
		
		Button button = (Button)v.findViewById(R.id.buttonOK);
		button.setOnClickListener(mOnClickListener);
		v.findViewById(R.id.buttonCustomAvatar).setOnClickListener(mOnClickListener);
		
        mButtonDone = v.findViewById(R.id.buttonDone);
        mButtonDone.setOnClickListener(mOnClickListener);
		
        mOnPageChangeListener = new InternalOnPageChangeListener();
        mPageHorizontalView.setOnPageChangeListener(mOnPageChangeListener);
        // Screens with ChatUtils.sMaxheight under 350 get 8 avatars per page, screens over 900 at
        // density 1.5 get 16, and all others keep 12.
        if(ChatUtils.sMaxheight < 350){
			mPageItemCount = 8;
		}else if(ChatUtils.sMaxheight > 900 && ChatUtils.sDensity == 1.5F){
			mPageItemCount = 16;
		}
        mPadding = ChatUtils.dipToPixel(20);
        // A partial last page counts too. With 30 names and 12 per page this gives 3 pages.
        int nPageCount = (mUserInfoManager.getInternalAvatarFilenames().length + mPageItemCount - 1) / mPageItemCount;
        for(int nIndex=0;nIndex<nPageCount;++nIndex){
        	mPageHorizontalView.addPage(new AvatarPage());
        }
        mPageIndicatorAvatar.setPageCount(nPageCount);
	}
	
	/**
	 * Wires the account page. Its OK button reports to this activity's onClick, while the nickname
	 * page's OK button, which has the same id, uses mOnClickListener.
	 */
	private void initSetAccountView(View v){
		mEditTextAccount = (EditText)v.findViewById(R.id.editTextAccount);
		mEditTextPassword = (EditText)v.findViewById(R.id.editTextPassword);
		
		mEditPromptHelperAccount = new EditPromptHelper();
		mEditPromptHelperAccount.onCreate(mEditTextAccount, v.findViewById(R.id.textViewPromptInputAccount));
		
		mEditPromptHelperPassword = new EditPromptHelper();
		mEditPromptHelperPassword.onCreate(mEditTextPassword, v.findViewById(R.id.textViewPromptInputPassword));
		
		Button buttonOK = (Button)v.findViewById(R.id.buttonOK);
		buttonOK.setOnClickListener(this);
		
		// Registration results arrive in onRegistered; the listener is removed again in onDestroy.
		mLoginManager.addOnLoginListener(this);
	}
	
	/**
	 * Enter closes the keyboard and is consumed, so no newline reaches the nickname field.
	 */
	private View.OnKeyListener mOnKeyListener = new View.OnKeyListener() {
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean bHandled=false;
			if(keyCode==KeyEvent.KEYCODE_ENTER){
				((BaseEditText)mEditTextNickName).hideInputMethod();
				bHandled=true;
			}
			return bHandled;
		}
	};
	
	/**
	 * The Done button shows only while the nickname field has focus, and the field background
	 * switches to match.
	 */
	private View.OnFocusChangeListener mOnFocusChangeListener = new View.OnFocusChangeListener() {
        
        @Override
		public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					mButtonDone.setVisibility(View.VISIBLE);
					mEditTextNickName.setBackgroundResource(R.drawable.background_input_nickname_left);
				}else{
					mButtonDone.setVisibility(View.GONE);
					mEditTextNickName.setBackgroundResource(R.drawable.background_input_nickname_normal);
				}
		}
	};
	
	/**
	 * Only RESULT_OK is handled; a cancelled camera, crop or login leaves the screen as it was.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK){
			if(requestCode == REQUESTCODE_CAMERA){
				// This is the same cache file the camera was told to write in launchCamera. It is
				// handed to the crop activity, whose result comes back under REQUESTCODE_PICTURE.
				File file = new File(ChatUtils.getExternalCachePath()+File.separator+"camera" );
				try{
					Uri uri = Uri.fromFile(file);
					if(uri != null){
						Intent it = new Intent("com.android.camera.action.CROP");
						it.setDataAndType(uri, "image/*");
						buildCropExtra(it);
						startActivityForResult(it, REQUESTCODE_PICTURE);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}else if(requestCode == REQUESTCODE_PICTURE){
				if(data != null){
					// The crop extras ask for return-data, so the cropped 100 by 100 bitmap
					// arrives in the "data" extra.
					Parcelable p = data.getParcelableExtra("data");
					if(p != null){
						Bitmap bmp = (Bitmap)p;
						setAvatar(bmp);
						// Cleared after setAvatar so that saving uploads this bitmap rather than a
						// bundled avatar name.
						mInternalAvatarFilename = null;
					}
				}

			}else if(requestCode == REQUESTCODE_LOGIN){
				// A login that already has a profile ends the flow; otherwise the user still has
				// to set a nickname and avatar on page 1.
				if(mUserInfoManager.hasLocalUserInfo()){
					setResult(RESULT_OK);
					finish();
				}else{
					mViewPager.setCurrentItem(1, true);
				}
			}
		}
	}

	/**
	 * Empty; login results are handled in onActivityResult through REQUESTCODE_LOGIN.
	 */
	@Override
	public void onLogined(boolean bSuccess) {
		
	}

	@Override
	public void onRegistered(boolean bSuccess) {
		// On failure only the dialog is closed, leaving the account page open for another try.
		ChatUtils.dismissProgressDialog(mProgressDialog);
		if(bSuccess){
			ChatStorage.ChatStorageUpdater updater = mApplication.createChatStorageUpdater();
			// When storage needs updating, a non-cancelable dialog is shown and onUpdated
			// continues the flow; otherwise the pager moves from the account page to the nickname
			// page.
			if(updater.isNeedUpdate()){
				mProgressDialog = ProgressDialog.show(this, null, getString(R.string.prompt_updating_storage),true,false);
				updater.requestUpdate(this);
			}else{
				mViewPager.setCurrentItem(mViewPager.getCurrentItem()+1, true);
			}
		}
	}
	
	/**
	 * Observer for the current save; it is replaced on each save attempt.
	 */
	private UserInfoManager.UserInfoObserver mUserInfoObserver;
	
	/**
	 * Handles the page 1 buttons: OK saves, custom avatar opens the source chooser, and Done hides
	 * the keyboard.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.buttonOK){
				String strNickName = mEditTextNickName.getText().toString();
				// An empty or whitespace-only nickname, or a missing avatar, blocks saving. The
				// regex must match the whole string, so "  a" passes.
				if(TextUtils.isEmpty(strNickName) || strNickName.matches("\\s+")
						|| mBmpAvatar == null){
					ToastManager.show(EditUserInfoActivity.this, R.string.prompt_notset_avatar_nickname);
					return;
				}
				if(strNickName.equals(mNicknameOld) == false){
					mInfoEdited = true;
				}
				if(mInfoEdited){
					// The sensitive-word check sees the untrimmed text. Trimming and Stringprep
					// resourceprep follow, and any exception from resourceprep is reported as an
					// illegal nickname.
					if(SensitiveWordHelper.hasSensitive1(EditUserInfoActivity.this, strNickName)){
						ToastManager.show(EditUserInfoActivity.this, R.string.prompt_sensitiveword);
						return;
					}
					strNickName = strNickName.trim();
					try {
						strNickName = Stringprep.resourceprep(strNickName);
					} catch (Exception e) {
						ToastManager.show(mApplication, R.string.prompt_nick_illegal);
						return ;
					}
					
					// Unlike the registering dialog, this one can be cancelled; the observer
					// dismisses it.
					mProgressDialog = ProgressDialog.show(EditUserInfoActivity.this, null, getString(R.string.saving), true,true);
					// A null filename means the avatar came from the camera or gallery, so the
					// bitmap itself is sent.
					if(mInternalAvatarFilename == null){
						mUserInfoManager.updateUserInfo(strNickName, mBmpAvatar);
					}else{
						mUserInfoManager.updateUserInfo(strNickName, mInternalAvatarFilename);
					}
					// Registered after the request is sent. Success closes the activity with
					// RESULT_OK. A failure keeps the screen open and shows a toast only for
					// network failures. The observer of an earlier, failed try is removed first.
					mUserInfoManager.removeUserInfoObserver(mUserInfoObserver);
					mUserInfoObserver = new UserInfoManager.UserInfoObserver(){
						@Override
						public void onUserInfoChanged(UserInfo userInfo) {
							dismissDialog();
							setResult(RESULT_OK);
							finish();
						}

						@Override
						public void onUpdateFailed(boolean bFailByNet) {
							dismissDialog();
							if(bFailByNet){
								ToastManager.show(mApplication, R.string.prompt_save_fail);
							}
						}
						
						private void dismissDialog(){
							ChatUtils.dismissProgressDialog(mProgressDialog);
						}
					};
					mUserInfoManager.addUserInfoObserver(mUserInfoObserver);
				}else{
					// Nothing changed, so the screen closes without setting a result.
					finish();
				}
			}else if(v.getId() == R.id.buttonCustomAvatar){
				// The chooser is offered only when external storage is available, since the camera
				// file is written there.
				if(ChatUtils.checkExternalStorageAvailable()){
					showDialog(DIALOG_CUSTOMAVATAR);
				}
			}else if(v.getId() == R.id.buttonDone){
				((BaseEditText)mEditTextNickName).hideInputMethod();
			}
		}
	};
	
	/**
	 * Handles the account page OK button; any other view that reaches here, which here is the
	 * title login button, opens LoginActivity.
	 */
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.buttonOK){
			String strAccount = mEditTextAccount.getEditableText().toString();
			String strPassword = mEditTextPassword.getEditableText().toString();
			if(TextUtils.isEmpty(strAccount)){
				ToastManager.show(this, R.string.prompt_input_email);
			}else if(TextUtils.isEmpty(strPassword)){
				ToastManager.show(this, R.string.prompt_input_password);
			}else if(ChatUtils.isEmailAndPasswordUseable(this, strAccount, strPassword)){
				mProgressDialog = ProgressDialog.show(this, null, getString(R.string.registering), true,false);
				mLoginManager.requestRegister(strAccount, strPassword);
				// Closes the keyboard using the window token of whichever field has focus.
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
				imm.hideSoftInputFromWindow((mEditTextAccount.isFocused() ? 
						mEditTextAccount.getWindowToken() :mEditTextPassword.getWindowToken()), 0);
			}
		}else{
			LoginActivity.launchForResult(this, REQUESTCODE_LOGIN);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// showDialog caches the created dialog by id, so this builder runs once and later calls
		// reuse the dialog.
		if(id == DIALOG_CUSTOMAVATAR){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.custom_avatar)
					.setItems(R.array.custom_avatar, mOnClickListenerDialogItem);
			dialog = builder.create();
		}else{
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	private DialogInterface.OnClickListener mOnClickListenerDialogItem = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Index 0 of R.array.custom_avatar starts the camera and index 1 the gallery picker.
			if(which == 0){
				launchCamera();
			}else if(which == 1){
				launchPictureChoose();
			}
		}
	};
	
	/**
	 * One page of the avatar grid; the GridView is built on the first request and returned as is
	 * after that.
	 */
	private class AvatarPage extends PageHorizontalView.Page{
		GridView		gridView;
		AvatarAdapter	avatarAdapter;
		@Override
		public View getView(PageHorizontalView parent, int nPosition, int nWidth, int nHeight) {
			if(gridView == null){
				int nPadding = mPadding;
				int nGridViewWidth = nWidth - 2 * nPadding;
				int nColumnCount = mPageColumnCount;
				int nPageTotalCount = mPageItemCount;
				// Rounds up to whole rows: 12 items in 4 columns give 3 rows, and 10 items would
				// also give 3.
				int nRowCount = (nPageTotalCount/nColumnCount)+(nPageTotalCount%nColumnCount>0?1:0);
				int nColumnWidth = ChatUtils.dipToPixel(50);
				// Spreads the leftover width between the columns. Example at 480 px wide and
				// density 1.5: padding 30, grid width 420, four columns of 75, so (420 - 300) / 3
				// = 40 px gaps.
				int nHorizontalSpacing = (nGridViewWidth - nColumnWidth*nColumnCount)/(nColumnCount-1);
				// Does the same for height; a page too short for its rows gives zero or less,
				// which falls back to 20 dp.
				int nVerticalSpacing = (nHeight - nColumnWidth*nRowCount)/(nRowCount-1);
				if(nVerticalSpacing<=0){
					nVerticalSpacing = ChatUtils.dipToPixel(20);
				}
				gridView = new GridView(parent.getContext());
				gridView.setNumColumns(nColumnCount);
				gridView.setHorizontalSpacing(nHorizontalSpacing);
				gridView.setVerticalSpacing(nVerticalSpacing);
				gridView.setColumnWidth(nColumnWidth);
				gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
				gridView.setPadding(nPadding, 0, nPadding, 0);
				gridView.setOnItemClickListener(mOnItemClickListener);
				
				avatarAdapter = new AvatarAdapter(parent.getContext());
				avatarAdapter.setImageSize(nColumnWidth);
				String[] strFilenames = mUserInfoManager.getInternalAvatarFilenames();
				// Takes this page's slice of the filename list: with 30 names and 12 per page,
				// page 2 covers indices 24 to 29 after the end is clamped from 36 to 30.
				int nEnd = (nPosition+1)*nPageTotalCount;
				nEnd = nEnd>strFilenames.length?strFilenames.length:nEnd;
				for(int nIndex=nPosition*nPageTotalCount;nIndex<nEnd;++nIndex){
					avatarAdapter.addItem(strFilenames[nIndex]);
				}
				gridView.setAdapter(avatarAdapter);
			}
			return gridView;
		}
	}
	
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The adapter items are the filenames added in AvatarPage, so the clicked item is a
			// bundled avatar name.
			String strItem = (String)parent.getItemAtPosition(position);
			mInternalAvatarFilename = strItem;
			setAvatar(mUserInfoManager.getBitmapByInternalAvatarFilename(strItem));
		}
	};
	
	/**
	 * Every avatar change marks the profile as edited, including picking a bundled avatar equal to
	 * the current one.
	 */
	private void setAvatar(Bitmap bmp){
		mInfoEdited = true;
		mBmpAvatar = bmp;
		mImageViewAvatar.setImageBitmap(mBmpAvatar);
	}
	
	/**
	 * Tells the camera to write its picture to the cache file, creating the parent directories
	 * first; onActivityResult then crops it. Any failure to start the camera is swallowed.
	 */
	private void launchCamera(){
		try {
			Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File file = new File(ChatUtils.getExternalCachePath()+File.separator+"camera" );
			if(!file.exists()){
				File vDirPath = file.getParentFile();
				vDirPath.mkdirs();
			}
			it.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			startActivityForResult(it, REQUESTCODE_CAMERA);
		} catch (Exception e) { }
	}
	
	/**
	 * Lets the user pick an image that the picker crops to the same square bitmap as the camera
	 * path, returning under REQUESTCODE_PICTURE.
	 */
	private void launchPictureChoose(){
		try {
			Intent it = new Intent(Intent.ACTION_GET_CONTENT);
			it.setType("image/*");
			buildCropExtra(it);
			startActivityForResult(it, REQUESTCODE_PICTURE);
		} catch (Exception e) { }
	}

	/**
	 * Requests a 1:1 crop scaled to 100 by 100 pixels and returned inline in the "data" extra.
	 */
	private void buildCropExtra(Intent it){
		it.putExtra("crop","true");
		it.putExtra("aspectX", 1);
		it.putExtra("aspectY", 1);
		it.putExtra("outputX", 100);
		it.putExtra("outputY", 100);
		it.putExtra("return-data", true);
	}

	/**
	 * Pager over a fixed list of prebuilt views. Views are attached and detached but never
	 * recreated, so the field contents survive page changes.
	 */
	private class EditAdapter extends PagerAdapter{

		private List<View> 	mListPageView;
		
		public EditAdapter() {
			super();
			mListPageView = new ArrayList<View>();
		}
		
		public final void addPage(View v){
			mListPageView.add(v);
		}

		@Override
		public int getCount() {
			return mListPageView.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * The view itself serves as the page key, which matches the identity check in
		 * isViewFromObject.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View v = getView(position);
			if(v != null){
				container.addView(v);
			}
			return v;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The view is removed from the container but kept in the list for reuse.
			View v = getView(position);
			if(v != null){
				container.removeView(v);
			}
		}
		
		/**
		 * Out-of-range positions give null, which instantiateItem and destroyItem skip.
		 */
		private View getView(int position){
			return (position>=0 && position < mListPageView.size())?mListPageView.get(position):null;
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		
	}

	/**
	 * Position 0 is the account page, where the title login button is shown; any other page hides
	 * it.
	 */
	@Override
	public void onPageSelected(int position) {
		if(position == 0){
			mTextViewTitle.setText(R.string.set_account_and_password);
			mButtonLogin.setVisibility(View.VISIBLE);
		}else{
			mTextViewTitle.setText(R.string.setup_nickname_and_avatar);
			mButtonLogin.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	/**
	 * Keeps the dots indicator in step with the avatar pager.
	 */
	private class InternalOnPageChangeListener implements PageHorizontalView.OnPageChangeListener{

		@Override
		public void onCurrentPageChanged(int nCurrentPage) {
			mPageIndicatorAvatar.setPageCurrent(nCurrentPage);
		}
	}

	/**
	 * Called after the storage update started in onRegistered. It finishes when local profile info
	 * exists, and otherwise advances to the nickname page, as a registration without an update
	 * does.
	 */
	@Override
	public void onUpdated() {
		ChatUtils.dismissProgressDialog(mProgressDialog);
		if(mUserInfoManager.hasLocalUserInfo()){
			setResult(RESULT_OK);
			finish();
		}else{
			mViewPager.setCurrentItem(mViewPager.getCurrentItem()+1, true);
		}
	}
}
