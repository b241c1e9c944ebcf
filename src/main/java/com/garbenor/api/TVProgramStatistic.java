/*
 * Parses a statistics response into a read-only object holding a type and column pair, three
 * counters and a list of program ids. Only the first entry of the room array is read, and only
 * when count is positive; otherwise the builder returns null. Instances exist only through the
 * builder, since the constructor is private.
 */
package com.garbenor.api;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TVProgramStatistic {
    
    public static class Builder{
        public static TVProgramStatistic jsonBuild(String strJson){
            TVProgramStatistic tvprogramStatistic = null;
            try {
                JSONObject jsonObject = new JSONObject(strJson);
                int nCount = jsonObject.getInt("count");
                if(nCount > 0){
                    JSONArray jsonArray = jsonObject.getJSONArray("room");
                    tvprogramStatistic = new TVProgramStatistic();
                    jsonObject = jsonArray.getJSONObject(0);
                    tvprogramStatistic.mTVTypeId = jsonObject.getInt("tvtypeid");
                    tvprogramStatistic.mTVColumnId = jsonObject.getInt("tvcolumnid");
                    tvprogramStatistic.mNowCount = jsonObject.getInt("nowcount");
                    tvprogramStatistic.mTodayCount = jsonObject.getInt("todaycount");
                    tvprogramStatistic.mRecentCount = jsonObject.getInt("recentcount");
                    String str = jsonObject.getString("programids");
                    int startIndex = 0;
                    int endIndex = 0;
                    // The list is created before the emptiness check, so an empty programids
                    // string yields an empty list rather than null.
                    tvprogramStatistic.mListTVProgramId = new ArrayList<Integer>();
                    if(!TextUtils.isEmpty(str)){
                        List<Integer> listId = tvprogramStatistic.mListTVProgramId;
                        // Splits on commas by hand: for "3,17,42" the loop parses 3 and then 17 at
                        // each comma. It parses 42 from the tail once indexOf returns -1.
                        while(true){
                            endIndex = str.indexOf(",", startIndex);
                            if(endIndex == -1){
                                int nId = Integer.parseInt(str.substring(startIndex));
                                listId.add(nId);
                                break;
                            }else{
                                int nId = Integer.parseInt(str.substring(startIndex, endIndex));
                                startIndex = endIndex + 1;
                                listId.add(nId);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return tvprogramStatistic;
        }
    }

    private TVProgramStatistic(){}

    private int mTVTypeId;
    private int mTVColumnId;
    private int mNowCount;
    private int mTodayCount;
    private int mRecentCount;
    private List<Integer> mListTVProgramId;
    
    public int getTVTypeId(){
        return mTVTypeId;
    }
    
    public int getTVColumnId(){
        return mTVColumnId;
    }
    
    public int getNowCount(){
        return mNowCount;
    }
    
    public int getTodayCount(){
        return mTodayCount;
    }
    
    public int getRecentCount(){
        return mRecentCount;
    }
    
    public List<Integer> getTVProgramIds(){
        return mListTVProgramId;
    }
    
}
