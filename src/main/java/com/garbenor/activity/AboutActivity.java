/*
 * Builds the about screen by putting the shared title bar caption in place and filling a text view
 * with the app's version name, which ChatUtils reads from the package and formats for display.
 */
package com.garbenor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.garbenor.app.utils.ChatUtils;

/**
 * Shows the app and its version.
 */
public class AboutActivity extends BaseActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		
		ChatUtils.addCommonTitleText(mRelativeLayoutTitle, R.string.about);
		
		TextView textViewVersion = (TextView)findViewById(R.id.textViewVersion);
		textViewVersion.setText(ChatUtils.getVersionShow(ChatUtils.getVersionName(this)));
	}
	
	/**
	 * Starts the screen from the given activity. No extras are needed, since onCreate reads
	 * everything it shows.
	 */
	public static void launch(Activity activity){
		Intent intent = new Intent(activity, AboutActivity.class);
		activity.startActivity(intent);
	}
}
