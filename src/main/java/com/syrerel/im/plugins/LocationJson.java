package com.syrerel.im.plugins;

/**
 * Plain holder with public string fields. No parsing or checks happen here.
 */
public class LocationJson {
	public String dz;
	public String x;
	public String y;
	public String time;

}
