/*
 * Holds the server endpoint templates and the helpers that add shared query parameters to them.
 * Callers fill each %s in order, for example with String.format, and then pass the result to one
 * of the Completion methods. Each Completion method appends the app version and a fixed device
 * tag. Depending on the method, it also appends the local user id, a hashed user token or a hashed
 * device id. Every appended part starts with '&', so it only fits a template that already has a
 * '?' query string.
 */
package com.garbenor.app.utils;

import android.content.Context;

import com.garbenor.app.UserInfoManager;

public class URLUtils {
	
	public static final String URL_LOGIN = "http://api.matchfans.example/index.php?fun=login&user=%s&pwd=%s";
	public static final String URL_RESET = "http://api.matchfans.example/index.php?fun=reset&user=%s";
	public static final String URL_SEARCHUSER = "http://api.matchfans.example/index.php?fun=searchuser&user=%s";
	public static final String URL_REGISTER = "http://api.matchfans.example/index.php?fun=register&user=%s&imusername=%s&pwd=%s&impwd=%s";
	public static final String URL_GETSERVERTIME = "http://api.matchfans.example/index.php?fun=getservertime";
	public static final String URL_GETTAB = "http://api.matchfans.example/index.php?fun=gettab";
	/**
	 * type=0 asks for a range of programs and takes four values in order: begin, end, TV type id
	 * and column id. The next three templates use type 1, 2 and 3 instead.
	 */
	public static final String URL_GETDAYTVPROGRAM = "http://api.matchfans.example/index.php?fun=gettvprogram&type=0&stbegin=%s&stend=%s&tvtypeid=%s&tvcolumnid=%s";
	public static final String URL_GETTODAYTVPROGRAM = "http://api.matchfans.example/index.php?fun=gettvprogram&type=1";
	public static final String URL_GETHOTTVPROGRAM = "http://api.matchfans.example/index.php?fun=gettvprogram&type=2";
	public static final String URL_GETTYPETVPROGRAM = "http://api.matchfans.example/index.php?fun=gettvprogram&type=3&tvtypeid=%s&tvcolumnid=%s";
	
	public static final String URL_GETFILESERVER = "http://api.matchfans.example/index.php?fun=getfileserverlist";
	public static final String URL_PRIVATE_AVATAR = "http://upload.matchfans.example/index.php?fun=postfile&type=2";
	// followed by the avatar file name
	public static final String URL_PUBLIC_AVATAR = "http://img.matchfans.example/img/avatar/public/common/";
	/**
	 * Takes lists of type ids and column ids rather than single values, as the plural parameter
	 * names show.
	 */
	public static final String URL_GETROOMSTAT = "http://api.matchfans.example/index.php?fun=getroomstat&tvtypeids=%s&tvcolumnids=%s";
	public static final String URL_GETBULLETIN = "http://api.matchfans.example/index.php?fun=getbulletin&tvprogramid=%s";
	
	public static final String URL_FORUM = "http://bbs.matchfans.example/forum.php";
	
	/**
	 * Width, height and dpi come last, after the program id and room id, so the page can be sized
	 * for the screen.
	 */
	public static final String URL_ACTIVITY = "http://activity.matchfans.example/activity/index.php?action=homepage&tvprogramid=%s&roomid=%s&width=%s&height=%s&dpi=%s";
	
	//送花URL
	public static final String URL_SENDFLOWER = "http://api.matchfans.example/index.php?fun=giveflower&fromuser=%s&touser=%s&timesign=%s&tvprogramid=%s&roomid=%s";
	//查询自己的花朵数URL
	public static final String URL_QUERYFLOWER = "http://api.matchfans.example/index.php?fun=queryflower&username=%s";
	
	/**
	 * Takes the same five values in the same order as URL_ACTIVITY, but opens the quiz room page.
	 */
	public static final String URL_ACTIVITYEX = "http://activity.matchfans.example/quiz/index.php?action=quizroom&tvprogramid=%s&roomid=%s&width=%s&height=%s&dpi=%s";
	public static final String URL_GUESS = "http://activity.matchfans.example/quiz/index.php?action=quizlisting";
	public static final String URL_MYGUESS = "http://activity.matchfans.example/quiz/index.php?action=myquiz";
	public static final String URL_RANKING = "http://activity.matchfans.example/quiz/index.php?action=topwealth";
	public static final String URL_ACTIVITYSCORE = "http://activity.matchfans.example/quiz/index.php?action=matchsdata&tvprogramid=%s";
	
	public static final String URL_GETHOMEPAGE = "http://api.matchfans.example/index.php?fun=gethomepageshow";
	
	public static final String URL_NOTIFYSHARESUCCESS = "http://api.matchfans.example/index.php?fun=weibosendok&weibotype=%s";
	
	/**
	 * Adds only the version name and "android", without any user id.
	 */
	public static String CompletionURLWithoutIMUser(Context context,String strUrl){
		return strUrl + "&ver=" + ChatUtils.getVersionName(context)
			+ "&device=android";
	}
	
	/**
	 * Reads the local user id from UserInfoManager each time it is called, so the URL carries
	 * whoever is signed in at that moment.
	 */
	public static String CompletionURL(Context context,String strUrl){
		return strUrl + "&ver=" + ChatUtils.getVersionName(context)
				+ "&device=android"
				+ "&imusername=" + UserInfoManager.getInstance().getUserInfoLocalId();
	}
	
	/**
	 * Sends the id together with a SHA-1 check value built from the id plus a fixed suffix. For id
	 * "42" this appends "&user=42-" followed by SHA-1("42" + suffix).
	 */
	public static String CompletionAndEncryptUserURL(Context context, String strUrl){
		final String strId = UserInfoManager.getInstance().getUserInfoLocalId();
		final String strEncrypt = Encrypter.encryptBySHA1(strId + "SALT_PLACEHOLDER");
		return strUrl + "&user=" + strId + "-" + strEncrypt
				+ "&ver=" + ChatUtils.getVersionName(context)
				+ "&device=android";
	}
	
	/**
	 * Built once, on the first CompletionDeviceUUID call, and then reused for the rest of the
	 * process.
	 */
	private static String sDeviceUUIDEncrypt = null;
	public static String CompletionDeviceUUID(Context context, String strUrl){
		if(sDeviceUUIDEncrypt == null){
			// The device UUID is hashed first, and only that hash h goes into the URL. The cached
			// value is "h-" followed by SHA-1(h + suffix).
			final String strDeviceUUIDEncrypt = Encrypter.encryptBySHA1(ChatUtils.getDeviceUUID(context));
			sDeviceUUIDEncrypt = strDeviceUUIDEncrypt + "-"
					+ Encrypter.encryptBySHA1(strDeviceUUIDEncrypt + "SALT_PLACEHOLDER");
		}
		return strUrl + "&deviceuuid=" + sDeviceUUIDEncrypt;
	}
}
