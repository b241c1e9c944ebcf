/*
 * Both constructors inflate the prompt_room layout into this LinearLayout through the
 * application's inflater, so the layout's children sit directly under it. There is no other logic
 * here.
 */
package com.garbenor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.garbenor.activity.R;
import com.garbenor.app.ChatApplication;

/**
 * Bar for the chat room the user is in: the room name (textViewPromptName) and an exit button
 * (buttonRoomExit). PromptRoomHelper wires both and decides when the bar shows.
 */
public class PromptRoomView extends LinearLayout{

	public PromptRoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PromptRoomView(Context context) {
		super(context);
		init();
	}
	
	private void init(){
		ChatApplication.getInstance().getLayoutInflater().inflate(R.layout.prompt_room, this);
	}
}
