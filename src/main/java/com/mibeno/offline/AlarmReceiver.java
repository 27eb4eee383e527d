package com.mibeno.offline;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The daily refresh alarm only rebuilds the next two days of alarms.
        if ("refresh".equals(intent.getStringExtra("title"))) {
            Alarms.schedule(context);
            return;
        }
        String title = intent.getStringExtra("title");
        // Pre- and post-prayer reminders use ids 300 and 303, so each replaces its own earlier
        // notification.
        if (intent.getBooleanExtra("reminder", false)) {
            String text = intent.getBooleanExtra("after", false)
                ? "لا تنسَ الأذكار والسنة البعدية المثبتة" : "استعد للصلاة وتوضأ";
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(intent.getBooleanExtra("after", false) ? 303 : 300, Alarms.notification(context, title, false, text));
            return;
        }
        // Only the adhan itself runs in the foreground service. Android 12+ refuses that start from
        // the background when the alarm was inexact (no exact-alarm permission); the adhan is then
        // only shown as a notification.
        Intent service = new Intent(context, AdhanService.class).putExtra("title", title);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) try { context.startForegroundService(service); } catch (IllegalStateException e) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(301, Alarms.notification(context, title, false));
        }
        else context.startService(service);
    }
}
