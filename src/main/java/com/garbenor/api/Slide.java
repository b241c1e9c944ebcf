/*
 * Parses one slide from JSON: an image URL and a type, plus either a TVProgram for TYPE_TVPROGRAM
 * or a content string for either link type.
 */
package com.garbenor.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Slide {
	
	public final static int TYPE_LINK = 1;
	public final static int TYPE_TVPROGRAM = 2;
	public final static int TYPE_LINK2 = 3;
	
	private String mImgUrl;
	private int mType;
	private String mContent;
	private TVProgram mTVProgram;
	
	public int getType(){
		return mType;
	}
	public String getImgUrl(){
		return mImgUrl;
	}
	public String getContent(){
		return mContent;
	}
	public TVProgram getTVProgram(){
		return mTVProgram;
	}

	public static class Builder {
		
		public static Slide jsonBuild(JSONObject jsonObject,String strTime) throws JSONException{
			Slide slide = new Slide();
			
			slide.mImgUrl = jsonObject.getString("img");
			int type = jsonObject.getInt("type");
			slide.mType = type;
			// A TVProgram that fails to build is swallowed and leaves mTVProgram null; any other
			// type leaves both content and program null.
			if(type == TYPE_TVPROGRAM){
				try{
					slide.mTVProgram = TVProgram.Builder.jsonBuild(jsonObject,strTime);
				}catch (Exception e) {
				}
			}else if(type == TYPE_LINK || type == TYPE_LINK2){
				slide.mContent = jsonObject.getString("content");
			}
			
			return slide;
		}
	}
}
