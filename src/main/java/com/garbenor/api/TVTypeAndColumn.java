/*
 * Describes a program type and column pair with a display name, and converts the pair to and from
 * a text key of the form type-column. The builder reads it from JSON. Equality and hashing use
 * only the two ids, so entries with different names but the same pair are equal.
 */
package com.garbenor.api;

import com.garbenor.app.utils.ChatUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TVTypeAndColumn {

    public static final String TVTYPEANDCOLUMN_FLAG = "tvtypeandcolumn";
    
    private static final String TVTYPEANDCOLUMN_TVTYPEID = "tvtypeid";
    private static final String TVTYPEANDCOLUMN_TVCOLUMNID = "tvcolumnid";
    private static final String TVTYPEANDCOLUMN_NAME = "name";
    private static final String TVTYPEANDCOLUMN_SHORTNAME = "shortname";
    
    private static final String SEPARATOR = "-";
    
    /**
     * For type 4 and column 0 this gives "4-0", and getTypeAndColumnId reverses it.
     */
    public static String buildUniqueId(int nTVTypeId,int nTVColumnId){
        return new StringBuilder().append(nTVTypeId).append(SEPARATOR).append(nTVColumnId).toString();
    }
    
    public static int[] getTypeAndColumnId(String strUniqueId){
        // Splits at the first hyphen, so "12-3" gives {12, 3}. It returns null when there is no
        // hyphen or either side is not an integer, as with "12x".
        int separatorIndex = strUniqueId.indexOf(SEPARATOR);
        if(separatorIndex != -1){
            try{
                int[] ids = new int[2];
                ids[0] = Integer.parseInt(strUniqueId.substring(0, separatorIndex));
                ids[1] = Integer.parseInt(strUniqueId.substring(separatorIndex + 1));
                return ids;
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    
    public static class Builder{
        public static TVTypeAndColumn jsonBuild(JSONObject json){
            TVTypeAndColumn tvTypeAndColumn = new TVTypeAndColumn();
            try {
                // An id whose key ChatUtils.isEmpty reports as empty stays at its default of 0.
                if(!ChatUtils.isEmpty(json, TVTYPEANDCOLUMN_TVTYPEID)){
                    tvTypeAndColumn.mTVTypeId = json.getInt(TVTYPEANDCOLUMN_TVTYPEID);
                }
                if(!ChatUtils.isEmpty(json, TVTYPEANDCOLUMN_TVCOLUMNID)){
                    tvTypeAndColumn.mTVColumnId = json.getInt(TVTYPEANDCOLUMN_TVCOLUMNID);
                }
                try{
                    tvTypeAndColumn.mName = json.getString(TVTYPEANDCOLUMN_NAME);
                }catch (JSONException e) {
                    tvTypeAndColumn.mName = json.getString(TVTYPEANDCOLUMN_SHORTNAME);
                }
                tvTypeAndColumn.mUniqueId = buildUniqueId(tvTypeAndColumn.mTVTypeId, tvTypeAndColumn.mTVColumnId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return tvTypeAndColumn;
        }
    }
    
    private String mName;
    private int mTVTypeId;
    private int mTVColumnId;
    private String mUniqueId;
    
    private TVTypeAndColumn(){}
    
    public String getName(){
        return mName;
    }
    
    public int getTVTypeId(){
        return mTVTypeId;
    }
    
    public int getTVColumnId(){
        return mTVColumnId;
    }
    
    public String getUniqueId(){
        return mUniqueId;
    }
    
    @Override
    public boolean equals(Object o) {
        TVTypeAndColumn tvTypeAndColumn = (TVTypeAndColumn)o;
        return mTVTypeId == tvTypeAndColumn.getTVTypeId() &&
                mTVColumnId == tvTypeAndColumn.getTVColumnId();
    }
    
    @Override
    public int hashCode() {
        // Combines the same two ids that equals compares; type 2 with column 5 hashes to 67.
        return 31 * mTVTypeId + mTVColumnId;
    }
}
