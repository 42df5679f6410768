/*
 * Passes every broadcast it receives to its listener without reading the intent, so the intent
 * filter it is registered with decides what triggers it.
 */
package com.dravenex.dubstepdrumpadsguru.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the store's "purchases updated" broadcast and tells its listener.
 */
public class BillingReceiver extends BroadcastReceiver {

    public interface Listener {
        void onPurchasesUpdated();
    }

    private final Listener listener;

    public BillingReceiver(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With a null listener the receiver does nothing.
        if (listener != null) {
            listener.onPurchasesUpdated();
        }
    }
}
