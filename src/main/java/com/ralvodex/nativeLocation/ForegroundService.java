package com.ralvodex.nativeLocation;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service that keep-alive location runs in. Each start restarts location internally, on the
 * activity given by setAliveActivity.
 */
public class ForegroundService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start, so each KeepReceiver broadcast restarts location.
        LocationUtils.init().startLocation(null, LocationUtils.init().mNotification);
        // Asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
