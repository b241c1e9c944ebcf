/*
 * Binds bulletin contents to the bulletin_item layout, showing each body text with an arrow whose
 * visibility follows the content type.
 */
package com.garbenor.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.activity.R;
import com.garbenor.api.Bulletin;
import com.garbenor.app.ChatApplication;

public class BulletinContentAdapter extends SetBaseAdapter<Bulletin.BulletinContent>{

	private static class ViewHolder {
		TextView textViewContent;
		ImageView imageViewArrow;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A new row is inflated only when no recycled view is given; its child views are looked up
		// once and kept in the tag.
		if (convertView == null) {
			final ChatApplication application = ChatApplication.getInstance();
			convertView = application.getLayoutInflater().inflate(R.layout.bulletin_item, null);
			viewHolder = new ViewHolder();
			viewHolder.textViewContent = (TextView)convertView.findViewById(R.id.textViewBulletin);
			viewHolder.imageViewArrow = (ImageView)convertView.findViewById(R.id.imageViewArrow);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		final Bulletin.BulletinContent bulletinInfo = (Bulletin.BulletinContent)getItem(position);
		
		viewHolder.textViewContent.setText(bulletinInfo.getBody());
		// Type 0 hides the arrow and any other type shows it; both branches are needed because
		// recycled rows keep the last visibility they were given.
		if(bulletinInfo.getType() == 0){
			viewHolder.imageViewArrow.setVisibility(View.GONE);
		}else{
			viewHolder.imageViewArrow.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

}
