/*
 * Renders UserInfo rows with an avatar, a nickname and a shield label that shows when the app
 * reports the user as shielded, reusing views through a ViewHolder.
 */
package com.garbenor.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.activity.R;
import com.garbenor.api.UserInfo;
import com.garbenor.app.ChatApplication;

public class SimpleUserInfoAdapter extends SetBaseAdapter<UserInfo>{
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View v = convertView;
		ViewHolder holder;
		ChatApplication app = ChatApplication.getInstance();
		
		if( v == null ){
			
			// Inflated only when no recycled view is offered; the holder rides on the view's tag
			// for reuse.
			v = app.getLayoutInflater().inflate(R.layout.simple_userinfo_item, null);
			holder = new ViewHolder();
			holder.imageViewAvatar = (ImageView) v.findViewById(R.id.imageViewPic);
			holder.textViewName = (TextView) v.findViewById(R.id.textViewName);
			holder.textViewShield = (TextView) v.findViewById(R.id.textViewShield);
			
			v.setTag(holder);
		}else{
			holder = (ViewHolder) v.getTag();
		}
		
		UserInfo userInfo = (UserInfo) getItem(position);
		// The avatar is whatever requestBitmap returns for the user's avatar value at bind time.
		holder.imageViewAvatar.setImageBitmap(
				app.requestBitmap(userInfo.getAvatar()));
		holder.textViewName.setText(userInfo.getNickName());
		// Both branches set visibility so a recycled row never keeps the previous user's label.
		if(app.isUserShield(userInfo.getId())){
			holder.textViewShield.setVisibility(View.VISIBLE);
		}else{
			holder.textViewShield.setVisibility(View.GONE);
		}
		
		return v;
	}

	private static class ViewHolder{
		protected TextView textViewName;
		protected TextView textViewShield;
		protected ImageView imageViewAvatar;
	}
}
