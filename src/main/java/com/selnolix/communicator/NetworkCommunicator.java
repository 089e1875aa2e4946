/*
 * Adds network awareness: connect registers a receiver for connectivity broadcasts, and disconnect
 * unregisters it. Each broadcast stores whether an active network exists in isNetworkOK and passes
 * it to onNetworkChange, an empty hook for subclasses.
 */
package com.selnolix.communicator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public abstract  class NetworkCommunicator extends Communicator {
    private Context context;
    /**
     * Starts true so that, before the first broadcast arrives, subclasses assume the network is
     * available.
     */
    protected boolean isNetworkOK = true;

    public NetworkCommunicator(Context context) {
        this.context = context;
    }

    private ConnectionReceiver connectionReceiver = null;
    @Override
    public void connect(CommunicatorCallback callback) {
        IntentFilter intentFilter = new  IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        connectionReceiver = new ConnectionReceiver();
        context.registerReceiver(connectionReceiver,intentFilter);
    }
    @Override
    public void disconnect() {
        // The null check makes a repeated disconnect, or one before connect, do nothing.
        if(context != null && connectionReceiver != null) {
            context.unregisterReceiver(connectionReceiver);
            connectionReceiver = null;
        }
    }

    private class ConnectionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // Only a missing active network counts as down; any non-null NetworkInfo is treated as
            // up without checking its connected state.
            if (networkInfo == null) {
                isNetworkOK = false;
                onNetworkChange(isNetworkOK);
            } else {
                isNetworkOK = true;
                onNetworkChange(isNetworkOK);
            }
        }
    }
    protected void onNetworkChange(boolean isOk) {

    }
}
