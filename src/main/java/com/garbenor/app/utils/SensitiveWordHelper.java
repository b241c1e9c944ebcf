/*
 * Reports whether the text contains any word from the sensitive_word_1 string array, stopping at
 * the first match; an empty array gives false.
 */
package com.garbenor.app.utils;

import android.content.Context;

import com.garbenor.activity.R;

public class SensitiveWordHelper {
	
	public static boolean hasSensitive1(Context context, String strText) {
		String[] strSensitiveWord = context.getResources().getStringArray(R.array.sensitive_word_1);
		boolean hasSensitiveWord = false;
		for( String strSensitive : strSensitiveWord) {
			if( strText.contains(strSensitive) ) {
				hasSensitiveWord = true;
				break;
			}
		}
		return hasSensitiveWord;
	}
}
