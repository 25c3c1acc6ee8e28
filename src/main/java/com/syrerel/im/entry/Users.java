/*
 * Serializable user record whose fields start empty apart from qyid, unread and online, with
 * static codes for online state, user kind and user category.
 */
package com.syrerel.im.entry;

import com.syrerel.im.ImManager;

import java.io.Serializable;

/**
 * 用户数据 实体类
 */
public class Users  implements Serializable {
 
	/**
	 * Keeps serialized Users readable after edits to the class; changing this value makes earlier
	 * serialized forms fail to load.
	 */
	private static final long serialVersionUID = 8544966686108244041L;
	
	//请设置以下字段
	public       String  qyid        = ImManager.mQyid;//企业id
	public       String  ssyh        = "";//所属用户
	public       String  jid         = "";
	public       String	 userid      = "";
	public       String  name        = "";
	public       String  sign        = "";
	public       String  bz          = "";
	public       String  groupname   = "";
	public       String  type        = "";
	public       String  state       = "";
	public       int     unread       = 0;
	public       String  zjfjr         = "";
	public       String  zjxx         = "";
	public       String  zjxxrq         = "";
	public       String  zjxxsj         = "";
	public       String  bmdm         = "";
	public       String  bmmc         = "";
	public       String  zw         = "";
	public       String  gh         = "";
	public       String  yddh         = "";
	public       String  yhlb         = "";
	public       String  yhlx         = "";
	public       String  gxsj         = "";
	 
	/**
	 * Nothing is set here: qyid is read from ImManager.mQyid by its field initializer each time a
	 * Users is built, but on deserialization the stored value is used instead.
	 */
	public Users(){
	}
	
	// 在线状态
	public static final String ONLINE = "1";
	public static final String OFFLINE = "0";
	/**
	 * Starts as OFFLINE, so a user counts as offline until this is set to ONLINE.
	 */
	public String  online       = OFFLINE;
	 
	public static final String FRIENDS  = "0";//好友用户
	public static final String GROUP   = "1";//群组用户
	
	public static final String YHLB_PT  = "1";//普通用户
	public static final String YHLB_ZD   = "0";//终端用户
	
	@Override
	public String toString(){
    	// Omits online and the zjxxrq, zjxxsj, bmdm, bmmc, zw, gh and yddh fields.
    	return  "qyid="+qyid+
    			" ssyh="+ssyh+
    			" jid="+jid+
    			" userid="+userid+
    			" name="+name+
    			" sign="+sign+
    			" bz="+bz+
    			" groupname="+groupname+
    			" type="+type+
    			" state="+state+
    			" unread="+unread+
    			" zjfjr="+zjfjr+
    			" zjxx="+zjxx+
    			" yhlb="+yhlb+
    			" yhlx="+yhlx+
    			" gxsj="+gxsj;
    }
 
 
}
