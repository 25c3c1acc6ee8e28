/*
 * Keeps an MQTT subscription alive and turns incoming messages into notifications.
 * startKeepAliveService sets a repeating alarm that restarts MQTTService; each start calls
 * sendMessageKeepAlive, which spawns a thread that runs doSendMessageKeepAlive. That method checks
 * the network, holds a partial wake lock and calls checkConnect, which fills the static config
 * once, rebuilds the client if its id changed, connects and subscribes. Arriving payloads go
 * through messageArrived to notify, which reads optional JSON fields, stores the badge and raises
 * a notification.
 */
package com.syrerel.mqtt;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.syrerel.rice.AdmsApp;
import com.syrerel.rice.Config;
import com.syrerel.rice.Explorer;
import com.syrerel.rice.comm.AdmsLog;
import com.syrerel.rice.lib.SacApp;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

public class MqttUtils implements MqttCallback {
    /**
     * These static fields are shared by all instances and are rewritten by initConfig. A TOKEN
     * still equal to "__token__" marks the config as not yet loaded.
     */
    static String TAG = "MqttUtils";
    static String USERID = "__test__";
    static String TOKEN = "__token__";
    static String SERVER = "ssl://192.168.1.232:8883";
    static String PORT = "8883";


    static final String SERVICE_NAME = "pushservice";
    /**
     * Alarm repeat period in milliseconds, so one keep-alive check every 60 seconds.
     */
    static final int T_KEEP_ALIVE = 60000;

    /**
     * Stays null until the first successful checkConnect. disconnect sets it back to null so the
     * next check builds a fresh client.
     */
    MqttClient mClient;
    String TOPIC_TODO = "/todo/";
    Context mCxt = null;

    public MqttUtils(Context cxt) {
        mCxt = cxt;
    }


    /**
     * Runs its body only once per process. After TOKEN is replaced by the IMEI the sentinel test
     * fails, so later calls do nothing.
     */
    static void initConfig() {
        if ("__token__".equals(TOKEN)) {
            AdmsLog.d("1-----------------");
            TOKEN = SacApp.getIMEI(SacApp.mApp);
            USERID = SacApp.mApp.getUserId_2() + "-" + TOKEN;
            USERID = TOKEN;
            AdmsLog.v("startMqttService USERID=" + USERID);
            SERVER = "ssl://" + SacApp.getServerAddress() + ":" + PORT;
            AdmsLog.v("SERVER=" + SERVER);
        }
    }


    /**
     * The stop, one-second pause and start run on a new thread so the caller does not block. The
     * fresh start runs onCreate again, which reschedules the alarm.
     */
    public static void startMqttService(final Context cxt) {
        new Thread() {
            public void run() {
                Intent intent = new Intent(cxt, MQTTService.class);
                cxt.stopService(intent);
                doSleep(1);
                cxt.startService(intent);
            }
        }.start();

    }

    public static String getToken(String uid) {
        return enc(uid);
    }

    public static String enc(String str) {
        return str;
    }

    void disconnect() {
        try {
            if (mClient != null) {

                if (mClient.isConnected()) {
                    // The argument is the quiesce timeout in milliseconds. The client reference is
                    // cleared whether or not it was connected.
                    mClient.disconnect(1);
                }
                mClient = null;
            }
        } catch (Exception e) {
            AdmsLog.e("e8" + e.getMessage());
        }
    }

    /**
     * Synchronized so that two keep-alive threads cannot both create or connect a client at the
     * same time.
     */
    synchronized void checkConnect() throws Exception {
        initConfig();

        // Returns without error when the config could not be loaded. The next alarm tick tries
        // again.
        if ("__token__".equals(TOKEN)) {
            AdmsLog.d("未初始化, TOKEN=" + TOKEN);
            return;
        }

        AdmsLog.v("checkConnect USERID=" + USERID);

        // A changed USERID means the existing client was created under the old id, so it is
        // dropped and rebuilt below.
        if (mClient != null && !USERID.equals(mClient.getClientId())) {
            disconnect();
        }

        if (mClient == null) {
            mClient = new MqttClient(SERVER, USERID, new MemoryPersistence());
            Log.v(TAG, "initMqtt server=" + SERVER + " userid=" + USERID);
            mClient.setCallback(this);
        }

        if (!mClient.isConnected()) {
            AdmsLog.v("checkConnect---------1");
            MqttConnectOptions opt = new MqttConnectOptions();
            // With clean session off, the broker keeps this client id's subscription and queued
            // messages between connects. Connect times out after 30 s, and a ping is sent every 60
            // s. MemoryPersistence holds in-flight state only in memory.
            opt.setCleanSession(false);
            opt.setConnectionTimeout(30);
            opt.setKeepAliveInterval(60);
            opt.setUserName(USERID);
            AdmsLog.v("checkConnect---------2 -->" + mClient.getClientId() + " server-->" + mClient.getServerURI());
            mClient.connect(opt);
            AdmsLog.v("checkConnect---------3");
            mClient.subscribe(TOPIC_TODO + TOKEN, 2);
            AdmsLog.v("checkConnect---------4");
        }
    }


    void doSendMessageKeepAlive() {
        AdmsLog.v("doSendMessageKeepAlive");

        // Offline ticks return before the wake lock is taken.
        if (!hasNetwork()) {
            AdmsLog.d("hasNetwork false");
            return;
        }

        PowerManager pm = (PowerManager) mCxt.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running through the blocking connect. Because
        // checkConnect's exceptions are caught below, release is reached after failures too.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MQTT");
        wl.acquire();
        try {
            AdmsLog.v("===0  mClient.getClientId=" + mClient);
            checkConnect();

            AdmsLog.v("===1  mClient.getClientId=" + mClient);

        } catch (Exception e) {
            AdmsLog.e("e44" + e.getMessage());
            e.printStackTrace();
        }
        wl.release();
    }


    /**
     * The work runs on a new thread each call because the service lifecycle methods call this on
     * the main thread.
     */
    public void sendMessageKeepAlive() {
        new threadKeepAlive().start();
    }


    /**
     * ELAPSED_REALTIME alarms fire first at once, then every T_KEEP_ALIVE ms, without waking a
     * sleeping device. Each firing starts MQTTService, which leads to onStart and a keep-alive
     * check.
     */
    public void startKeepAliveService() {
        AlarmManager am = (AlarmManager) mCxt.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(mCxt, MQTTService.class);
        intent.setAction(SERVICE_NAME);
        PendingIntent pendingIntent = PendingIntent.getService(mCxt, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        long triggerAtTime = SystemClock.elapsedRealtime();
        am.setRepeating(AlarmManager.ELAPSED_REALTIME, triggerAtTime, T_KEEP_ALIVE, pendingIntent);
    }

    public void stopKeepAliveService() {
        disconnect();
        AlarmManager am = (AlarmManager) mCxt.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(mCxt, MQTTService.class);
        intent.setAction(SERVICE_NAME);
        // The PendingIntent must match the one in startKeepAliveService (same component, action
        // and request code 0), or cancel would not find the alarm.
        PendingIntent pendingIntent = PendingIntent.getService(mCxt, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pendingIntent);
    }

    public boolean hasNetwork() {
        boolean ret = false;
        try {
            ConnectivityManager mCM = (ConnectivityManager) mCxt.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mCM.getActiveNetworkInfo();
            // True only when an active network exists and is both available and connected. Any
            // exception yields false.
            if (mNetworkInfo != null && mNetworkInfo.isAvailable() && mNetworkInfo.isConnected()) {
                return true;
            }
        } catch (Exception e) {
            AdmsLog.e("e5 " + e.getMessage());
            e.printStackTrace();
        }
        return ret;
    }

    public static void doSleep(long n) {
        try {
            // n is in seconds, so doSleep(1) pauses 1000 ms.
            Thread.sleep(1000 * n);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * Only logs. Reconnection waits for the next alarm tick, where checkConnect finds the client
     * disconnected.
     */
    @Override
    public void connectionLost(Throwable cause) {
        AdmsLog.v("connectionLost");
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        AdmsLog.v("deliveryComplete");
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        AdmsLog.v("messageArrived");
        try {
            // The payload is decoded as UTF-8, and an empty payload raises no notification.
            // Exceptions are logged and not rethrown to the MQTT client.
            String msg = new String(message.getPayload(), "UTF-8");
            AdmsLog.v(msg);
            if (msg.length() >= 1) {
                notify(topic, msg);
            }
        } catch (Exception e) {
            Log.e(TAG, "e6" + e.getMessage());
        }
    }

    /**
     * Only a payload starting with "{" is read as JSON, so a plain-text payload shows the default
     * title and text. For example, {"title":"A","badge":3} gives title A, the default text and
     * badge 3. A parse error keeps whatever fields were read before it, plus defaults for the
     * rest.
     */
    void notify(String topic, String message) {
        String msg = "消息内容", title = "待办通知";
        int badge = 1;
        try {
            if (message.startsWith("{")) {
                JSONObject json = new JSONObject(message);
                if (json.has("title"))
                    title = json.getString("title");
                if (json.has("message"))
                    msg = json.getString("message");
                if (json.has("badge"))
                    badge = json.getInt("badge");
            }
        } catch (Exception e) {
        }
        Config.setValue("push.badge", badge);
        AdmsLog.e(badge);
        SacApp.mApp.hiddemProcess(msg, title, msg, Explorer.class, "1");

        //UI通知
        if (AdmsApp.mApp.isActivity()) {
            AdmsLog.i("isActivity ");
            Intent intent = new Intent("push.new.message.action");
            intent.putExtra("push.new.key", msg);
            SacApp.mApp.sendBroadcast(intent);
        }
        AdmsLog.i("topic-->" + topic + " msg-->" + msg);
    }


    /**
     * Catches anything doSendMessageKeepAlive throws so that a failed check ends the thread with a
     * log entry.
     */
    class threadKeepAlive extends Thread {
        @Override
        public void run() {
            try {
                doSendMessageKeepAlive();
            } catch (Exception e) {
                AdmsLog.e(e.getMessage(), e);
                e.printStackTrace();
            }
        }
    }
}
