/*
 * Keeps the process running for a logged-in user. START_STICKY asks the system to recreate the
 * service after the process is killed, and onCreate touches the application singleton so chat
 * setup runs again.
 */
package com.garbenor.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.garbenor.app.ChatApplication;

/**
 * 功能：登录用户的后台服务，使程序进程在后台保持运行，聊天连接继续接收消息
 */
public class PushService extends Service {
	
	@Override
	public void onCreate() {
		super.onCreate();
		// After the system restarts this sticky service in a new process, getInstance runs the
		// deferred setup, which starts the chat system. It is called on the main thread.
		ChatApplication.getInstance();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
