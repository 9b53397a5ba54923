package com.welvobex.secmobi.model;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.pribevel.common.base.log;
import com.welnenia.freerdpcore.application.GlobalApp;
import com.welvobex.secmobi.activity.VpnAddrActivity;
import com.welvobex.sslvpn.R;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

/**
 * The push channel: an MQTT client (Paho) to the gateway host, subscribed to this device's id.
 * Config JSON: {"servername","serverport","id","keep_alive"}; the last one given is kept so that
 * start(ctx, null) can reconnect. AlarmReceiver re-checks the connection every keep_alive seconds.
 * Runs only when GlobalApp.mqtt_enable.
 */
public class MqttService extends Service {
    private static final String PREFS = "mqtt_config";
    private static final String KEY_CONFIG = "config";
    private static final String CHANNEL_ID = "push";
    private static final int NOTIFY_ID = 131;

    private static MqttService sInstance;

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private MqttClient mClient;

    public static void start(Context context, String jsonConfig) {
        if (!GlobalApp.mqtt_enable) {
            log.d("MqttService.start: mqtt disabled");
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (jsonConfig != null) {
            sp.edit().putString(KEY_CONFIG, jsonConfig).apply();
        } else {
            jsonConfig = sp.getString(KEY_CONFIG, null);
        }
        if (jsonConfig == null) {
            log.d("MqttService.start: no config");
            return;
        }
        try {
            context.startService(new Intent(context, MqttService.class));
        } catch (Exception e) {
            log.e("MqttService.start failed: " + e);
            return;
        }
        int keepAlive = 240;
        try {
            keepAlive = new JSONObject(jsonConfig).optInt("keep_alive", 240);
        } catch (Exception e) {
            log.e("MqttService.start: bad config " + e);
        }
        startMqttAlarm(context, keepAlive);
    }

    /**
     * exit: the app ends, the saved config is dropped too.
     */
    public static void stop(Context context, boolean exit) {
        if (exit) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_CONFIG).apply();
        }
        context.stopService(new Intent(context, MqttService.class));
    }

    public static void stopMqttAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(alarmIntent(context));
    }

    /**
     * Called by AlarmReceiver: reconnects when the connection was lost.
     */
    static void keepAlive(Context context) {
        MqttService service = sInstance;
        if (service != null) {
            service.connect();
        } else {
            start(context, null);
        }
    }

    private static void startMqttAlarm(Context context, int keepAliveSeconds) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long interval = Math.max(60, keepAliveSeconds) * 1000L;
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval,
                interval, alarmIntent(context));
    }

    private static PendingIntent alarmIntent(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        connect();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        sInstance = null;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                closeClient();
            }
        });
        mExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void connect() {
        if (mExecutor.isShutdown()) {
            return;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                doConnect();
            }
        });
    }

    private void doConnect() {
        if (mClient != null && mClient.isConnected()) {
            return;
        }
        String config = getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_CONFIG, null);
        if (config == null) {
            return;
        }
        closeClient();
        try {
            JSONObject json = new JSONObject(config);
            String host = json.getString("servername");
            int port = json.getInt("serverport");
            String id = json.getString("id");
            if (host.indexOf(':') >= 0 && !host.startsWith("[")) {
                host = "[" + host + "]";
            }
            MqttConnectOptions options = new MqttConnectOptions();
            options.setKeepAliveInterval(json.optInt("keep_alive", 240));
            options.setCleanSession(true);
            options.setSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
            mClient = new MqttClient("ssl://" + host + ":" + port, id, new MemoryPersistence());
            mClient.setCallback(new MqttCallback() {
                @Override
                public void connectionLost(Throwable cause) {
                    log.w("MqttService: connection lost " + cause);
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {
                    showMessage(new String(message.getPayload()));
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });
            mClient.connect(options);
            mClient.subscribe(id, 1);
            log.i("MqttService: connected to " + host + ":" + port);
        } catch (Exception e) {
            log.e("MqttService: connect failed " + e);
            closeClient();
        }
    }

    private void closeClient() {
        if (mClient == null) {
            return;
        }
        try {
            if (mClient.isConnected()) {
                mClient.disconnect();
            }
            mClient.close();
        } catch (Exception e) {
            log.w("MqttService: close " + e);
        }
        mClient = null;
    }

    private void showMessage(String text) {
        log.i("MqttService: message " + text);
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.push_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(this, VpnAddrActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        nm.notify(NOTIFY_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build());
    }
}
