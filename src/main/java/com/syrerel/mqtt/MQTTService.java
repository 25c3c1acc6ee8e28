/*
 * Android service that keeps the MQTT push connection alive by handing each lifecycle event to one
 * MqttUtils instance. Creation schedules the repeating alarm, every start runs a connection check,
 * and destruction disconnects and cancels the alarm.
 */
package com.syrerel.mqtt;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.syrerel.rice.comm.AdmsLog;

public class MQTTService extends Service {
	MqttUtils mqttUtils = null;

	public MQTTService() {
		mqttUtils = new MqttUtils(this);
	}

	public void onCreate() {
		log("onCreate");
		mqttUtils.startKeepAliveService();
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		log("onBind");
		return null;
	}

	/**
	 * The superclass call dispatches to onStart, so every start, including each alarm tick, runs a
	 * keep-alive check. START_STICKY asks the system to recreate the service after it is killed.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		log("onStartCommand");
		return Service.START_STICKY;
	}

	public void onStart(Intent intent, int startId) {
		log("onStart");
		mqttUtils.sendMessageKeepAlive();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		log("onUnbind");
		return super.onUnbind(intent);
	}

	public void onDestroy() {
		log("onDestroy");
		mqttUtils.stopKeepAliveService();
		super.onDestroy();
	}

	static void log(Object o) {
		AdmsLog.v(o);
	}
}
