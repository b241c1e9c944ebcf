package com.garbenor.app;

/**
 * 功能：处理有用户加入当前聊天室
 */
public interface UserJoinProcessable {
	/**
	 * 功能：处理新加入的用户
	 * 参数：nickname-加入用户的昵称
	 * 返回：无
	 */
	public void processUserJoin(String nickname);
}
