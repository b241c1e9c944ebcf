/*
 * A chat room that also carries its sponsor, creation time and view and post counters. It also
 * holds a creation label in Chinese, computed once in the constructor from the creation time and a
 * supplied current time. The label is relative for the last hour and absolute after that. The
 * counters start at 0 and are set by callers.
 */
package com.garbenor.api;

import com.garbenor.app.utils.ChatUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TopicChatRoom extends ChatRoom {
    
    /**
     * Treats an id as a topic room when the integer before its first hyphen is at least 100000.
     * "100023-7" is one, while "12-3" or an id without a hyphen is not.
     */
    public static boolean isTopicChatRoom(String strRoomId){
        if(strRoomId != null){
            int separatorIndex = strRoomId.indexOf("-");
            if(separatorIndex != -1){
                try{
                    int id = Integer.parseInt(strRoomId.substring(0,separatorIndex));
                    return id >= 100000;
                }catch (Exception e) {
                }
            }
        }
        return false;
    } 
    
    private final String mSponsor;
    private final String mCreateTime;
    private String mCreateTimeShow;
    private int mViewMemberCount;
    private int mPostCount;
    
    public TopicChatRoom(String strRoomId,String strSponsor,String strCreateTime,String strSystemCurrentTime){
        super(strRoomId);
        mSponsor = strSponsor;
        mCreateTime = strCreateTime;
        
        long create = ChatUtils.getMillSeconds(mCreateTime);
        long currentSystem = ChatUtils.getMillSeconds(strSystemCurrentTime);
        // The interval is measured against the passed-in current time, not the device clock.
        long interval = currentSystem - create;

        // Under a minute the label shows whole seconds, so 45000 ms gives 45 seconds. Under an
        // hour it shows whole minutes, so 90000 ms gives 1 minute.
        if(interval < 60*1000){
            long second = interval / 1000;
            mCreateTimeShow = new StringBuilder().append(second).append("秒前").toString(); 
        }else if(interval < 60*60*1000){
            long minute = interval / 1000 /
                    60;
            mCreateTimeShow = new StringBuilder().append(minute).append("分钟前").toString();
        }else if(ChatUtils.isToday(mCreateTime)){
            SimpleDateFormat sdf = new SimpleDateFormat("H:mm");
            try {
                Date date = ChatUtils.getDateFormatString().parse(mCreateTime);
                String time = sdf.format(date);
                mCreateTimeShow = "今天" + time;
            } catch (Exception e) {
            }
        }else if(ChatUtils.isInCurrentYear(mCreateTime)){
            SimpleDateFormat sdf = new SimpleDateFormat("M-d HH:mm");
            try{
                Date date = ChatUtils.getDateFormatString().parse(mCreateTime);
                mCreateTimeShow = sdf.format(date);
            } catch (Exception e) {
            }
        }else{
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d HH:mm");
            try{
                Date date = ChatUtils.getDateFormatString().parse(mCreateTime);
                mCreateTimeShow = sdf.format(date);
            } catch (Exception e) {
            }
        }
        
    }
    
    public String getSponsor(){
        return mSponsor;
    }
    
    public String getCreateTime(){
        return mCreateTime;
    }
    
    public String getCreateTimeShow(){
        return "发表于 " + mCreateTimeShow;
    }
    
    public int getViewMemberCount(){
        return mViewMemberCount;
    }
    
    public String getViewCountShow(){
        return "查看:" + mViewMemberCount;
    }
    
    public void setViewMemberCount(int n){
        mViewMemberCount = n;
    }
    
    public int getPostCount(){
        return mPostCount;
    }
    
    public String getPostShow(){
        return "发言:" + mPostCount;
    }
    
    public void setPostCount(int n){
        mPostCount = n;
    }
    
    
}
