/*
 * Splash screen that scales its layout from 70% to full size around its center over 500 ms. After
 * 2 s it opens the guide on the first run or the main tabs on later runs, then finishes.
 */
package com.garbenor.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.garbenor.app.ChatApplication;

public class StartActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start);
		
		ScaleAnimation scaleAnim = new ScaleAnimation(0.7f, 1, 0.7f, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);  
		scaleAnim.setDuration(500);  
		View view = findViewById(R.id.linearLayout);
		view.startAnimation(scaleAnim);
		
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// The "showguide" flag in the "chat" preferences defaults to true and is written
				// false the first time the guide is launched, so later starts go to the main tabs.
				final SharedPreferences sp = getSharedPreferences("chat", MODE_PRIVATE);
				boolean bShowGuide = sp.getBoolean("showguide", true);
				if(bShowGuide){
					GuideActivity.launch(StartActivity.this);
					sp.edit().putBoolean("showguide", false).commit();
				}else{
					// The application instance is fetched before opening the main tabs; the
					// returned value is not used.
					ChatApplication.getInstance();
					MainTabActivity.launch(StartActivity.this);
				}
				StartActivity.this.finish();
			}
		}, 2000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Empty override swallows Back so the splash cannot be dismissed early; the delayed runnable
	 * still finishes it.
	 */
	@Override
	public void onBackPressed() {
	}
}
