package com.ixlerel.dev16586.app809315;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The active network of the running app, as the cache sees it.
 */
public class NetworkUtils {

    /**
     * True on a connected Wi-Fi network.
     */
    public static boolean canRetrieve() {
        NetworkInfo info = getActiveNetworkInfo();
        // Only Wi-Fi counts here; canQueue accepts any connected network, mobile data included.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * True while any network is connected.
     */
    public static boolean canQueue() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager manager = (ConnectivityManager) ActivityThread.currentApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active; both checks then return false.
        return manager.getActiveNetworkInfo();
    }
}
