/*
 * Holds a user's id, nickname and avatar; equality and hashing rest on the id alone.
 */
package com.garbenor.api;

public class UserInfo {
    
    private String mNickName;
    private String mAvatar;
    private String mId;
    
    public UserInfo(){}
    
    public UserInfo(String strId){
        mId = strId;
    }
    
    @Override
    public UserInfo clone() {
        UserInfo ui = new UserInfo();
        ui.mNickName = mNickName;
        ui.mAvatar = mAvatar;
        return ui;
    }
    
    @Override
    public boolean equals(Object o) {
        if(o instanceof UserInfo){
            UserInfo userInfo = (UserInfo)o;
            // Two users with null ids are equal. Nickname and avatar are ignored, so the same id
            // with different profiles still matches.
            return mId == null ? userInfo.getId() == null : mId.equals(userInfo.getId());
        }else{
            return false;
        }
    }
    
    @Override
    public int hashCode() {
        // A null id hashes to 0, which agrees with equals treating null ids as equal.
        return mId == null ? 0 : mId.hashCode();
    }
    
    public void setNickName(String strNickName){
        mNickName = strNickName;
    }
    
    public String getNickName(){
        return mNickName;
    }
    
    public void setAvatar(String strAvatar){
        mAvatar = strAvatar;
    }
    
    public String getAvatar(){
        return mAvatar;
    }
    
    public void setId(String strId){
        mId = strId;
    }
    
    public String getId(){
        return mId;
    }
    
}
