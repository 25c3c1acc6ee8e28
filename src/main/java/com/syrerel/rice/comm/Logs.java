/*
 * Prints debug lines to standard output. d writes a timestamp with the calling class, method and
 * line, taken from stack frame 3, then the message; i writes the message alone.
 */
package com.syrerel.rice.comm;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Logs {

	private static SimpleDateFormat sdf = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	public static void d(Object msg) {
		
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		String className = stack[3].getClassName();
		String method = stack[3].getMethodName();
		int line = stack[3].getLineNumber();
	
		System.out.println(time() + " " + className + " " + method + "(" + line + ")");
		System.out.println("信息: " + msg);
	}

	public static void i(Object msg) {
		
		System.out.println("信息: " + msg);
	}

	private static String time() {
		return sdf.format(new Date());
	}

}
