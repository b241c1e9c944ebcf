/*
 * Drives press-and-hold voice recording from an image button, with a popup that first shows a
 * progress bar and then a status image. onCreate wires the button and opens the shared
 * MediaRecordManager. onResume registers the internal listener that receives the manager's
 * callbacks, and onDestroy closes the manager and dismisses the popup. A press requests a
 * recording, while release, cancel, pause or an interruption all go through processStopRecord. The
 * manager's onStoped then either hands the output path to the OnRecordListener or lets the popup
 * close after a delay.
 */
package com.garbenor.view;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.garbenor.activity.R;
import com.garbenor.app.ChatApplication;
import com.garbenor.app.mediarecord.MediaRecordManager;
import com.garbenor.app.utils.ChatUtils;

public class RecordViewHelper{

	public interface OnRecordListener{
		public void onStarted();
		public void onFailed(boolean bFailedByNet);
		public void onEnded(String strOutputPath);
	}

	/**
	 * Whether the current attempt is still usable. It is set when a record is requested and
	 * cleared when the start fails. It is also cleared during a stop, and set again only when
	 * stopRecord returns 0.
	 */
	private boolean mRecordSuccess;
	/**
	 * True from the record request until a stop has been handled, so a second release, pause or
	 * interruption does not stop the recorder again.
	 */
	private boolean mNeedStop;

	private OnRecordListener mOnRecordListener;

	private ImageButton mImageButtonPressTalk;

	private PopupWindow mPopupWindowRecordPrompt;
	private ImageView mImageViewRecordPromt;
	private ProgressBar mProgressBarRecordPrepare;
	
	/**
	 * Optional popup anchor; when null, the press button's parent is used.
	 */
	private View mViewPopupWindowAchor;

	private MediaRecordManager mMediaRecordManager;
	private InternalOnMediaRecordListener mOnMediaRecordListener;
	
	private Handler mHandler;
	
	private Runnable mRunnableDelayDismissRecordPrompt;

	public RecordViewHelper(){
		// Dismissal is delayed so the too-short or too-long image stays visible for a moment.
		// onDestroy removes any pending run and dismisses the prompt itself.
		mRunnableDelayDismissRecordPrompt = new Runnable() {
			
			@Override
			public void run() {
				mPopupWindowRecordPrompt.dismiss();
			}
		};
	}
	
	/**
	 * Must precede onResume, onPause and onDestroy, which all use the popup, views and manager set
	 * here. The given handler is the one every delayed dismissal is posted to.
	 */
	public void onCreate(Context context,ImageButton imageButtonPressTalk,Handler handler) {
		View viewRecordPrompt = ChatApplication.getInstance().getLayoutInflater().inflate(R.layout.recordprompt,
				null);
		mImageViewRecordPromt = (ImageView)viewRecordPrompt.findViewById(R.id.imageView);
		mProgressBarRecordPrepare = (ProgressBar)viewRecordPrompt.findViewById(R.id.progressBar);
		mImageButtonPressTalk = imageButtonPressTalk;
		mImageButtonPressTalk.setOnTouchListener(mOnTouchListener);

		int nRecordPromptSize = context.getResources().getDimensionPixelSize(R.dimen.recordprompt_size);
		mPopupWindowRecordPrompt = new PopupWindow(viewRecordPrompt, nRecordPromptSize,
				nRecordPromptSize, false);
		
		mMediaRecordManager = MediaRecordManager.getInstance();
		mMediaRecordManager.open();
		mOnMediaRecordListener = new InternalOnMediaRecordListener();
		mHandler = handler;
	}

	public void onDestroy(){
		mViewPopupWindowAchor = null;
		mOnMediaRecordListener = null;
		mMediaRecordManager.close();
		mHandler.removeCallbacks(mRunnableDelayDismissRecordPrompt);
		mPopupWindowRecordPrompt.dismiss();
		mOnRecordListener = null;
	}
	
	public void onPause(){
		processStopRecord();
	}
	
	public void onResume(){
		mMediaRecordManager.setOnMediaRecordListener(mOnMediaRecordListener);
	}

	public void setOnRecordListener(OnRecordListener listener) {
		mOnRecordListener = listener;
	}

	public void setRecordPromptAnchor(View view){
		mViewPopupWindowAchor = view;
	}
	
	private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean bRet = false;
			int nAction = event.getAction();
			// A press is ignored while the popup is still up, for example during the delayed
			// dismissal of a previous result.
			if (nAction == MotionEvent.ACTION_DOWN) {
				if (mPopupWindowRecordPrompt.isShowing() == false) {
					ChatApplication myApp = ChatApplication.getInstance();
					// Without a connection nothing is requested, and the failure is reported with
					// bFailedByNet true. Without external storage, only the pressed background
					// changes.
					if (myApp.isConnectionSuccess()) {

						if (ChatUtils.checkExternalStorageAvailable()) {

							// The progress bar stays until the manager's onStarted switches the
							// popup to the image.
							setRecordPromptDisplayChild(0);
							showPopupWindow();

							mMediaRecordManager.requestRecord();
							mNeedStop = true;
							mRecordSuccess = true;
						}
					}else{
						mRecordSuccess = false;
						if(mOnRecordListener != null){
							mOnRecordListener.onFailed(true);
						}
					}

					mImageButtonPressTalk.setBackgroundResource(R.drawable.btn_presstalk_press);
					bRet = true;

				}
			}else if(nAction == MotionEvent.ACTION_UP 
					|| nAction == MotionEvent.ACTION_CANCEL){
				processStopRecord();
			}

			return bRet;
		}
	};

	private class InternalOnMediaRecordListener implements MediaRecordManager.OnMediaRecordListener{
		
		@Override
		public void onStarted(boolean bSuccess) {
			if (bSuccess) {
				// Switches from progress bar to the start image and reopens the popup if it is not
				// showing.
				setRecordPromptDisplayChild(1);
				if (mPopupWindowRecordPrompt.isShowing() == false) {
					showPopupWindow();
				}
				mImageViewRecordPromt.setImageResource(R.drawable.image_talkstart);
				if(mOnRecordListener != null){
					mOnRecordListener.onStarted();
				}
			} else{
				mRecordSuccess = false;
				if(mOnRecordListener != null){
					mOnRecordListener.onFailed(false);
				}
			}
		}

		@Override
		public void onStoped() {
			// On success the popup closes at once and the cached output path goes to the client;
			// otherwise the popup closes after 200 ms.
			mNeedStop = false;
			if (mRecordSuccess) {
				mPopupWindowRecordPrompt.dismiss();
				if(mOnRecordListener != null){
					mOnRecordListener.onEnded(mMediaRecordManager.getOutputCachePath());
				}
			} else
				mHandler.postDelayed(mRunnableDelayDismissRecordPrompt,200);
		}


		@Override
		public void onExceedMaxTime() {
			// Clearing mNeedStop means the user's later release only resets the button background
			// instead of stopping again.
			mImageViewRecordPromt.setImageResource(R.drawable.image_talklong);
			mHandler.postDelayed(mRunnableDelayDismissRecordPrompt,500);
			mNeedStop = false;
		}

		@Override
		public void onInterrupted() {
			// Handled exactly like a release of the button.
			processStopRecord();
		}
	}; 
	
	private void setRecordPromptDisplayChild(int nWhich){
		if(nWhich == 0){
			mProgressBarRecordPrepare.setVisibility(View.VISIBLE);
			mImageViewRecordPromt.setVisibility(View.GONE);
		}else{
			mProgressBarRecordPrepare.setVisibility(View.GONE);
			mImageViewRecordPromt.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Clears the previous result image before showing, then centres the popup in the anchor's
	 * window.
	 */
	private void showPopupWindow(){
		View achor = null;
		if(mViewPopupWindowAchor == null){
			achor = (ViewGroup)mImageButtonPressTalk.getParent();
		}else{
			achor = mViewPopupWindowAchor;
		}
		mImageViewRecordPromt.setImageBitmap(null);
		mPopupWindowRecordPrompt.showAtLocation(achor, Gravity.CENTER, 0,0);
	}

	/**
	 * stopRecord's result picks the outcome: below zero shows the too-short image, above zero the
	 * too-long image, and zero keeps mRecordSuccess true. Example: a return of -1 leaves
	 * mRecordSuccess false and posts the dismissal after 500 ms. A return of 0 posts nothing and
	 * leaves the closing to onStoped.
	 */
	private void processStopRecord() {
		if (mNeedStop) {
			setRecordPromptDisplayChild(1);
			if(mRecordSuccess){
				int nRet = mMediaRecordManager.stopRecord();
				mRecordSuccess = false;
				if(nRet<0){
					mImageViewRecordPromt.setImageResource(R.drawable.image_talkshort);
				}else{
					if(nRet > 0){
						mImageViewRecordPromt.setImageResource(R.drawable.image_talklong);
					}else{
						mRecordSuccess = true;
					}
				}
				
				if(!mRecordSuccess)
					mHandler.postDelayed(mRunnableDelayDismissRecordPrompt,500);
			}else{
				// The start had already failed, so there is nothing to stop and the popup closes
				// at once.
				mPopupWindowRecordPrompt.dismiss();
			}
			mNeedStop = false;
		}
		// Runs on every release, even when nothing was recorded, to restore the normal background.
		mImageButtonPressTalk.setBackgroundResource(R.drawable.selector_btn_presstalk);
	}
}
