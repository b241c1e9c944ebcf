/*
 * Shows a list of ExpandInfo name/value rows, each drawn with a grouped background chosen by its
 * position. When the value is empty the row can show a grey prompt instead, and it can show an
 * arrow. Items live in SetBaseAdapter's list, which getAllExpandInfo returns directly.
 */
package com.garbenor.adapter;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenor.activity.R;
import com.garbenor.app.ChatApplication;

import java.util.List;

public class UserInfoExpandAdapter extends SetBaseAdapter<UserInfoExpandAdapter.ExpandInfo>{

	/**
	 * Row model: mId is fixed at construction, and the other fields are public and set by callers
	 * before the adapter binds them.
	 */
	public static class ExpandInfo{
		private final int 	mId;
		public String	  	mExpandName;
		public String		mExpandValue;
		public String		mPrompt;
		public boolean		mShowArrow;
		
		public ExpandInfo(int id){
			super();
			mId = id;
		}
		
		public ExpandInfo(int id,String strExpandName,String strExpandValue) {
			super();
			mId = id;
			mExpandName = strExpandName;
			mExpandValue = strExpandValue;
		}

		public int getId() {
			return mId;
		}
	}
	
	public static final int COLOR_NORMAL = 0xff000000;
	public static final int COLOR_PROMPT = 0xff707070;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            convertView = ChatApplication.getInstance().getLayoutInflater().inflate(R.layout.userinfo_expand_item, null);
            ViewHolder holder = new ViewHolder();
            holder.textViewName = (TextView)convertView.findViewById(R.id.textViewName);
            holder.textViewValue = (TextView)convertView.findViewById(R.id.textViewValue);
            holder.viewBackground = convertView.findViewById(R.id.viewBackground);
            holder.viewItemDivider = convertView.findViewById(R.id.viewItemDivider);
            
            convertView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder)convertView.getTag();
        //处理背景与分割线
        if(position == getCount() - 1){
        	holder.viewItemDivider.setVisibility(View.GONE);
        	if(position == 0){
        		holder.viewBackground.setBackgroundResource(R.drawable.background_expandinfo_one_normal);
        	}else{
        		holder.viewBackground.setBackgroundResource(R.drawable.background_expandinfo_bottom_normal);
        	}
        }else{
        	holder.viewItemDivider.setVisibility(View.VISIBLE);
        	if(position == 0){
        		holder.viewBackground.setBackgroundResource(R.drawable.background_expandinfo_top_normal);
        	}else{
        		holder.viewBackground.setBackgroundResource(R.drawable.background_expandinfo_center_normal);
        	}
        }
        
        ExpandInfo expandInfo = (ExpandInfo)getItem(position);
        holder.textViewName.setText(expandInfo.mExpandName);
        
        String strExpandValue = expandInfo.mExpandValue;
        TextView textViewValue = holder.textViewValue;
        // A null or empty value shows mPrompt in COLOR_PROMPT; with no prompt the text is cleared.
        if(TextUtils.isEmpty(strExpandValue)){
        	if(expandInfo.mPrompt != null){
        		textViewValue.setTextColor(COLOR_PROMPT);
        		textViewValue.setText(expandInfo.mPrompt);
        	}else{
            	textViewValue.setText(null);
        	}
        }else{
        	// The colour is set on every bind, because a recycled row may still carry the prompt
        	// colour.
        	textViewValue.setTextColor(COLOR_NORMAL);
        	textViewValue.setText(expandInfo.mExpandValue);
        }
        // The arrow view is looked up on each call rather than cached in the holder.
        convertView.findViewById(R.id.imageViewArrow).setVisibility(expandInfo.mShowArrow ? View.VISIBLE : View.GONE);
        return convertView;
    }
    
    private static class ViewHolder{
        TextView textViewName;
        TextView textViewValue;
        View	 viewBackground;
        View	 viewItemDivider;
    }
    
    /**
     * Returns the mListObject field itself, so changes made through it by the caller show up in
     * the adapter.
     */
    public List<ExpandInfo> getAllExpandInfo(){
    	return mListObject;
    }
}
