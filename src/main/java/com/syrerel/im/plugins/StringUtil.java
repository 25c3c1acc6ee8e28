/*
 * Turns a date string into a short label: the time of day if it falls today, a Chinese word for
 * yesterday or the day before, otherwise its date part.
 */
package com.syrerel.im.plugins;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StringUtil {
	public static String getTimeString(String time){
		String str = "";
		try{
		if(time.indexOf("-")<=0){
			return time;
		}
		 SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd");
	       Date date1 = ft.parse(ft.format(new Date()));
	       Date date2 = ft.parse(time);
	       long quot = date1.getTime() - date2.getTime();
	        // Whole days between today's midnight and the parsed date, e.g. 86,400,000 ms gives 1;
	        // a future date gives a negative count and falls to the date branch.
	        quot = quot / 1000/ 60 / 60 /24;
	         if(quot==0){
        	str = time.substring(11,16);
        	}else if (quot == 1) {
    			str =  "昨天";
			}else if(quot == 2){
				str =  "前天";
			}else {
        		str =  time.substring(0,10);
        	}
		}catch(Exception e){
			e.printStackTrace();
		}
		
	    return str;
	}
}
