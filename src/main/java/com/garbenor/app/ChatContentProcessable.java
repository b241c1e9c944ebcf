package com.garbenor.app;

import com.garbenor.app.chatcontent.ChatContent;

/**
 * 功能：处理服务器下来的聊天消息
 */
public interface ChatContentProcessable {
	/**
	 * 功能：处理新的聊天消息
	 * 参数：chatContent-新消息
	 * 返回：无
	 */
	public void processNewChatContent(ChatContent chatContent);
}
