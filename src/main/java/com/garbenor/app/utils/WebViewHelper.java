package com.garbenor.app.utils;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.webkit.WebView;

import com.garbenor.activity.WebViewActivity;
import com.garbenor.api.ChatRoom;
import com.garbenor.app.TVProgramManager;
import com.garbenor.app.UserInfoManager;
import com.garbenor.app.chatcontent.ChatContent;
import com.garbenor.app.chatcontent.ChatContentManager;
import com.garbenor.app.guess.Guess;
import com.garbenor.app.guess.GuessManager;

public class WebViewHelper {

	public final static String SEPERATOR_FUN = "#||#";
	public final static String SEPERATOR_PARAMS = "#|#";

	/**
	 * Builds a new focusable WebView with JavaScript on, overlay scrollbars and a transparent
	 * background. It does not take focus when it first appears.
	 */
	public static WebView createCommonWebView(Activity a) {
		WebView result = new WebView(a);
		result.setFocusable(true);
		result.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		result.getSettings().setJavaScriptEnabled(true);
		result.getSettings().setLightTouchEnabled(false);
		result.getSettings().setNeedInitialFocus(false);
		result.setBackgroundColor(Color.TRANSPARENT);
		return result;
	}
	
	/**
	 * Applies a subset of createCommonWebView's settings to a WebView that already exists.
	 */
	public static void buildWebViewCommonProperty(WebView webview){
		webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setBackgroundColor(Color.TRANSPARENT);
	}

	// returns the which-th field of s, null if there is no such field
	public static String getValue(String s, int which) {
		// Each pass uses up one index. For "a#|#b#|#c" and which=1, the second pass returns "b".
		// For which=3 the input runs out early and the method returns null. A negative which skips
		// the loop and also returns null.
		int start = 0;
		String result = null;

		while (which-- >= 0) {
			int end = s.indexOf(SEPERATOR_PARAMS, start);
			if (end == -1) {
				// which is below zero only on the pass for the requested field. If that field is
				// the last one, it takes the rest of s.
				if (which < 0) {
					result = s.substring(start);
				} else {
					result = null;
				}
				break;
			}
			result = s.substring(start, end);
			start = end + SEPERATOR_PARAMS.length();
		}
		return result;
	}

	// localfun://fun#||#params
	public static String getFunString(String url) {
		int end = url.indexOf(SEPERATOR_FUN);
		if (end != -1) {
			return url.substring("localfun://".length(), end);
		} else {
			return null;
		}
	}

	public static String getParamsString(String url) {
		int start = url.indexOf(SEPERATOR_FUN);
		if (start != -1) {
			// Returns everything after the first "#||#", which may be an empty string.
			return url.substring(start + SEPERATOR_FUN.length());
		} else {
			return null;
		}
	}
	
	/**
	 * Field 0 is passed as the page name and field 1 as the URL. The method returns false for any
	 * other function name.
	 */
	public static boolean processOpenJincaiBrowser(Activity activity,String strFun,String params){
		boolean result = true;
		if("openjincaibrowser".equals(strFun)){
			final String name = getValue(params, 0);
			final String url = getValue(params, 1);
			WebViewActivity.launch(activity, name, url);
		}else{
			result = false;
		}
		return result;
	}
	
	public static boolean processOpenBrowser(Activity activity,String strFun,String params){
		boolean result;
		if("openbrowser".equals(strFun)){
			String strTargetUrl;
			if(params.startsWith("http://") || params.startsWith("https://")){
				strTargetUrl = params;
			}else{
				strTargetUrl = "http://" + params;
			}
			ChatUtils.startBrowser(activity,strTargetUrl);
			result = true;
		}else{
			result = false;
		}
		return result;
	}
	
	/**
	 * Field 0 holds the program id and field 1 the notice text; nothing happens if the text is
	 * empty. When forbidTVProgram is true, the notice goes to the given room and field 0 is never
	 * parsed. Otherwise it is sent only if the current chat room shows that program, and the room
	 * id is replaced with that room's id. A non-numeric field 0 throws NumberFormatException.
	 */
	public static void processSetJincaiOther(String params,boolean forbidTVProgram,String strRoomId){
		final String strContent = getValue(params, 1);
		if(!TextUtils.isEmpty(strContent)){
			boolean canSend = false;
			if(forbidTVProgram){
				canSend = true;
			}else{
				final int nTVProgramId = Integer.parseInt(getValue(params, 0));
				ChatRoom chatRoom = TVProgramManager.getInstance().getCurrentEnterChatRoom();
				if(chatRoom != null && chatRoom.getTVProgramId() == nTVProgramId){
					strRoomId = chatRoom.getRoomId();
					canSend = true;
				}
			}
			if(canSend){
				final ChatContent cc = ChatContentManager.createNotifyChatContent(strContent, ChatContentManager.SUBTYPE_GUESS_DEFAULT);
				cc.setUserId(UserInfoManager.getInstance().getUserInfoLocalId());
				cc.setUserName(UserInfoManager.getInstance().getJoinNickname());
				cc.setFromType(1);
				cc.setRoomId(strRoomId);
				ChatContentManager.getInstance().requestSendChatContent(cc);
				// Runs after requestSendChatContent, so the send request sees whatever value
				// createNotifyChatContent set.
				cc.setFromSelf(false);
			}
		}
	}
	
	/**
	 * Unlike processSetJincaiOther, this always parses field 0, even when forbidTVProgram is true.
	 * It also stores the score before checking the room, so the guess is updated even when no
	 * message is sent. strScore is the same field 1 as strContent.
	 */
	public static void processSetJincaiScore(String params,boolean forbidTVProgram,String strRoomId){
		final String strContent = getValue(params, 1);
		if(!TextUtils.isEmpty(strContent)){
			final int nTVProgramId = Integer.parseInt(getValue(params, 0));
			final String strScore = getValue(params, 1);
			final GuessManager guessManager = GuessManager.getInstance();
			// Gets the guess for this program, creating one if none exists, so a score can be
			// recorded for any program id.
			final Guess guess = guessManager.getOrBuildGuess(nTVProgramId);
			guessManager.updateGuessScore(guess, strScore);
			
			boolean canSend = false;
			if(forbidTVProgram){
				canSend = true;
			}else{
				ChatRoom chatRoom = TVProgramManager.getInstance().getCurrentEnterChatRoom();
				if(chatRoom != null && chatRoom.getTVProgramId() == nTVProgramId){
					strRoomId = chatRoom.getRoomId();
					canSend = true;
				}
			}
			if(canSend){
				// Unlike processSetJincaiOther, no user id is set on this content.
				final ChatContent cc = ChatContentManager.createGuessChatContent(strScore, ChatContentManager.SUBTYPE_GUESS_SCORE);
				cc.setUserName(UserInfoManager.getInstance().getJoinNickname());
				cc.setFromType(1);
				cc.setRoomId(strRoomId);
				ChatContentManager.getInstance().requestSendChatContent(cc);
				cc.setFromSelf(false);
			}
		}
	}
}
