package com.test.moveicons;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.IBinder;

import com.example.athree_easyFloatWXModule.R;

/**
 * Foreground service that runs while the float icon is shown, so the process stays alive with it.
 * It watches connectivity and, when the network comes back after a loss, sends NETWORK_RECOVERED
 * to this package (WebViewUtils reloads the panel's images on it).
 */
public class NetworkKeepAliveService extends Service {
    public static final String ACTION_NETWORK_RECOVERED = "com.test.moveicons.NETWORK_RECOVERED";
    private static final String CHANNEL = "float-keep-alive";
    private ConnectivityManager connectivity;
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        private boolean lost;

        @Override
        public void onLost(Network network) {
            lost = true;
        }

        @Override
        public void onAvailable(Network network) {
            // The first report is the network already there when watching starts.
            if (!lost) return;
            lost = false;
            sendBroadcast(new Intent(ACTION_NETWORK_RECOVERED).setPackage(getPackageName()));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        connectivity.registerNetworkCallback(new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), networkCallback);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // At once: a service started with startForegroundService must go to the foreground quickly.
        startForeground(1801, notification());
        return START_NOT_STICKY;
    }

    private Notification notification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL, "悬浮窗", NotificationManager.IMPORTANCE_LOW));
        }
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        return builder.setSmallIcon(R.drawable.float_icon)
                .setContentTitle("悬浮窗运行中")
                .setOngoing(true)
                .build();
    }

    @Override
    public void onDestroy() {
        connectivity.unregisterNetworkCallback(networkCallback);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
