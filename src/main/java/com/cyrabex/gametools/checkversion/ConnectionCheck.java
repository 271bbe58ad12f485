/*
 * Reports which kind of network is connected, using ConnectivityManager's per-type NetworkInfo.
 * Wi-Fi is checked first, so TYPE_WIFI is returned when both Wi-Fi and mobile data are connected.
 * TYPE_UNDEFINED means neither is connected.
 */
package com.cyrabex.gametools.checkversion;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionCheck {

    public static final int TYPE_MOBILE = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_UNDEFINED = -1;

    public static int isConnectedType(Context context){
        // Because Wi-Fi is checked before mobile data, Wi-Fi wins when both are up.
        if(true == IsWifiAvailable(context)){
            return TYPE_WIFI;
        }
        if(true == Is3GAvailable(context)){
            return TYPE_MOBILE;
        }
        return TYPE_UNDEFINED;

    }

    public static boolean IsWifiAvailable(Context context) {
        boolean bRet = false;

        final ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity service, the network counts as unavailable.
        if (conMgr == null)
            return bRet;

        try {
            NetworkInfo activeNetwork = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            // Both conditions must hold: a network that is available but not connected gives
            // false.
            if (activeNetwork.isAvailable() && activeNetwork.isConnected())
                bRet = true;
        } catch (Exception e) {
        }

        return bRet;
    }

    public static boolean Is3GAvailable(Context context) {
        boolean bRet = false;

        final ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService (Context.CONNECTIVITY_SERVICE);
        if (conMgr == null)
            return bRet;

        try {
            NetworkInfo activeNetwork = conMgr.getNetworkInfo (ConnectivityManager.TYPE_MOBILE);

            // Same rule as for Wi-Fi, applied to the mobile network.
            if (activeNetwork.isAvailable() && activeNetwork.isConnected())
                bRet = true;
        } catch (Exception e) {
        }

        return bRet;
    }
}
