package com.dravenex.dubstepdrumpadsguru.util;

import android.content.Context;

/**
 * Tells whether the device has a connected network, the check the screens make before they call the
 * server.
 */
public class ConnectionDetector {
    private final Context context;

    public ConnectionDetector(Context context) {
        this.context = context;
    }

    public boolean isConnected() {
        // A connected network says nothing about whether the server answers.
        return AppUtils.isNetworkAvailable(context);
    }
}
