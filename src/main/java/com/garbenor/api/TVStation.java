/*
 * Holds a station's display name and query name, built only from a JSON object through the
 * builder.
 */
package com.garbenor.api;

import org.json.JSONException;
import org.json.JSONObject;

public class TVStation {

    public static final String TVSTATION_FLAG = "tvstation";
    
    private static final String TVSTATION_NAME = "name";
    private static final String TVSTATION_QUERYNAME = "queryname";

    public static class Builder{
        public static TVStation jsonbuild(JSONObject json){
            TVStation tvStation = new TVStation();
            try {
                tvStation.mName = json.getString(TVSTATION_NAME);
                tvStation.mQueryName = json.getString(TVSTATION_QUERYNAME);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return tvStation;
        }
    }
    
    private String mName;
    private String mQueryName;
    
    private TVStation(){}
    
    public String getName(){
        return mName;
    }
    
    public String getQueryName(){
        return mQueryName;
    }
    
}
