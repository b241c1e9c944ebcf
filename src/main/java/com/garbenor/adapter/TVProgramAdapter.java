/*
 * Renders TV program rows with a type image loaded by URL through the parent's async loader, the
 * station, the name, a time line and an optional member count. Four flags choose the look: the
 * deep background gives every row one background, hides the arrow and allows wrapped text, while
 * the normal look picks a position-based background with an optional rounded top. The setters
 * trigger no refresh; the flags take effect on the next getView. The deep-background flag is also
 * read when views are created, so set it before the list first draws.
 */
package com.garbenor.adapter;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.activity.R;
import com.garbenor.api.TVProgram;
import com.garbenor.app.ChatApplication;
import com.garbenor.app.utils.ChatUtils;

public class TVProgramAdapter extends AsyncImageAdapter<TVProgram>{
	
	private static class ViewHolder{
		protected TextView textViewName;
		protected TextView textViewPlayedTime;		//已播时间
		protected TextView textViewTalkingPeopleNumber;		//关注的人数
		protected TextView textViewTVStation;
		protected ImageView imageViewType;
		protected ImageView imageViewArrow;
		protected View viewItemDivider;
		protected View viewBackground;
	}

	/**
	 * When false, the first row uses the plain center or bottom background instead of a rounded
	 * top.
	 */
	private boolean mUseTopRoundCorner = false;
	private boolean mUseDeepBackground = false;
	/**
	 * Shows the program time instead of the played time in the normal look.
	 */
	private boolean mJustShowTime = false;
	private boolean mShowMemberCount = false;		//显示对讲人数
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		
		if(convertView == null){
			
			ChatApplication app = ChatApplication.getInstance();
			convertView = app.getLayoutInflater().inflate(R.layout.home_item, null);
			holder = new ViewHolder();
			
			holder.imageViewType = (ImageView) convertView.findViewById(R.id.imageViewType);
			holder.textViewName = (TextView) convertView.findViewById(R.id.textViewProgramName);
			
			holder.textViewPlayedTime = (TextView) convertView.findViewById(R.id.textViewPlayedTime);
			holder.textViewTalkingPeopleNumber = (TextView) convertView.findViewById(R.id.textViewTalkingPeopleNumber);
			holder.textViewTVStation = (TextView) convertView.findViewById(R.id.textViewTVStation);
			holder.imageViewArrow = (ImageView) convertView.findViewById(R.id.imageViewArrow);
			holder.viewItemDivider = convertView.findViewById(R.id.viewItemDivider);
			holder.viewBackground = convertView.findViewById(R.id.viewBackground);
			
			// Arrow and line settings are applied only at inflation, so recycled views keep
			// whatever mode they were created in.
			if(mUseDeepBackground){
				holder.imageViewArrow.setVisibility(View.GONE);
				holder.textViewName.setSingleLine(false);
				holder.textViewTVStation.setSingleLine(false);
			}else{
				holder.imageViewArrow.setVisibility(View.VISIBLE);
				holder.textViewName.setSingleLine();
				holder.textViewTVStation.setSingleLine();
				holder.textViewTVStation.setEllipsize(TextUtils.TruncateAt.END);
			}
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The divider visibility is left untouched in this mode.
		if(mUseDeepBackground){
			//如果使用深色背景，不管有多少个项目，都是同一个背景
			holder.viewBackground.setBackgroundResource(R.drawable.background_deep_item_top);
		}else{
			// Trace: a sole row gets selector_item_one with the rounded top and
			// selector_item_bottom without it; in longer lists the first row gets top or center,
			// middle rows center, the last row bottom.
			if(position == getCount() - 1){
				holder.viewItemDivider.setVisibility(View.GONE);
				if(position == 0){
					if(mUseTopRoundCorner){
						holder.viewBackground.setBackgroundResource(R.drawable.selector_item_one);
					}else{
						holder.viewBackground.setBackgroundResource(R.drawable.selector_item_bottom);
					}
				}else{
					holder.viewBackground.setBackgroundResource(R.drawable.selector_item_bottom);
				}
			}else{
				holder.viewItemDivider.setVisibility(View.VISIBLE);
				if(position == 0){
					if(mUseTopRoundCorner){
						holder.viewBackground.setBackgroundResource(R.drawable.selector_item_top);
					}else{
						holder.viewBackground.setBackgroundResource(R.drawable.selector_item_center);
					}
				}else{
					holder.viewBackground.setBackgroundResource(R.drawable.selector_item_center);
				}
			}
		}
		
		TVProgram program = (TVProgram) getItem(position);
		
		String strUrl = program.getImgUrl();
		// When the async call returns false the image is cleared, so a recycled row does not keep
		// the previous program's picture.
		if(!asyncSetImageBitmap(holder.imageViewType, strUrl)){
			
			holder.imageViewType.setImageBitmap(null);
		}
		holder.textViewTVStation.setText(program.getTVStation());
		holder.textViewName.setText(program.getName());
		
		if(mUseDeepBackground){
			// For a play state of 1 the line is the trimmed played time, the trimmed program time
			// in parentheses, then three spaces, e.g. "10 min" and " 20:00 " give "10 min(20:00)
			// ".
			if(program.getPlayState() == 1){
				
				// An empty played time blanks the whole line, even when a program time exists.
				if(TextUtils.isEmpty(program.getPlayedTimeShow())){
					holder.textViewPlayedTime.setText(null);
				}else{
					holder.textViewPlayedTime.setText(new StringBuilder(program.getPlayedTimeShow().trim())
						.append("(").append(program.getTimeShow().trim()).append(")").append("   ").toString());
				}
			}else{
				holder.textViewPlayedTime.setText(program.getPlayedTimeShow());
			}
		}else if(mJustShowTime){
			// The two strings are joined with no separator.
			holder.textViewPlayedTime.setText(program.getTimeShow()
				+ program.getMessageCountShow());
		}else{
			holder.textViewPlayedTime.setText(program.getPlayedTimeShow()
				+ program.getMessageCountShow());
		}
		
		if(mShowMemberCount){
			holder.textViewTalkingPeopleNumber.setText(ChatUtils.getMemberCountShow(program.getMemberCount()));
		}else{
			// Cleared so a recycled row drops the previous program's count.
			holder.textViewTalkingPeopleNumber.setText(null);
		}
		return convertView;
	}
	
	/**
	 * 设置是否使用列表顶端的圆角背景
	 * @param bUse
	 */
	public void setUseTopRoundCorner(boolean bUse){
		mUseTopRoundCorner = bUse;
	}
	
	/**
	 * 设置是否使用深色背景
	 * @param bUse
	 */
	public void setUseDeepBackground(boolean bUse){
		mUseDeepBackground = bUse;
	}
	
	/**
	 * 设置是否显示节目时间而非已播时间
	 * @param bShow
	 */
	public void setJustShowTime(boolean bShow){
		mJustShowTime = bShow;
	}
	
	/**
	 * 设置是否显示对讲人数
	 * @param bShow
	 */
	public void setShowMemberCount(boolean bShow){
		mShowMemberCount = bShow;
	}
}
