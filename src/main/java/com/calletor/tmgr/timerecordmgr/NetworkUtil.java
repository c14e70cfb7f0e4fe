/*
 * Asks the context's ConnectivityManager for the active network and reports true only when one
 * exists, is connected and is available.
 */
package com.calletor.tmgr.timerecordmgr;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The network check MainActivity.isNetworkAvailable makes, for the other screens.
 */
public class NetworkUtil {

    static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = manager.getActiveNetworkInfo();
        // No active network gives null, and the short-circuit returns false before the null would
        // be dereferenced.
        return (activeInfo != null) && activeInfo.isConnected() && activeInfo.isAvailable();
    }
}
