/*
 * Binds chat rooms to list rows showing a fixed room image, the room name, a member count line and
 * an arrow. Row views are reused through a ViewHolder in the row's tag, and each bind picks the
 * count text, its color and the arrow image by whether the room is full.
 */
package com.garbenor.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.activity.R;
import com.garbenor.api.ChatRoom;
import com.garbenor.app.ChatApplication;
import com.garbenor.app.utils.ChatUtils;

public class ChatRoomAdapter extends SetBaseAdapter<ChatRoom> {

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v=convertView;
		ImageView imageViewRoom = null,imageViewArrow=null;
		TextView textViewRoomName = null,textViewMemberCount=null;
		
		if(v==null){
			ChatApplication application = ChatApplication.getInstance();
			v = application.getLayoutInflater().inflate(R.layout.chatroomlist_item, null);
			
			imageViewRoom = (ImageView) v.findViewById(R.id.imageViewRoom);
			textViewRoomName = (TextView) v.findViewById(R.id.textViewRoomName);
			textViewMemberCount = (TextView) v.findViewById(R.id.textViewMemberCount);
			imageViewArrow=(ImageView)v.findViewById(R.id.imageViewArrow);
			
			v.setTag(new ViewHolder(imageViewRoom,textViewRoomName,textViewMemberCount,imageViewArrow));
		}else{
			ViewHolder viewHolder=(ViewHolder)v.getTag();
			
			imageViewRoom = viewHolder.imageViewRoom;
			textViewRoomName = viewHolder.textViewRoomName;
			textViewMemberCount = viewHolder.textViewMemberCount;
			imageViewArrow=viewHolder.imageViewArrow;
		}
		
		if(v!=null){
			ChatRoom chatRoom = (ChatRoom) getItem(position);
			
			imageViewRoom.setImageResource(R.drawable.image_room);
			textViewRoomName.setText(chatRoom.getName());
			
			int nCount=chatRoom.getMemberCount();
			int nMaxCount=chatRoom.getMaxMemberCount();
			int nColorMemberCount;
			String strShow;
			
			// Fullness is judged on getMemberCount alone, while the shown figure adds
			// getTopicMemberCount; 3 members with a topic count of 2 and a maximum of 5 gives
			// getMemberCountShow(5, 5) with the normal arrow, while 5 of 5 gives the full label
			// with the invalid arrow.
			if(nCount<nMaxCount){
				strShow = ChatUtils.getMemberCountShow(chatRoom.getTopicMemberCount() + nCount, nMaxCount);
				nColorMemberCount=0xffebebeb;
				imageViewArrow.setImageResource(R.drawable.arrow);
			}else{
				strShow = "人满";
				nColorMemberCount=0xfffffe8c;
				imageViewArrow.setImageResource(R.drawable.arrow_invalid);
			}
			
			// Color, text and arrow are set in both branches, so a recycled row never keeps the
			// other state.
			textViewMemberCount.setTextColor(nColorMemberCount);
			textViewMemberCount.setText(strShow);
		}
		
		return v;
	}
	
	private static class ViewHolder{
		ImageView imageViewRoom,imageViewArrow;
		TextView textViewRoomName,textViewMemberCount;
		
		public ViewHolder(ImageView imageViewRoom,
				TextView textViewRoomName, TextView textViewMemberCount,ImageView imageViewArrow) {
			super();
			this.imageViewRoom = imageViewRoom;
			this.textViewRoomName = textViewRoomName;
			this.textViewMemberCount = textViewMemberCount;
			this.imageViewArrow=imageViewArrow;
		}
	}

}
