/*
 * Writes Android log entries tagged with the calling class and prefixed by the caller's method and
 * line, mirrored to standard output when sysOut is set. Each level method emits only when
 * LOG_LEVEL is at or below that level's constant, so raising LOG_LEVEL to 30 drops v and d but
 * keeps i; the default 10 lets everything through.
 */
package com.syrerel.rice.comm;

import android.util.Log;

public class AdmsLog {
	static final int LOG_VERBOSE=10;
	static final int LOG_DEBUG=20;
	static final int LOG_INFO=30;
	static final int LOG_WARN=40;
	static final int LOG_ERROR=50;
	static int LOG_LEVEL=10;
	public static boolean sysOut=false;
	
	public static void v(Object o){		
		if(LOG_LEVEL<=LOG_VERBOSE){
			// On Android's runtime, frame 3 is the method that called this logger; calling through
			// another helper would report that helper instead.
			String cName = Thread.currentThread().getStackTrace()[3].getClassName();
			String method = Thread.currentThread().getStackTrace()[3].getMethodName();
			int line = Thread.currentThread().getStackTrace()[3].getLineNumber();
			Log.v(cName, method+"["+line+"]"+o);
			if(sysOut)System.out.println(cName+" :"+method+"["+line+"]"+o);
		}	
	}
	
	public static void d(Object o){		
		if(LOG_LEVEL<=LOG_DEBUG){
			String cName = Thread.currentThread().getStackTrace()[3].getClassName();
			String method = Thread.currentThread().getStackTrace()[3].getMethodName();
			int line = Thread.currentThread().getStackTrace()[3].getLineNumber();
			Log.d(cName, method+"["+line+"]"+o);
			if(sysOut)System.out.println(cName+" :"+method+"["+line+"]"+o);
		}	
	}
	
	public static void i(Object o){		
		if(LOG_LEVEL<=LOG_INFO){
			String cName = Thread.currentThread().getStackTrace()[3].getClassName();
			String method = Thread.currentThread().getStackTrace()[3].getMethodName();
			int line = Thread.currentThread().getStackTrace()[3].getLineNumber();
			Log.i(cName, method+"["+line+"]"+o);
			if(sysOut)System.out.println(cName+" :"+method+"["+line+"]"+o);
		}	
	}
	
	/**
	 * Unlike the others, w ignores LOG_LEVEL and sysOut and always logs.
	 */
	public static void w(Object o){		
			String cName = Thread.currentThread().getStackTrace()[3].getClassName();
			String method = Thread.currentThread().getStackTrace()[3].getMethodName();
			int line = Thread.currentThread().getStackTrace()[3].getLineNumber();
			Log.w(cName, method+"["+line+"]"+o);
	}
	
	public static void e(Object o){		
		// Gated by the LOG_WARN constant rather than LOG_ERROR, so LOG_LEVEL 50 silences errors
		// too.
		if(LOG_LEVEL<=LOG_WARN){
			String cName = Thread.currentThread().getStackTrace()[3].getClassName();
			String method = Thread.currentThread().getStackTrace()[3].getMethodName();
			int line = Thread.currentThread().getStackTrace()[3].getLineNumber();
			Log.e(cName, method+"["+line+"]"+o);
			if(sysOut)System.out.println(cName+" :"+method+"["+line+"]"+o);
		}	
	}
	
	public static void e(Object o,Exception e){		
		if(LOG_LEVEL<=LOG_WARN){
			String cName = Thread.currentThread().getStackTrace()[3].getClassName();
			String method = Thread.currentThread().getStackTrace()[3].getMethodName();
			int line = Thread.currentThread().getStackTrace()[3].getLineNumber();
			Log.e(cName, method+"["+line+"]"+o);
			if(sysOut)System.out.println(cName+" :"+method+"["+line+"]"+o);
		}	
	}
	
}
