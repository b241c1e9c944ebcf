/*
 * Runs the chat screen for one topic room, whose id comes from the base class's mId. The screen
 * adds a title bar with an arrow that shows or hides a panel of topic details. Messages are read
 * and sent through the room-keyed methods of the chat content manager. FlowerProcessor uses the
 * shared mHandler to limit how often this user can send flowers, to show a fading "+N" prompt for
 * flowers received, and to hide a too-fast warning. When the screen is destroyed it asks to
 * re-enter the parent room given in the intent.
 */
package com.garbenor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garbenor.api.ChatRoom;
import com.garbenor.api.TopicChatRoom;
import com.garbenor.app.TVProgramManager;
import com.garbenor.app.UserInfoManager;
import com.garbenor.app.chatcontent.ChatContent;
import com.garbenor.app.chatcontent.ChatContentManager;
import com.garbenor.app.utils.ChatUtils;
import com.garbenor.app.utils.ToastManager;

import java.util.List;

public class TopicRoomChatActivity extends CommonChatActivity 
	implements View.OnClickListener,TVProgramManager.OnReEnterChatRoomListener{

	private static final String EXTRA_ROOMIDPARENT = "roomidparent";
	
	private String mRoomIdParent;
	
	/** 收到鲜花 */
	private FlowerProcessor mFlowerProcessor;
	
	private Handler mHandler;
	
	/** 话题房间详情视图 */
	private View mViewTopicDetail;
	
	private View mViewArrow;
	
	private View mViewRegulation;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.topicroomchat);
		
		mRoomIdParent = getIntent().getStringExtra(EXTRA_ROOMIDPARENT);
		// Created before FlowerProcessor, whose constructor, timers and destroy all post to or
		// cancel on this handler.
		mHandler = new Handler();
		
		initTitle();
		
		mViewTopicDetail = findViewById(R.id.viewTopicDetail);
		TopicChatRoom topic = TVProgramManager.getInstance().findTopicChatRoom(mId);
		TextView textViewUserName = (TextView) findViewById(R.id.textViewUserName);
		textViewUserName.setText(topic.getSponsor());
		TextView textViewName = (TextView) findViewById(R.id.textViewName);
		textViewName.setText(topic.getName());
		TextView textViewTime = (TextView) findViewById(R.id.textViewTime);
		textViewTime.setText(topic.getCreateTimeShow());
		TextView textViewView = (TextView) findViewById(R.id.textViewView);
		textViewView.setText(topic.getViewCountShow());
		TextView textViewPost = (TextView) findViewById(R.id.textViewPost);
		textViewPost.setText(topic.getPostShow());
		
		mViewTopicDetail.setVisibility(View.GONE);
		
		// A message's arrow is hidden, but its flower and support actions are shown. Tapping the
		// flower action reaches onArrowClicked.
		mAdapter.setShowArrow(false);
		mAdapter.setShowFlower(true);
        mAdapter.setShowSupport(true);
        
        TVProgramManager.getInstance().addOnReEnterChatRoomListener(this);
        
        mFlowerProcessor = new FlowerProcessor();
        
        mViewRegulation = findViewById(R.id.viewWelcome);
        // The welcome or regulation view disappears 5000 ms after the screen is created.
        mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				mViewRegulation.setVisibility(View.GONE);
			}
		}, 5000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		TVProgramManager tvProgramManager = TVProgramManager.getInstance();
		// The parent room is looked up again here. It is entered again only if the manager still
		// knows it, and an unknown id does nothing.
		ChatRoom chatRoom = tvProgramManager.findChatRoomById(mRoomIdParent);
		if(chatRoom != null){
			tvProgramManager.requestEnterChatRoom(chatRoom, true);
		}
		tvProgramManager.removeOnReEnterChatRoomListener(this);
		// Cancels the processor's pending fade-out and prompt dismissal before dropping it, so
		// those callbacks cannot run after the screen is gone.
		mFlowerProcessor.destroy();
		mFlowerProcessor = null;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so group chat reception is requested again after the screen
		// returns from the background.
		mApplication.requestStartReceiveGroupChatContent();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	public static void launch(Activity activity,String strId,String strName,String strRoomIdParent){
		// An empty room id starts nothing, and the call returns without any feedback.
		if(!TextUtils.isEmpty(strId)){
			Intent intent = new Intent(activity, TopicRoomChatActivity.class);
			intent.putExtra(EXTRA_ID, strId);
			intent.putExtra(EXTRA_NAME, strName);
			intent.putExtra(EXTRA_ROOMIDPARENT, strRoomIdParent);
			activity.startActivity(intent);
		}
	}

	private void initTitle(){
		mRelativeLayoutTitle.setBackgroundResource(R.drawable.background_title_black);
		 int nChildCount = mRelativeLayoutTitle.getChildCount();
		 // This pass over the title's existing ImageButtons runs before the arrow button is added
		 // below, so the arrow keeps its own selector_btn_down background.
		 for(int nIndex = 0 ; nIndex < nChildCount ; ++nIndex){
			 View child = mRelativeLayoutTitle.getChildAt(nIndex);
			 if(child instanceof ImageButton){
				 child.setBackgroundResource(R.drawable.selector_btn_back1);
			 }
		 }
		 
		 LinearLayout linearLayout = new LinearLayout(this);
		 linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		 linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		 RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
		                 LayoutParams.MATCH_PARENT,
		                 LayoutParams.MATCH_PARENT);
		 
		 LinearLayout linearLayoutWrapper = new LinearLayout(this);
		 linearLayoutWrapper.setOrientation(LinearLayout.HORIZONTAL);
		 // The 40 dip left padding shifts the centred name-plus-arrow group to the right.
		 linearLayoutWrapper.setPadding(ChatUtils.dipToPixel(40), 0, 0, 0);
		 linearLayout.addView(linearLayoutWrapper);
		 
		 TextView textView = (TextView) LayoutInflater.from(this).inflate(R.layout.textview_title_topicroom, null);
		 
		 LinearLayout.LayoutParams lpText = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpText.weight = 1;
		// The text's top margin is the shared title margin plus 2 dip, and the arrow button below
		// gets 2 dip, so the two stay aligned.
		lpText.topMargin = getResources().getDimensionPixelSize(
				R.dimen.margin_top_titletext)
				+ ChatUtils.dipToPixel(2);
		textView.setText(mName);
		linearLayoutWrapper.addView(textView, lpText);
		
		ImageButton imageButton = new ImageButton(this);
		LinearLayout.LayoutParams lpBtn = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpBtn.topMargin = ChatUtils.dipToPixel(2);
		imageButton.setBackgroundResource(R.drawable.selector_btn_down);
		linearLayoutWrapper.addView(imageButton, lpBtn);
		 
		// Stored so that onClick can swap the arrow between its up and down images.
		mViewArrow = imageButton;
		mViewArrow.setOnClickListener(this);
		
		mRelativeLayoutTitle.addView(linearLayout,lp);
	}
	
	@Override
    protected void onSendEvent(ChatContent chatContent, boolean bScrollBottom) {
        // Every outgoing message is stamped with this room's id and from-type 1 before the base
        // class handles it.
        chatContent.setRoomId(mId);
        chatContent.setFromType(1);
        super.onSendEvent(chatContent, bScrollBottom);
    }

    @Override
    protected int getLastReadPosition() {
        return mChatContentManager.getRoomChatContentLastPosition(mId);
    }

    @Override
    protected void readChatContent(List<ChatContent> listTemp,
            int nLastReadPosition) {
        mChatContentManager.getRoomChatContent(mId, listTemp, nLastReadPosition);
    }

    @Override
	protected void processNewChatContent(ChatContent chatContent) {
		// The base class processes the message first, and the flower logic then looks at it for a
		// flower aimed at this user.
		super.processNewChatContent(chatContent);
		mFlowerProcessor.processChatContent(chatContent);
	}

	@Override
    public void onArrowClicked(ChatContent chatContent) {
        // A message that is already topped ignores the tap, so each message can trigger at most
        // one flower from this screen.
        if(!chatContent.isToped()){
        	// If the 5-second limit allows it, the message is marked topped and a flower notice is
        	// posted locally. The notice carries the sender's id and this user's join nickname.
        	// The flower is then sent with the program id parsed from mId. Otherwise the too-fast
        	// warning is shown.
        	if(mFlowerProcessor.canSendFlower()){
        		chatContent.setToped();
            	ChatContent chatContentFlower = ChatContentManager.
            			createNotifyChatContent(String.format(getString(R.string.chatcontent_notify_flower)
            					, chatContent.getUserName()), ChatContentManager.SUBTYPE_NOTIFY_FLOWER);
            	String strUserId = chatContent.getUserId();
            	chatContentFlower.setUserId(strUserId);
            	chatContentFlower.setUserName(UserInfoManager.getInstance().getJoinNickname());
            	// Passing false appends the notice without forcing the list to scroll to the
            	// bottom.
            	onSendEvent(chatContentFlower, false);
            	mApplication.sendFlower(strUserId, TVProgramManager.parseTVProgramId(mId), mId);
        	}else{
        		mFlowerProcessor.notifySendFlowerExcessive();
        	}
        }
        
    }

	@Override
	public void onReEntered(boolean bSuccess, boolean bFull) {
		// Only a failure caused by a full room closes the screen. Any other failed re-entry is
		// ignored here.
		if(!bSuccess && bFull){
			ToastManager.show(this, R.string.prompt_member_max);
			finish();
		}
	}
	
	@Override
	public void onClick(View v) {
		// Toggles the topic detail panel. The arrow points up while the panel is shown and down
		// while it is hidden. Within this class, only the arrow button is given this listener.
		if(mViewTopicDetail.getVisibility() == View.VISIBLE){
			mViewTopicDetail.setVisibility(View.GONE);
			mViewArrow.setBackgroundResource(R.drawable.selector_btn_down);
		}else{
			mViewTopicDetail.setVisibility(View.VISIBLE);
			mViewArrow.setBackgroundResource(R.drawable.selector_btn_up);
		}
	}

	private class FlowerProcessor implements Animation.AnimationListener,Runnable{
		
		/** 鲜花数量的视图 */
		private View mViewPromptFlower;
		
		private AlphaAnimationEx mAlphaAnimation;
		
		private TextView mTextViewFlowerCount;
		
		/**
		 * Counts the flowers received while the prompt is showing. It is reset only when a
		 * fade-out ends at alpha 0, so flowers that arrive during a fade-out keep adding to the
		 * shown number.
		 */
		private int mFlowerCountAddUp;
		
		/** 送鲜花过快提示视图 */
		private View mViewPromptOfferFlowerFast;
		
		/** 送鲜花的时间（毫秒） */
		private long mTimeOfferFlowerLast;
		
		/** 送鲜花的检验间隔（毫秒） */
		private long mIntervalOfferFlower;
		
		private Runnable mRunnableDelayDismissViewPromptFlower = new Runnable() {
			
			@Override
			public void run() {
				mViewPromptOfferFlowerFast.setVisibility(View.GONE);
			}
			
		};
		
		public FlowerProcessor() {
			mViewPromptFlower = findViewById(R.id.viewPromptFlower);
			mTextViewFlowerCount = (TextView) findViewById(R.id.textViewFlowerCount);
			
			mViewPromptOfferFlowerFast = findViewById(R.id.viewPromptOfferFlowerFast);
			mIntervalOfferFlower = 5 * 1000;
		}
		
		public void destroy(){
			mHandler.removeCallbacks(this);
			mHandler.removeCallbacks(mRunnableDelayDismissViewPromptFlower);
			mViewPromptFlower.clearAnimation();
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Only the end alpha tells which way the animation ran. At 0 it has faded out, so the
			// count restarts. At 1 it has faded in, so the fade-out is queued 2 s later, replacing
			// any that a flower received during the fade-in queued.
			float nAlphaCur = mAlphaAnimation.getAlphaCur();
			if(nAlphaCur <= 0f){
				mFlowerCountAddUp = 0;
			}else if(nAlphaCur >= 1.0f){
				mHandler.removeCallbacks(FlowerProcessor.this);
				mHandler.postDelayed(FlowerProcessor.this, 2000);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		/**
		 * Fades the prompt out from alpha 1 to 0 over 1500 ms. Visibility is set to GONE first, so
		 * a flower that arrives during the fade takes the fade-in branch of processReceiveFlower.
		 */
		@Override
		public void run() {
			mViewPromptFlower.setVisibility(View.GONE);
			mAlphaAnimation = new AlphaAnimationEx(1.0f, 0f);
			mAlphaAnimation.setDuration(1500);
			mAlphaAnimation.setAnimationListener(this);
			mViewPromptFlower.startAnimation(mAlphaAnimation);
		}
		
		public boolean canSendFlower(){
			long lCurTime = System.currentTimeMillis();
			boolean bRet = false;
			// The timestamp changes only when a send is allowed. For example, with the last send
			// at 10000 ms, a check at 13000 ms fails (3000 < 5000), and a check at 15000 ms passes
			// and moves the timestamp to 15000.
			if(lCurTime - mTimeOfferFlowerLast >= mIntervalOfferFlower){
				mTimeOfferFlowerLast = lCurTime;
				bRet = true;
			}
			return bRet;
		}
		
		public void notifySendFlowerExcessive(){
			mViewPromptOfferFlowerFast.setVisibility(View.VISIBLE);
			// The dismiss timer restarts on each rejected tap, so quick repeated taps keep the
			// warning visible until 1000 ms after the last one.
			mHandler.removeCallbacks(mRunnableDelayDismissViewPromptFlower);
			mHandler.postDelayed(mRunnableDelayDismissViewPromptFlower, 1000);
		}
		
		public void processChatContent(ChatContent chatContent){
			// message type 4 with sub type 11 is a flower notification
			if(chatContent.getMessageType() == ChatContentManager.CHATCONTENT_SYSTEM
					&& ChatContentManager.parseSubType(chatContent.getMessageId()) 
						== ChatContentManager.SUBTYPE_NOTIFY_FLOWER){
				if(chatContent.isTopMe()){
					processReceiveFlower(chatContent);
				}
			}
		}

		private void processReceiveFlower(ChatContent chatContent){
			// While the prompt is visible, a new flower only pushes the fade-out back to 2000 ms
			// from now and bumps the count. The first flower of a burst displays "+1".
			if(mViewPromptFlower.getVisibility() == View.VISIBLE){
        		mHandler.removeCallbacks(this);
        		mHandler.postDelayed(this, 2000);
        		mFlowerCountAddUp++;
        		mTextViewFlowerCount.setText("+" + mFlowerCountAddUp);
        	}else{
        		mViewPromptFlower.setVisibility(View.VISIBLE);
        		// A fade-in that interrupts a fade-out starts from the alpha already reached. For
        		// example, at 0.4 it runs from 0.4 to 1.0 instead of jumping to 0.
        		float alphaStart = mAlphaAnimation == null ? 0 : mAlphaAnimation.getAlphaCur();
        		mAlphaAnimation = new AlphaAnimationEx(alphaStart, 1.0f);
        		mAlphaAnimation.setAnimationListener(this);
        		mAlphaAnimation.setDuration(1500);
        		mViewPromptFlower.startAnimation(mAlphaAnimation);
        		mFlowerCountAddUp++;
        		mTextViewFlowerCount.setText("+" + mFlowerCountAddUp);
        	}
		}
		
		/**
		 * Records the alpha of the last frame applied, so a new animation can start from where the
		 * previous one stopped. Until a frame is applied, the value is 0.
		 */
		private class AlphaAnimationEx extends AlphaAnimation{

	        	private float mAlphaCur;
	        	public AlphaAnimationEx(float fromAlpha, float toAlpha) {
	        		super(fromAlpha, toAlpha);
	        	}
	        	
	        	@Override
	        	protected void applyTransformation(float interpolatedTime, Transformation t) {
	        		super.applyTransformation(interpolatedTime, t);
	        		mAlphaCur = t.getAlpha();
	        	}
	        	
	        	public float getAlphaCur(){
	        		return mAlphaCur;
	        	}
	        }
		
	}
	
}
