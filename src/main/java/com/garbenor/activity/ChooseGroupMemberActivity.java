/*
 * Lets the user tick contacts for a new group and returns their ids with a generated group name.
 * Ids in the filter extra go to ChatUtils.getAddableGroupMember to build the list, and ids in the
 * check extra go to the adapter as pre-checked. The adapter reports each check change to
 * onCheckChanged, which keeps parallel id and nickname lists. The done button returns RESULT_OK
 * only when both lists are non-empty.
 */
package com.garbenor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.garbenor.adapter.ChooseMemberAdapter;
import com.garbenor.api.UserInfo;
import com.garbenor.app.UserInfoManager;
import com.garbenor.app.utils.ChatUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ChooseGroupMemberActivity extends BaseActivity implements View.OnClickListener, ChooseMemberAdapter.OnCheckListener{

	private final static String EXTRA_IDFILTER = "idfilter";
	private final static String EXTRA_CHECKID = "checkid";
	
	public final static String EXTRA_RETURN_CHOOSEID = "chooseid";
	public final static String EXTRA_RETURN_GROUPNAME = "groupname";
	
	private ListView mListView;
	private ChooseMemberAdapter mAdapter;
	
	private LinkedList<String> mListChooseId;
	private LinkedList<String> mListNickname;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.singlechatset);
		
		ChatUtils.addCommonTitleText(mRelativeLayoutTitle, R.string.choose_groupmember);
		ChatUtils.addTextButton(mRelativeLayoutTitle, R.string.done, false).setOnClickListener(this);
		
		Intent intent = getIntent();
		// Unchecked casts. launchForResult puts these extras as ArrayList<String>.
		List<String> listIdFilter = (List<String>) intent.getSerializableExtra(EXTRA_IDFILTER);
		List<String> listIdCheck = (List<String>) intent.getSerializableExtra(EXTRA_CHECKID);
		
		mListView  =(ListView) findViewById(R.id.listView);
		mListView.setFadingEdgeLength(0);
		mListView.setDivider(null);
		
		mAdapter = new ChooseMemberAdapter(this);
		mAdapter.setOnCheckListener(this);
		mAdapter.setCheckedListId(listIdCheck);
		// Both lists start empty and grow only through onCheckChanged.
		mListChooseId = new LinkedList<String>();
		mListNickname = new LinkedList<String>();
		List<UserInfo> listUserInfo = ChatUtils.getAddableGroupMember(mApplication, listIdFilter);
		mAdapter.replaceAll(listUserInfo);
		mListView.setAdapter(mAdapter);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mListView.setAdapter(null);
		mAdapter.setOnCheckListener(null);
		mAdapter.clean();
	}
	
	public static void launchForResult(Activity activity,ArrayList<String> listIdFilter,ArrayList<String> listIdChecked,int nRequestCode){
		Intent intent = new Intent(activity, ChooseGroupMemberActivity.class);
		intent.putExtra(EXTRA_IDFILTER, listIdFilter);
		intent.putExtra(EXTRA_CHECKID, listIdChecked);
		activity.startActivityForResult(intent, nRequestCode);
	}

	@Override
	public void onClick(View v) {
		// With nothing chosen, the tap does nothing and the screen stays open.
		if(mListChooseId.size() > 0 && mListNickname.size() > 0){
			Intent intent = new Intent();
			intent.putExtra(EXTRA_RETURN_CHOOSEID, mListChooseId);
			
			// group name: own nickname followed by the chosen nicknames, at most 32 chars
			StringBuffer sb = new StringBuffer();
			sb.append(UserInfoManager.getInstance().getUserInfoLocal().getNickName());
			// Example: own nickname "Ann" with chosen "Bob" and "Cy" gives "Ann、Bob、Cy". Appending
			// stops once the length reaches 32. A name that crosses 32, e.g. 30 chars plus "、Bob"
			// making 34, is cut back to 32 below.
			if(sb.length() < 32){
				for(String nick : mListNickname){
					sb.append("、").append(nick);
					if(sb.length() >= 32){
						break;
					}
				}
			}
			String strGroupName;
			if(sb.length() > 32){
				strGroupName = sb.substring(0, 32);
			}else{
				strGroupName = sb.toString();
			}
			intent.putExtra(EXTRA_RETURN_GROUPNAME, strGroupName);
			
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override
	public void onCheckChanged(UserInfo userInfo, boolean bChecked) {
		if(bChecked){
			mListChooseId.add(userInfo.getId());
			mListNickname.add(userInfo.getNickName());
		}else{
			// remove(Object) drops the first equal entry. With two members sharing a nickname, the
			// count of names stays right, though their order may shift.
			mListChooseId.remove(userInfo.getId());
			mListNickname.remove(userInfo.getNickName());
		}
	}
}
