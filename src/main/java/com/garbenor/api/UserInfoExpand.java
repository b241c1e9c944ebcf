/*
 * Holds optional profile details as text: sex, region, declaration, favourite team and favourite
 * star. Sex is stored as its text label and turned into a numeric code on request.
 */
package com.garbenor.api;

import android.text.TextUtils;

public class UserInfoExpand {
    
    public static final int SEX_MALE = 0;
    public static final int SEX_FEMALE = 1;
    
    private String mSex;
    private String mRegion;
    private String mDeclaration;
    private String mLoveTeam;
    private String mLoveStar;
    
    public UserInfoExpand(){}
    
    public UserInfoExpand(UserInfoExpand expand){
        set(expand);
    }
    
    /**
     * Copies every field from another instance. The copy constructor relies on it, so the source
     * must not be null.
     */
    public void set(UserInfoExpand expand){
        mSex = expand.getSexDec();
        mRegion = expand.getRegion();
        mDeclaration = expand.getDeclaration();
        mLoveTeam = expand.getLoveTeam();
        mLoveStar = expand.getLoveStar();
    }
    
    /**
     * True only when all five fields are non-null and non-empty.
     */
    public boolean isComplete(){
        return !TextUtils.isEmpty(mSex) &&
                !TextUtils.isEmpty(mRegion) &&
                !TextUtils.isEmpty(mDeclaration) &&
                !TextUtils.isEmpty(mLoveTeam) &&
                !TextUtils.isEmpty(mLoveStar);
    }
    
    public String getSexDec(){
        return mSex;
    }
    
    /**
     * Maps the stored label: 男 gives SEX_MALE, 女 gives SEX_FEMALE, and anything else, including
     * null, gives -1.
     */
    public int getSex(){
        if("男".equals(mSex)){
            return SEX_MALE;
        }else if("女".equals(mSex)){
            return SEX_FEMALE;
        }else{
            return -1;
        }
    }
    
    
    /**
     * Takes the text label, not a SEX_ constant; getSex recognises only the two labels it checks.
     */
    public void setSex(String str){
        mSex = str;
    }
    
    public String getRegion(){
        return mRegion;
    }
    
    public void setRegion(String strRegion){
        mRegion = strRegion;
    }
    
    public String getDeclaration(){
        return mDeclaration;
    }
    
    public void setDeclaration(String strDeclaration){
        mDeclaration = strDeclaration;
    }
    
    public String getLoveTeam(){
        return mLoveTeam;
    }
    
    public void setLoveTeam(String str){
        mLoveTeam = str;
    }
    
    public String getLoveStar(){
        return mLoveStar;
    }
    
    public void setLoveStar(String str){
        mLoveStar = str;
    }
    
}
