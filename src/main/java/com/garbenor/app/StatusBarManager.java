package com.garbenor.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.garbenor.activity.MainTabActivity;
import com.garbenor.activity.R;
import com.garbenor.app.chatcontent.ChatContent;
import com.garbenor.app.chatrecord.ChatRecord;
import com.garbenor.app.chatrecord.ChatRecordManager;
import com.garbenor.app.contact.GroupContactNotifyManager;
import com.garbenor.app.utils.ChatUtils;

import java.util.List;

/**
 * 功能：程序在后台时，在状态栏提示新的单聊和群聊消息
 */
public class StatusBarManager implements Openable {
	
	private static final int NOTIFICATIONID_MESSAGE = 1;
	
	private static StatusBarManager sInstance;
	
	public static StatusBarManager getInstance(){
		if(sInstance == null){
			sInstance = new StatusBarManager();
		}
		return sInstance;
	}
	
	private ChatApplication mApplication;
	private NotificationManager mNotificationManager;
	
	private StatusBarManager(){
		mApplication = ChatApplication.getInstance();
		mNotificationManager = (NotificationManager)mApplication.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	@Override
	public void open(ChatApplication application) {
		ChatRecordManager.getInstance().addUnreadMessageObserver(mUnreadMessageObserver);
	}
	
	@Override
	public void close() {
		ChatRecordManager.getInstance().removeUnreadMessageObserver(mUnreadMessageObserver);
		clearStatusBar();
	}
	
	public void clearStatusBar(){
		mNotificationManager.cancel(NOTIFICATIONID_MESSAGE);
	}
	
	/**
	 * The list comes most recent first, so its first record holds the message that just arrived.
	 */
	private void notifyNewMessage(List<ChatRecord> listChatRecord){
		ConfigManager.Config config = ConfigManager.getInstance().getConfig();
		if(!config.isMessageNotification()){
			return;
		}
		ChatRecord chatRecord = listChatRecord.get(0);
		String strEntityId = chatRecord.getEntityId();
		boolean bGroup = chatRecord.getChatType() == 2;
		if(bGroup){
			if(!GroupContactNotifyManager.isNotify(strEntityId)){
				return;
			}
		}else if(UserInfoManager.getInstance().isHousekeeper(strEntityId) && !config.isHouseKeeperNotification()){
			return;
		}
		ChatContent chatContent = chatRecord.getChatContentRecently();
		String strTicker = bGroup ? ChatUtils.getGroupNotificationTickerText(chatContent)
				: ChatUtils.getNotificationTickerText(chatContent);
		
		// One conversation opens that chat; several open the chat record tab.
		PendingIntent pi;
		if(listChatRecord.size() == 1){
			pi = MainTabActivity.getPendingIntent(mApplication, strEntityId, chatRecord.getEntityName(), bGroup);
		}else{
			pi = MainTabActivity.getPendingIntent(mApplication);
		}
		
		Notification notification = new NotificationCompat.Builder(mApplication)
				.setSmallIcon(R.drawable.icon)
				.setTicker(strTicker)
				.setContentTitle(mApplication.getString(R.string.app_name))
				.setContentText(ChatUtils.getNotificationContent(listChatRecord))
				.setNumber(ChatRecordManager.getInstance().getUnreadMessageCountTotal())
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setContentIntent(pi)
				.getNotification();
		mNotificationManager.notify(NOTIFICATIONID_MESSAGE, notification);
	}
	
	private ChatRecordManager.UnreadMessageObserver mUnreadMessageObserver = new ChatRecordManager.UnreadMessageObserver() {
		
		@Override
		public void onChanged(List<ChatRecord> listChatRecordHasUnreadMessage, boolean bAdd) {
			if(bAdd){
				if(mApplication.isBackgrounded()){
					notifyNewMessage(listChatRecordHasUnreadMessage);
				}
			}else if(listChatRecordHasUnreadMessage.size() == 0){
				clearStatusBar();
			}
		}
	};
}
