/*
 * Pull-to-refresh list of TV programs for one entity, grouped into sections. Each refresh asks
 * TVProgramManager for the type-and-column program set of mEntityId; the type-and-column observer
 * then ends the refresh and shows a load-failure prompt, an empty prompt, or sectioned adapters
 * built by TVProgramAssortHelper. A chat-room observer toggles member counts on the current
 * program adapters, and tapping a program opens its chat room list. Both observers are registered
 * in onCreate and removed in onDestroy, where program adapters are cleaned.
 */
package com.garbenor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garbenor.adapter.PromptNoEventAdapter;
import com.garbenor.adapter.SectionDividerAdapter;
import com.garbenor.adapter.TVProgramAdapter;
import com.garbenor.api.TVProgram;
import com.garbenor.app.TVProgramManager;
import com.garbenor.app.utils.ChatUtils;
import com.garbenor.app.utils.PromptRoomHelper;
import com.garbenor.app.utils.TVProgramAssortHelper;

import java.util.List;

public class TVProgramSetActivity extends PullToRefreshActivity {
	
	private static final String 	EXTRA_TITLE = "title";
	private static final String 	EXTRA_ENTITYID = "entityid";
	
	private SectionDividerAdapter	mDividerAdapter;
	
	private PromptNoEventAdapter	mPromptNoEventAdapter;
	
	private List<TVProgramAdapter>	mListTVProgramAdapter;
	
	/**
	 * Taken from the launch extra and used as the key of every program request.
	 */
	private String					mEntityId;
	
	private TVProgramManager		mTVProgramManager;
	private InternalTypeAndColumnTVProgramObserver	mTypeAndColumnTVProgramObserver;
	
	private InternalChatRoomObserver				mChatRoomObserver;
	
	/**
	 * Its lifecycle is forwarded from onCreate, onResume and onDestroy.
	 */
	private PromptRoomHelper		mPromptRoomHelper = new PromptRoomHelper();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tvprogramset);
		
		Intent intent = getIntent();
		String strTitle = intent.getStringExtra(EXTRA_TITLE);
		mEntityId = intent.getStringExtra(EXTRA_ENTITYID);
		ChatUtils.addCommonTitleText(mRelativeLayoutTitle, strTitle);
		
		mTVProgramManager = TVProgramManager.getInstance();
		
		mDividerAdapter = new SectionDividerAdapter();
		
		mPromptNoEventAdapter = new PromptNoEventAdapter();
		mPromptNoEventAdapter.setPromptInfo(getString(R.string.no_followup_event));
		
		// The divider adapter is the list's adapter until the first program result replaces it.
		mListView.setAdapter(mDividerAdapter);
		
		mTypeAndColumnTVProgramObserver = new InternalTypeAndColumnTVProgramObserver();
		mTVProgramManager.addTypeAndColumnTVProgramObserver(mTypeAndColumnTVProgramObserver);
		
		mChatRoomObserver = new InternalChatRoomObserver();
		mTVProgramManager.addTVProgramChatRoomObserver(mChatRoomObserver);
		
		mPromptRoomHelper.onCreate(this);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		mPromptRoomHelper.onDestroy();
		
		mTVProgramManager.removeTypeAndColumnTVProgramObserver(mTypeAndColumnTVProgramObserver);
		mTypeAndColumnTVProgramObserver = null;
		mTVProgramManager.removeTVProgramChatRoomObserver(mChatRoomObserver);
		mChatRoomObserver = null;
		// Program adapters exist only after a successful, non-empty result, so the list may still
		// be null here.
		if(mListTVProgramAdapter != null){
			for(TVProgramAdapter adapter : mListTVProgramAdapter){
				adapter.clean();
			}
		}
		mListView.setAdapter(null);
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		mPromptRoomHelper.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	public static void launch(Activity activity,String strTitle,String strEntityId){
		Intent intent = new Intent(activity,TVProgramSetActivity.class);
		intent.putExtra(EXTRA_TITLE, strTitle);
		intent.putExtra(EXTRA_ENTITYID, strEntityId);
		activity.startActivity(intent);
	}

	@Override
	protected void onRefreshStart() {
		super.onRefreshStart();
		// The request result arrives asynchronously in InternalTypeAndColumnTVProgramObserver,
		// which also ends the refresh.
		mTVProgramManager.requestTVProgram(TVProgramManager.TVPROGRAMSET_TYPE_TVTYPEANDCOLUMN, mEntityId);
	}
	@Override
	protected void onListViewItemClick(View view, int position, long id) {
		Object object = mListView.getItemAtPosition(position);
		// Only program rows open a chat room list; dividers and prompt rows are ignored.
		if(object != null && object instanceof TVProgram){
			TVProgram tvProgram = (TVProgram)object;
			ChatRoomListActivity.launch(this, tvProgram);
		}
	}
	
	private class InternalTypeAndColumnTVProgramObserver implements TVProgramManager.TypeAndColumnTVProgramObserver{

		@Override
		public void onTypeAndColumnTVProgramChanged(String strUniqueId,
				List<TVProgram> listTVProgram, boolean bDownloadSuccess) {
			// The old display is torn down first: refresh ended, adapter detached, sections
			// cleared and previous program adapters cleaned, before a new adapter is chosen.
			mListView.endRefresh();
			mListView.setAdapter(null);
			mSectionAdapter.clear();
			if(mListTVProgramAdapter != null){
				for(TVProgramAdapter adapter : mListTVProgramAdapter){
					adapter.clean();
				}
			}
			// Failure is checked before the list is read, then an empty list shows the no-event
			// prompt.
			if(!bDownloadSuccess){
				mListView.setAdapter(mPromptLoadFailAdapter);
			}else if(listTVProgram.size() <= 0){
				mListView.setAdapter(mPromptNoEventAdapter);
			}else{
				mListTVProgramAdapter = TVProgramAssortHelper.assort(mSectionAdapter, mDividerAdapter, listTVProgram);
				// If sorting produced no sections, the list is left with no adapter.
				if(mSectionAdapter.getSectionCount() > 0){
					mListView.setAdapter(mSectionAdapter);
				}
			}
		}
		
	}

	private class InternalChatRoomObserver implements TVProgramManager.TVProgramChatRoomObserver{

		@Override
		public void onChatRoomChanged(List<TVProgram> listTVProgram,
				boolean bSuccess) {
			// Before the first non-empty result there are no adapters to update; afterwards rows
			// are redrawn in place with invalidateViews.
			if(mListTVProgramAdapter != null){
				for(TVProgramAdapter adapter : mListTVProgramAdapter){
					adapter.setShowMemberCount(bSuccess);
				}
				mListView.invalidateViews();
			}
		}
		
	}
}
