/*
 * Checks device conditions on each call, with no caching: storage counts as readable when it is
 * mounted, read-only included, and the network counts as available when an active network is
 * connected.
 */
package com.mivorio.dev706301.app778554;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * What the device can do now: read its storage, reach the network.
 */
final class DeviceState {
    static boolean isStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) MivorioApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // With no active network the manager gives null, which reads as unavailable.
        return network != null && network.isConnected();
    }
}
