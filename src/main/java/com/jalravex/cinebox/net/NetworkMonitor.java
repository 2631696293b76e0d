/*
 * Tracks connectivity in the static currentNetwork, which NetConnect.execute checks before each
 * request. An activity registers an instance for connectivity broadcasts through register and must
 * pass the same activity to unregister. Each broadcast refreshes currentNetwork and then, if a
 * Handler is set, sends that handler an empty message so it can read the updated value.
 */
package com.jalravex.cinebox.net;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.telephony.TelephonyManager;

public class NetworkMonitor extends BroadcastReceiver {

    private Handler handler = null;
    /**
     * Shared by all instances and by NetConnect; it stays 0 until detectNetworkType or onReceive
     * first assigns it.
     */
    public static int currentNetwork;

    public final static int NETWORK_W_NONE = 54793;
    public final static int NETWORK_W_WIFI = 54787;
    public final static int NETWORK_W_MOBILE_3G = 54786;
    public final static int NETWORK_W_MOBILE_LTE = 54785;

    /**
     * Any active network that is neither Wi-Fi nor LTE, including non-mobile types, is recorded as
     * NETWORK_W_MOBILE_3G. Unlike onReceive, this doesn't check isConnected, so an active network
     * that is still connecting counts as available.
     */
    public static int detectNetworkType(Context con) {
        ConnectivityManager connectivityManager = (ConnectivityManager) con.getSystemService(Activity.CONNECTIVITY_SERVICE);
        if (connectivityManager == null)
            return NETWORK_W_NONE;

        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        if(netInfo != null) {
            final int network_type = netInfo.getType();
            final int subtype = netInfo.getSubtype();

            if (network_type == ConnectivityManager.TYPE_WIFI)
                currentNetwork = NETWORK_W_WIFI;
            else if (subtype == TelephonyManager.NETWORK_TYPE_LTE)
                currentNetwork = NETWORK_W_MOBILE_LTE;
            else
                currentNetwork = NETWORK_W_MOBILE_3G;
        } else {
            currentNetwork = NETWORK_W_NONE;
        }

        return currentNetwork;
    }

    /**
     * The returned instance is the only handle for unregister and setHandler, so the caller must
     * keep it.
     */
    public static NetworkMonitor register(Activity con) {
        final IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        NetworkMonitor inst = new NetworkMonitor();

        con.registerReceiver(inst, connectivityFilter);
        return inst;
    }

    public void clearHandler() {
        handler = null;
    }

    public void setHandler(Handler inst) {
        handler = inst;
    }

    public void unregister(Activity con) {
        con.unregisterReceiver(this);
        // Dropping the handler releases the reference, so no message reaches it after
        // unregistering.
        handler = null;
    }

    @Override
    public void onReceive(Context con, Intent intent) {
        String action = intent.getAction();
        if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

            ConnectivityManager connectivityManager = (ConnectivityManager) con.getSystemService(Activity.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                // A disconnected active network is recorded as none here, and detectNetworkType
                // runs only once the network is connected.
                if (networkInfo != null && networkInfo.isConnected()) {
                    detectNetworkType(con);
                }
                else {
                    currentNetwork = NETWORK_W_NONE;
                }
            }
            else
                currentNetwork = NETWORK_W_NONE;

            // The message is sent after currentNetwork is updated, so the handler reads the new
            // state when it handles it.
            if(handler != null)
                handler.sendEmptyMessage(54784);
        }
    }
}
