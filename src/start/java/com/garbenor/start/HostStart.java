/*
 * Drives the app's launch without a device. start builds the launcher activity, advances time with
 * run, follows each started screen with next, steps through the guide when one appears, and fills
 * in tab hosting with openTabs. It then prints the visible texts and renders the decor view into a
 * 480x800 bitmap. Each step depends on the one before, because next reads the intent the previous
 * activity fired and run gives posted tasks and background threads time to finish.
 */
package com.garbenor.start;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.garbenor.activity.R;
import com.garbenor.activity.StartActivity;

/**
 * The app's start in its host: Robolectric stands in for the device. It launches the launcher,
 * StartActivity, through the real manifest and resources, lets the splash hand on (to the guide on a
 * first start, whose last page opens the main screen), then prints the main screen's visible texts and
 * leaves a picture of it in target/start.png. Run it with: mvn -Pstart test
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostStart {

	@Test
	public void start() throws Exception {
		Activity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		// Gives the splash's delayed hand-off time to fire; without it, next would find no started
		// intent.
		run(2500);
		activity = next(activity);
		ViewPager viewPager = (ViewPager) activity.findViewById(R.id.viewPager);
		// A null pager means the screen reached after the splash has no guide.
		if( viewPager != null ) {
			System.out.println("guide: " + viewPager.getAdapter().getCount() + " pages");
			// Jumps to the last page without animation and clicks the pager's first child view.
			// next then follows whatever screen that click started.
			viewPager.setCurrentItem(viewPager.getAdapter().getCount() - 1, false);
			viewPager.getChildAt(0).performClick();
			activity = next(activity);
		}
		// Time for the main screen's posted tasks and background threads to settle.
		run(8000);
		System.out.println("screen: " + activity.getClass().getSimpleName());
		if( activity instanceof TabActivity ) {
			openTabs((TabActivity) activity);
			run(8000);
		}
		View decorView = activity.getWindow().getDecorView();
		printTexts(decorView);
		// Measured and laid out by hand at 480x800 because no real window sizes the decor view;
		// the bitmap matches that size.
		decorView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decorView.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decorView.draw(new Canvas(bitmap));
		File file = new File("target/start.png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("picture: " + file.getAbsolutePath());
	}

	// Opens the screen that activity started, as the host does.
	private static Activity next(Activity activity) throws ClassNotFoundException {
		// getNextStartedActivity takes the intent off Robolectric's queue, so each call follows
		// the next screen in turn. A null intent here fails when its component is read.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return Robolectric.buildActivity(activityClass(intent), intent).setup().get();
	}

	private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
		// Only explicit intents work, because the class name is taken from the intent's component.
		return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
	}

	// Robolectric's TabHost keeps the tabs in a list and starts no tab screen: this does the device's
	// part, showing each tab's indicator and opening the current tab's activity in the tab content.
	private static void openTabs(TabActivity activity) throws ClassNotFoundException {
		ShadowTabHost shadowTabHost = shadowOf(activity.getTabHost());
		// tabSpecs is a private field of the shadow, read by reflection.
		List<TabHost.TabSpec> listTabSpec = ReflectionHelpers.getField(shadowTabHost, "tabSpecs");
		TabWidget tabs = (TabWidget) activity.findViewById(android.R.id.tabs);
		for( TabHost.TabSpec tabSpec : listTabSpec ) {
			View indicator = shadowOf(tabSpec).getIndicatorAsView();
			((ViewGroup) indicator.getParent()).removeView(indicator);
			tabs.addView(indicator, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
		}
		tabs.setCurrentTab(activity.getTabHost().getCurrentTab());
		// Only the current tab's activity is built; the other tabs show their indicators but no
		// content.
		Intent intent = shadowOf(shadowTabHost.getCurrentTabSpec()).getContentAsIntent();
		// Not made visible on a window of its own: its window's view goes into the tab content.
		Activity tabActivity = Robolectric.buildActivity(activityClass(intent), intent).create().start().postCreate(null).resume().get();
		((ViewGroup) activity.findViewById(android.R.id.tabcontent)).addView(tabActivity.getWindow().getDecorView());
	}

	// Lets the main looper and the app's background threads run for about nMillis.
	private static void run(long nMillis) throws InterruptedException {
		// For example, run(2500) makes 25 steps. Each step advances the main looper's clock 100 ms
		// and sleeps 100 ms of real time for the other threads, so the call lasts about 2.5 s.
		for( long n = 0; n < nMillis; n += 100 ) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			Thread.sleep(100);
		}
	}

	private static void printTexts(View view) {
		// isShown is false when the view or any ancestor is hidden, so a hidden subtree is skipped
		// whole.
		if( !view.isShown() ) {
			return;
		}
		if( view instanceof TextView && ((TextView) view).getText().length() > 0 ) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if( view instanceof ViewGroup ) {
			ViewGroup group = (ViewGroup) view;
			for( int i = 0; i < group.getChildCount(); i++ ) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
