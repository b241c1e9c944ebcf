/*
 * Lets the user write a post either as typed text or as a voice recording. A leftover draft is
 * loaded once from the "chat" preferences and then removed. Tapping the switch row flips between a
 * text tab and a voice tab, and slides the switch view between the bottom of the container and a
 * fixed top margin. The slide uses a Scroller stepped by a Runnable that reposts itself on the
 * shared Handler. The record helper follows the activity's create, resume, pause and destroy
 * calls. Back and cancel close the screen only when the text box is empty.
 */
package com.garbenor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.garbenor.app.utils.ChatUtils;
import com.garbenor.app.utils.ToastManager;
import com.garbenor.view.RecordViewHelper;

public class PublishActivity extends BaseActivity implements View.OnClickListener{
	
	private static final int		MENUID_SAVEDRAFT = 1;
	private static final int		MENUID_NOTSAVE	 = 2;
		
	private static final String SP_DRAFT = "draft";
	
	/**
	 * FLAG_ACTIVITY_CLEAR_TOP brings an existing instance forward and clears the activities above
	 * it, rather than stacking a second composer.
	 */
	public static void launch(Activity activity){
		Intent intent = new Intent(activity,PublishActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}
	
	private Button mButtonPublish;
	private Button mButtonCancel;
	private Button mButtonRetry;
	private EditText mEditText;
	private View	mViewEditSwitch;
	private View	mViewEditText;
	private View	mViewEditVoice;
	private View	mViewPromptRecord;
	private View	mViewPromptRetry;
	private View	mViewTab1;
	private View	mViewTab2;
	private Scroller mScroller;
	private int		mTopMarginTab2;
	
	private RecordViewHelper			mRecordViewHelper;
	private GestureDetector				mGestureDetector;
	
	private boolean		mFirstChange;
	
	private boolean		mPublishVoiceFail;
	private Handler		mHandler;
	/**
	 * Each pass advances the Scroller and copies its current Y into the switch view's top margin,
	 * then posts itself again until the scroll ends. When a slide back to the text tab finishes,
	 * the view is re-anchored to the parent bottom and mFirstChange is reset. The next switch then
	 * measures the start position from the bottom again.
	 */
	private Runnable	mRunnable = new Runnable() {
		
		@Override
		public void run() {
			if (mScroller.computeScrollOffset()) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mViewEditSwitch.getLayoutParams();
				lp.topMargin = mScroller.getCurrY();
				mViewEditSwitch.setLayoutParams(lp);
				mHandler.post(this);
			}else if (mViewTab1.getVisibility() == View.VISIBLE) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mViewEditSwitch.getLayoutParams();
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP,0);
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				mViewEditSwitch.setLayoutParams(lp);
				mFirstChange = true;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// These are set before super.onCreate, so they are already in place while the base class's
		// onCreate runs.
		mSetBackground = false;
		mAddBackButton = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish);
		initTitle();
		
		mHandler = new Handler();
		mScroller = new Scroller(this);
		mViewEditSwitch = findViewById(R.id.viewEditSwitch);
		mEditText = (EditText)findViewById(R.id.editText);
		mViewEditVoice = findViewById(R.id.viewEditVoice);
		mViewEditText = findViewById(R.id.viewEditText);
		mViewPromptRecord = findViewById(R.id.viewPromptRecord);
		mViewPromptRetry = findViewById(R.id.viewPromptRetry);
		mButtonRetry = (Button)findViewById(R.id.buttonRetry);
		
		// A single tap anywhere in the text area container goes through onClick, which focuses the
		// EditText and opens the keyboard.
		mGestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener(){

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				onClick(mViewEditText);
				return super.onSingleTapUp(e);
			}
			
		});
		
		mViewEditText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mGestureDetector.onTouchEvent(event);
				// Returning false does not consume the touch, so the container still gets its
				// normal touch handling.
				return false;
			}
		});
		
		// Caps the text at 5000 characters; longer input or pasted text is cut off.
		// Set on the view, so the editable that setText makes for a draft keeps it too.
		mEditText.setFilters(new InputFilter[]{
				new InputFilter.LengthFilter(5000)});
		
		// The draft is restored at most once. After it is copied into the box, the key is set to
		// null and committed right away, so a later launch starts empty. A missing or empty draft
		// leaves the box untouched.
		SharedPreferences sp = getSharedPreferences("chat", MODE_PRIVATE);
		String strText = sp.getString(SP_DRAFT, null);
		if (!TextUtils.isEmpty(strText)) {
			mEditText.setText(strText);
			sp.edit().putString(SP_DRAFT, null).commit();
		}
		
		mButtonRetry.setOnClickListener(this);
		findViewById(R.id.viewSwitch).setOnClickListener(this);
		
		mViewTab1 = findViewById(R.id.viewTab1);
		mViewTab2 = findViewById(R.id.viewTab2);
		mViewTab2.setVisibility(View.GONE);
		mFirstChange = true;
		// This is the voice tab's target top margin: 60 dp converted to pixels.
		mTopMarginTab2 = ChatUtils.dipToPixel(60);
		
		mRecordViewHelper = new RecordViewHelper();
		// The helper shares mHandler with the slide animation. The listener is attached after
		// onCreate so that record outcomes reach this activity.
		mRecordViewHelper.onCreate(this, (ImageButton)findViewById(R.id.imageButtonPressTalk),mHandler);
		mOnRecordListener = new InternalOnRecordListener();
		mRecordViewHelper.setOnRecordListener(mOnRecordListener);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This removes a pending animation step, so the Runnable no longer touches layout params
		// after destroy.
		mHandler.removeCallbacks(mRunnable);
		mRecordViewHelper.onDestroy();
		mOnRecordListener = null;
		mGestureDetector = null;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mRecordViewHelper.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mRecordViewHelper.onPause();
	}
	
	
	/**
	 * Called right after setContentView, because it adds views to mRelativeLayoutTitle. Publish
	 * (right) and cancel (left) are inflated from the same layout, each 50 dp wide with an 8 dp
	 * outer margin. Cancel's text is replaced.
	 */
	private void initTitle(){
		ChatUtils.addCommonTitleText(mRelativeLayoutTitle, R.string.publish_note);
		
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		mButtonPublish = (Button)layoutInflater.inflate(R.layout.button_publish, null);
		mButtonPublish.setOnClickListener(this);
		mButtonPublish.setBackgroundResource(R.drawable.selector_btn_publish);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ChatUtils.dipToPixel(50),
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.rightMargin = ChatUtils.dipToPixel(8);
		mRelativeLayoutTitle.addView(mButtonPublish,lp);

		mButtonCancel = (Button)layoutInflater.inflate(R.layout.button_publish, null);
		mButtonCancel.setText(R.string.cancel);
		mButtonCancel.setOnClickListener(this);
		mButtonCancel.setBackgroundResource(R.drawable.selector_btn_publish);
		lp = new RelativeLayout.LayoutParams(ChatUtils.dipToPixel(50),
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.leftMargin = ChatUtils.dipToPixel(8);
		mRelativeLayoutTitle.addView(mButtonCancel,lp);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENUID_SAVEDRAFT, 0, R.string.save_draft);
		menu.add(0, MENUID_NOTSAVE, 0, R.string.not_save);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The two menu ids return true here. Any other item is left to the superclass.
		boolean bResult = true;
		switch (item.getItemId()) {
		case MENUID_SAVEDRAFT:
			
			break;
		case MENUID_NOTSAVE:
			
			break;
		default:
			bResult = super.onOptionsItemSelected(item);
			break;
		}
		return bResult;
	}
	
	@Override
	public void onBackPressed() {
		processCancel();
	}
	
	@Override
	public void onClick(View v) {
		if (v == mButtonCancel) {
			processCancel();
		}else if (v == mButtonPublish) {

		}else if (v == mButtonRetry) {
			
		}else if (v == mViewEditText) {
			mEditText.requestFocus();
			InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
			 imm.showSoftInput(mEditText, 0);
		}else if (v.getId() == R.id.viewSwitch) {
			RelativeLayout.LayoutParams lp = null;
			// The visibility of tab 1 tells the current mode. When visible, the screen switches to
			// voice: it hides the text area and publish button, and closes the keyboard.
			if (mViewTab1.getVisibility() == View.VISIBLE) {
				mViewTab1.setVisibility(View.GONE);
				mViewTab2.setVisibility(View.VISIBLE);
				
				mViewEditText.setVisibility(View.GONE);
				mButtonPublish.setVisibility(View.GONE);
				mViewEditVoice.setVisibility(View.VISIBLE);
				
				InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
				
				// The voice tab shows the retry prompt after a failed voice publish, and the
				// record prompt otherwise.
				if (mPublishVoiceFail) {
					mViewPromptRecord.setVisibility(View.GONE);
					mViewPromptRetry.setVisibility(View.VISIBLE);
				}else {
					mViewPromptRecord.setVisibility(View.VISIBLE);
					mViewPromptRetry.setVisibility(View.GONE);
				}
				
				// On the first switch, the view is still bottom-aligned, so its topMargin does not
				// give its position. The rule is changed to top-aligned, and the start margin is
				// computed as container height minus switch height. For example, 800 px minus 100
				// px starts at 700 and scrolls to mTopMarginTab2 over 1000 ms.
				if (mFirstChange) {
					lp = (RelativeLayout.LayoutParams)mViewEditSwitch.getLayoutParams();
					lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,0);
					lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					mViewEditSwitch.setLayoutParams(lp);
					
					int nTopMarginNow = findViewById(R.id.relativeLayout).getHeight()-mViewEditSwitch.getHeight();
					mScroller.startScroll(0, nTopMarginNow, 0, mTopMarginTab2-nTopMarginNow, 1000);
					mHandler.post(mRunnable);
					
					mFirstChange = false;
				}else{
					// After the first switch, the view stays top-aligned until a slide back to
					// text completes. The slide therefore starts from its current topMargin, which
					// also covers a slide that was cut off midway.
					lp = (RelativeLayout.LayoutParams)mViewEditSwitch.getLayoutParams();
					mScroller.startScroll(0, lp.topMargin, 0, mTopMarginTab2-lp.topMargin, 1000);
					mHandler.post(mRunnable);
				}
			}else{
				mViewTab1.setVisibility(View.VISIBLE);
				mViewTab2.setVisibility(View.GONE);
				mViewEditText.setVisibility(View.VISIBLE);
				mButtonPublish.setVisibility(View.VISIBLE);
				mViewEditVoice.setVisibility(View.GONE);
				
				// The slide back targets the bottom position, container height minus switch
				// height. The Runnable then restores bottom alignment when the slide ends.
				lp = (RelativeLayout.LayoutParams)mViewEditSwitch.getLayoutParams();
				int nHeight = findViewById(R.id.relativeLayout).getHeight();
				mScroller.startScroll(0, lp.topMargin, 0, nHeight-mViewEditSwitch.getHeight()-lp.topMargin, 1000);
				mHandler.post(mRunnable);
			}
		}
	}
	
	/**
	 * With text present, nothing happens and the activity stays open. Only an empty box finishes
	 * it.
	 */
	private void processCancel(){
		String strText = mEditText.getText().toString();
		if (TextUtils.isEmpty(strText)) {
			finish();
		}
	}
	
	private RecordViewHelper.OnRecordListener mOnRecordListener;
	
	private class InternalOnRecordListener implements RecordViewHelper.OnRecordListener{
		
		@Override
		public void onStarted() {
			
		}

		@Override
		public void onEnded(String strRecordPath) {
			
		}
		
		@Override
		public void onFailed(boolean bFailByNet) {
			// Only non-network failures show a toast. Network failures show nothing here. The
			// application object is used as the toast context.
			if (!bFailByNet) {
				ToastManager.show(mApplication, R.string.prompt_record_fail);
			}
		}
	}
}
