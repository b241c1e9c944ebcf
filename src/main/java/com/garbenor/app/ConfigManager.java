/*
 * Loads the notification and Wi-Fi avatar-download switches once from the private "chat"
 * preferences into one shared Config snapshot. Each setter then updates that snapshot and writes
 * the same value back to preferences. Callers read through getConfig, and the in-memory values
 * stay in step with what is stored.
 */
package com.garbenor.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 功能：配置管理类
 */
public class ConfigManager {
	private static final String SP_MESSAGENOTIFY = "messagenotify";
	private static final String SP_HOUSEKEEPERNOTIFY = "housekeepernotify";
	private static final String SP_SOUNDNOTIFY = "soundnotify";
	private static final String SP_VIBRATENOTIFY = "vibratenotify";
	private static final String SP_DOWNLOADAVATAROUTWIFI = "downloadavataroutwifi";
	
	/**
	 * Fields are package-visible and set only by ConfigManager. The private constructor means
	 * callers get the one shared instance from getConfig, so later setter calls show through any
	 * reference already held.
	 */
	public static class Config{
		boolean messageNotification,houseKeeperNotification,soundNotification,vibrateNotification;
		boolean downloadAvatarOutWifi;
		
		private Config(){
		}
		
		public boolean isMessageNotification() {
			return messageNotification;
		}

		public boolean isHouseKeeperNotification() {
			return houseKeeperNotification;
		}

		public boolean isSoundNotification() {
			return soundNotification;
		}

		public boolean isVibrateNotification() {
			return vibrateNotification;
		}
		
		public boolean isDownloadAvatarOutWifi(){
			return downloadAvatarOutWifi;
		}
	}
	
	private static ConfigManager sInstance;
	/**
	 * Lazy singleton. The first call needs ChatApplication.getInstance() to return the application
	 * already, because the constructor reads preferences from it.
	 */
	public static ConfigManager getInstance(){
		if (sInstance == null) {
			sInstance = new ConfigManager();
		}
		return sInstance;
	}
	private ChatApplication mApplication;
	private SharedPreferences mSharedPreferences;
	private Config mConfig;
	
	private ConfigManager(){
		mApplication = ChatApplication.getInstance();
		mConfig = new Config();
		mSharedPreferences = mApplication.getSharedPreferences("chat", Context.MODE_PRIVATE);
		// These are the defaults when a key was never stored: the four notification switches start
		// on, and avatar download outside Wi-Fi starts off.
		mConfig.messageNotification = mSharedPreferences.getBoolean(SP_MESSAGENOTIFY, true);
		mConfig.houseKeeperNotification = mSharedPreferences.getBoolean(SP_HOUSEKEEPERNOTIFY, true);
		mConfig.soundNotification = mSharedPreferences.getBoolean(SP_SOUNDNOTIFY, true);
		mConfig.vibrateNotification = mSharedPreferences.getBoolean(SP_VIBRATENOTIFY, true);
		mConfig.downloadAvatarOutWifi = mSharedPreferences.getBoolean(SP_DOWNLOADAVATAROUTWIFI, false);
	}
	
	public Config getConfig(){
		return mConfig;
	}
	
	public void setMessageNotification(boolean bNotify){
		// A preference is written only when the value actually changes, so repeating the current
		// value costs no commit. commit writes synchronously.
		if (mConfig.messageNotification != bNotify) {
			mConfig.messageNotification = bNotify;
			mSharedPreferences.edit().putBoolean(SP_MESSAGENOTIFY, bNotify).commit();
		}
	}
	public void setHouseKeeperNotification(boolean bNotify){
		if (mConfig.houseKeeperNotification != bNotify) {
			mConfig.houseKeeperNotification = bNotify;
			mSharedPreferences.edit().putBoolean(SP_HOUSEKEEPERNOTIFY, bNotify).commit();
		}
	}
	public void setSoundNotification(boolean bNotify){
		if (mConfig.soundNotification != bNotify) {
			mConfig.soundNotification = bNotify;
			mSharedPreferences.edit().putBoolean(SP_SOUNDNOTIFY, bNotify).commit();
		}
	}
	public void setVibrateNotification(boolean bNotify){
		if (mConfig.vibrateNotification != bNotify) {
			mConfig.vibrateNotification = bNotify;
			mSharedPreferences.edit().putBoolean(SP_VIBRATENOTIFY, bNotify).commit();
		}
	}
}
