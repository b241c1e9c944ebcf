/*
 * Lists the members of the currently entered chat room, with the admin user first, and opens a
 * member's profile on tap. The room id extra must match a room known to TVProgramManager, or the
 * activity finishes. The title count uses the live member list when one exists and the room's
 * stored count otherwise.
 */
package com.garbenor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garbenor.adapter.UserInfoAdapter;
import com.garbenor.api.ChatRoom;
import com.garbenor.api.UserInfo;
import com.garbenor.app.TVProgramManager;
import com.garbenor.app.UserInfoManager;
import com.garbenor.app.utils.ChatUtils;

import java.util.List;

public class ChatRoomMemberListActivity extends BaseActivity{
	
	private final static String EXTRA_ROOMID = "roomid";
	
	private UserInfoManager mUserInfoManager;
	private UserInfoAdapter mAdapter;
	private ListView mListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mSetBackground = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatroom_memberlist);
		
		mUserInfoManager = UserInfoManager.getInstance();
		TVProgramManager tvProgramManager = TVProgramManager.getInstance();
		String strRoomId = getIntent().getStringExtra(EXTRA_ROOMID);
		ChatRoom chatRoom = tvProgramManager.findChatRoomById(strRoomId);
		if(chatRoom == null){
			finish();
			return;
		}
		// May be null. Then only the admin row is shown, and the title uses
		// chatRoom.getMemberCount() instead of the list size.
		List<UserInfo> listUserInfo = tvProgramManager.getCurrentEnterChatRoomMemberList();
		ChatUtils.addCommonTitleText(mRelativeLayoutTitle, 
				getString(R.string.memberlist) + "("
				+ChatUtils.getMemberCountShow(listUserInfo == null?chatRoom.getMemberCount():listUserInfo.size(), chatRoom.getMaxMemberCount())
				+")");
		
		mListView = (ListView) findViewById(R.id.listView);
		mListView.setDivider(null);
		mAdapter = new UserInfoAdapter();
		// The admin row is always added first, ahead of any room members.
		mAdapter.addItem(mUserInfoManager.getUserInfoAdmin());
		if(listUserInfo != null){
			mAdapter.addAllItem(listUserInfo);
		}
		mListView.setAdapter(mAdapter);
		
		mListView.setOnItemClickListener(mOnItemClickListener);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// mListView is still null when onCreate finished early, so the cleanup is skipped then.
		if(mListView != null){
			mListView.setAdapter(null);
			mAdapter.clean();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Redraws the rows on each return, for example after a profile screen closes.
		mAdapter.notifyDataSetChanged();
	}
	
	public static void launch(Activity activity,String strRoomId){
		Intent intent = new Intent(activity, ChatRoomMemberListActivity.class);
		intent.putExtra(EXTRA_ROOMID, strRoomId);
		activity.startActivity(intent);
	}

	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			UserInfo userInfo = (UserInfo) parent.getItemAtPosition(position);
			if(userInfo != null){
				String strUserId = userInfo.getId();
				UserInfoActivity.launch(ChatRoomMemberListActivity.this, strUserId,true);
			}
		}
	};
}
