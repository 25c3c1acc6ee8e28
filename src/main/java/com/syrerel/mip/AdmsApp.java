/*
 * Application entry point that sets up ImManager when the app process starts.
 */
package com.syrerel.mip;

import android.app.Application;

import com.syrerel.im.ImManager;

public class AdmsApp extends Application
{
	/**
	 * Matches f000 to f099, or f100 to f107.
	 */
	public static String ADMS_CRM_ZZ = "f0[0-9]{2}|f10[0-7]";

	 
	public void onCreate()
	{ 
		ImManager.instance(this); 
	} 
	public static String getImageByUserid(String user_name,String index)
	{
		return user_name+".png";
	} 
}
