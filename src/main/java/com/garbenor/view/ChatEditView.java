/*
 * A chat input bar inflated from R.layout.chatedit that switches between a text field and a
 * press-to-talk button and slides an emoticon panel open and closed. The keyboard and the panel
 * are kept apart: opening one hides the other, and if the other is still up, the opening is
 * retried 200 ms later through a Handler runnable. The panel height is animated by a Scroller
 * polled from mRunnableAnimationExpression, and mVisibleGridViewExpression records the target
 * state rather than the animation's progress. Text, emoticon and voice input become ChatContent
 * passed to OnSendListener, with null sent when the application reports no connection; record
 * start and end go to OnEditListener.
 */
package com.garbenor.view;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.garbenor.activity.R;
import com.garbenor.adapter.ImageAdapter;
import com.garbenor.app.ChatApplication;
import com.garbenor.app.chatcontent.ChatContent;
import com.garbenor.app.chatcontent.ChatContentManager;
import com.garbenor.app.utils.ChatUtils;
import com.garbenor.app.utils.ToastManager;
import com.garbenor.parse.AmrParse;

public class ChatEditView extends LinearLayout{
	
	public interface OnSendListener{
		public void onSend(ChatContent chatContent);
	}
	
	public interface OnEditListener{
		public void onRecordStarted();
		public void onRecordEnded();
	}
	
	/**
	 * Loaded from resources by the first instance whose init finds it null, then shared by later
	 * instances; each entry is replaced by *** in outgoing text.
	 */
	private static String[] sSensitiveWords;
	
	private EditText mEditTextTalk;
	private Scroller mScroller;
	private ImageButton mImageButtonPressTalk;
	private View mViewInput;
	/**
	 * Open height of the emoticon panel in pixels, set from 252 dip in onAttachedToWindow and used
	 * as the scroll target in showExpressionView.
	 */
	private int mHeightGridViewExpression;
	/**是否显示表情列表（动画完成）**/
	private boolean mVisibleGridViewExpression;
	private InputMethodManager mInputMethodManager;
	private OnSendListener mOnSendListener;
	private OnEditListener mOnEditListener;
	private ChatApplication mApplication;
	
	private RecordViewHelper mRecordViewHelper;
	private InternalOnRecordListener mOnRecordListener;
	
	private PageIndicator mPageIndicatorExpression;
	private Handler mHandler;
	private PageHorizontalView mPageHorizontalViewExpression;
	private View mViewExpressionSet;
	private boolean mInvalidate;
	
	private Runnable mRunnableAnimationExpression = new Runnable() {
		
		@Override
		public void run() {
			// Reposts itself while the Scroller is still moving and writes each interpolated value
			// as the panel's layout height; the call that finishes the scroll writes the final
			// value, and the next call returns false and stops the loop.
			if(mScroller.computeScrollOffset()){
				ViewGroup.LayoutParams lp = mViewExpressionSet.getLayoutParams();
				lp.height = mScroller.getCurrY();
				mViewExpressionSet.setLayoutParams(lp);
				mHandler.post(this);
			}
		}
	};

	private Runnable mRunnableDelayShowInputMethod = new Runnable() {
		
		@Override
		public void run() {
			// Same steps as the direct branch of showInputMethod, run 200 ms after the panel's
			// collapse was started.
			mEditTextTalk.setFocusableInTouchMode(true);
			mEditTextTalk.requestFocus();
			mInputMethodManager.showSoftInput(mEditTextTalk, 0);
		}
	};
	
	private Runnable mRunnableDelayShowExpression = new Runnable() {
		
		@Override
		public void run() {
			showExpressionView();
		}
	};
	
	private OnFocusChangeListener mOnFocusChangeListener = new OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Gaining focus closes the panel at once without animation, and losing focus hides the
			// keyboard, so focus changes alone never leave both open.
			if(hasFocus){
				hideExpressionView(false);
			}else{
				hideInputMethod();
			}
		}
	};
	
	private OnClickListener mOnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int nId = v.getId();
			if(nId == R.id.imageButtonSwitch){
				// Switching to voice hides the text row and closes the panel; switching back shows
				// the text row and opens the keyboard.
				if(mViewInput.getVisibility() == View.VISIBLE){
					v.setBackgroundResource(R.drawable.selector_btn_switchtext);
					mViewInput.setVisibility(View.GONE);
					mImageButtonPressTalk.setVisibility(View.VISIBLE);
					hideExpressionView(true);
				}else{
					v.setBackgroundResource(R.drawable.selector_btn_switchvoice);
					mViewInput.setVisibility(View.VISIBLE);
					showInputMethod();
					mImageButtonPressTalk.setVisibility(View.GONE);
				}
			}else if(nId == R.id.imageButtonExpression){
				if(mVisibleGridViewExpression){
					hideExpressionView(true);
				} else {
					showExpressionView();
				}
			} else if(nId == R.id.editTextTalk){
				showInputMethod();
			}else if(nId == R.id.buttonSend){
				if(mApplication.isConnectionSuccess()){
					String strMessage = mEditTextTalk.getText().toString();
					// Empty text sends nothing but still clears the field; with no connection the
					// text is kept and the listener gets null.
					if(TextUtils.isEmpty(strMessage) == false){
						ChatContent chatContent = ChatContentManager.createTextChatContent();
						//过滤非法词汇
						for(String str : sSensitiveWords){
							strMessage = strMessage.replace(str, "***");
						}
						chatContent.setMessage(strMessage);
						processSendEvent(chatContent);
					}
					mEditTextTalk.getEditableText().clear();
				}else{
					processSendEvent(null);
				}
			}
		}
	};
	
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The panel closes before sending, whatever the connection state.
			hideExpressionView(true);
			if(mApplication.isConnectionSuccess()){
				// Each grid item is a drawable resource id boxed as an Integer by
				// ExpressionPage.getView, and that id becomes the expression content.
				ChatContent chatContent = ChatContentManager.createExpressionChatContent(
						((Integer)parent.getItemAtPosition(position)).intValue());
				processSendEvent(chatContent);
			}else{
				processSendEvent(null);
			}
		}
	};
	
	private PageHorizontalView.OnPageChangeListener mOnPageChangeListener = new PageHorizontalView.OnPageChangeListener() {
		
		@Override
		public void onCurrentPageChanged(int nCurrentPage) {
			mPageIndicatorExpression.setPageCurrent(nCurrentPage);
		}
	};
	
	public ChatEditView(Context context){
		super(context);
		init();
	}
	
	public ChatEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init(){
		// The layout is inflated without a parent and attached to this LinearLayout by the addView
		// call below.
		LayoutInflater layoutInflate = ChatApplication.getInstance().getLayoutInflater();
		View view = layoutInflate.inflate(R.layout.chatedit, null);
		mImageButtonPressTalk = (ImageButton) view.findViewById(R.id.imageButtonPressTalk);
		ImageButton imageButton = (ImageButton) view.findViewById(R.id.imageButtonSwitch);
		imageButton.setOnClickListener(mOnClickListener);
		
		mViewInput = view.findViewById(R.id.viewInput);
		mEditTextTalk = (EditText) view.findViewById(R.id.editTextTalk);
		mEditTextTalk.setOnFocusChangeListener(mOnFocusChangeListener);
		mEditTextTalk.setOnClickListener(mOnClickListener);
		
		view.findViewById(R.id.buttonSend).setOnClickListener(mOnClickListener);
		// Starts non-focusable in touch mode so that taps reach mOnClickListener, which calls
		// showInputMethod.
		mEditTextTalk.setFocusableInTouchMode(false);
		
		ImageButton imageButtonExpression = (ImageButton) view.findViewById(R.id.imageButtonExpression);
		imageButtonExpression.setOnClickListener(mOnClickListener);
		
		mViewExpressionSet = view.findViewById(R.id.viewExpressionSet);
		mPageHorizontalViewExpression = (PageHorizontalView) view.findViewById(R.id.pageHorizontalView);
		mPageIndicatorExpression = (PageIndicator) view.findViewById(R.id.pageIndicator);
		mInvalidate = true;
		
		mInputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		
		initRecordPrompt();
		
		addView(view);
		
		mScroller = new Scroller(getContext(), new DecelerateInterpolator());
		
		mApplication = ChatApplication.getInstance();
		if(sSensitiveWords == null){
			sSensitiveWords = mApplication.getResources().getStringArray(R.array.sensitive_chatcontent);
		}
	}
	
	private void initRecordPrompt(){
		mHandler = new Handler();
		mRecordViewHelper = new RecordViewHelper();
		mRecordViewHelper.onCreate(getContext(), mImageButtonPressTalk, mHandler);
		mRecordViewHelper.setRecordPromptAnchor((ViewGroup) getParent());
		mOnRecordListener = new InternalOnRecordListener();
		mRecordViewHelper.setOnRecordListener(mOnRecordListener);
	}
	
	public void setOnSendListener(OnSendListener listener){
		mOnSendListener = listener;
	}
	
	public void setOnEditListener(OnEditListener listener){
		mOnEditListener = listener;
	}
	
	/**
	 * 隐藏软键盘
	 */
	public void hideInputMethod(){
		mEditTextTalk.setFocusableInTouchMode(false);
		mEditTextTalk.clearFocus();
		// isActive() without a view argument asks whether any view is the input target; the hide
		// then uses the field's window token.
		if(mInputMethodManager.isActive()){
			mInputMethodManager.hideSoftInputFromWindow(mEditTextTalk.getWindowToken(), 0);
		}
	}
	
	/**
	 * 显示软键盘
	 */
	public void showInputMethod(){
		//如果已经是显示表情窗口，点击editText时，必须先关闭表情窗口
		if(mVisibleGridViewExpression){
			// The keyboard opens 200 ms later, while the panel's collapse animation is already
			// running.
			hideExpressionView(true);
			//延迟显示键盘
			mHandler.postDelayed(mRunnableDelayShowInputMethod, 200);
		}else{
			mEditTextTalk.setFocusableInTouchMode(true);
			mEditTextTalk.requestFocus();
			mInputMethodManager.showSoftInput(mEditTextTalk, 0);
		}
	}
	
	/**
	 * 隐藏表情窗口，是否需要动画
	 * @param hasAnimation
	 */
	public void hideExpressionView(boolean hasAnimation){
		// Does nothing when the panel is already marked hidden, so only a real close re-enables
		// the press-to-talk button.
		if(mVisibleGridViewExpression){
			mImageButtonPressTalk.setEnabled(true);
			mVisibleGridViewExpression = false;
			if(hasAnimation){
				// Scrolls y from the current height to 0; for example, from 756 px the delta is
				// -756.
				mScroller.startScroll(0, mViewExpressionSet.getHeight(), 0, 0-mViewExpressionSet.getHeight());
				mHandler.post(mRunnableAnimationExpression);
			}else{
				ViewGroup.LayoutParams layoutParams = mViewExpressionSet.getLayoutParams();
				layoutParams.height = 0;
				mViewExpressionSet.setLayoutParams(layoutParams);
			}
		}
	}
	
	/**
	 * 显示表情窗口
	 */
	public void showExpressionView(){
		// Press-to-talk stays disabled while the panel is open or waiting to open.
		mImageButtonPressTalk.setEnabled(false);
		//如果出现了键盘，必须先收起键盘
		if(mInputMethodManager.isActive(mEditTextTalk)){
			hideInputMethod();
			//延迟显示表情窗口
			mHandler.postDelayed(mRunnableDelayShowExpression, 200);
		}else{
			mVisibleGridViewExpression = true;
			// Animates from the current height to the open height; if dipToPixel(252) gives 756, a
			// closed panel goes from 0 to 756 px.
			mScroller.startScroll(0, mViewExpressionSet.getHeight(), 0, mHeightGridViewExpression-mViewExpressionSet.getHeight());
			mHandler.post(mRunnableAnimationExpression);
			//mInvalidate用来控制强制刷新第一页表情GridView，只需要刷新一次
			if(mInvalidate){
				mInvalidate = false;
				ExpressionPage expressionPage = (ExpressionPage) mPageHorizontalViewExpression.getPage(0);
				if(expressionPage != null){
					expressionPage.mGridView.invalidateViews();
				}
			}
		}
	}
	
	public void onPause(){
		mRecordViewHelper.onPause();
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		int[] nResIds = ChatContentManager.EXPRESSION_RESIDS;
		// Each page holds 20 ids. A remainder gets a last, shorter page, so 105 ids give 6 pages.
		int nPageCount = (nResIds.length + 19) / 20;
		for(int nIndex = 0;nIndex < nPageCount;++nIndex){
			ExpressionPage expressionPage = new ExpressionPage(mOnItemClickListener);
			mPageHorizontalViewExpression.addPage(expressionPage);
		}
		mPageIndicatorExpression.setSelectColor(0xFF6F8536);
		mPageIndicatorExpression.setNormalColor(0xFFAFAFAF);
		mPageIndicatorExpression.setPageCount(nPageCount);
		mPageHorizontalViewExpression.setOnPageChangeListener(mOnPageChangeListener);
		mPageHorizontalViewExpression.setCurrentPage(0);
		
		mHeightGridViewExpression = ChatUtils.dipToPixel(252);
		// Marking the panel visible first lets hideExpressionView pass its guard and force the
		// height to 0 without animation, so the panel starts collapsed.
		mVisibleGridViewExpression = true;
		hideExpressionView(false);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Listeners are dropped and pending runnables are removed, so nothing posted earlier
		// resizes the panel, moves focus or calls out after detach.
		mOnSendListener = null;
		mOnEditListener = null;
		
		mRecordViewHelper.onDestroy();
		mHandler.removeCallbacks(mRunnableAnimationExpression);
		mHandler.removeCallbacks(mRunnableDelayShowInputMethod);
		mHandler.removeCallbacks(mRunnableDelayShowExpression);
		
		mOnRecordListener = null;
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// The record helper follows window visibility and pauses whenever the window is not
		// visible.
		if(visibility == View.VISIBLE){
			mRecordViewHelper.onResume();
		}else{
			mRecordViewHelper.onPause();
		}
	}

	private void processSendEvent(ChatContent chatContent){
		if(mOnSendListener != null){
			mOnSendListener.onSend(chatContent);
		}
	}
	
	private class InternalOnRecordListener implements RecordViewHelper.OnRecordListener{
		
		@Override
		public void onStarted() {
			if(mOnEditListener != null){
				mOnEditListener.onRecordStarted();
			}
		}

		@Override
		public void onEnded(String strRecordPath) {
			if(mOnEditListener != null){
				mOnEditListener.onRecordEnded();
			}
			//解析音频是amr格式
			int nFrameCount = AmrParse.parseFrameCount(strRecordPath);
			ChatContent chatContent = ChatContentManager.createRecordChatContent(String.valueOf(nFrameCount));
			processSendEvent(chatContent);
		}

		@Override
		public void onFailed(boolean bFailedByNet) {
			// A network failure reaches the send listener as null, like the no-connection cases;
			// any other failure only shows a toast.
			if(bFailedByNet){
				processSendEvent(null);
			}else{
				ToastManager.show(getContext(), R.string.prompt_record_fail);
			}
		}
	}
	
	/**
	 * One page of up to 20 emoticons in a 5-column grid, which makes 4 rows when full. The grid is
	 * built on the first getView and returned as-is afterwards, so later nWidth and nHeight values
	 * are ignored.
	 */
	private static class ExpressionPage extends PageHorizontalView.Page{
		
		private GridView mGridView;
		private AdapterView.OnItemClickListener mOnItemClickListener;
		
		public ExpressionPage(AdapterView.OnItemClickListener onItemListener) {
			mGridView = null;
			mOnItemClickListener = onItemListener;
		}

		@Override
		public View getView(PageHorizontalView parent, int nPosition, int nWidth, int nHeight) {
			if(mGridView == null){
				Context context = parent.getContext();
				mGridView = new GridView(context);
				mGridView.setVerticalSpacing(ChatUtils.dipToPixel(8));
				int nColumnWidth = context.getResources().getDimensionPixelSize(R.dimen.imageview_expression_size);
				mGridView.setColumnWidth(nColumnWidth);
				mGridView.setNumColumns(5);
				mGridView.setCacheColorHint(0);
				mGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
				int nPadding = ChatUtils.dipToPixel(10);
				mGridView.setPadding(nPadding, 0, nPadding, 0);
				ImageAdapter imageAdapter = new ImageAdapter(context);
				imageAdapter.setImageSize(nColumnWidth);
				int[] nResIds = ChatContentManager.EXPRESSION_RESIDS;
				// Page nPosition shows ids from nPosition*20 to 20 beyond, clamped to the array
				// end; with 105 ids, page 5 gets start 100 and end 105, which is 5 icons.
				int nStart = nPosition * 20;
				int nEnd = nStart + 20;
				if(nEnd > nResIds.length){
					nEnd = nResIds.length;
				}
				for(int nIndex = nStart;nIndex < nEnd;++nIndex){
					imageAdapter.addItem(Integer.valueOf(nResIds[nIndex]));
				}
				mGridView.setAdapter(imageAdapter);
				mGridView.setOnItemClickListener(mOnItemClickListener);
			}
			return mGridView;
		}
	}
}
