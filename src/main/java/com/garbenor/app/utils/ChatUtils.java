/*
 * Static helpers shared across the chat app. They handle 14-digit yyyyMMddHHmmss time strings,
 * parsed and compared by day, week and year, and build notification and label text. They add
 * title, button and tab views to a RelativeLayout, and read, write, copy and delete files on
 * external storage. They also read network, device and clipboard state, and assemble candidate
 * group members from chat records and contacts. Several methods read the static fields
 * sApplication, sDensity, sMaxWidth and sWeekInfo, so those must be assigned first. Every time
 * string is parsed or formatted through one per-thread SimpleDateFormat.
 */
package com.garbenor.app.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Parcelable;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garbenor.activity.R;
import com.garbenor.api.UserInfo;
import com.garbenor.app.ChatApplication;
import com.garbenor.app.UserInfoManager;
import com.garbenor.app.chatcontent.ChatContent;
import com.garbenor.app.chatcontent.ChatContentManager;
import com.garbenor.app.chatrecord.ChatRecord;
import com.garbenor.app.chatrecord.ChatRecordHelper;
import com.garbenor.app.chatrecord.ChatRecordManager;
import com.garbenor.app.contact.Contact;
import com.garbenor.app.contact.ContactManager;
import com.garbenor.parse.AmrParse;
import com.garbenor.view.TabLinearLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatUtils {
	
	/**
	 * Holds one SimpleDateFormat per thread, because SimpleDateFormat keeps mutable parse state
	 * and is not thread-safe. getDateFormatString creates each thread's copy lazily.
	 */
	private static ThreadLocal<SimpleDateFormat> sThreadLocalDateFormatString = new ThreadLocal<SimpleDateFormat>();
	
	public static final String LEFT_BRACKETS = "(";

	public static final String RIGHT_BRACKETS = ")";
	
	public static final int FALSE = 0;
	public static final int TRUE = 1;
	
	public static final int ONEHOUR_INSECONDS = 3600;
	/**
	 * 24 * 3600 * 1000 = 86,400,000, which still fits in an int.
	 */
	public static final int ONEDAY_INMILLISECONDS = 24 * 3600 * 1000;
	
	public static final Random RANDOM = new Random();
	
	/**
	 * Screen density factor used by dipToPixel. It stays 0 until assigned, so dipToPixel returns 0
	 * before then.
	 */
	public static float sDensity;
	public static ChatApplication sApplication;
	public static int sMaxWidth;
	public static int sMaxheight;
	/**
	 * Weekday labels indexed from 0 for Sunday (see getWeekInfo), so it needs seven entries.
	 */
	public static String[] sWeekInfo;

	public static long getMillSeconds(String strTime) {
		// Stays -1 when strTime does not match yyyyMMddHHmmss, so callers must treat -1 as a parse
		// failure.
		long result = -1;
		try {
			Date date = getDateFormatString().parse(strTime);
			result = date.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static SimpleDateFormat getDateFormatString() {
		// The first call on each thread finds null and installs that thread's own formatter. Later
		// calls on the same thread reuse it.
		SimpleDateFormat df = sThreadLocalDateFormatString.get();
		if (df == null) {
			df = new SimpleDateFormat("yyyyMMddHHmmss");
			sThreadLocalDateFormatString.set(df);
		}
		return df;
	}

	public static String getMemberCountShow(int nMemberCount) {
		return nMemberCount + "人" + "在线";
	}
	
	/**
	 * Returns the same count-plus-suffix text for any max count passed in.
	 */
	public static String getMemberCountShow(int nMemberCount,int nMaxMemberCount) {
		return nMemberCount + "人";
	}
	
	public static String getVersionShow(String strVersionName) {
		return "(版本:" + strVersionName + ")";
	}
	
	public static String getFlowerCountShow(int nCount) {
		return nCount + "朵";
	}

	public static String getNotificationTickerText(ChatContent chatContent) {
		StringBuffer sb = new StringBuffer();
		String strNickname = chatContent.getUserName();
		// A null user name is replaced by a fixed placeholder so the ticker never starts with
		// "null".
		if (strNickname == null) {
			strNickname = "陌生人";
		}
		sb.append(strNickname).append(" ");
		// Voice records get one fixed phrase; every other message type gets a second, generic
		// phrase.
		if (chatContent.getMessageType() == ChatContentManager.CHATCONTENT_RECORD) {
			sb.append("发来一段语音");
		} else {
			sb.append("发来一条消息");
		}
		return sb.toString();
	}

	public static String getGroupNotificationTickerText(ChatContent chatContent) {
		StringBuffer sb = new StringBuffer();
		// Looks up the room's contact so a group notification shows the group name. If the room is
		// unknown, it falls back to the sender's name, which may itself be null.
		Contact contactGroup = ContactManager.getInstance().getContact(chatContent.getRoomId());
		String strName;
		if (contactGroup == null) {
			strName = chatContent.getUserName();
		} else {
			strName = contactGroup.getEntityName();
			if (strName == null) {
				strName = "";
			}
		}
		sb.append(strName).append(" ");
		if (chatContent.getMessageType() == ChatContentManager.CHATCONTENT_RECORD) {
			sb.append("发来一段语音");
		} else {
			sb.append("发来一条消息");
		}
		return sb.toString();
	}

	public static String getNotificationContent(List<ChatRecord> listChatRecord) {
		int nSize = listChatRecord.size();
		// With two or more records, the first record's name is followed by the total count. With
		// one record, only that name is used. An empty list returns null.
		if (nSize > 1) {
			return new StringBuffer().append(listChatRecord.get(0).getEntityName())
					.append("  等").append(nSize).append("人的新信息").toString();
		} else if (nSize > 0) {
			return new StringBuffer().append(listChatRecord.get(0).getEntityName())
					.append("的新信息").toString();
		}
		return null;
	}

	public static String getWeekInfo(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 maps Sunday to index
		// 0 and Saturday to index 6.
		return sWeekInfo[cal.get(Calendar.DAY_OF_WEEK) - 1];
	}

	public static String getDayTime(String strTime) {
		// Keeps the yyyyMMdd prefix and zeroes the time, giving midnight of the same day; for a
		// time ending 153045, the result ends 000000. Throws if strTime has fewer than 8
		// characters.
		return strTime.substring(0, 8) + "000000";
	}

	public static String getExternalCachePath() {
		return Environment.getExternalStorageDirectory().getPath()
				+ "/Android/data/com.garbenor.activity/cache";
	}

	public static boolean checkExternalStorageAvailable() {
		// Besides the mount check, requires at least 1 MB (1024 * 1024 bytes) free. A toast
		// explains which condition failed, using sApplication as the context.
		boolean bAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if(bAvailable){
			StatFs statfs = new StatFs(Environment.getExternalStorageDirectory().getPath());  
	        // Block size and count are held as doubles so their product cannot overflow int on
	        // large cards.
	        double blockSize = statfs.getBlockSize();
	        double availableBlocks = statfs.getAvailableBlocks();
	        if((availableBlocks * blockSize) < (1024 * 1024)){
	        	ToastManager.show(sApplication, R.string.prompt_sdcard_full);
	        	bAvailable = false;
	        }
		}else{
			ToastManager.show(sApplication, R.string.prompt_sdcard_unavailable);
		}
		return bAvailable;
	}

	public static boolean isSDCardMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	public static int dipToPixel(int nDip) {
		// Truncates toward zero; with sDensity 1.5, 8 dip gives 12 px and 7 dip gives 10 px (10.5
		// truncated).
		return (int) (sDensity * nDip);
	}
	
	public static float dipToPixel(float fDip) {
		return sDensity * fDip;
	}
	
	public static TextView addCommonTitleText(RelativeLayout layout, int nResId){
		TextView textViewTitle = null;
		try {
			// Any failure resolving the string resource is printed and turns into a null return
			// instead of an exception.
			String strTitle = layout.getContext().getResources().getString(nResId);
			textViewTitle = addCommonTitleText(layout, strTitle);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return textViewTitle;
	}
	
	public static TextView addCommonTitleText(RelativeLayout layout, String strTitle) {

		TextView textViewTitle = (TextView) sApplication
				.getLayoutInflater().inflate(R.layout.title_text, null);
		// Centres a title two thirds of the screen wide. With sMaxWidth 720, the width is 480 and
		// the left margin is (720 - 480) / 2 = 120.
		int nWidth = sMaxWidth * 2 / 3;
		textViewTitle.setMaxWidth(nWidth);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(nWidth, LayoutParams.WRAP_CONTENT);
		params.leftMargin = (sMaxWidth - nWidth) / 2;
		params.topMargin = sApplication.getResources().getDimensionPixelSize(R.dimen.margin_top_titletext);
		textViewTitle.setLayoutParams(params);
		textViewTitle.setText(strTitle);
		layout.addView(textViewTitle);
		return textViewTitle;
	}

	public static void addUnderline(TextView textView) {
		textView.getPaint().setFlags(
				textView.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
	}

	public static Button addTextButton(RelativeLayout layout, int nResId,
			boolean bLeft) {
		// Uses a default side margin of 8 dip.
		return addTextButton(layout, nResId, bLeft, ChatUtils.dipToPixel(8));
	}

	public static Button addTextButton(RelativeLayout layout, int nResId,
			boolean bLeft, int nMargin) {
		Button button = (Button) LayoutInflater.from(layout.getContext())
				.inflate(R.layout.button_publish, null);
		button.setText(nResId);
		button.setBackgroundResource(R.drawable.selector_btn_publish);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// bLeft pins the button to the parent's left edge with a left margin, otherwise to the
		// right edge with a right margin. The top margin is always 2 dip.
		if (bLeft) {
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp.leftMargin = nMargin;
		} else {
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.rightMargin = nMargin;
		}
		lp.topMargin = ChatUtils.dipToPixel(2);
		layout.addView(button, lp);
		return button;
	}

	public static ImageButton addImageButton(RelativeLayout layout, int nResId,
			int nTopMargin) {
		ImageButton imageButton = new ImageButton(layout.getContext());
		imageButton.setBackgroundResource(nResId);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.topMargin = nTopMargin;
		layout.addView(imageButton, lp);
		return imageButton;
	}

	public static TabLinearLayout addCommonTabLinearLayout(RelativeLayout layout) {
		// Passing layout as the root attaches the inflated views to it and returns the root, so
		// findViewById is needed to reach the TabLinearLayout inside.
		return (TabLinearLayout) (LayoutInflater
				.from(layout.getContext()).inflate(
						R.layout.tablinearlayout_forcenter, layout)
				.findViewById(R.id.tabLinearLayout));
	}

	public static String getGroupContactShowName(Contact contact) {
		// Null yields an empty string. Groups get their member count in brackets after the name;
		// other contacts show only the name.
		if(contact == null){
			return "";
		}else{
		    if (contact.isGroup()) {
			    return contact.getEntityName() + ChatUtils.LEFT_BRACKETS
										+ contact.getMemberCount() + "人"
										+ ChatUtils.RIGHT_BRACKETS;
		    } else {
			    return contact.getEntityName();
		    }
		}
	}
	
	public static String getGroupContactMemberShow(int nMemberCount) {
		return "("+nMemberCount+"人)";
	}

	public static void dismissProgressDialog(ProgressDialog progressDialog) {
		if (progressDialog != null) {
			// Any exception from dismiss is swallowed, so callers can call this at any time with a
			// dialog or null.
			try {
				progressDialog.dismiss();
			} catch (Exception e) {

			}
		}
	}

	public static Bitmap createBitmapFromPath(String strPath) {
		Bitmap bmp = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(strPath);
			// Returns null when the file is missing or cannot be decoded. The stream is closed
			// either way.
			bmp = BitmapFactory.decodeStream(fis);
		} catch (FileNotFoundException e) {

		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {

				}
			}
		}
		return bmp;
	}

	public static void deleteFile(String strPath) {
		try {
			File file = new File(strPath);
			file.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void deleteFolder(String strPath){
		File file = new File(strPath);
		// Children are deleted first, recursing into subdirectories, because File.delete only
		// removes a directory once it is empty.
		if(file.isDirectory()){//如果是目录,就遍历删除目录下的所有文件和目录
			File[] fileChilds = file.listFiles();
			// listFiles returns null when the directory cannot be listed; a delete is still
			// attempted.
			if(fileChilds == null){
				file.delete();
			}else{
				int nLength = fileChilds.length;
			    if(nLength > 0){
			    	for (File fileChild : fileChilds) {              
				        if (fileChild.isDirectory()) {                  
				        	deleteFolder(fileChild.getAbsolutePath());              
				        } else {                								
				           fileChild.delete();              
				        }          
			        }
				    file.delete();
			    }else{//如果目录是空的,删除目录
				    file.delete();
			    }
			}
		}else{//如果不是目录,直接删除文件
			file.delete();
		}
	}

	public static boolean writeBitmapByPath(Bitmap bmp, String strPath) {
		FileOutputStream fos = null;
		boolean bRet = false;
		try {
			// The stream may come back null when the file and its missing parent folders cannot be
			// created, and compress then throws. That is caught, so the method returns false.
			fos = createFileOutputStream(strPath);
			// Writes PNG; the quality value 100 is ignored for lossless formats.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			bRet = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
		return bRet;
	}
	
	public static boolean writeFile(ByteArrayBuffer bab,String strPath){
		boolean bRet = false;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(strPath);
			// The whole buffer is copied to one array and written in a single call.
			byte[] buf = bab.toByteArray();
			fos.write(buf);
			fos.flush();
			bRet = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {

				}
			}
		}
		return bRet;
	}
	
	public static boolean writeFile(InputStream is,String strPath){
		boolean bRet = false;
		// A null stream writes nothing and returns false. The input stream is never closed here,
		// so the caller stays responsible for it.
		if (is != null) {

			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(strPath);
				byte[] bytesBuf = new byte[1024];
				int nBytesRead;
				// Copies in 1 KB chunks until read returns -1 at end of stream.
				while ((nBytesRead = is.read(bytesBuf, 0, bytesBuf.length)) != -1) {
					fos.write(bytesBuf, 0, nBytesRead);
				}
				fos.flush();
				bRet = true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {

					}
				}
			}
		}
		return bRet;
	}
	
	public static String getTimeNextDay(String strTime){
		String strRet = null;
		try {
			SimpleDateFormat df = getDateFormatString();
			Date date = df.parse(strTime);
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			// Adding to DAY_OF_YEAR rolls over month and year ends, so the last day of a year
			// advances to the first day of the next. Returns null if strTime cannot be parsed.
			cal.add(Calendar.DAY_OF_YEAR, 1);
			Date dateNext = cal.getTime();
			strRet = df.format(dateNext);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return strRet;
	}

	public static boolean isToday(String strTime, String strTodayTime) {
		// Compares only the first 8 characters (yyyyMMdd), so any two times on the same calendar
		// day match regardless of the hour.
		return strTodayTime.regionMatches(0, strTime, 0, 8);
	}
	
	public static boolean isToday(String strTime) {
		return isToday(strTime,sApplication.getTodayTime());
	}

	public static boolean isTomorrow(String strTime, String strTodayTime) {
		// Matches strTime's date against the day after strTodayTime using the same 8-character
		// date prefix.
		return getTimeNextDay(strTodayTime).regionMatches(0, strTime, 0, 8);
	}
	
	public static boolean isTomorrow(String strTime) {
		return isTomorrow(strTime,sApplication.getTodayTime());
	}

	public static boolean isInLastWeek(String strTime, String strTodayTime) {
		boolean bResult = false;
		Calendar cal = Calendar.getInstance();
		Calendar calUnknown = Calendar.getInstance();
		try {
			SimpleDateFormat df = getDateFormatString();
			Date dateToday = df.parse(strTodayTime);
			cal.setTime(dateToday);
			Date date = df.parse(strTime);
			calUnknown.setTime(date);
			// Converts Calendar's Sunday-first numbering (Sunday = 1) to Monday-first: Sunday
			// becomes 8, then everything drops by 1, giving Monday = 1 through Sunday = 7.
			int nDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
			if (nDayOfWeek == 1) {
				nDayOfWeek = 8;
			}
			nDayOfWeek -= 1;
			// Moves back to this week's Monday, keeping today's time of day; for a Wednesday, n =
			// 3, so it moves back 2 days. True when strTime lies from 7 days before that Monday up
			// to that Monday, both ends included.
			cal.add(Calendar.DAY_OF_YEAR, -(nDayOfWeek-1));
			if(!calUnknown.after(cal)){
				cal.add(Calendar.DAY_OF_YEAR, -7);
				if(!calUnknown.before(cal)){
					bResult = true;
				}	
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return bResult;
	}
	
	public static boolean isInCurrentWeek(String strTime, String strTodayTime) {
		boolean bResult = false;
		Calendar cal = Calendar.getInstance();
		Calendar calUnknown = Calendar.getInstance();
		try {
			SimpleDateFormat df = getDateFormatString();
			Date dateToday = df.parse(strTodayTime);
			cal.setTime(dateToday);
			Date date = df.parse(strTime);
			calUnknown.setTime(date);
			int nDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
			if (nDayOfWeek == 1) {
				nDayOfWeek = 8;
			}
			nDayOfWeek -= 1;
			// Steps back to this Monday as in isInLastWeek, then accepts times from this Monday up
			// to the next Monday, both ends included. Both bounds keep the time of day of
			// strTodayTime.
			cal.add(Calendar.DAY_OF_YEAR, -(nDayOfWeek-1));
			if(!calUnknown.before(cal)){
				cal.add(Calendar.DAY_OF_YEAR, 7);
				if(!calUnknown.after(cal)){
					bResult = true;
				}	
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return bResult;
	}
	
	public static boolean isInCurrentWeek(String strTime) {
		return isInCurrentWeek(strTime, sApplication.getTodayTime());
	}

	public static boolean isInNextWeek(String strTime, String strTodayTime) {
		boolean bResult = false;
		Calendar cal = Calendar.getInstance();
		Calendar calUnknown = Calendar.getInstance();
		try {
			SimpleDateFormat df = getDateFormatString();
			Date dateToday = df.parse(strTodayTime);
			cal.setTime(dateToday);
			Date date = df.parse(strTime);
			calUnknown.setTime(date);
			int nDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
			if (nDayOfWeek == 1) {
				nDayOfWeek = 8;
			}
			nDayOfWeek -= 1;
			// Moves forward to next week's Monday: a Wednesday (n = 3) moves 5 days and a Sunday
			// (n = 7) moves 1. True for times from that Monday through 7 days later, inclusive.
			cal.add(Calendar.DAY_OF_YEAR, (8-nDayOfWeek));
			if(!calUnknown.before(cal)){
				cal.add(Calendar.DAY_OF_YEAR, 7);
				if(!calUnknown.after(cal)){
					bResult = true;
				}	
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return bResult;
	}
	
	public static boolean isInNextWeek(String strTime) {
		return isInNextWeek(strTime, sApplication.getTodayTime());
	}
	
	public static boolean isBeyondNextWeek(String strTime, String strTodayTime) {
		boolean bResult = false;
		Calendar cal = Calendar.getInstance();
		Calendar calUnknown = Calendar.getInstance();
		try {
			SimpleDateFormat df = getDateFormatString();
			Date dateToday = df.parse(strTodayTime);
			cal.setTime(dateToday);
			Date date = df.parse(strTime);
			calUnknown.setTime(date);
			int nDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
			if (nDayOfWeek == 1) {
				nDayOfWeek = 8;
			}
			nDayOfWeek -= 1;
			cal.add(Calendar.DAY_OF_YEAR, (8-nDayOfWeek));
			if(!calUnknown.before(cal)){
				cal.add(Calendar.DAY_OF_YEAR, 7);
				// Uses the same next-Monday start as isInNextWeek, but is true only for times
				// strictly after next Monday plus 7 days. Times before next Monday stay false.
				if(calUnknown.after(cal)){
					bResult = true;
				}	
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return bResult;
	}
	
	public static boolean isInCurrentYear(String strTime) {
		return isInCurrentYear(strTime,sApplication.getTodayTime());
	}
	
	/**
	 * True when strTime falls in the same calendar year as strTodayTime.
	 */
	public static boolean isInCurrentYear(String strTime,String strTodayTime) {
		// Stays false if either string fails to parse.
		boolean bResult = false;
		Calendar cal = Calendar.getInstance();
		Calendar calUnknown = Calendar.getInstance();
		try {
			SimpleDateFormat df = getDateFormatString();
			Date dateToday = df.parse(strTodayTime);
			cal.setTime(dateToday);
			Date date = df.parse(strTime);
			calUnknown.setTime(date);
			bResult = calUnknown.get(Calendar.YEAR) == cal.get(Calendar.YEAR);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return bResult;
	}
	
	public static boolean isEmpty(JSONObject jsonObject,String strName) throws JSONException{
		// getString throws JSONException when the key is missing, so only a present but empty
		// value returns true.
		return TextUtils.isEmpty(jsonObject.getString(strName));
	}
	
	public static int randomRange(int start,int end){
		if(start < end){
			// Returns a value from start to end inclusive: start 3 and end 5 give 3 + nextInt(3),
			// that is 3, 4 or 5. When start is not below end, end is returned unchanged.
			end = start + RANDOM.nextInt(end - start + 1);
		}
		return end;
	}
	
	public static void writeString(String str){
		if(str == null){
			str = "null";
		}
		RandomAccessFile raf = null;
		try {
			// Appends to log.txt at the external storage root. writeBytes keeps only the low byte
			// of each char, so non-Latin-1 text is altered.
			raf = new RandomAccessFile(new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "log.txt"), "rw");
			// The CRLF separator is added only when the file already has content, so the first
			// entry starts at offset 0.
			if(raf.length() > 0){
				raf.seek(raf.length());
				raf.writeBytes("\r\n");
			}
			raf.writeBytes(str);
		} catch (Exception e) {
			
		}finally{
			if(raf != null){
				try {
					raf.close();
				} catch (Exception e) {
				}
			}
		}
	}
	
	public static FileOutputStream createFileOutputStream(String strPath) throws Exception{
		File file = new File(strPath);		
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
		} catch (Exception e) {
			File fileParent = file.getParentFile();
			// On failure, the parent folders are created and the open retried only if the parent
			// did not already exist. If the parent exists or mkdirs fails, null is returned.
			if(!fileParent.exists() && fileParent.mkdirs()){
				fos = new FileOutputStream(file);
			}
		}
		return fos;
	}
	
	public static void copyFile(String strPathDst,String strPathSrc){
		FileOutputStream fos = null;
		FileInputStream fis = null;
		try {
			// Copies in 1 KB chunks. Failures are only printed, and nothing tells the caller
			// whether the copy completed.
			fos = createFileOutputStream(strPathDst);
			fis = new FileInputStream(strPathSrc);
			byte[] buf = new byte[1024];
			int nReadBytes = 0;
			while((nReadBytes = fis.read(buf, 0, buf.length)) != -1){
				fos.write(buf, 0, nReadBytes);
			}
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(fos != null){
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(fis != null){
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static long getVoiceDuration(String strMessageId) {
		// A message id of the form prefix-count carries its frame count after the first '-'. At 20
		// ms per AMR frame, "x-50" gives 1000 ms.
		int nStart = strMessageId.indexOf('-');
		if (nStart != -1) {
			String strFrameCount = strMessageId.substring(nStart + 1);
			try {
				return Integer.parseInt(strFrameCount) * 20;
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		// Without a '-' or with a non-numeric suffix, the duration is read from the saved voice
		// file instead.
		return AmrParse.parseDuration(ChatContentManager.getInstance().getVoiceSavePath(strMessageId));
	}
	
	public static int getVoiceFrameCount(String strMessageId) {
		int nStart = strMessageId.indexOf('-');
		if (nStart != -1) {
			String strFrameCount = strMessageId.substring(nStart + 1);
			try {
				return Integer.parseInt(strFrameCount);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		// Uses the same id suffix as getVoiceDuration, returning the raw frame count with the same
		// file-parsing fallback.
		return AmrParse.parseFrameCount(ChatContentManager.getInstance().getVoiceSavePath(strMessageId));
	}
	
	public static String getCurrentTime(){
		return getDateFormatString().format(new Date());
	}
	
	public static void startBrowser(Activity activity,String strUrl){
		try {
	        Intent intent = new Intent(Intent.ACTION_VIEW,
	        		Uri.parse(strUrl));
	        // Any failure to start a viewer, such as no app handling the URL, is printed rather
	        // than thrown.
	        activity.startActivity(intent);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	}
	
	public static boolean isNetworkAvailable(Context context)
    {
        // True if either the wifi or the mobile network reports CONNECTED; both are checked
        // independently.
        boolean bConnected = false;
        ConnectivityManager connectivityManager
            = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
 
        // devices without wifi or mobile radio return no NetworkInfo for that type
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if(wifiInfo != null && wifiInfo.getState()==NetworkInfo.State.CONNECTED){
        	bConnected = true;
        }
        NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if(mobileInfo != null && mobileInfo.getState()==NetworkInfo.State.CONNECTED){
        	bConnected = true;
        }
        return bConnected;
    }
	
	public static boolean isNetworkAvailable(Intent intent){
		// Reads the NetworkInfo carried by a connectivity broadcast. A missing extra counts as not
		// connected.
		Parcelable parcelable = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
		if(parcelable != null){
			NetworkInfo ni = (NetworkInfo) parcelable;
			if(ni.getState() == NetworkInfo.State.CONNECTED){
				return true;
			}
		}
		return false;
	}
	
	public static String getVersionName(Context context){
		String strVersionName = null;
		try {
			// Returns null if the package lookup fails.
			strVersionName = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return strVersionName;
	}
	
	/**
	 * "@"判断
	 */
	public static boolean isEmailAddress(String strEmailAddress){
		// Only checks for an '@' anywhere in the string; a null argument throws.
		return strEmailAddress.contains("@");
	}
	
	/**
	 * 密码长度判断
	 */
	public static boolean isPasswordUseable(String strPassword){
		// Requires at least 5 characters.
		return strPassword.length() >= 5;
	}
	
	/**
	 * 邮箱与密码判断
	 */
	public static boolean isEmailAndPasswordUseable(Context context,String strEmailAddress,String strPassword){
		boolean bResult = false;
		// The email is checked before the password, and only the first failing check shows a
		// toast.
		if(!isEmailAddress(strEmailAddress)){
			ToastManager.show(context, R.string.prompt_email_error);
		}else if(!isPasswordUseable(strPassword)){
			ToastManager.show(context, R.string.prompt_password_error);
		}else{
			bResult = true;
		}
		return bResult;
	}
	
	public static <E> List<E> copyList(List<? extends E> list){
		// Null gives an immutable empty list; otherwise a new ArrayList copy, so changes to the
		// result never touch the source.
		return list == null ? Collections.<E>emptyList() : (new ArrayList<E>(list));
	}
	
	public static String getDeviceUUID(Context context){
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	    String strDeviceId = tm.getDeviceId();
	    WifiManager wifiManage = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	    String strMacAddress = wifiManage.getConnectionInfo().getMacAddress();
	    String strUUID = "";
	    // Joins the telephony device id and the wifi MAC address, substituting "1" for either part
	    // when it is empty. With neither available, the result is "11".
	    if(TextUtils.isEmpty(strDeviceId)){
	    	strUUID += "1";
	    }else{
	    	strUUID += strDeviceId;
	    }
	    if(TextUtils.isEmpty(strMacAddress)){
	    	strUUID += "1";
	    }else{
	    	strUUID += strMacAddress;
	    }
	    return strUUID;
	}
	
	@SuppressWarnings("deprecation")
	public static void copyToClipBoard(Context context,String strCopy){
		ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE); 
        cmb.setText(strCopy); 
	}
	
	public static ArrayList<UserInfo> getAddableGroupMember(ChatApplication application,List<String> listIdFilter){
		List<ChatRecord> listChatRecord = ChatRecordManager.getInstance().getCurrentChatRecordSet();
		ArrayList<UserInfo> listUserInfo = new ArrayList<UserInfo>();
		UserInfoManager userInfoManager = UserInfoManager.getInstance();
		// Chat partners come first. Shielded users, admin ids and ids in listIdFilter are skipped;
		// a null filter skips none.
		for(ChatRecord chatRecord : listChatRecord){
			UserInfo userInfo = ChatRecordHelper.toUserInfo(chatRecord);
			if(userInfo != null){
				String strUserId = userInfo.getId();
				if(application.isUserShield(strUserId)){
					continue;
				}
				if(userInfoManager.isAdminUserId(strUserId)){
					continue;
				}
				if(listIdFilter != null ? listIdFilter.contains(strUserId) : false){
					continue;
				}
				listUserInfo.add(userInfo);
			}
		}
		ContactManager contactManager = ContactManager.getInstance();
		List<Contact> listContact = contactManager.getAllContact();
		for(Contact contact : listContact){
			UserInfo userInfo = Contact.toUserInfo(contact);
			if(userInfo != null){
				String strUserId = userInfo.getId();
				// Contacts are added after chat records, skipping any UserInfo already in the list
				// (by equals), shielded users and filtered ids.
				if(listUserInfo.contains(userInfo)){
					continue;
				}
				if(application.isUserShield(strUserId)){
					continue;
				}
				if(listIdFilter != null ? listIdFilter.contains(strUserId) : false){
					continue;
				}
				listUserInfo.add(userInfo);
			}
		}
		return listUserInfo;
	}
}
