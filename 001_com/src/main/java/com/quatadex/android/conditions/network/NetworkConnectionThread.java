/*
 * Calls the shared client's onNetworkConnection on its own thread; the watcher starts a fresh
 * instance for each broadcast that reports a connected network.
 */
package com.quatadex.android.conditions.network;

import android.content.BroadcastReceiver;

import com.quatadex.android.MyApplication;

class NetworkConnectionThread extends Thread {

    final BroadcastReceiver receiver;

    NetworkConnectionThread(final BroadcastReceiver receiver) {
        super();

        this.receiver = receiver;
    }

    @Override
    public void run() {
        MyApplication.mClient.onNetworkConnection();
    }
}
