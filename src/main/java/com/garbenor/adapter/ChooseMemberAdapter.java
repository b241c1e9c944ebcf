/*
 * Lists users as rows with an avatar, nickname and checkbox for picking members. Check state lives
 * in mMapUserInfoToChecked keyed by UserInfo, not in the recycled checkboxes: onCheckedChanged
 * records each change and forwards it to the OnCheckListener, and getView restores state from the
 * map on each bind. Ids given to setCheckedListId start checked until toggled, and unregistering
 * an observer clears every recorded choice.
 */
package com.garbenor.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.activity.R;
import com.garbenor.api.UserInfo;
import com.garbenor.app.ChatApplication;

import java.util.HashMap;
import java.util.List;

public class ChooseMemberAdapter extends SetBaseAdapter<UserInfo> implements CompoundButton.OnCheckedChangeListener{

	public interface OnCheckListener{
		void onCheckChanged(UserInfo userInfo,boolean bChecked);
	}
	
	private Context mContext;
	private OnCheckListener mOnCheckListener;
	/**
	 * A missing key means the user was not toggled since the last clear; a value is the last state
	 * a checkbox reported for that user.
	 */
	private final HashMap<UserInfo,Boolean> mMapUserInfoToChecked;
	private List<String> mListIdCheckedDefault;
	
	public ChooseMemberAdapter(Context context){
		mContext=context;
		mMapUserInfoToChecked=new HashMap<UserInfo,Boolean>();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ImageView imageViewPic = null;
		TextView textViewName = null;
		View viewItemDivider = null;
		View viewBackground = null;
		CheckBox checkbox = null;
		
		ChatApplication application = ChatApplication.getInstance();
		
		UserInfo userInfo = (UserInfo) getItem(position);
		
		if(v==null){
			v = LayoutInflater.from(mContext).inflate(R.layout.choosemember_item, null);
			
			viewBackground = v.findViewById(R.id.viewBackground);
			viewItemDivider = v.findViewById(R.id.viewItemDivider);
			imageViewPic = (ImageView) v.findViewById(R.id.imageViewPic);
			textViewName = (TextView) v.findViewById(R.id.textViewName);
			checkbox = (CheckBox) v.findViewById(R.id.checkBox);
			checkbox.setOnCheckedChangeListener(ChooseMemberAdapter.this);
			checkbox.setTag(userInfo);
			
			v.setTag(new ViewHolder(viewBackground,viewItemDivider,imageViewPic,textViewName,checkbox));
		}else{
			ViewHolder viewHolder = (ViewHolder)v.getTag();
			
			viewBackground = viewHolder.viewBackground;
			viewItemDivider = viewHolder.viewItemDivider;
			imageViewPic = viewHolder.imageViewAvatar;
			textViewName = viewHolder.textViewName;
			checkbox = viewHolder.checkBox;
		}
		
		// Backgrounds follow place in the list: with three rows, positions 0, 1 and 2 take top,
		// center and bottom; a lone row takes the one-row background, and only the last row hides
		// its divider.
		if(position==getCount()-1){
			viewItemDivider.setVisibility(View.GONE);
			
			if(position==0)
				viewBackground.setBackgroundResource(R.drawable.selector_item_one);
			else
				viewBackground.setBackgroundResource(R.drawable.selector_item_bottom);
		}else{
			viewItemDivider.setVisibility(View.VISIBLE);
			
			if(position==0)
				viewBackground.setBackgroundResource(R.drawable.selector_item_top);
			else
				viewBackground.setBackgroundResource(R.drawable.selector_item_center);
		}
		
		imageViewPic.setImageBitmap(application.requestBitmap(userInfo.getAvatar()));
		textViewName.setText(userInfo.getNickName());
		
		// The tag must name this row's user before setChecked below, since that call can reach
		// onCheckedChanged, which reads the user from the tag.
		checkbox.setTag(userInfo);
		
		Boolean bValue=mMapUserInfoToChecked.get(userInfo);
		
		// A user never toggled counts as checked if its id is a default one (compared with getId()),
		// in whichever row it shows; a recycled box already checked reports no change, so that
		// default is recorded here.
		if(bValue==null && mListIdCheckedDefault!=null && mListIdCheckedDefault.contains(userInfo.getId())){
			bValue=true;
			if(checkbox.isChecked()){
				onCheckedChanged(checkbox, true);
			}
		}
		
		// Any other user never toggled counts as unchecked. Because setChecked notifies its
		// listener, binding can also call mOnCheckListener.
		checkbox.setChecked(bValue==null?false:bValue);
		
		return v;
	}
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		super.unregisterDataSetObserver(observer);
		
		// After this, each user falls back to the default ids on its next bind.
		mMapUserInfoToChecked.clear();
	}

	@Override
	public void addItem(UserInfo e) {
		// Appends straight to the inherited mListObject without calling the superclass's addItem.
		mListObject.add(e);
	}

	public void setCheckedListId(List<String> listId){
		// The list is kept by reference and read on each bind; null means no user starts checked.
		mListIdCheckedDefault=listId;
	}
	
	public void setOnCheckListener(OnCheckListener onCheckListener){
		mOnCheckListener=onCheckListener;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		UserInfo userInfo=(UserInfo)buttonView.getTag();
		
		if(mOnCheckListener!=null){
			// The listener runs before the map is updated, so during the callback the map still
			// holds the previous state.
			mOnCheckListener.onCheckChanged(userInfo, isChecked);
		}
		
		mMapUserInfoToChecked.put(userInfo, isChecked);
	}
	
	private static class ViewHolder{
		View viewBackground;
		View viewItemDivider;
		ImageView imageViewAvatar;
		TextView textViewName;
		CheckBox checkBox;
		
		public ViewHolder(View viewBackground, View viewItemDivider,
				ImageView imageViewAvatar, TextView textViewName,
				CheckBox checkBox) {
			this.viewBackground = viewBackground;
			this.viewItemDivider = viewItemDivider;
			this.imageViewAvatar = imageViewAvatar;
			this.textViewName = textViewName;
			this.checkBox = checkBox;
		}
		
		
	}

}
