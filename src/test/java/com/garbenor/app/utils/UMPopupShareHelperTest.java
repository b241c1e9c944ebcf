package com.garbenor.app.utils;

import static com.garbenor.app.OtherUser.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garbenor.activity.R;
import com.garbenor.app.ChatApplication;
import com.garbenor.download.DownloadManager;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Sharing a match (the share popup's buttons → processShare → the SNS SDK stand-in's callback), with
 * the success reported to the HTTP stand-in (fun=weibosendok), which counts it on the user's quiz page.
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

		// The report runs on the request queue; the user's quiz page counts 100 coins a share.
		String strMyQuiz = URLUtils.CompletionAndEncryptUserURL(application, "http://activity.quiz.example/quiz/index.php?action=myquiz");
		await(() -> DownloadManager.getInstance().doGet(strMyQuiz).contains("金币：100<"));
	}
}
