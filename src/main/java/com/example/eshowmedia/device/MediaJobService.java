/*
 * Does no work of its own, and onBind returns null, so it cannot be bound.
 */
package com.example.eshowmedia.device;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Companion service that MediaService starts beside itself and Quit stops; being started, it
 * keeps the app's process up while a share runs in the background.
 */
public class MediaJobService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after its process is killed.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
