package com.garbenor.app.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.garbenor.activity.R;

@RunWith(RobolectricTestRunner.class)
public class SensitiveWordHelperTest {

	@Test
	public void aNicknameHoldingAListedWordIsRefused() {
		Context context = RuntimeEnvironment.getApplication();
		String strWord = context.getResources().getStringArray(R.array.sensitive_word_1)[0];
		assertTrue(SensitiveWordHelper.hasSensitive1(context, "小" + strWord + "迷"));
		assertFalse(SensitiveWordHelper.hasSensitive1(context, "球迷小王"));
	}
}
