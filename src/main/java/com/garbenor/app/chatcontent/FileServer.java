/*
 * Holds the address, port and two post URLs of a file server. Instances are filled only by
 * Builder.jsonBuild and expose getters with no setters, so a built server does not change
 * afterwards.
 */
package com.garbenor.app.chatcontent;

import org.json.JSONException;
import org.json.JSONObject;

public class FileServer {
	
	private String mAddress;
	private int mPort;
	private String mPublicPostUrl;
	private String mPrivatePostUrl;
	
	public String getAddress(){
		return mAddress;
	}
	public int getPort(){
		return mPort;
	}
	public String getPublicPostUrl(){
		return mPublicPostUrl;
	}
	public String getPrivatePostUrl(){
		return mPrivatePostUrl;
	}
	
	public static class Builder {
		
		/**
		 * A missing address or port throws JSONException. The two URLs are read with optString, so
		 * a missing URL does not throw.
		 */
		public static FileServer jsonBuild(JSONObject jsonObject) throws JSONException{
			FileServer fileServer = new FileServer();
			fileServer.mAddress = jsonObject.getString("address");
			fileServer.mPort = jsonObject.getInt("port");
			fileServer.mPublicPostUrl = jsonObject.optString("publicposturl");
			fileServer.mPrivatePostUrl = jsonObject.optString("privateposturl");
			return fileServer;
		}
	}
}
