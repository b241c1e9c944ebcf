/*
 * Holds a parsed bulletin for a TV program: program id, version and a list of content entries,
 * each with a type, a body and an optional url. The constructor is private, so instances come only
 * from Builder.jsonBuild, which fills the fields from a JSON string.
 */
package com.garbenor.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Bulletin{

	private int mTVProgramId;
	private int mVersion;
	private List<BulletinContent> mListBulletinContent = new ArrayList<Bulletin.BulletinContent>();
	
	public static class BulletinContent{
		private int mType;
		private String mBody;
		private String mUrl;

		public String getBody() {
			return mBody;
		}

		public int getType() {
			return mType;
		}

		public String getUrl() {
			return mUrl;
		}	
	}

	private Bulletin() {
		super();
	}
	
	public int getTVProgramId() {
		return mTVProgramId;
	}
	
	public int getVersion() {
		return mVersion;
	}
	
	public List<BulletinContent> getAllBulletinContent(){
		return mListBulletinContent;
	}

	public static class Builder{
		/**
		 * Reads "tvprogramid", "ver" and "count", then exactly count entries from "bulletin". A
		 * missing required key, or a count larger than the array, raises JSONException and the
		 * method returns null. A count of 0 or less skips the array and leaves the list empty. A
		 * missing "url" leaves mUrl null.
		 */
		public static Bulletin jsonBuild(String strJson){
			try {
				
				JSONObject jsonTotal = new JSONObject(strJson);
				Bulletin bulletin = new Bulletin();
				bulletin.mTVProgramId = jsonTotal.getInt("tvprogramid");
				bulletin.mVersion = jsonTotal.getInt("ver");
				
				int nContentCount = jsonTotal.getInt("count");
				if(nContentCount > 0){
					JSONArray jsonContentArray = jsonTotal.getJSONArray("bulletin");
					for (int i = 0; i < nContentCount; i++) {
						JSONObject jsonContent = jsonContentArray.getJSONObject(i);
						BulletinContent bulletinContent = new BulletinContent();
						bulletinContent.mBody = jsonContent.getString("content");
						bulletinContent.mType = jsonContent.getInt("type");
						try {
							bulletinContent.mUrl = jsonContent.getString("url");
						} catch (Exception e) {
						}
						bulletin.mListBulletinContent.add(bulletinContent);
					}
				}
				return bulletin;
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
}
