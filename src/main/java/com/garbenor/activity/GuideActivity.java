/*
 * Shows a full-screen four-page intro whose pages are ImageViews built once by the adapter and
 * added to or removed from the ViewPager as the user swipes. Tapping any page reaches the
 * adapter's click handler, but only a tap on the last page opens MainTabActivity and finishes the
 * guide.
 */
package com.garbenor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends Activity{
	
	private ViewPager mViewPager;
	private GuideAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or requesting the window feature fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.guide);
		mViewPager = (ViewPager) findViewById(R.id.viewPager);
		mAdapter = new GuideAdapter(this);
		mViewPager.setAdapter(mAdapter);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaches the adapter from the pager when the activity goes away.
		mViewPager.setAdapter(null);
		mAdapter = null;
	}
	
	public static void launch(Activity activity){
		Intent intent = new Intent(activity, GuideActivity.class);
		activity.startActivity(intent);
	}
	
	private class GuideAdapter extends PagerAdapter implements View.OnClickListener{
		
		/**
		 * The same four views are reused for the adapter's lifetime; each view is its own page
		 * key, which is why isViewFromObject compares by identity.
		 */
		private List<ImageView> mListImageView = new ArrayList<ImageView>();
		
		public GuideAdapter(Context context){
			// All pages share one background and differ only in the foreground image; each sends
			// clicks to this adapter.
			ImageView imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setBackgroundResource(R.drawable.background_guide);
			imageView.setImageResource(R.drawable.background_guide_1);
			imageView.setOnClickListener(this);
			mListImageView.add(imageView);
			
			imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setBackgroundResource(R.drawable.background_guide);
			imageView.setImageResource(R.drawable.background_guide_2);
			imageView.setOnClickListener(this);
			mListImageView.add(imageView);
			
			imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setBackgroundResource(R.drawable.background_guide);
			imageView.setImageResource(R.drawable.background_guide_3);
			imageView.setOnClickListener(this);
			mListImageView.add(imageView);
			
			imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setBackgroundResource(R.drawable.background_guide);
			imageView.setImageResource(R.drawable.background_guide_4);
			imageView.setOnClickListener(this);
			mListImageView.add(imageView);
		}
		
		@Override
		public int getCount() {
			return mListImageView.size();
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// A position outside the list yields null and nothing is removed.
			ImageView imageView = getImageView(position);
			if(imageView != null){
				container.removeView(imageView);
			}
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = getImageView(position);
			if(imageView != null){
				container.addView(imageView);
			}
			return imageView;
		}
		
		private ImageView getImageView(int position){
			// Bounds check: with four views, position 4 or -1 gives null.
			return position >= 0 && position < mListImageView.size() ? mListImageView.get(position) : null; 
		}

		@Override
		public void onClick(View v) {
			// With four pages only index 3 counts; the guide finishes so Back does not return to
			// it.
			if(mViewPager.getCurrentItem() == getCount() - 1){
				MainTabActivity.launch(GuideActivity.this);
				finish();
			}
		}
	}
}
