/*
 * Listens for system connectivity broadcasts and tells native code through reachabilityChanged
 * when a change leaves a mobile or Wi-Fi network connected or connecting. start registers a new
 * receiver as the shared instance, and stop unregisters that instance from the given context and
 * clears it. getConnectionType can also be called on its own, and it checks mobile before Wi-Fi.
 */
package ru.yandex.speechkit.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetworkReachabilityHelper extends BroadcastReceiver {

    static final String TAG = "SpeechKit";
    /**
     * Set by start and cleared by stop; onReceive ignores broadcasts while it is null.
     */
    static NetworkReachabilityHelper instance = null;

    /**
     * Codes returned by getConnectionType.
     */
    static int CONNECTION_TYPE_NONE = 0;
    static int CONNECTION_TYPE_MOBILE = 1;
    static int CONNECTION_TYPE_WIFI = 2;

    public static void start(Context context) {
        instance = new NetworkReachabilityHelper();
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(instance, intentFilter);
    }

    public static void stop(Context context) {
        context.unregisterReceiver(instance);
        instance = null;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.d(TAG, "Network connectivity change");
        // Losing all connectivity triggers no callback; only a change that ends with some network
        // up is reported.
        if (instance != null && getConnectionType(context) != CONNECTION_TYPE_NONE) {
            reachabilityChanged();
        }
    }

    public static int getConnectionType(Context context) {
        ConnectivityManager connMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Mobile is checked first, so with both networks up the result is CONNECTION_TYPE_MOBILE;
        // CONNECTING counts as up, so a link still being set up already reports its type.
        NetworkInfo mobile = connMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobile != null) {
            NetworkInfo.State mobileState = mobile.getState();
            if (mobileState == NetworkInfo.State.CONNECTED || mobileState == NetworkInfo.State.CONNECTING) {
                return CONNECTION_TYPE_MOBILE;
            }
        }

        NetworkInfo wifi = connMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifi != null) {
            NetworkInfo.State wifiState = wifi.getState();
            if (wifiState == NetworkInfo.State.CONNECTED || wifiState == NetworkInfo.State.CONNECTING) {
                return CONNECTION_TYPE_WIFI;
            }
        }
        return CONNECTION_TYPE_NONE;
    }

    /**
     * Implemented in native code and called from onReceive, on the thread that delivers the
     * broadcast.
     */
    static native void reachabilityChanged();
}
