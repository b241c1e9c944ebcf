/*
 * Parses one string resource into two parallel lists, province names and their city arrays at the
 * same index. The inner RegionAdapter draws the expandable list from both lists, and the click
 * handlers read them to build the answer. Every pick ends in returnRegion, which sets the result
 * and finishes, so a caller started through launchForResult gets at most one region string per
 * visit.
 */
package com.garbenor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.garbenor.app.utils.ChatUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Province → city list. Choosing a city, or a province without cities, returns RESULT_OK with
 * the region ("省 市", or the province alone) in the extra "region".
 */
public class ChooseRegionActivity extends BaseActivity implements ExpandableListView.OnGroupClickListener,
																	ExpandableListView.OnChildClickListener{
	
	public static final String EXTRA_REGION = "region";
	
	/**
	 * Parallel to mListCity: index i in both lists describes the same province, so the two must
	 * always be appended together, as the parsing loop does.
	 */
	private List<String> mListProvince = new ArrayList<String>();
	private List<String[]> mListCity = new ArrayList<String[]>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_region);
		
		ChatUtils.addCommonTitleText(mRelativeLayoutTitle, R.string.choose_region);
		
		// 省份之间以";"分隔，每个省份为"省名:城市,城市,..."，没有":"的省份没有城市
		for(String strProvince : getString(R.string.region_info).split(";")){
			// Example: "A:x,y" gives province "A" with cities {"x","y"}, while "B" has no colon
			// and gives province "B" with no cities.
			int nIndex = strProvince.indexOf(':');
			if(nIndex < 0){
				mListProvince.add(strProvince);
				// An empty array rather than null lets getChildrenCount return 0 and lets
				// onGroupClick pick the province itself without null checks.
				mListCity.add(new String[0]);
			}else{
				mListProvince.add(strProvince.substring(0, nIndex));
				mListCity.add(strProvince.substring(nIndex + 1).split(","));
			}
		}
		
		ExpandableListView listView = (ExpandableListView)findViewById(R.id.expandableListView);
		listView.setAdapter(new RegionAdapter());
		listView.setOnGroupClickListener(this);
		listView.setOnChildClickListener(this);
	}
	
	public static void launchForResult(Activity activity,int nRequestCode){
		Intent intent = new Intent(activity, ChooseRegionActivity.class);
		activity.startActivityForResult(intent, nRequestCode);
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		// Returning true consumes the click, so a province without cities is returned at once
		// instead of expanding to an empty group.
		if(mListCity.get(groupPosition).length == 0){
			returnRegion(mListProvince.get(groupPosition));
			return true;
		}
		// A province with cities expands or collapses.
		return false;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// Example: province "A" and city "x" are returned as "A x", with one space between them.
		returnRegion(mListProvince.get(groupPosition) + " " + mListCity.get(groupPosition)[childPosition]);
		return true;
	}
	
	/**
	 * This is the only path that sets a result. Leaving with back keeps the default
	 * RESULT_CANCELED and no region extra.
	 */
	private void returnRegion(String strRegion){
		Intent intent = new Intent();
		intent.putExtra(EXTRA_REGION, strRegion);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	private class RegionAdapter extends BaseExpandableListAdapter{

		@Override
		public int getGroupCount() {
			return mListProvince.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return mListCity.get(groupPosition).length;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return mListProvince.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return mListCity.get(groupPosition)[childPosition];
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Positions serve as ids. They stay stable because both lists are filled once in
			// onCreate and never change afterwards.
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// Recycled rows are reused as they are; only their text is replaced.
			if(convertView == null){
				convertView = getLayoutInflater().inflate(R.layout.textview_region, null);
			}
			((TextView)convertView).setText(mListProvince.get(groupPosition));
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = getLayoutInflater().inflate(R.layout.textview_region, null);
				// Cities are indented below their province.
				convertView.setPadding(convertView.getPaddingLeft() + ChatUtils.dipToPixel(20), convertView.getPaddingTop(),
						convertView.getPaddingRight(), convertView.getPaddingBottom());
			}
			((TextView)convertView).setText(mListCity.get(groupPosition)[childPosition]);
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Must stay true, or the list would not report city clicks to onChildClick.
			return true;
		}
	}
}
