/*
 * Runs a repeating server-reachability check while started: onStartCommand posts checkServer to a
 * main-thread handler, which pings through GLOBAL_SESSION.connection on an I/O thread, broadcasts
 * the answer back on the main thread, then schedules itself again. Checks are therefore spaced
 * INTERVAL_MS after each answer rather than at fixed times, and a null connection is reported as
 * unreachable without a ping.
 */
package com.solrinix.genesis_core.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.solrinix.genesis_core.control.GLOBAL_SESSION;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * While it runs, checks every INTERVAL_MS that the server answers and broadcasts "network_status"
 * with "server_reachable" to this app's screens.
 */
public class NetworkCheckService extends Service {

    static final long INTERVAL_MS = 10000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Disposable check;

    private final Runnable checkServer = new Runnable() {
        @Override
        public void run() {
            check = Observable.fromCallable(() -> GLOBAL_SESSION.connection != null && GLOBAL_SESSION.connection.Ping())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(reachable -> {
                        // setPackage limits delivery to receivers inside this app.
                        sendBroadcast(new Intent("network_status").setPackage(getPackageName()).putExtra("server_reachable", reachable));
                        handler.postDelayed(checkServer, INTERVAL_MS);
                    });
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Drops a check already waiting on the handler and runs one at once, rather than adding a
        // second delayed one.
        handler.removeCallbacks(checkServer);
        handler.post(checkServer);
        // START_STICKY lets the system recreate the service after killing it, calling
        // onStartCommand again, with a null intent that this code ignores.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removing the pending run and disposing the in-flight ping stops both the next check and
        // a late broadcast after the service is gone.
        handler.removeCallbacks(checkServer);
        if (check != null) {
            check.dispose();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }
}
