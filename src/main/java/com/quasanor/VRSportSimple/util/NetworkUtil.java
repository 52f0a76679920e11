package com.quasanor.VRSportSimple.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity checks.
 */
public class NetworkUtil {

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getConnectivityManager(context).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Whether the active network is charged by volume (mobile data), where a big download is
     * confirmed first.
     */
    public static boolean isMeteredNetwork(Context context) {
        return getConnectivityManager(context).isActiveNetworkMetered();
    }

    private static ConnectivityManager getConnectivityManager(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
