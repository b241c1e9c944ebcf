/*
 * Holds one guess for a TV program id, filled from an encoded parameter string whose first
 * character is a type digit and whose text after the last '#' is the support. The score is set
 * separately.
 */
package com.garbenor.app.guess;

public class Guess {

	private int mTVProgramId;
	private int mType;
	private String mRawParams;
	private String mSupport;
	private String mScore;

	public Guess(int tvProgramId){
		this.mTVProgramId = tvProgramId;
	}
	
	public int getTVProgramId(){
		return mTVProgramId;
	}
	
	public int getType(){
		return mType;
	}
	
	public String getSupport(){
		return mSupport;
	}
	
	public String getRawParams(){
		return mRawParams;
	}
	
	public void setScore(String score){
		mScore = score;
	}
	
	public String getScore(){
		return mScore;
	}
	
	/**
	 * Example: "2x#15" gives type 2 and support "15". With no '#' the old support stays. A
	 * non-digit or empty input throws at the first parse, which is caught, so every field stays
	 * unchanged.
	 */
	public void decodeSupportParams(String params){
		if(params != null){
			try{
				mType = Integer.parseInt(params.substring(0, 1));
				int indexSplit = params.lastIndexOf("#");
				if(indexSplit != -1)
					mSupport = params.substring(indexSplit+1);
				mRawParams = params;
			} catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	public static int decodeType(String params){
		int type = 0;
		try {
			type = Integer.parseInt(params.substring(0, 1));			
		} catch(Exception e){
			e.printStackTrace();
		}
		return type;
	}
	
	/**
	 * Unlike decodeSupportParams, this returns the whole string when there is no '#'.
	 */
	public static String decodeSupport(String rawParams){
		int indexSplit = rawParams.lastIndexOf("#");
		if(indexSplit != -1)
			return rawParams.substring(indexSplit+1);
		return rawParams;
	}
	
}
