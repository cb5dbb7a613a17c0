package com.ralvodex.nativeLocation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by keep-alive location for frequent system broadcasts; each one starts
 * ForegroundService, which restarts location.
 */
public class KeepReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // If the service is already running, this only delivers another onStartCommand.
        context.startService(new Intent(context, ForegroundService.class));
    }
}
