/*
 * Serializable record of one group member; role is meant to be compared with the GROUPOWNER,
 * GROUPADMIN and GROUPMEMBER codes, which are plain non-final strings.
 */
package com.syrerel.im.entry;

import java.io.Serializable;

public class GroupNumber implements Serializable {

	private static final long serialVersionUID = -1647810910884359789L;
	public static String GROUPOWNER	= "10";	//群主
	public static String GROUPADMIN	= "20";//群管理员
	public static String GROUPMEMBER= "0";//群成员
	
	public String qyid = "";
	public String ssyh = "";
	public String qzid  = "";
	public String jid 	= "";
	public String userid  = "";
	public String nick = "";
	public String csgx  = "";
	public String role  = ""; 
	
}
