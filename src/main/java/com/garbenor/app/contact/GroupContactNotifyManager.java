/*
 * Reads and stores a per-group notification flag in ChatStorage, keyed by group id.
 */
package com.garbenor.app.contact;

import com.garbenor.app.ChatStorage;

public class GroupContactNotifyManager {

	public static boolean isNotify(String strGroupId){
		return ChatStorage.getInstance().readGroupNotify(strGroupId);
	}
	
	public static void updateNotify(String strGroupId,boolean isNotify){
		ChatStorage.getInstance().updateGroupNotify(strGroupId, isNotify);
	}
}
