/*
 * Constants shared by WebPage and WebPageActivity: the `what` codes of the Handler messages that
 * StubHandleMessage switches on, and the intent extra key for the opener's registry entry. The
 * codes must stay distinct, because each message is dispatched by its value alone.
 */
package com.syrerel.rice.webkit;

/**
 * A code without a case in StubHandleMessage is only logged there.
 */
public class Webs {
	public static final int PROGRESS_CHANGED = 1000;
	public static final int PROGRESS_END = 1001;
	public static final int SHOW_DIALOG_BEFORE = 1002;
	public static final int RECEIVED_TITLE = 1003;
	public static final int PAGE_STARTED = 1004;
	public static final int PAGE_FINISHED = 1005;
	public static final int PAGE_ERROR = 1006;
	public static final int JSCRIPT_CALL = 1007;	
	public static final int JSCRIPT_DISABLED = 1008;
	
	public static final int GOBACK = 1009;
	public static final int ADD_BUTTON_LEFT = 1010;
	public static final int DEL_BUTTON_LEFT = 1011;
	public static final int ADD_BUTTON_RIGHT = 1012;
	public static final int DEL_BUTTON_RIGHT = 1013;
	public static final int SHOW_DIALOG = 1014;
	public static final int SHOW_PROGRESS = 1015;
	public static final int CLOSE_PROGRESS = 1016;
	
	public static final int SHOW_TOP_RIGHT_MENU = 1017;
	public static final int SHOW_TOP_MENU = 1018;
	public static final int SHOW_BOTTOM_MENU = 1019;
	public static final int DOC_VIEW = 1020;
	public static final int FILE_DOWNLOAD = 1021;
	public static final int FILE_DEL = 1022;
	public static final int FILE_DIALOG = 1023;
	public static final int OPEN_PAGE = 1024;
	public static final int SHOW_MODE_DIALOG = 1025;
	public static final int SHOW_CONFIG = 1026;
	public static final int USER_LOGIN = 1027;
	public static final int BADGE = 1028;
	public static final int CAMERAOR = 1029;
	public static final int JS_CALL = 1030;	
	public static final int VIEW_IMAGE = 1037;	
	public static final int GALLERY_SELECT = 1038;
	
	/**
	 * These two sit outside the 1000 range and must still differ from every other code.
	 */
	public static final int PROGRESS_BAR_JS = 27;	
	public static final int PROGRESS_BAR_CLOSE_JS = 28;	
	//以下占用(1031-1036)
	public static final int ZBCJ_QD = 1031;//采集启动
	public static final int ZBCJ_ZZ = 1032;//停止
	public static final int ZBCJ_ZT = 1033;
	public static final int ZBCJ_CX = 1034;//重新启动
	public static final int ZBCJ_TJ = 1035;//添加设备
	public static final int CUSTOM_TOOL_BAR = 1036;//底部定制
	
	/**
	 * The same key is written literally as "call.unique" in mfhCheckLogin, so the two must stay
	 * equal.
	 */
	public static final String UNIQUE = "call.unique";
}
