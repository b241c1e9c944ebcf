/*
 * Shows the users kept in the application's shield list, with the count in the title. The list is
 * read again on every resume, so changes made on another screen show up on return. Tapping a row
 * opens UserInfoActivity for that user's id. The nested adapter reuses row views through a view
 * holder, and picks each row's background and divider from its position, so the rows form one
 * grouped block.
 */
package com.garbenor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.api.UserInfo;
import com.garbenor.app.ChatApplication;
import com.garbenor.app.utils.ChatUtils;

import java.util.List;

public class ShieldUserListActivity extends BaseActivity implements AdapterView.OnItemClickListener{
	
	public static void launch(Activity activity){
		Intent intent = new Intent(activity,ShieldUserListActivity.class);
		activity.startActivity(intent);
	}
	
	private ListView			mListView;
	private ShieldUserAdapter	mAdapter;
	
	private TextView			mTextViewTitle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatroom_memberlist);
		
		mTextViewTitle = ChatUtils.addCommonTitleText(mRelativeLayoutTitle, "");
		mListView = (ListView)findViewById(R.id.listView);
		mListView.setDivider(null);
		mListView.setOnItemClickListener(this);
		mAdapter = new ShieldUserAdapter();
		mListView.setAdapter(mAdapter);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The adapter is detached before it is cleaned, so the list does not keep drawing from it.
		mListView.setAdapter(null);
		mAdapter.clean();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A null list shows a count of 0 and leaves the adapter's earlier contents in place. For
		// three users, the title reads the shieldlist string followed by "(3人)".
		List<UserInfo> list = mApplication.getAllShieldUser();
		mTextViewTitle.setText(new StringBuilder(getString(R.string.shieldlist)).append("(")
				.append(list == null ? 0 : list.size()).append("人)").toString());
		if (list != null) {
			mAdapter.replaceAll(list);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Object obj = parent.getItemAtPosition(position);
		// instanceof is already false for null. Rows that do not hold a UserInfo are ignored.
		if (obj != null && obj instanceof UserInfo) {
			UserInfoActivity.launch(this, ((UserInfo)obj).getId());
		}
	}
	
	/**
	 * Static, so it holds no reference to the activity. It inflates rows and loads avatars through
	 * the ChatApplication singleton.
	 */
	private static class ShieldUserAdapter extends SetBaseAdapter<UserInfo>{
		
		private static class ViewHolder{
			ImageView	imageViewAvatar;
			TextView	textViewName;
			View		viewItemDivider;
			View		viewBackground;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder viewHolder = null;
			ChatApplication chatApplication = ChatApplication.getInstance();
			if (v == null) {
				v = chatApplication.getLayoutInflater().inflate(R.layout.shielduser_item, null);
				viewHolder = new ViewHolder();
				viewHolder.imageViewAvatar = (ImageView)v.findViewById(R.id.imageViewPic);
				viewHolder.textViewName = (TextView)v.findViewById(R.id.textViewName);
				viewHolder.viewBackground = v.findViewById(R.id.viewBackground);
				viewHolder.viewItemDivider = v.findViewById(R.id.viewItemDivider);
				v.setTag(viewHolder);
			}else {
				viewHolder = (ViewHolder)v.getTag();
			}
			
			// The last row hides its divider. With one item, row 0 is both first and last and gets
			// selector_item_one. With three items, rows 0, 1 and 2 get top, center and bottom.
			if (position == getCount()-1) {
				viewHolder.viewItemDivider.setVisibility(View.GONE);
				if (position == 0) {
					viewHolder.viewBackground.setBackgroundResource(R.drawable.selector_item_one);
				}else{
					viewHolder.viewBackground.setBackgroundResource(R.drawable.selector_item_bottom);
				}
			}else {
				viewHolder.viewItemDivider.setVisibility(View.VISIBLE);
				if (position == 0) {
					viewHolder.viewBackground.setBackgroundResource(R.drawable.selector_item_top);
				}else{
					viewHolder.viewBackground.setBackgroundResource(R.drawable.selector_item_center);
				}
			}

			UserInfo userInfo = (UserInfo)getItem(position);
			// The avatar bitmap comes from the application's requestBitmap, using the user's
			// avatar value as the key.
			viewHolder.imageViewAvatar.setImageBitmap(chatApplication.requestBitmap(userInfo.getAvatar()));
			viewHolder.textViewName.setText(userInfo.getNickName());
			return v;
		}

	}

}
