/*
 * Drives the bar that shows the chat room the user is in. onResume shows the bar with the owning
 * program's name, or hides it when no room is entered. Tapping the name opens ChatRoomActivity,
 * and the exit button asks TVProgramManager to leave the room and hides the bar. onCreate must run
 * first, because it finds the views and registers the leave listener that onDestroy removes.
 */
package com.garbenor.app.utils;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garbenor.activity.ChatRoomActivity;
import com.garbenor.activity.R;
import com.garbenor.api.ChatRoom;
import com.garbenor.api.TVProgram;
import com.garbenor.app.TVProgramManager;
import com.garbenor.view.PromptRoomView;

public class PromptRoomHelper {
	
	private PromptRoomView mPromptRoomView;
	private TextView mTextViewName;
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int nId = v.getId();
			if( nId == R.id.buttonRoomExit ) {
				TVProgramManager tvProgramManager = TVProgramManager.getInstance();
				tvProgramManager.requestLeaveChatRoom();
				// Hides the bar at once on tap; the leave listener hides it again when
				// TVProgramManager reports the leave.
				mPromptRoomView.setVisibility(View.GONE);
			}else if( nId == R.id.textViewPromptName ) {
				ChatRoomActivity.launch(mPromptRoomView.getContext());
			}
		}
	};
	
	private TVProgramManager.OnLeaveChatRoomListener mOnLeaveChatRoomListener = new TVProgramManager.OnLeaveChatRoomListener() {
		
		@Override
		public void onLeaved() {
			mPromptRoomView.setVisibility(View.GONE);
		}
	};
	
	public void onCreate(Activity activity) {
		mPromptRoomView = (PromptRoomView) activity.findViewById(R.id.promptRoomView);
		mTextViewName = (TextView) mPromptRoomView.findViewById(R.id.textViewPromptName);
		mTextViewName.setOnClickListener(mOnClickListener);
		Button buttonExit = (Button) mPromptRoomView.findViewById(R.id.buttonRoomExit);
		buttonExit.setOnClickListener(mOnClickListener);
		
		TVProgramManager.getInstance().addOnLeaveChatRoomListener(mOnLeaveChatRoomListener);
	}
	
	public void onDestroy() {
		TVProgramManager.getInstance().removeOnLeaveChatRoomListener(mOnLeaveChatRoomListener);
	}
	
	public void onResume() {
		ChatRoom chatRoom = TVProgramManager.getInstance().getCurrentEnterChatRoom();
		if( chatRoom == null ) {
			mPromptRoomView.setVisibility(View.GONE);
		}else {
			TVProgram tvProgram = chatRoom.getOwner();
			// A room without an owner program leaves the bar's visibility unchanged.
			if( tvProgram != null ) {
				mTextViewName.setText(tvProgram.getName());
				mPromptRoomView.setVisibility(View.VISIBLE);
			}
		}
	}
}
