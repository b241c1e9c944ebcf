/*
 * Shows the user's chat records without group chats and opens a tapped record in
 * CommonChatActivity. Records are loaded from ChatRecordManager in onCreate and reloaded through a
 * record-set observer whenever the set changes, while an unread-message observer only redraws the
 * rows. Both observers are registered in onCreate and removed in onDestroy.
 */
package com.garbenor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garbenor.adapter.ChatRecordAdapter;
import com.garbenor.app.chatrecord.ChatRecord;
import com.garbenor.app.chatrecord.ChatRecordManager;
import com.garbenor.app.utils.ChatUtils;

import java.util.ArrayList;
import java.util.List;

public class SingleChatSetActivity extends BaseActivity {
	private ListView 				mListView;
	private ChatRecordAdapter 		mAdapter;
	private ChatRecordManager 		mChatRecordManager;
	
	/**
	 * Kept as fields so the same instances registered in onCreate can be removed in onDestroy.
	 */
	private InternalChatRecordSetObserver	mChatRecordSetObserver;
	private InternalUnreadMessageObserver	mUnreadMessageObserver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.singlechatset);
		ChatUtils.addCommonTitleText(mRelativeLayoutTitle, R.string.mychat);
		
		mChatRecordManager = ChatRecordManager.getInstance();
		
		mListView = (ListView)findViewById(R.id.listView);
		mListView.setDivider(null);
		mListView.setOnItemClickListener(mOnItemClickListener);
		
		mAdapter = new ChatRecordAdapter();
		mListView.setAdapter(mAdapter);
		
		mChatRecordSetObserver = new InternalChatRecordSetObserver();
		mChatRecordManager.addChatRecordSetObserver(mChatRecordSetObserver);
		mUnreadMessageObserver = new InternalUnreadMessageObserver();
		mChatRecordManager.addUnreadMessageObserver(mUnreadMessageObserver);
		
		// Initial fill from the current set; later fills arrive through
		// InternalChatRecordSetObserver.
		processChatRecord(mChatRecordManager.getCurrentChatRecordSet());
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		mChatRecordManager.removeChatRecordSetObserver(mChatRecordSetObserver);
		mChatRecordSetObserver = null;
		mChatRecordManager.removeUnreadMessageObserver(mUnreadMessageObserver);
		mUnreadMessageObserver = null;
	}
	
	public static void launch(Context context){
		Intent intent = new Intent(context,SingleChatSetActivity.class);
		context.startActivity(intent);
	}
	
	private void processChatRecord(List<ChatRecord> listChatRecord) {
		// Builds a filtered list and hands it to the adapter with replaceAll, replacing whatever
		// was shown.
		List<ChatRecord> listFliter = new ArrayList<ChatRecord>();
		
		// group chats are left out of this list
		for(ChatRecord chatRecord : listChatRecord){
			if(chatRecord.getChatType() != 1){
				listFliter.add(chatRecord);
			}
		}
		
		mAdapter.replaceAll(listFliter);
		listFliter.clear();
	}

	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The record is looked up by position through the parent; the last launch argument is
			// true for any chat type other than 0.
			Object object = parent.getItemAtPosition(position);
			if(object != null){
				ChatRecord chatRecord = (ChatRecord)object;
				CommonChatActivity.launch(SingleChatSetActivity.this, 
						chatRecord.getEntityId(), 
						chatRecord.getEntityName(), 
						false, chatRecord.getChatType() != 0);
			}
		}
	};

	private class InternalChatRecordSetObserver implements ChatRecordManager.ChatRecordSetObserver{

		@Override
		public void onChanged(List<ChatRecord> listChatRecord) {
			processChatRecord(listChatRecord);
		}
		
	}
	
	private class InternalUnreadMessageObserver implements ChatRecordManager.UnreadMessageObserver{

		@Override
		public void onChanged(List<ChatRecord> listChatRecordHasUnreadMessage,
				boolean bAdd) {
			// Unread counts changed but the record list did not, so the rows are only redrawn.
			mAdapter.notifyDataSetChanged();
		}
		
	}
}
