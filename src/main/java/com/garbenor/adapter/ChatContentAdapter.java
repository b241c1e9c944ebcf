/*
 * Binds a list of chat items to ListView rows, choosing one of five row layouts per item: time
 * separator, incoming message, own message, guess/support announcement, or system notification.
 * getView inflates a row and its holder only when no recycled view is passed, then rebinds every
 * field on each call, because recycled rows keep whatever the previous item set. Each message and
 * notification holder is mapped to the item it last showed. The three shared click listeners use
 * these maps to turn a clicked child view back into its ChatContent. The show-flower, show-arrow
 * and show-support flags should be set before rows are inflated, since part of their effect is
 * applied only at inflation time.
 */
package com.garbenor.adapter;

import android.database.DataSetObserver;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.activity.R;
import com.garbenor.api.UserInfo;
import com.garbenor.app.ChatApplication;
import com.garbenor.app.UserInfoManager;
import com.garbenor.app.chatcontent.ChatContent;
import com.garbenor.app.chatcontent.ChatContentManager;
import com.garbenor.app.guess.Guess;
import com.garbenor.app.guess.GuessManager;
import com.garbenor.app.utils.ChatUtils;
import com.garbenor.view.ChatListView;
import com.garbenor.view.ChatView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class ChatContentAdapter extends SetBaseAdapter<ChatContent>{
	
	/**
	 * Both formatters are shared by every adapter instance; getTimeShow uses the short one for
	 * today's times and the full one for any other day.
	 */
	private final static SimpleDateFormat DATEFORMAT_HM = new SimpleDateFormat("H:mm");
	private final static SimpleDateFormat DATEFORMAT_YMDHM = new SimpleDateFormat("yyyy-M-d H:mm");
	/**
	 * The view type values run from 0 to VIEWTYPE_COUNT - 1 with no gaps, as ListView requires
	 * when it sorts recycled rows into per-type pools; a new type must be added before
	 * VIEWTYPE_COUNT and the count derived from the last one.
	 */
	private final static int VIEWTYPE_TIME = 0;
	private final static int VIEWTYPE_LEFT = 1;
	private final static int VIEWTYPE_RIGHT = 2;
	private final static int VIEWTYPE_GUESS = 3;
	private final static int VIEWTYPE_NOTIFY = 4;
	private final static int VIEWTYPE_COUNT = VIEWTYPE_NOTIFY + 1;
	
	/**
	 * Colours are packed ARGB ints with an opaque alpha byte, passed straight to
	 * TextView.setTextColor.
	 */
	private final static int sColorNicknameNormal = 0xFF4B4B4B;
	private final static int sColorNicknameGuests = 0xFFE65C00;
	private final static int sColorNicknameAdmin = 0xFF00528C;
	
	private final static int sColorNotifyNormal = 0xFF4B4B4B;
	private final static int sColorNotifyRed = 0xFFAB0000;
	private final static int sColorNotifyGreen = 0xFF496600;
	
	private final static int sColorSupportRed = 0xFFAC0101;
	private final static int sColorSupportBlue = 0xFF005AE1;
	
	private ChatApplication mApplication;
	private UserInfoManager mUserInfoManager;
	/**
	 * Holder-to-item lookup for message rows, rewritten on every bind so that a recycled holder
	 * always points at the item it currently shows; the click listeners scan it to resolve which
	 * item was touched.
	 */
	private final HashMap<ViewHolderMessage, ChatContent> mMapViewHolderToChatContent = new HashMap<ViewHolderMessage, ChatContent>();
	/**
	 * Same lookup for notification rows, used only by the notification button listener.
	 */
	private final HashMap<ViewHolderNotify, ChatContent> mMapViewHolderNotifyToChatContent = new HashMap<ViewHolderNotify, ChatContent>();
	
	/**
	 * Read both when a left row is inflated (arrow setup) and when it is bound (flower image), so
	 * turning it on after rows exist leaves older rows without the click listener or initial
	 * image.
	 */
	private boolean mShowFlower = false;
	private boolean mShowArrow = true;
	/**
	 * At inflation false hides all guess views for good; at bind time it decides whether
	 * processGuessView runs, so toggling it later only partly affects existing rows.
	 */
	private boolean mShowSupport = true;
	private OnViewClickListener mOnViewClickListener;
	private OnJoinClickListener mOnJoinClickListener;
	private OnNotifyButtonClickListener mOnNotifyButtonClickListener;
	
	public ChatContentAdapter(ChatListView listView){
		
		mApplication = ChatApplication.getInstance();
		mUserInfoManager = UserInfoManager.getInstance();
	}
	
	@Override
	public int getItemViewType(int position) {
		ChatContent chatContent = (ChatContent) getItem(position);
		int nType = chatContent.getMessageType();
		int nViewType = VIEWTYPE_RIGHT;
		if(nType == ChatContentManager.CHATCONTENT_TIME){
			nViewType = VIEWTYPE_TIME;
		}else if(nType == ChatContentManager.CHATCONTENT_SYSTEM){
			// The subtype is encoded in the message id, so two system items can need different
			// layouts.
			int nSubType = ChatContentManager.parseSubType(chatContent.getMessageId());
			if(nSubType == ChatContentManager.SUBTYPE_GUESS_SCORE || nSubType == ChatContentManager.SUBTYPE_GUESS_SUPPORT){
				nViewType = VIEWTYPE_GUESS;
			}else{
				nViewType = VIEWTYPE_NOTIFY;
			}
		}else{
			if(chatContent.isFromSelf()){//自己
				nViewType = VIEWTYPE_RIGHT;
			}else{
				nViewType = VIEWTYPE_LEFT;
			}
		}
		return nViewType;
	}
	
	@Override
	public int getViewTypeCount() {
		return VIEWTYPE_COUNT;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// ListView hands back only a view of the same type as this position, so the tag's holder
		// class always matches the item and the bind step below can pick the branch from the tag
		// alone.
		if(convertView == null){
			int nType = getItemViewType(position);
			if(nType == VIEWTYPE_TIME){
				convertView = mApplication.getLayoutInflater().inflate(R.layout.chatcontent_item_time, null);
				ViewHolderTime viewHolderTime = new ViewHolderTime();
				viewHolderTime.textViewGroupTime = (TextView) convertView.findViewById(R.id.textViewGroupTime);
				convertView.setTag(viewHolderTime);
			}else if(nType == VIEWTYPE_NOTIFY){
				convertView = mApplication.getLayoutInflater().inflate(R.layout.chatcontent_item_notify, null);
				ViewHolderNotify viewHolder = new ViewHolderNotify();
				viewHolder.imageViewNotify = (ImageView) convertView.findViewById(R.id.imageViewNotify);
				viewHolder.textViewName = (TextView) convertView.findViewById(R.id.textViewName);
				viewHolder.textViewNotify = (TextView) convertView.findViewById(R.id.textViewNotify);
				viewHolder.button = (ImageButton) convertView.findViewById(R.id.button);
				// The same listener object is shared by every notification button; it finds the
				// item through mMapViewHolderNotifyToChatContent.
				viewHolder.button.setOnClickListener(mOnNotifyClickListener);
				convertView.setTag(viewHolder);
			}else if(nType == VIEWTYPE_GUESS){
				convertView = mApplication.getLayoutInflater().inflate(R.layout.chatcontent_item_guess, null);
				ViewHolderGuess viewHolder = new ViewHolderGuess();
				viewHolder.imageViewGuess = (ImageView) convertView.findViewById(R.id.imageViewGuess);
				viewHolder.textViewNickname = (TextView) convertView.findViewById(R.id.textViewNickname);
				viewHolder.textViewType = (TextView) convertView.findViewById(R.id.textViewType);
				viewHolder.buttonJoin = (Button) convertView.findViewById(R.id.buttonJoin);
				// Guess holders are never put in a map, so a tap on this button matches no message
				// holder in mOnClickListener and falls through to the join callback.
				viewHolder.buttonJoin.setOnClickListener(mOnClickListener);
				convertView.setTag(viewHolder);
			}else{
				// Left and right rows share one holder class; only left rows look up
				// imageViewArrow, so in right rows it stays null and never matches a clicked view.
				ViewHolderMessage viewHolderMessage = new ViewHolderMessage();
				if(nType == VIEWTYPE_LEFT){
					convertView = mApplication.getLayoutInflater().inflate(R.layout.chatcontent_item_left, null);
					viewHolderMessage.imageViewArrow = (ImageView) convertView.findViewById(R.id.imageViewArrow);
					if(mShowFlower){
						viewHolderMessage.imageViewArrow.setOnClickListener(mOnClickListener);
						viewHolderMessage.imageViewArrow.setVisibility(View.VISIBLE);
						viewHolderMessage.imageViewArrow.setImageResource(R.drawable.background_chat_flower_normal);
					}else{
						if(mShowArrow){
							viewHolderMessage.imageViewArrow.setOnClickListener(mOnClickListener);
							viewHolderMessage.imageViewArrow.setVisibility(View.VISIBLE);
							viewHolderMessage.imageViewArrow.setImageResource(R.drawable.selector_chat_arrow);
						}else{
							viewHolderMessage.imageViewArrow.setVisibility(View.GONE);
						}
					}
				}else{
					convertView = mApplication.getLayoutInflater().inflate(R.layout.chatcontent_item_right, null);
				}
				// Chat view, avatar and arrow share mOnClickListener, which tells them apart by
				// comparing the clicked view against each holder's fields.
				viewHolderMessage.chatView = (ChatView) convertView.findViewById(R.id.chatView);
				viewHolderMessage.chatView.setOnClickListener(mOnClickListener);
				viewHolderMessage.chatView.setOnLongClickListener(mOnLongClickListener);
				viewHolderMessage.textViewNickname = (TextView) convertView.findViewById(R.id.textViewNickname);
				viewHolderMessage.imageViewSupport = (ImageView) convertView.findViewById(R.id.imageViewSupport);
				viewHolderMessage.textViewSupport = (TextView) convertView.findViewById(R.id.textViewSupport);
				viewHolderMessage.imageViewAvatar = (ImageView) convertView.findViewById(R.id.imageViewAvatar);
				viewHolderMessage.imageViewScore = (ImageView) convertView.findViewById(R.id.imageViewScore);
				viewHolderMessage.textViewScore = (TextView) convertView.findViewById(R.id.textViewScore);
				viewHolderMessage.imageViewAvatar.setOnClickListener(mOnClickListener);
				if(!mShowSupport){
					hideAllGuessView(viewHolderMessage);
				}
				convertView.setTag(viewHolderMessage);
			}
		}
		
		Object tag = convertView.getTag();
		ChatContent chatContent = (ChatContent) getItem(position);
		if(tag instanceof ViewHolderTime){//TIME
			ViewHolderTime viewHolderTime = (ViewHolderTime) tag;
			viewHolderTime.textViewGroupTime.setText(getTimeShow(chatContent.getGroupTime()));
		}else if(tag instanceof ViewHolderNotify){//NOTIFY
			ViewHolderNotify viewHolderNotify = (ViewHolderNotify) tag;
			// Registering before binding keeps the button lookup pointing at this item even when
			// the row was recycled from another one.
			mMapViewHolderNotifyToChatContent.put(viewHolderNotify, chatContent);
			int nSubType = ChatContentManager.parseSubType(chatContent.getMessageId());
			// Icon, single-line mode, text colour and button visibility are reset in every branch,
			// because a recycled row still carries the previous notification's settings.
			viewHolderNotify.imageViewNotify.setImageResource(R.drawable.image_systemmessage_userjoin);
			viewHolderNotify.textViewName.setText(chatContent.getMessage());
			if(nSubType == ChatContentManager.SUBTYPE_USERJOIN){
				viewHolderNotify.button.setVisibility(View.GONE);
				viewHolderNotify.textViewName.setSingleLine();
				viewHolderNotify.textViewName.setEllipsize(TextUtils.TruncateAt.END);
				viewHolderNotify.textViewName.setTextColor(sColorNotifyNormal);
				viewHolderNotify.textViewNotify.setVisibility(View.VISIBLE);
				// The leading space separates this text from the name shown in textViewName.
				viewHolderNotify.textViewNotify.setText(" "+mApplication.getString(R.string.joinedroom));
			}else{
				viewHolderNotify.textViewName.setSingleLine(false);
				viewHolderNotify.textViewNotify.setVisibility(View.GONE);
				if(nSubType == ChatContentManager.SUBTYPE_NOTIFY_ADDFRIEND){
					viewHolderNotify.textViewName.setTextColor(sColorNotifyGreen);
					viewHolderNotify.button.setVisibility(View.VISIBLE);
					viewHolderNotify.button.setBackgroundResource(R.drawable.selector_btn_systemmessage_lookinfo);
				}else if(nSubType == ChatContentManager.SUBTYPE_NOTIFY_MEMBERADD){
					viewHolderNotify.textViewName.setTextColor(sColorNotifyNormal);
					viewHolderNotify.button.setVisibility(View.GONE);
				}else if(nSubType == ChatContentManager.SUBTYPE_NOTIFY_MEMBERQUIT){
					viewHolderNotify.textViewName.setTextColor(sColorNotifyNormal);
					viewHolderNotify.button.setVisibility(View.GONE);
				}else if(nSubType == ChatContentManager.SUBTYPE_NOTIFY_MEMBERREMOVE){
					viewHolderNotify.textViewName.setTextColor(sColorNotifyNormal);
					viewHolderNotify.button.setVisibility(View.GONE);
				}else if(nSubType == ChatContentManager.SUBTYPE_NOTIFY_KICKED){
					viewHolderNotify.textViewName.setTextColor(sColorNotifyRed);
					viewHolderNotify.button.setVisibility(View.VISIBLE);
					viewHolderNotify.button.setBackgroundResource(R.drawable.selector_btn_systemmessage_quitgroup);
				}else if(nSubType == ChatContentManager.SUBTYPE_NOTIFY_GROUPREMOVED){
					viewHolderNotify.textViewName.setTextColor(sColorNotifyRed); 
					viewHolderNotify.button.setVisibility(View.VISIBLE);
					viewHolderNotify.button.setBackgroundResource(R.drawable.selector_btn_systemmessage_quitgroup);
				}else if(nSubType == ChatContentManager.SUBTYPE_NOTIFY_FLOWER){
					viewHolderNotify.imageViewNotify.setImageResource(R.drawable.image_systemmessage_flower);
					viewHolderNotify.textViewName.setTextColor(sColorNotifyNormal);
					// Flower and default-guess notifications show the sender name before the
					// message, while the other subtypes show the message alone.
					viewHolderNotify.textViewName.setText(chatContent.getUserName()+" "+chatContent.getMessage());
					viewHolderNotify.button.setVisibility(View.GONE);
				}else if(nSubType == ChatContentManager.SUBTYPE_GUESS_DEFAULT){
					viewHolderNotify.textViewName.setTextColor(sColorNotifyNormal);
					viewHolderNotify.textViewName.setText(chatContent.getUserName()+" "+chatContent.getMessage());
					viewHolderNotify.button.setVisibility(View.GONE);
				}else{
					viewHolderNotify.textViewName.setTextColor(sColorNotifyNormal);  
					viewHolderNotify.button.setVisibility(View.GONE);
				}
			}
		}else if(tag instanceof ViewHolderGuess){
			ViewHolderGuess viewHolderGuess = (ViewHolderGuess) tag;
			int nSubType = ChatContentManager.parseSubType(chatContent.getMessageId());
			if(nSubType == ChatContentManager.SUBTYPE_GUESS_SUPPORT){
				String strParams = chatContent.getMessage();
				// Guess.decodeType and decodeSupport both read the packed parameters kept in the
				// message text; type 1 selects the red image, any other value the blue one.
				viewHolderGuess.imageViewGuess.setImageResource(Guess.decodeType(strParams) == 1 ? R.drawable.image_systemmessage_support_red : R.drawable.image_systemmessage_support_blue);
				viewHolderGuess.textViewType.setText("支持：");
				viewHolderGuess.buttonJoin.setText(Guess.decodeSupport(strParams));
			}else if(nSubType == ChatContentManager.SUBTYPE_GUESS_SCORE){
				viewHolderGuess.imageViewGuess.setImageResource(R.drawable.image_systemmessage_guess);
				viewHolderGuess.textViewType.setText("竞猜：");
				viewHolderGuess.buttonJoin.setText(chatContent.getMessage());
			}else{
				viewHolderGuess.imageViewGuess.setImageResource(R.drawable.image_systemmessage_guess);
				// Clearing the label stops a recycled row from keeping a previous "支持：" or "竞猜："
				// prefix.
				viewHolderGuess.textViewType.setText(null);
				viewHolderGuess.buttonJoin.setText(chatContent.getMessage());
			}
			viewHolderGuess.textViewNickname.setText(chatContent.getUserName());
		}else{
			ViewHolderMessage viewHolderMessage = (ViewHolderMessage) tag;
			// Registering before binding lets clicks and isChatContentVisible resolve this holder
			// to the current item.
			mMapViewHolderToChatContent.put(viewHolderMessage, chatContent);
			// bAdmin is set only for other users' messages, so the own-message path always passes
			// false to ChatView.
			boolean bAdmin = false;
			boolean bGuests = false;
			if(chatContent.isFromSelf()){//自己
				// A non-null prefix marks the local user as a guest; the prefix is put in front of
				// the nickname.
				String strGuestsPrefix = mApplication.getGuestsNickPrefix(mUserInfoManager.getUserInfoLocal().getId());
				bGuests = strGuestsPrefix != null;
				viewHolderMessage.imageViewAvatar.setImageBitmap(mUserInfoManager.getLocalUserBitmap());
				String strNickname;
				UserInfo userInfoLocal = mUserInfoManager.getUserInfoLocal();
				// From-type 1 shows the join nickname kept by UserInfoManager instead of the
				// account nickname.
				if(chatContent.getFromType() == 1){
					strNickname = mUserInfoManager.getJoinNickname();
				}else{
					strNickname = userInfoLocal.getNickName();
				}
				
				if(bGuests){
					viewHolderMessage.textViewNickname.setTextColor(sColorNicknameGuests);
					// The leading "a" is a placeholder that the ImageSpan over characters 0 to 1
					// draws as the guest icon, so the row reads icon, space, prefix, nickname; the
					// span range must stay at one character.
					SpannableStringBuilder ssb = new SpannableStringBuilder("a "+strGuestsPrefix+strNickname);
					ssb.setSpan(new ImageSpan(mApplication, R.drawable.image_guests_small, DynamicDrawableSpan.ALIGN_BASELINE), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					viewHolderMessage.textViewNickname.setText(ssb);
				}else{
					viewHolderMessage.textViewNickname.setTextColor(sColorNicknameNormal);
					viewHolderMessage.textViewNickname.setText(strNickname);
				}
				
				if(mShowSupport){
					// Own messages show the local user's current guess, while other users' rows
					// look theirs up by user id.
					Guess guess = GuessManager.getInstance().getGuess();
					processGuessView(viewHolderMessage, guess);
				}
			}else{//别人
				if(mShowFlower){
					// Items marked as topped get the lit flower image; the rest get the selector
					// so the flower still reacts to touch.
					if(chatContent.isToped()){
						viewHolderMessage.imageViewArrow.setImageResource(R.drawable.background_chat_flower_light);
					}else{
						viewHolderMessage.imageViewArrow.setImageResource(R.drawable.selector_background_chat_flower);
					}
				}
				bAdmin = mUserInfoManager.isAdminUserId(chatContent.getUserId());
				viewHolderMessage.imageViewAvatar.setImageBitmap(mApplication.requestBitmap(chatContent.getUserAvatar()));
				if(bAdmin){
					SpannableStringBuilder ssb = new SpannableStringBuilder("a "+chatContent.getUserName());
					// Same single-character placeholder trick as the guest label, but with the
					// admin logo; admin rows never show guess or support views.
					ssb.setSpan(new ImageSpan(mApplication, R.drawable.image_admin_logo, DynamicDrawableSpan.ALIGN_BASELINE), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					viewHolderMessage.textViewNickname.setText(ssb);
					viewHolderMessage.textViewNickname.setTextColor(sColorNicknameAdmin);
					if(mShowSupport){
						hideAllGuessView(viewHolderMessage);
					}
				}else{
					String strGuestsPrefix = mApplication.getGuestsNickPrefix(chatContent.getUserId());
					bGuests = strGuestsPrefix != null;
					if(bGuests){
						viewHolderMessage.textViewNickname.setTextColor(sColorNicknameGuests);
						SpannableStringBuilder ssb = new SpannableStringBuilder("a "+strGuestsPrefix+chatContent.getUserName());
						ssb.setSpan(new ImageSpan(mApplication, R.drawable.image_guests_small, DynamicDrawableSpan.ALIGN_BASELINE), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						viewHolderMessage.textViewNickname.setText(ssb);
					}else{
						viewHolderMessage.textViewNickname.setText(chatContent.getUserName());
						viewHolderMessage.textViewNickname.setTextColor(sColorNicknameNormal);
					}
					if(mShowSupport){
						Guess guess = GuessManager.getInstance().getUserGuess(chatContent.getUserId());
						processGuessView(viewHolderMessage, guess);
					}
				}
			}
			// ChatView receives the admin and guest flags so it can style the message body to
			// match the nickname.
			viewHolderMessage.chatView.setChatContent(chatContent,bAdmin,bGuests);
		}
		
		
		return convertView;
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// Only the message-holder map is cleared here, dropping item references when the list
		// detaches; the notification map keeps its entries.
		super.unregisterDataSetObserver(observer);
		mMapViewHolderToChatContent.clear();
	}

	public void addToHead(List<ChatContent> listChatContent){
		// The new items are inserted before all existing ones in their given order, as when older
		// history is loaded above the current messages; the notify call then redraws the list.
		mListObject.addAll(0, listChatContent);
		notifyDataSetChanged();
	}
	
	private void hideAllGuessView(ViewHolderMessage viewHolder){
		viewHolder.imageViewSupport.setVisibility(View.GONE);
		viewHolder.textViewSupport.setVisibility(View.GONE);
		viewHolder.imageViewScore.setVisibility(View.GONE);
		viewHolder.textViewScore.setVisibility(View.GONE);
	}
	
	private void processGuessView(ViewHolderMessage viewHolder,Guess guess){
		// A null guess hides all four views; otherwise the support pair and the score pair are
		// each shown or hidden on their own, depending on whether that value is null.
		if(guess == null){
			hideAllGuessView(viewHolder);
		}else{
			if(guess.getSupport() == null){
				viewHolder.imageViewSupport.setVisibility(View.GONE);
				viewHolder.textViewSupport.setVisibility(View.GONE);
			}else{
				viewHolder.imageViewSupport.setVisibility(View.VISIBLE);
				viewHolder.textViewSupport.setVisibility(View.VISIBLE);
				// Type 1 draws the support badge and text in red; any other type uses blue.
				if(guess.getType() == 1){
					viewHolder.imageViewSupport.setImageResource(R.drawable.image_support_red);
					viewHolder.textViewSupport.setTextColor(sColorSupportRed);
				}else{
					viewHolder.imageViewSupport.setImageResource(R.drawable.image_support_blue);
					viewHolder.textViewSupport.setTextColor(sColorSupportBlue);
				}
				viewHolder.textViewSupport.setText(guess.getSupport());
			}
			if(guess.getScore() == null){
				viewHolder.imageViewScore.setVisibility(View.GONE);
				viewHolder.textViewScore.setVisibility(View.GONE);
			}else{
				viewHolder.imageViewScore.setVisibility(View.VISIBLE);
				viewHolder.textViewScore.setVisibility(View.VISIBLE);
				viewHolder.imageViewScore.setImageResource(R.drawable.image_guess);
				viewHolder.textViewScore.setText(guess.getScore());
			}
		}
	}
	
	private String getTimeShow(String strGroupTime){
		// The group time must be a decimal string of epoch milliseconds; a non-numeric value such
		// as "abc" throws, the exception is swallowed, and null is returned, which leaves the time
		// row's text empty.
		String strRet = null;
		try{
			Date date = new Date(Long.parseLong(strGroupTime));
			// Only the "today" check goes through ChatUtils' formatted date string; today's times
			// show as the prefix plus hour and minute, and any other day shows year, month, day
			// and time.
			if (ChatUtils.isToday(ChatUtils.getDateFormatString().format(date))) {
				strRet = "今日 " + DATEFORMAT_HM.format(date);// 1:31
			} else {
				strRet = DATEFORMAT_YMDHM.format(date);
			}
		}catch(Exception e){
		}
		return strRet;
	}
	
	private View.OnLongClickListener mOnLongClickListener = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			
			if(mOnViewClickListener != null){
				// Linear scan over every registered holder; the first holder whose chat view is
				// the long-pressed view decides the result, and false is returned when there is no
				// listener or no match.
				Set<ViewHolderMessage> set = mMapViewHolderToChatContent.keySet();
				for(ViewHolderMessage viewHolder : set){
					if(viewHolder.chatView == v){
						return mOnViewClickListener.onChatViewLongClicked(mMapViewHolderToChatContent.get(viewHolder));
					}
				}
			}
			return false;
		}
	};
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Any click that matches no registered chat view, arrow or avatar, including the guess
			// row's join button, or any click while no view listener is set, goes on to the join
			// callback if one is set.
			if(mOnViewClickListener != null){
				Set<ViewHolderMessage> set = mMapViewHolderToChatContent.keySet();
				for(ViewHolderMessage viewHolder : set){
					if(viewHolder.chatView == v){
						mOnViewClickListener.onChatViewClicked(mMapViewHolderToChatContent.get(viewHolder));
						return;
					}else if(viewHolder.imageViewArrow == v){
						mOnViewClickListener.onArrowClicked(mMapViewHolderToChatContent.get(viewHolder));
						return;
					}else if(viewHolder.imageViewAvatar == v){
						mOnViewClickListener.onAvatarClicked(mMapViewHolderToChatContent.get(viewHolder));
						return;
					}
				}
			}
			if(mOnJoinClickListener != null){
				mOnJoinClickListener.onJoinClicked();
			}
		}
	};
	
	private View.OnClickListener mOnNotifyClickListener = new View.OnClickListener() {
	
		@Override
		public void onClick(View v) {
			if(mOnNotifyButtonClickListener != null){
				// Each button belongs to exactly one holder, so the scan fires the callback at
				// most once even though it does not stop early.
				Set<ViewHolderNotify> set = mMapViewHolderNotifyToChatContent.keySet();
				for(ViewHolderNotify viewHolder : set){
					if(viewHolder.button == v){
						mOnNotifyButtonClickListener.onNotifyButtonClicked(mMapViewHolderNotifyToChatContent.get(viewHolder));
					}
				}
			}
		}
	};
	
	/**
	 * Listener setters only replace the stored reference; the shared click listeners read it when
	 * a click happens, so they can be called before or after rows exist.
	 */
	public void setOnViewClickistener(OnViewClickListener l){
		mOnViewClickListener = l;
	}
	
	public void setOnJoinClickListener(OnJoinClickListener l){
		mOnJoinClickListener = l;
	}
	
	public void setOnNotifyButtonClickListener(OnNotifyButtonClickListener l){
		mOnNotifyButtonClickListener = l;
	}
	
	/**
	 * See mShowFlower: call before rows are inflated so both the listener and the image are set
	 * up.
	 */
	public void setShowFlower(boolean bShow){
		mShowFlower = bShow;
	}
	
	public void setShowArrow(boolean bShow){
		mShowArrow = bShow;
	}
	
	public void setShowSupport(boolean bShow){
		mShowSupport = bShow;
	}
	
	/**
	 * Checks only the items last bound to message-row holders, which means the recently bound
	 * incoming and own messages, not time, guess or notification rows; a null id returns false
	 * without scanning.
	 */
	public boolean isChatContentVisible(String strMessageId) {
		boolean bVisible = false;
		if(strMessageId != null){
			Set<ViewHolderMessage> setViewHolder = mMapViewHolderToChatContent.keySet();
			for(ViewHolderMessage viewHolder : setViewHolder){
				ChatContent chatContent = mMapViewHolderToChatContent.get(viewHolder);
				if(chatContent.getMessageId().equals(strMessageId)){
					bVisible = true;
					break;
				}
			}
		}
		return bVisible;
	}

	/**
	 * Callbacks for taps on a message row's parts; each receives the item bound to that row at the
	 * moment of the click, and the long-click result is passed back to the view system.
	 */
	public static interface OnViewClickListener{
		public boolean onChatViewLongClicked(ChatContent chatContent);
		public void onArrowClicked(ChatContent chatContent);
		public void onAvatarClicked(ChatContent chatContent);
		public void onChatViewClicked(ChatContent chatContent);
	}
	
	/**
	 * Called for any click on a shared-listener view that no message holder claims, which includes
	 * the guess row's join button.
	 */
	public static interface OnJoinClickListener{
		public void onJoinClicked();
	}
	
	/**
	 * Receives the notification item whose visible action button was pressed.
	 */
	public static interface OnNotifyButtonClickListener{
		public void onNotifyButtonClicked(ChatContent chatContent);
	}
	
	/**
	 * Cached child views of an incoming or own message row; imageViewArrow is filled only for
	 * incoming rows.
	 */
	private static class ViewHolderMessage{
		public ChatView chatView;
		public ImageView imageViewArrow;
		public TextView textViewNickname;
		public ImageView imageViewSupport;
		public TextView textViewSupport;
		public ImageView imageViewAvatar;
		public ImageView imageViewScore;
		public TextView textViewScore;
	}
	
	/**
	 * Cached separator text of a time row.
	 */
	private static class ViewHolderTime{
		public TextView textViewGroupTime;
	}
	
	/**
	 * Cached views of a guess or support announcement row; it is never registered in any map.
	 */
	private static class ViewHolderGuess{
		public ImageView imageViewGuess;
		public TextView textViewNickname;
		public TextView textViewType;
		public Button buttonJoin;
	}
	
	/**
	 * Cached views of a notification row; the button is shown only for the subtypes that set a
	 * background on it.
	 */
	private static class ViewHolderNotify{
		public ImageView imageViewNotify;
		public TextView textViewNotify;
		public TextView textViewName;
		public ImageButton button;
	}
}
