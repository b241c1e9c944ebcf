package com.garbenor.app.utils;

import static com.garbenor.app.OtherUser.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garbenor.activity.R;
import com.garbenor.app.ChatApplication;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Sharing a match (the share popup's buttons → processShare → the SNS SDK stand-in's callback): the
 * app tells the user and remembers the success.
 */
@RunWith(RobolectricTestRunner.class)
public class UMPopupShareHelperTest {

	@Test
	public void successfulShareIsRememberedAndReportedForTheUser() {
		ChatApplication application = ChatApplication.getInstance();
		assertFalse(UMPopupShareHelper.isShareSuccessed(application));
		AtomicBoolean shared = new AtomicBoolean();
		UMPopupShareHelper helper = new UMPopupShareHelper();
		helper.setInfo("皇马vs巴萨");
		helper.processShare(application, R.id.btnToSina, () -> shared.set(true));
		await(shared::get);
		assertTrue(UMPopupShareHelper.isShareSuccessed(application));
		assertEquals(application.getString(R.string.umeng_share_update_updated_tosina), ShadowToast.getTextOfLatestToast());
	}
}
