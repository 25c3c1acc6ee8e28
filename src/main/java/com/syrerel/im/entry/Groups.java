/*
 * Group record whose constructor fills only qyid from ImManager; ssyh stays empty until set, and
 * sfzddl and qzzt start at 1.
 */
package com.syrerel.im.entry;

import com.syrerel.im.ImManager;

/**
 * 群组实体类
 *
 */
public class Groups {
	
	public String qyid = "";
	public String ssyh = "";
	public String zmc = "";
	public String ms = "";
	public String zt = "";
	public String zlb = "";
	public String qzjid = "";
	public String sfzddl = "1";//缺省值:1
	public String qzzt = "1";
	public int sl = 0;//群人数 
	
	public Groups(){
		this.qyid = ImManager.mQyid;
	}
	
	public static final String JOINED  = "1";//已加入的
	public static final String UNJOIN  = "0";//未加入的
	public static final String FRIEND  = "1";//好友分组
	public static final String GROPU   = "2";//域群组

	@Override
	public String toString(){
	    // Leaves out ms, zt, sfzddl and sl, and labels qzzjid as jid.
	    return "qyid="+qyid+",ssyh="+ssyh+",zmc="+zmc+",zlb="+zlb+",jid="+qzjid+",qzzt="+qzzt;
    }
}
