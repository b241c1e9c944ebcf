/*
 * Reads the server's JSON replies. A reply counts as successful when its "ok" field equals "true".
 * The single-value methods return null when parsing fails. The list methods read "count", take
 * that many entries from a named array, build each entry with its model Builder and append it to
 * the caller's list. Exceptions are printed and swallowed, so a failure part-way through leaves
 * the entries already added in the list.
 */
package com.garbenor.parse;

import com.garbenor.api.EventNoticeTab;
import com.garbenor.api.Slide;
import com.garbenor.api.TVProgram;
import com.garbenor.app.chatcontent.FileServer;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParse {

	private static final String TAG = "JsonParse ";
	
	private static final String SUCCESSFLAG = "ok";
	private static final String SUCCESS = "true";
	private static final String ERRORIDFLAG = "errorid";
	private static final String TIMEFLAG = "servertime";
	private static final String COUNTFLAG = "count";
	private static final String URLFLAG = "url";
	
	/**
	 * Returns false for malformed JSON or a missing "ok" field as well as for a real failure
	 * reply.
	 */
	public static boolean success(String str){
		boolean result = false;
		try {
			JSONObject json = new JSONObject(str);
			result = json.getString(SUCCESSFLAG).equals(SUCCESS);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Works on an already parsed object and passes JSONException on to the caller instead of
	 * catching it.
	 */
	public static boolean success(JSONObject json) throws JSONException{
		return SUCCESS.equals(json.getString(SUCCESSFLAG));
	}
	
	public static String parseTime(String str){
		String time = null;
		try {
			JSONObject json = new JSONObject(str);
			time = json.getString(TIMEFLAG);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return time;
	}
	
	/**
	 * Loops up to "count", not up to the array length. If count is 5 but only 3 entries exist, the
	 * fourth getJSONObject throws and the list keeps 3 programs. Every program is built with the
	 * same "servertime" value.
	 */
	public static void parseTVPrograms(String str,List<TVProgram> programList){
		try {
			JSONObject output = new JSONObject(str);
			final String nowTime = output.getString(TIMEFLAG);
			final int count = output.getInt(COUNTFLAG);
			
			JSONArray tvprogramArray = output.getJSONArray("tvprogram");
			if(tvprogramArray != null){
				JSONObject tvprogram;
				TVProgram program;
				int i = 0;
				while(i < count){
					tvprogram = tvprogramArray.getJSONObject(i);
					program = TVProgram.Builder.jsonBuild(tvprogram, nowTime);
					programList.add(program);
					i++;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public static void parseTab(String str,List<EventNoticeTab> tabList){
		try {
			JSONObject output = new JSONObject(str);
			final int count = output.getInt(COUNTFLAG);
			// There is no count check here, so a reply without a "tab" array fails even when count
			// is 0, and the list stays unchanged.
			JSONArray tabs = output.getJSONArray("tab");
			JSONObject tab;
			EventNoticeTab eventNoticeTab;
			int i = 0;
			while(i < count){
				tab = tabs.getJSONObject(i);
				eventNoticeTab = EventNoticeTab.Builder.jsonBuild(tab);
				tabList.add(eventNoticeTab);
				i++;
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static String parseUrl(String detailresult) {
		String url = null;
		try {
			JSONObject output = new JSONObject(detailresult);
			url = output.getString(URLFLAG);
		} catch (JSONException e) {			
			e.printStackTrace();
		}		
		return url;
	}

	public static void parseFileServer(String str,List<FileServer> serverList) {
		try {
			JSONObject output = new JSONObject(str);
			final int count = output.getInt(COUNTFLAG);
			// The "fileserver" array is required only when count is positive, so a count of 0
			// succeeds without it.
			if(count > 0){
				JSONArray serverArray = output.getJSONArray("fileserver");
				JSONObject server;
				int i = 0;
				while(i < count){
					server = serverArray.getJSONObject(i);
					FileServer fileServer = FileServer.Builder.jsonBuild(server);
					serverList.add(fileServer);
					i++;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}

	public static void parseSlides(String str, List<Slide> slideList) {
		try{
			JSONObject output = new JSONObject(str);
			final String nowTime = output.getString(TIMEFLAG);
			final int count = output.getInt(COUNTFLAG);
			if(count > 0){
				JSONArray slideArray = output.getJSONArray("show");
				JSONObject slide;
				int i = 0;
				while(i < count){
					slide = slideArray.getJSONObject(i);
					Slide slideObj = Slide.Builder.jsonBuild(slide, nowTime);
					slideList.add(slideObj);
					i++;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
