/*
 * Shows one chat message by putting one of three views, built once in init and reused (text, voice
 * or picture), into this layout on each setChatContent call, then picking a bubble background or
 * picture padding from the sender side and two flags. For voice messages the state comes from the
 * shared ChatContentManager, VoicePlayManager and the ChatContent itself: progress bar while
 * transferring, an animated speaker while playing, otherwise a played, not-played or error icon
 * with either a seconds label or a failure prompt. The speaker animation is a Runnable posted on a
 * Handler that re-posts itself, so both setChatContent and onDetachedFromWindow must remove it
 * before the view is reused or dropped.
 */
package com.garbenor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garbenor.activity.R;
import com.garbenor.app.VoicePlayManager;
import com.garbenor.app.chatcontent.ChatContent;
import com.garbenor.app.chatcontent.ChatContentManager;
import com.garbenor.app.utils.ChatUtils;

/**
 * 单条聊天记录View
 *
 */
public class ChatView extends LinearLayout {
    
    /**
     * One manager is shared by all ChatView instances; the first init fetches it and later
     * instances reuse it.
     */
    private static ChatContentManager sChatContentManager = null;
    
    private View mChatContentVoiceView;
    private ImageView mVoiceImageView;
    private ProgressBar mVoiceProgressBar;
    private TextView mVoiceTextView;
    private TextView mChatContentTextView;
    private ImageView mChatContentPictureView;
    
    /**
     * Text bubbles are capped at this width so long messages wrap instead of pushing past the
     * row's other content.
     */
    private int mMaxWidth;
    
    private Handler mHandlerPlayVoiceAnimation;
    private int mImageResourceIdPlayVoice;
    
    private static final int INTERVAL_ANIMATION_PLAYVOICE = 200;
    
    private int mMinWidthVoiceTextView;
    private int mWidthIncrementVoiceTextView;
    
    /**
     * Cycles the speaker icon 1 → 2 → 3 → 1 and re-posts itself every 200 ms, so once started it
     * runs until removeCallbacks is called; any other current id, such as the played icon,
     * restarts it at frame 1.
     */
    private Runnable mRunnablePlayVoiceAnimation = new Runnable() {

        @Override
        public void run() {
            if(mImageResourceIdPlayVoice == R.drawable.image_chat_play_animation_1) {
                mImageResourceIdPlayVoice = R.drawable.image_chat_play_animation_2;
            } else if(mImageResourceIdPlayVoice == R.drawable.image_chat_play_animation_2) {
                mImageResourceIdPlayVoice = R.drawable.image_chat_play_animation_3;
            } else {
                mImageResourceIdPlayVoice = R.drawable.image_chat_play_animation_1;
            }
            mVoiceImageView.setImageResource(mImageResourceIdPlayVoice);
            
            mHandlerPlayVoiceAnimation.postDelayed(mRunnablePlayVoiceAnimation, INTERVAL_ANIMATION_PLAYVOICE);
        }
    };

    private int mPicturePaddingOffset;
    
    public ChatView(Context context) {
        super(context);
        init();
    }
    
    public ChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    private void init() {
        
        if(null == sChatContentManager) {
            sChatContentManager = ChatContentManager.getInstance();
        }
        
        // Width left after subtracting ChatUtils.dipToPixel(80) and dipToPixel(60) from
        // ChatUtils.sMaxWidth; it is computed once per instance, so a later change to sMaxWidth
        // affects only views created afterwards.
        mMaxWidth = ChatUtils.sMaxWidth - ChatUtils.dipToPixel(80) - ChatUtils.dipToPixel(60);
        this.setGravity(Gravity.CENTER_VERTICAL);
        
        //文本布局
        Context context = getContext();
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Inflated with no parent so the view stays detached until setChatContent adds it; each
        // ChatView owns its own copy and keeps it across reuse.
        mChatContentTextView = (TextView)layoutInflater.inflate(R.layout.chatcontent_text, null);
        mChatContentTextView.setMaxWidth(mMaxWidth);
        mChatContentTextView.setClickable(false);
        
        //语音布局
        mChatContentVoiceView = layoutInflater.inflate(R.layout.chatcontent_voice, null);
        mChatContentVoiceView.setClickable(false);
        mVoiceImageView = (ImageView)mChatContentVoiceView.findViewById(R.id.imageViewSpeaker);
        mVoiceProgressBar = (ProgressBar)mChatContentVoiceView.findViewById(R.id.progressBar);
        mVoiceTextView = (TextView)mChatContentVoiceView.findViewById(R.id.textViewVoice);
        mVoiceTextView.setClickable(false);
        
        // A no-argument Handler binds to the constructing thread's Looper, so the animation frames
        // run on the thread that created the view.
        mHandlerPlayVoiceAnimation = new Handler();
        
        // The voice label is at least 30dp wide and grows by 2dp for each second beyond the first,
        // so longer clips get visibly wider bubbles.
        mMinWidthVoiceTextView = ChatUtils.dipToPixel(30);
        mWidthIncrementVoiceTextView = ChatUtils.dipToPixel(2);
        
        //图片布局
        mChatContentPictureView = (ImageView)layoutInflater.inflate(R.layout.chatcontent_picture, null);
        mChatContentPictureView.setClickable(false);
        
        // Inset applied on the outer side of a picture message, which has no bubble background to
        // supply spacing.
        mPicturePaddingOffset = ChatUtils.dipToPixel(6);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        //voiceImageView中有动画，退出时必须去掉回调，否则会引起内存泄露
        mHandlerPlayVoiceAnimation.removeCallbacks(mRunnablePlayVoiceAnimation);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * 0 shows the speaker icon; any other value shows the progress bar in its place, so exactly
     * one of the two is visible.
     */
    private void setVoiceViewDisplayChild(int nWhich) {
        if(0 == nWhich) {
            mVoiceImageView.setVisibility(View.VISIBLE);
            mVoiceProgressBar.setVisibility(View.GONE);
        } else {
            mVoiceImageView.setVisibility(View.GONE);
            mVoiceProgressBar.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Clears the previous content first: this view may be recycled in a list, and a still-posted
     * animation from an earlier voice message would otherwise keep overwriting the speaker icon of
     * the new one. An unknown message type adds no child but still gets a background.
     */
    public void setChatContent(ChatContent chatContent, boolean bUseUnusual, boolean bGuests) {
        int nMessageType = chatContent.getMessageType();
        removeAllViews();
        mHandlerPlayVoiceAnimation.removeCallbacks(mRunnablePlayVoiceAnimation);
        if(ChatContentManager.CHATCONTENT_TEXT == nMessageType) {
            addView(mChatContentTextView);
            mChatContentTextView.setText(chatContent.getMessage());
        } else if(ChatContentManager.CHATCONTENT_RECORD == nMessageType) {
            addView(mChatContentVoiceView);
            
            String strMessageId = chatContent.getMessageId();
            VoicePlayManager voicePlayManager = VoicePlayManager.getInstance();
            ChatContentManager chatContentManager = sChatContentManager;
            //语音秒数显示
            boolean bShowSeconds = false;
            int nResIdVoiceText = 0;
            // Own messages: uploading shows progress; once done, a successful upload shows either
            // the running animation or the played icon, and a failed upload shows the error icon
            // with the send-failure prompt.
            if(chatContent.isFromSelf()) {            
                if(chatContentManager.isUploading(strMessageId)) {
                    setVoiceViewDisplayChild(1);
                    bShowSeconds = true;
                } else {
                    setVoiceViewDisplayChild(0);
                    if(chatContent.isUploadSuccess()) {
                        if(voicePlayManager.isPlaying(strMessageId)) {
                            mImageResourceIdPlayVoice = R.drawable.image_chat_play_animation_1;
                            mVoiceImageView.setImageResource(mImageResourceIdPlayVoice);
                            mHandlerPlayVoiceAnimation.postDelayed(mRunnablePlayVoiceAnimation, INTERVAL_ANIMATION_PLAYVOICE);
                            bShowSeconds = true;
                        } else {
                            mVoiceImageView.setImageResource(R.drawable.image_chat_played);
                            bShowSeconds = true;
                        }
                    } else {
                        mVoiceImageView.setImageResource(R.drawable.image_chat_error);
                        nResIdVoiceText = R.string.prompt_send_fail;
                    }
                }
            } else {
                // Received messages: downloading shows progress; otherwise the checks run in order
                // playing, already played, file present (not-played icon), and finally the
                // downloaded flag decides between the error icon with the receive-failure prompt
                // and the not-played icon.
                if(chatContentManager.isDownloading(strMessageId)) {
                    setVoiceViewDisplayChild(1);
                    bShowSeconds = true;
                } else {
                    setVoiceViewDisplayChild(0);
                    if(voicePlayManager.isPlaying(strMessageId)) {
                        mImageResourceIdPlayVoice = R.drawable.image_chat_play_animation_1;
                        mVoiceImageView.setImageResource(mImageResourceIdPlayVoice);
                        mHandlerPlayVoiceAnimation.postDelayed(mRunnablePlayVoiceAnimation, INTERVAL_ANIMATION_PLAYVOICE);
                        bShowSeconds = true;
                    } else if(chatContent.isPlayed()) {
                        mVoiceImageView.setImageResource(R.drawable.image_chat_played);
                        bShowSeconds = true;
                    } else if(chatContentManager.isVoiceExists(strMessageId)) {
                        mVoiceImageView.setImageResource(R.drawable.image_chat_notplay);
                        bShowSeconds = true;
                    } else {
                        //因为此列表循环复用，图片状态还会被重复使用，在重复利用view中，下载失败时有可能使用报错的图片，所以需要设置一下
                        if(chatContent.isDownloaded()) {
                            mVoiceImageView.setImageResource(R.drawable.image_chat_error);
                            nResIdVoiceText = R.string.prompt_receive_fail;
                        } else {
                            mVoiceImageView.setImageResource(R.drawable.image_chat_notplay);
                            bShowSeconds = true;
                        }
                    }
                }
            }
            if(bShowSeconds) {
                long lDuration = ChatUtils.getVoiceDuration(strMessageId);
                // Whole seconds, rounded up only when the leftover exceeds 700 ms: 2701 ms gives 2
                // + 1 = 3, 2700 ms gives 2, and 500 ms gives 0, which the clamp below raises to 1.
                int lSeconds = (int)((lDuration / 1000L) + (lDuration % 1000L > 700 ? 1 : 0));
                if(lSeconds <= 0) {
                    lSeconds = 1;
                }
                // For a 3-second clip the minimum width is 30dp + 2 × 2dp = 34dp (in pixels via
                // dipToPixel).
                mVoiceTextView.setMinimumWidth(mMinWidthVoiceTextView + (lSeconds - 1) * mWidthIncrementVoiceTextView);
                mVoiceTextView.setText(lSeconds + "\"");
                
            } else {
                // The failure prompt is shown at 0.8 of the normal text size; if building the span
                // throws, the label falls back to setText with the resource id.
                mVoiceTextView.setMinimumWidth(mMinWidthVoiceTextView);
                try {
                    String strPrompt = getResources().getString(nResIdVoiceText);
                    SpannableStringBuilder ssb = new SpannableStringBuilder(strPrompt);
                    ssb.setSpan(new RelativeSizeSpan(0.8f), 0, strPrompt.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    mVoiceTextView.setText(ssb);
                } catch (Exception e) {
                    e.printStackTrace();
                    mVoiceTextView.setText(nResIdVoiceText);
                }
            }
        } else if(ChatContentManager.CHATCONTENT_PICTURE == nMessageType) {
            addView(mChatContentPictureView);
            mChatContentPictureView.setImageResource(ChatContentManager.getExpressionChatContentResId(chatContent));
        }
        
        // Pictures are drawn without a bubble and only get a padding on the sender's outer side;
        // text, voice and unknown types get a bubble chosen by side.
        boolean bNeedBackground = true;
        if(nMessageType == ChatContentManager.CHATCONTENT_PICTURE) {
            bNeedBackground = false;
        }
        if(chatContent.isFromSelf()) {
            if(bNeedBackground) {
                // For own messages bGuests selects the yellow right bubble; bUseUnusual is not
                // consulted on this side.
                if(bGuests) {
                    setBackgroundResource(R.drawable.selector_background_chatview_right_yellow);
                } else {                    
                    setBackgroundResource(R.drawable.selector_background_chatview_right);
                }
            } else {
                setBackgroundDrawable(null);
                // Own pictures are inset on the right by mPicturePaddingOffset (6dp via
                // dipToPixel).
                setPadding(0, 0, mPicturePaddingOffset, 0);
            }
        } else {
            if(bNeedBackground) {
                // On the received side bUseUnusual wins over bGuests: blue if set, else yellow for
                // guests, else the default left bubble.
                if(bUseUnusual) {
                    setBackgroundResource(R.drawable.selector_background_chatview_left_blue);
                } else if(bGuests){
                    setBackgroundResource(R.drawable.selector_background_chatview_left_yellow);
                } else {
                    setBackgroundResource(R.drawable.selector_background_chatview_left);
                }
            } else {
                setBackgroundDrawable(null);
                // Received pictures are inset on the left, mirroring the right inset used for own
                // pictures.
                setPadding(mPicturePaddingOffset, 0, 0, 0);
            }
        }
    }
}
