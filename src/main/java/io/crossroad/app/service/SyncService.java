/*
 * Runs one background loop that, once a minute, asks StorageManager whether a user is logged in
 * and, if so, calls SyncHeper's sync. A failed sync is only logged, so the loop carries on to the
 * next pass. onStartCommand creates the thread only when none is alive. onDestroy clears the
 * volatile flag and interrupts the sleep so the loop ends.
 */
package io.crossroad.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import io.crossroad.app.managers.StorageManager;
import io.crossroad.app.utils.Logger;

/**
 * Keeps the local data in step with the server: while it runs, a background thread syncs every
 * SYNC_INTERVAL while a user is logged in. Started again, it keeps its one thread.
 */
public class SyncService extends Service {

    /**
     * 60 * 1000 ms, one minute: the pause after every pass, whether or not a sync ran.
     */
    private static final long SYNC_INTERVAL = 60 * 1000;

    private Thread _thread;
    /**
     * Volatile so the loop thread sees the false written by onDestroy on the main thread.
     */
    private volatile boolean _running;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated starts while the loop is alive keep that thread, so they do not add a second
        // loop.
        if (_thread == null || !_thread.isAlive()) {
            _running = true;
            _thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (_running) {
                        if (StorageManager.getInstance().isUserLogged(SyncService.this)) {
                            try {
                                SyncHeper.getInstance().sync(SyncService.this);
                            } catch (Exception e) {
                                Logger.e("Sync failed: " + e.getMessage());
                            }
                        }
                        try {
                            // An interrupt from onDestroy ends this sleep early; the loop then
                            // reads _running as false and exits.
                            Thread.sleep(SYNC_INTERVAL);
                        } catch (InterruptedException e) {
                            // stopped
                        }
                    }
                }
            });
            _thread.start();
        }
        // START_STICKY asks the system to recreate the service after killing it, which starts a
        // new loop here.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        _running = false;
        if (_thread != null) {
            _thread.interrupt();
            _thread = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
