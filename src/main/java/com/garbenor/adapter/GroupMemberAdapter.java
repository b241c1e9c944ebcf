/*
 * Renders group members from Contact items as rows with an avatar, a name and a shield label, and
 * in selection mode a check box in place of the arrow. Each check box carries its row's Contact as
 * its tag, so onCheckedChanged can record the state per contact and report it to the
 * OnCheckListener. getView restores each box from that record when rows are recycled. The local
 * user's row shows the local profile's bitmap and nickname rather than the contact's fields.
 */
package com.garbenor.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.activity.R;
import com.garbenor.app.ChatApplication;
import com.garbenor.app.UserInfoManager;
import com.garbenor.app.contact.Contact;

import java.util.HashMap;

public class GroupMemberAdapter extends SetBaseAdapter<Contact> implements CompoundButton.OnCheckedChangeListener{
	
	private boolean						mShowCheckBox = false;
	/**
	 * Check state per contact; a contact that was never toggled has no entry and is drawn
	 * unchecked.
	 */
	private final HashMap<Contact, Boolean> mMapContactToChecked = new HashMap<Contact, Boolean>();
	private OnCheckListener mOnCheckListener;
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View v = convertView;
		ViewHolder holder;
		ChatApplication app = ChatApplication.getInstance();
		
		if(v == null){
			
			v = app.getLayoutInflater().inflate(R.layout.groupmember_item, null);
			holder = new ViewHolder();
			holder.checkBox = (CheckBox) v.findViewById(R.id.checkBox);
			holder.imageViewArrow = (ImageView) v.findViewById(R.id.imageViewArrow);
			holder.imageViewAvatar = (ImageView) v.findViewById(R.id.imageViewPic);
			holder.textViewName = (TextView) v.findViewById(R.id.textViewName);
			holder.textViewShield = (TextView) v.findViewById(R.id.textViewShield);
			
			// The adapter itself is the listener, so one object serves every recycled check box
			// and finds the row through the box's tag.
			holder.checkBox.setOnCheckedChangeListener(this);
			
			v.setTag(holder);
		}else{
			holder = (ViewHolder) v.getTag();
		}
		
		Contact contact = (Contact) getItem(position);
		String strUserId = contact.getEntityId();
		UserInfoManager manager = UserInfoManager.getInstance();
		
		// The tag is set before setChecked, because setChecked can fire onCheckedChanged;
		// otherwise a recycled box would write the new row's state under the previous row's
		// contact.
		holder.checkBox.setTag(contact);
		if(mShowCheckBox){
			
			holder.checkBox.setVisibility(View.VISIBLE);

			Boolean b = mMapContactToChecked.get(contact);
			// A missing entry (null) is treated as unchecked.
			holder.checkBox.setChecked(b==null?false:b);
			
			holder.imageViewArrow.setVisibility(View.GONE);
		}else{
			
			holder.checkBox.setVisibility(View.GONE);
			holder.imageViewArrow.setVisibility(View.VISIBLE);
		}
		
		
		// The local user gets no shield label.
		if(manager.isLocalUserId(strUserId)){
			holder.imageViewAvatar.setImageBitmap(manager.getLocalUserBitmap());
			holder.textViewName.setText(manager.getUserInfoLocal().getNickName());
			holder.textViewShield.setVisibility(View.GONE);
		}else{
			
			holder.imageViewAvatar.setImageBitmap(
					app.requestBitmap(contact.getEntityPic()));
			holder.textViewName.setText(contact.getEntityName());
			// Visibility is set in both branches so a recycled row never keeps the previous
			// member's label.
			if(app.isUserShield(strUserId)){
				holder.textViewShield.setVisibility(View.VISIBLE);
			}else{
				holder.textViewShield.setVisibility(View.GONE);
			}
		}
		return v;
	}
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		super.unregisterDataSetObserver(observer);
		// Detaching an observer also drops every recorded check state, so the next list that
		// attaches starts with all members unchecked.
		mMapContactToChecked.clear();
	}
	
	/**
	 * Inserts at nPos and shifts later items down, then refreshes the list; nPos must lie within
	 * the current list range or the insert fails.
	 */
	public void addItem(int nPos,Contact e){
		
		mListObject.add(nPos, e);
		notifyDataSetChanged();
	}
	
	private static class ViewHolder{
		protected TextView textViewName;
		protected TextView textViewShield;
		protected ImageView imageViewAvatar;
		protected ImageView imageViewArrow;
		protected CheckBox checkBox;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The listener is told before the state is recorded in the map.
		if(mOnCheckListener != null){
			mOnCheckListener.onCheckChanged((Contact)buttonView.getTag(), isChecked);
		}
		mMapContactToChecked.put((Contact)buttonView.getTag(), isChecked);
	}
	
	public void setShowCheckBox(boolean bShow){
		// Refreshes only when the mode really changes, so repeated calls with the same value cost
		// nothing.
		if(mShowCheckBox != bShow){
			mShowCheckBox = bShow;
			notifyDataSetChanged();
		}
	}
	
	public static interface OnCheckListener{
		public void onCheckChanged(Contact contact, boolean bChecked);
	}

	/**
	 * 设置OnCheckListener
	 * @param l
	 */
	public void setOnCheckListener(OnCheckListener l) {
		mOnCheckListener = l;
	}
}
