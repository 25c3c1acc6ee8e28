/*
 * Calls a public method on any object by name through reflection, queued on an Android Handler and
 * optionally delayed. All callMethod overloads reach the four-argument form, which wraps name,
 * argument and target in a MessageObject under code 99; handleMessage unpacks it and invokeMethod
 * finds and invokes the method, logging and swallowing failures.
 */
package com.syrerel.sdk.ui;

import android.os.Handler;
import android.os.Message;

import com.syrerel.rice.comm.AdmsLog;

import java.lang.reflect.Method;

public class AdmsHandler {

	/**
	 * The no-argument Handler binds to the creating thread's looper, so every call runs on that
	 * thread.
	 */
	final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// 处理消息
			if (msg.what == 99) {
				if (msg.obj != null) {
					MessageObject mo = (MessageObject) msg.obj;
					invokeMethod(mo.methodName, mo.param1, mo.target);
				}
			}
		}
	};

	/**
	 * 调用任意方法
	 * 
	 * @param target
	 *            对象引用
	 * @param methodName
	 *            方法名
	 * @param param1
	 *            参数
	 */
    public void callMethod(Object target, String methodName, Object param1) {
    	callMethod(target, methodName, param1, 0);
    }
	
	/**
	 * 调用任意方法
	 * 
	 * @param target
	 *            对象引用
	 * @param methodName
	 *            方法名
	 * @param intDelay
	 *            延迟时长 （毫秒）
	 */
	public void callMethod(Object target, String methodName, int intDelay) {

		callMethod(target, methodName, null, intDelay);
	}

	/**
	 * 调用任意方法
	 * 
	 * @param target
	 *            对象引用
	 * @param methodName
	 *            方法名
	 */
	public void callMethod(Object target, String methodName) {

		callMethod(target, methodName, null, 0);
	}
	/**
	 * 调用任意方法
	 * 
	 * @param target
	 *            对象引用
	 * @param methodName
	 *            方法名
	 * @param param1
	 *            参数
	 * 
	 * @param intDelay
	 *            延迟时长 （毫秒）
	 */
	public void callMethod(Object target, String methodName, Object param1, int intDelay) {
		// A null target is rejected before queuing, because invokeMethod needs its class.
		if (target == null) {
			AdmsLog.e("target 不能为空");
			return;
		}

		Message msg = new Message();
		msg.what = 99;

		MessageObject messageObject = new MessageObject(methodName, param1, target);
		msg.obj = messageObject;
		// Even a delay of 0 runs later, never inside this call.
		handler.sendMessageDelayed(msg, intDelay);
	}

	class MessageObject {
		String methodName = null;
		Object param1 = null;
		Object target = null;

		public MessageObject(String methodName, Object param1, Object target) {
			this.methodName = methodName;
			this.param1 = param1;
			this.target = target;
		}
	}

	void invokeMethod(String methodName, Object param1, Object target) {

		try {
			Class clazz = target.getClass();
			Method method = null;
			// A null param1 means a no-argument method; otherwise the method must be public and
			// declared to take exactly one Object, so foo(String) is not found.
			if (param1 == null) {
				method = clazz.getMethod(methodName, new Class[0]);
				method.invoke(target);
				
			} else {
				method = clazz.getMethod(methodName, new Class[] { Object.class });
				method.invoke(target, param1);
			}
		} catch (Exception e) {
			AdmsLog.e("target-->"+target+" method-->"+methodName+" param1-->"+param1+" error-->"+e.getMessage());
			e.printStackTrace();
		}
	}

}
