package com.syrerel.rice.lib;

import com.syrerel.rice.Explorer;
import com.syrerel.rice.ssl.pullService;

/**
 * @description 系统变量定义
 */
public class Sac {

	/**
	 * 网络状态，发生改变
	 */
	public static final String NETWORK_CHANGE = "network.conn.change";

	/**
	 * 网络的连接状态
	 */
	public static final String NETWORK_STATE = "network.state";

	/**
	 * 消息接收
	 */
	public static final String MESSAGE_ACCEPT = "push.new.message.action";

	/**
	 * 消息接收
	 */
	public static final String MESSAGE_JSTX = "push.new.jstx.action";

	/**
	 * 推送消息
	 */
	public static final String PUSH_NEW_MESSAGE = "push.new.message";

	/**
	 * 推送消息Key
	 */
	public static final String PUSH_NEW_KEY = "push.new.key";

	/**
	 * 推送设置发生改变
	 */
	public static final String PUSH_SETTING_CHEANGE = "push.setting.change";

	/**
	 * 电子胸卡启用
	 */
	public static final String SAC_CLIENT_NUMBER_STATUS = "sac.client.status";

	/**
	 * aexplorer 外置浏览器 状态
	 */
	public static final String AEXPLORER_STATE = "aexplorer.state";

	/**
	 * aexplorer 外置浏览器包名.Explorer
	 */
	public static final String BROADCAST_AEXPLORER = Explorer.class.getName();

	/**
	 * pullService服务名称
	 */
	public static final String ACTION_SSL_PULL_SERVICE = pullService.class.getName();

	/**
	 * 扫一扫网络状态.在处理中
	 */
	public static final int SAC_NET_WORK_DOING = 20000;

	/**
	 * 扫一扫网络状态.网络关闭
	 */
	public static final int SAC_NET_WORK_CLOSE = 20001;

	/**
	 * 扫一扫网络状态.网络关闭并且手机移动网络流量已关闭
	 */
	public static final int SAC_NET_WORK_DATA_CLOSE = 20002;

	/**
	 * 当前Android的版本
	 */
	public static final String CUR_OS_VERSION = "android";

	/**
	 * 当前应用包名
	 */
	public static final String PACKAGE_NAME = "package.Name";

	/**
	 * 当前应用的版本号
	 */
	public static final String PACKAGE_VERSIONCODE = "package.versionCode";

	/**
	 * 当前应用的版本号Name
	 */
	public static final String PACKAGE_VERSIONNAME = "package.versionName";

}
