/*
 * Binds chat records to list rows, each with an avatar, a name, an optional extra name part, an
 * unread badge and a line of send time plus latest message. getView reuses row views through a
 * ViewHolder kept in the row's tag, resets per-row state, then fills the row one of three ways by
 * chat type: room, group or any other. The avatar carries the bound record as its tag, so onClick
 * can pass that record to the listener given to setOnClickListener.
 */
package com.garbenor.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.activity.R;
import com.garbenor.app.ChatApplication;
import com.garbenor.app.chatcontent.ChatContent;
import com.garbenor.app.chatcontent.ChatContentManager;
import com.garbenor.app.chatrecord.ChatRecord;
import com.garbenor.app.contact.Contact;
import com.garbenor.app.contact.ContactManager;
import com.garbenor.app.utils.ChatUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ChatRecordAdapter extends AsyncImageAdapter<ChatRecord> implements View.OnClickListener{
	
	/**
	 * Both formats are shared by every instance; H is unpadded and mm padded, so a time of 9:05
	 * prints "9:05".
	 */
	private static final SimpleDateFormat DATEFORMAT_HM=new SimpleDateFormat("H:mm");
	private static final SimpleDateFormat DATEFORMAT_MD=new SimpleDateFormat("M月d日");
	
	private ChatApplication mApplication=ChatApplication.getInstance();
	private ContactManager mContactManager=ContactManager.getInstance();
	
	private OnClickListener mOnClickListener;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v=convertView;
		ImageView imageViewPic=null;
		TextView textViewName=null,textViewNameEx=null,textViewInfo=null;
		TextView numberView=null;
		View viewBackground=null;
		View viewItemDivider=null;
		
		// A new row is inflated, its views are looked up and the avatar gets the click listener
		// once; recycled rows take their views from the ViewHolder instead.
		if(v==null){
			v=mApplication.getLayoutInflater().inflate(R.layout.chatrecord_item, null);
			
			imageViewPic=(ImageView)v.findViewById(R.id.imageViewPic);
			numberView=(TextView)v.findViewById(R.id.numberView);
			textViewName=(TextView)v.findViewById(R.id.textViewName);
			textViewNameEx=(TextView)v.findViewById(R.id.textViewNameEx);
			textViewInfo=(TextView)v.findViewById(R.id.textViewInfo);
			viewBackground=v.findViewById(R.id.viewBackground);
			viewItemDivider=v.findViewById(R.id.viewItemDivider);
			
			imageViewPic.setOnClickListener(this);
			
			v.setTag(new ViewHolder(imageViewPic,textViewName,textViewNameEx,textViewInfo,
					viewBackground,viewItemDivider,numberView));
		}else{
			ViewHolder viewHolder=(ViewHolder)v.getTag();
			
			imageViewPic=viewHolder.imageViewAvatar;
			numberView=viewHolder.numberView;
			textViewName=viewHolder.textViewName;
			textViewNameEx=viewHolder.textViewNameEx;
			textViewInfo=viewHolder.textViewInfo;
			viewBackground=viewHolder.viewBackground;
			viewItemDivider=viewHolder.viewItemDivider;
		}
		
		// Only the last row hides its divider and takes the bottom background; every other row,
		// the first included, takes the center one.
		if(position==getCount()-1){
			viewItemDivider.setVisibility(View.GONE);
			viewBackground.setBackgroundResource(R.drawable.selector_item_bottom);
		}else{
			viewItemDivider.setVisibility(View.VISIBLE);
			viewBackground.setBackgroundResource(R.drawable.selector_item_center);
		}
		
		ChatRecord chatRecord=(ChatRecord)getItem(position);
		// Refreshed on every bind so a recycled avatar reports the record of its current row when
		// tapped.
		imageViewPic.setTag(chatRecord);
		
		String strEntityPic=chatRecord.getEntityPic();
		
		// Both start hidden on each bind so a recycled row keeps no badge or member count from its
		// last record.
		numberView.setVisibility(View.GONE);
		textViewNameEx.setVisibility(View.GONE);
		
		int nType=chatRecord.getChatType();
		
		// 1: chat room, 2: group
		if(nType==1){
			textViewName.setText(chatRecord.getEntityName()+" 聊天室");
			
			textViewInfo.setText(null);
			
			// When asyncSetImageBitmap returns false the image is cleared, so no earlier avatar
			// stays on a recycled row.
			if(!asyncSetImageBitmap(imageViewPic, strEntityPic)){
				imageViewPic.setImageBitmap(null);
			}
		}else{
			int nUnreadMessageCount=chatRecord.getUnreadMessageCount();
			// Zero or less leaves the badge hidden; a count of 3 shows "3".
			if(nUnreadMessageCount>0){
				numberView.setVisibility(View.VISIBLE);
				numberView.setText(String.valueOf(nUnreadMessageCount));
			}
			
			// The info line is the send-time label, a space, then the message text for text and
			// unknown types or a fixed bracketed label for voice and picture content; a text "hi"
			// sent today at 14:30 gives "[14:30] hi".
			ChatContent chatContent=chatRecord.getChatContentRecently();
			
			String strInfo;
			
			// 1: text, 2: voice, 3: emoticon
			int nMessageType = chatContent.getMessageType();
			if (nMessageType == ChatContentManager.CHATCONTENT_TEXT){
				strInfo = chatContent.getMessage();
			}else if (nMessageType == ChatContentManager.CHATCONTENT_RECORD){
				strInfo = "[语音]";
			}else if (nMessageType == ChatContentManager.CHATCONTENT_PICTURE){
				strInfo = "[表情]";
			}else{
				strInfo = chatContent.getMessage();
			}
			
			textViewInfo.setText(getSendTimeShow(chatContent.getSendTime()) + " "+strInfo);
			
			if(nType==2){
				String strEntityId=chatRecord.getEntityId();
				
				// When no contact has this entity id, the record's own name is shown with no
				// member count.
				Contact contactGroup=mContactManager.getContact(strEntityId);
				
				if(contactGroup==null){
					textViewName.setText(chatRecord.getEntityName());
				}else{
					textViewName.setText(contactGroup.getEntityName());
					
					textViewNameEx.setVisibility(View.VISIBLE);
					textViewNameEx.setText(" "+ChatUtils.getGroupContactMemberShow(contactGroup.getMemberCount()));
				}
				
				imageViewPic.setImageResource(R.drawable.image_group);
			}else{
				textViewName.setText(chatRecord.getEntityName());
				
				imageViewPic.setImageBitmap(mApplication.requestBitmap(strEntityPic));
			}
			
			// Rows in this branch set their image directly, and this view's entry in the inherited
			// mMapImageViewToBmpUrl is dropped.
			mMapImageViewToBmpUrl.remove(imageViewPic);
		}
		
		return v;
	}
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		super.unregisterDataSetObserver(observer);
	}

	/**
	 * Nothing happens without a listener or with a null tag.
	 */
	public void onClick(View v) {
		if(mOnClickListener!=null){
			ChatRecord chatRecord=(ChatRecord)v.getTag();
			if(chatRecord!=null){
				mOnClickListener.onAvatarClicked(chatRecord);
			}
		}
	}
	
	public void setOnClickListener(OnClickListener onClickListener){
		mOnClickListener=onClickListener;
	}
	
	public interface OnClickListener{
		void onAvatarClicked(ChatRecord chatRecord);
	}
	
	/**
	 * The date string from ChatUtils.getDateFormatString() decides whether the time is today; on
	 * any exception the trace is printed and null is returned.
	 */
	private String getSendTimeShow(long lSendTime){
		String strRet = null;
		Date date;
		
		try{
			date = new Date(lSendTime);
			String strSendTime=ChatUtils.getDateFormatString().format(date);
			if(ChatUtils.isToday(strSendTime)){
				strRet = "[" + DATEFORMAT_HM.format(date) + "]";
			}else{
				strRet = "[" + DATEFORMAT_MD.format(date) + "]";
			}
 
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return strRet;
	}
	
	private static class ViewHolder{
		
		ImageView imageViewAvatar;
		TextView textViewName,textViewNameEx,textViewInfo;
		TextView numberView;
		View viewBackground;
		View viewItemDivider;
		
		public ViewHolder(ImageView imageViewPic, TextView textViewName,
				TextView textViewNameEx, TextView textViewInfo,
				View viewBackground, View viewItemDivider,TextView numberView) {
			imageViewAvatar=imageViewPic;
			this.textViewName=textViewName;
			this.textViewNameEx=textViewNameEx;
			this.textViewInfo=textViewInfo;
			this.viewBackground=viewBackground;
			this.viewItemDivider=viewItemDivider;
			this.numberView=numberView;
		}
	}
}
