/*
 * Binds contacts, both groups and single users, to rows with an avatar, name, extra name text and
 * a shield label. Row views are reused through a ViewHolder in the row's tag, and the avatar
 * carries its contact as a tag so a tap reaches the OnClickListener given to the constructor with
 * that contact.
 */
package com.garbenor.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.activity.R;
import com.garbenor.app.ChatApplication;
import com.garbenor.app.contact.Contact;

public class ContactAdapter extends SetBaseAdapter<Contact> implements View.OnClickListener{

	public interface OnClickListener{
		void onAvatarClicked(Contact contact);
	}
	
	private ChatApplication mApplication = ChatApplication.getInstance();
	
	private OnClickListener mOnClickListener;
	
	public ContactAdapter(OnClickListener onclickListener){
		mOnClickListener=onclickListener;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v=convertView;
		ImageView imageViewAvatar = null;
		TextView textViewName = null,textViewNameEx = null;
		TextView textViewShiled = null;
		View viewItemDivider = null;
		View viewBackground = null;
		
		if(v==null){
			v = mApplication.getLayoutInflater().inflate(R.layout.contact_item, null);
			
			viewBackground = v.findViewById(R.id.viewBackground);
			viewItemDivider = v.findViewById(R.id.viewItemDivider);
			imageViewAvatar = (ImageView)v.findViewById(R.id.imageViewPic);
			// Added once at inflation; the tag set at each bind decides which contact a tap
			// reports.
			imageViewAvatar.setOnClickListener(this);
			textViewName = (TextView)v.findViewById(R.id.textViewName);
			textViewNameEx = (TextView)v.findViewById(R.id.textViewNameEx);
			textViewShiled = (TextView)v.findViewById(R.id.textViewShield);
			
			v.setTag(new ViewHolder(imageViewAvatar,textViewName,textViewNameEx,textViewShiled,viewBackground,viewItemDivider));
		}else{
			ViewHolder viewHolder=(ViewHolder)v.getTag();
			
			imageViewAvatar = viewHolder.imageViewAvatar;
			textViewName = viewHolder.textViewName;
			textViewNameEx = viewHolder.textViewNameEx;
			textViewShiled=viewHolder.textViewShiled;
			
			viewBackground = viewHolder.viewBackground;
			viewItemDivider = viewHolder.viewItemDivider;
		}
		
		// Only the last row drops its divider and takes the bottom background; all others, the
		// first included, take the center one.
		if(position==getCount()-1){
			viewItemDivider.setVisibility(View.GONE);
			viewBackground.setBackgroundResource(R.drawable.selector_item_bottom);
		}else{
			viewItemDivider.setVisibility(View.VISIBLE);
			viewBackground.setBackgroundResource(R.drawable.selector_item_center);
		}
		
		Contact contact=(Contact)getItem(position);
		imageViewAvatar.setTag(contact);
		
		// Groups show the fixed group image, hide the shield label and put the member count in
		// parentheses, so 5 members give " (5人)"; users load a bitmap by entity pic and clear the
		// extra text.
		if(contact.isGroup()){
			imageViewAvatar.setImageResource(R.drawable.image_group);
			
			textViewShiled.setVisibility(View.GONE);
			textViewName.setText(" "+contact.getEntityName());
			textViewNameEx.setText(" ("+contact.getMemberCount()+"人)");
		}else{
			imageViewAvatar.setImageBitmap(mApplication.requestBitmap(contact.getEntityPic()));
				
			// The shield label shows only for users the application reports as shielded by entity
			// id, and is set both ways so recycled rows are reset.
			if(mApplication.isUserShield(contact.getEntityId())){
				textViewShiled.setVisibility(View.VISIBLE);
			}else{
				textViewShiled.setVisibility(View.GONE);
			}
			
			textViewName.setText(" "+contact.getEntityName());
			textViewNameEx.setText(null);
		}
		
		return v;
	}

	public void onClick(View v) {
		if(mOnClickListener!=null){
			// Taps are ignored while no listener is set.
			mOnClickListener.onAvatarClicked((Contact)v.getTag());
		}
	}
	
	private static class ViewHolder{
		ImageView imageViewAvatar;
		TextView textViewName,textViewNameEx;
		TextView textViewShiled;
		View viewBackground;
		View viewItemDivider;
		
		public ViewHolder(ImageView imageViewAvatar, TextView textViewName,
				TextView textViewNameEx,TextView textViewShiled, View viewBackground, View viewItemDivider) {
			this.imageViewAvatar = imageViewAvatar;
			this.textViewName = textViewName;
			this.textViewNameEx = textViewNameEx;
			this.textViewShiled=textViewShiled;
			this.viewBackground = viewBackground;
			this.viewItemDivider = viewItemDivider;
		}
	}

}
