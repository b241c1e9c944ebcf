/*
 * Binds event notices to rows that show each notice's getShow text, colored and marked when the
 * notice is for today. Row views are reused through a ViewHolder in the row's tag.
 */
package com.garbenor.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenor.activity.R;
import com.garbenor.api.EventNotice;
import com.garbenor.app.ChatApplication;

public class EventNoticeAdapter extends SetBaseAdapter<EventNotice> {

	/**
	 * Opaque ARGB text colors, the first for other days and the second for today.
	 */
	private static final int sDefaultColor=0xffffffff,sTodayColor=0xfffffe8c;
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v=convertView;
		TextView textViewTime = null;
		View viewItemDivider = null;
		View viewBackground = null;
		View viewToday=null;
		
		ChatApplication application = ChatApplication.getInstance();
		
		if(v==null){
			v= application.getLayoutInflater().inflate(R.layout.eventnotice_item, null);
			
			textViewTime = (TextView) v.findViewById(R.id.textViewTime);
			viewBackground = v.findViewById(R.id.viewBackground);
			viewItemDivider = v.findViewById(R.id.viewItemDivider);
			viewToday=v.findViewById(R.id.imageViewToday);
			
			v.setTag(new ViewHolder(textViewTime,viewBackground,viewItemDivider,viewToday));
		}else{
			ViewHolder viewHolder = (ViewHolder) v.getTag();
			
			textViewTime = viewHolder.textViewTime;
			viewBackground = viewHolder.viewBackground;
			viewItemDivider = viewHolder.viewItemDivider;
			viewToday=viewHolder.viewToday;
		}
		
		// A lone row takes the one-row background; otherwise the first takes top, the last bottom
		// and the rest center, and only the last hides its divider, so two rows give top then
		// bottom.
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
		
		EventNotice eventNotice = (EventNotice) getItem(position);
		
		// Color and marker are both set either way, so a recycled row from a today notice is fully
		// reset.
		if(eventNotice.isToday()){
			textViewTime.setTextColor(sTodayColor);
			viewToday.setVisibility(View.VISIBLE);
		}else{
			textViewTime.setTextColor(sDefaultColor);
			viewToday.setVisibility(View.GONE);
		}
		
		textViewTime.setText(eventNotice.getShow());
		
		return v;
	}

	/**
	 * Child views of one row, found once at inflation.
	 */
	private static class ViewHolder{
		TextView textViewTime;
		View viewBackground;
		View viewItemDivider;
		View viewToday;
		
		public ViewHolder(TextView textViewTime, View viewBackground,
				View viewItemDivider,View viewToday) {
			this.textViewTime = textViewTime;
			this.viewBackground = viewBackground;
			this.viewItemDivider = viewItemDivider;
			this.viewToday=viewToday;
		}
	}

}
