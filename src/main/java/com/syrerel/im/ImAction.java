/*
 * Callback through which instant-messaging events reach listeners, tagged by an int code.
 */
package com.syrerel.im;

/**
 * 即时通讯事件回调
 * code: 1 登录失败, 2 连接成功, 3 聊天消息, 4 未读消息, 6 重新加载,
 * 7 群组变化, 8 群组消息, 10 已读, 12 退出群组
 * 返回true表示消息已被处理(已读)
 */
public interface ImAction {
	public boolean callBack(int code, Object obj);
}
