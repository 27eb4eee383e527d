/*
 * Builds the prayer alarm schedule and the notifications it shows. schedule cancels every earlier
 * alarm and reads the saved settings JSON. For today and tomorrow it gets the prayer times from
 * PrayerSchedule and shifts them by per-prayer offsets. For each time still in the future it sets
 * an adhan alarm, plus an optional reminder before and an optional reminder after. It also sets a
 * refresh alarm just after the next midnight, which makes AlarmReceiver call schedule again. Every
 * alarm is a broadcast PendingIntent to AlarmReceiver keyed by request code, so setting one with
 * the same code replaces it.
 */
package com.mibeno.offline;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public final class Alarms {
    /**
     * The order matches adhanKeys and the index i in schedule, from fajr to isha.
     */
    static final String[] NAMES={"الفجر","الظهر","العصر","المغرب","العشاء"};
    static PendingIntent intent(Context context,int request,String title,boolean reminder){return intent(context,request,title,reminder,false);}
    /**
     * PendingIntents match on request code and target, not extras. FLAG_UPDATE_CURRENT therefore
     * replaces the extras of an existing one, and cancel in schedule can match with an empty
     * title.
     */
    static PendingIntent intent(Context context,int request,String title,boolean reminder,boolean after){
        return PendingIntent.getBroadcast(context,request,new Intent(context,AlarmReceiver.class)
            .putExtra("title",title).putExtra("reminder",reminder).putExtra("after",after),
            PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
    }
    /**
     * Below Android 12, exact alarms need no permission, so this is then always true.
     */
    static boolean exact(Context context){
        return Build.VERSION.SDK_INT<Build.VERSION_CODES.S||((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms();
    }
    // Request codes: 0-19 adhan and pre-reminders, 20 daily refresh, 30-39 post-prayer reminders.
    static synchronized void schedule(Context context){
        AlarmManager alarms=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling codes 0 to 40 covers every range listed above. A disabled setting or a
        // changed time therefore leaves no stale alarm behind.
        for(int i=0;i<=40;i++)alarms.cancel(intent(context,i,"",false));
        try{
            JSONObject settings=new JSONObject(context.getSharedPreferences("nour",Context.MODE_PRIVATE).getString("settings","{}"));
            // With the adhan off it returns after cancelling, so nothing is scheduled, not even
            // the refresh.
            if(!settings.optBoolean("adhanOn",false))return;
            long now=System.currentTimeMillis();
            String tz=settings.optString("tz","");
            Calendar day=tz.isEmpty()?Calendar.getInstance():Calendar.getInstance(TimeZone.getTimeZone(tz));
            // The defaults are 10 and 5 minutes, and zero or a negative value turns that reminder
            // off.
            int before=settings.optInt("remindBefore",10),after=settings.optInt("remindAfter",5);
            String[] adhanKeys={"fajr","dhuhr","asr","maghrib","isha"};
            // Two days are covered so that after isha, tomorrow's fajr is already set before the
            // midnight refresh runs.
            for(int d=0;d<2;d++){
                Date[] times=PrayerSchedule.times(settings.optDouble("lat",21.4225),settings.optDouble("lng",39.8262),
                    settings.optString("method","UmmAlQura"),settings.optBoolean("hanafi",false),day);
                for(int i=0;i<5;i++)if(times[i]!=null){
                    JSONObject offsets=settings.optJSONObject("prayerOffsets");
                    // Offsets are clamped to plus or minus 60 minutes. For example, 90 becomes 60
                    // and -75 becomes -60.
                    int shift=offsets==null?0:Math.max(-60,Math.min(60,offsets.optInt(adhanKeys[i],0)));
                    long when=times[i].getTime()+shift*60000L;
                    // Example: tomorrow (d=1) at asr (i=2) gives 14 for the adhan and 15 for its
                    // reminder. The highest values are 18 and 19.
                    int n=d*10+i*2;
                    if(PrayerSchedule.future(when,now))set(context,alarms,when,n,"أذان "+NAMES[i],false);
                    if(before>0){
                        long warnAt=when-before*60000L;
                        if(PrayerSchedule.future(warnAt,now))set(context,alarms,warnAt,n+1,"اقتربت صلاة "+NAMES[i],true);
                    }
                    if(after>0){
                        long thikrAt=when+after*60000L;
                        // Day 0 uses 30 to 34 and day 1 uses 35 to 39. For example, tomorrow's
                        // maghrib is 30+5+3=38.
                        if(PrayerSchedule.future(thikrAt,now))set(context,alarms,thikrAt,30+d*5+i,"أذكار ما بعد صلاة "+NAMES[i],true,true);
                    }
                }
                // The same Calendar is advanced, so the next pass computes the following day's
                // times.
                day.add(Calendar.DAY_OF_MONTH,1);
            }
            Calendar refresh=tz.isEmpty()?Calendar.getInstance():Calendar.getInstance(TimeZone.getTimeZone(tz));
            // This gives 00:05 on the next day. Passing reminder=true keeps the refresh off
            // setAlarmClock.
            refresh.add(Calendar.DAY_OF_MONTH,1);refresh.set(Calendar.HOUR_OF_DAY,0);refresh.set(Calendar.MINUTE,5);refresh.set(Calendar.SECOND,0);
            set(context,alarms,refresh.getTimeInMillis(),20,"refresh",true);
        }catch(Exception e){Log.e("Nour","Alarm schedule failed",e);}
    }
    static void set(Context context,AlarmManager alarms,long when,int request,String title,boolean reminder){set(context,alarms,when,request,title,reminder,false);}
    static void set(Context context,AlarmManager alarms,long when,int request,String title,boolean reminder,boolean after){
        PendingIntent pi=intent(context,request,title,reminder,after);
        // Adhan alarms with exact permission use setAlarmClock, whose show intent opens
        // MainActivity. Reminders and the refresh use exact idle-allowed alarms. Without the
        // permission, every alarm falls back to an inexact idle-allowed one, which the system may
        // delay.
        if(exact(context)&&!reminder){
            PendingIntent show=PendingIntent.getActivity(context,100,new Intent(context,MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
            alarms.setAlarmClock(new AlarmManager.AlarmClockInfo(when,show),pi);
        }else if(exact(context)) alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,when,pi);
        else alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,when,pi);
    }
    static Notification notification(Context context,String title,boolean adhan){return notification(context,title,adhan,"استعد للصلاة");}
    static Notification notification(Context context,String title,boolean adhan,String body){
        NotificationManager manager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            // The channel has no sound because AdhanService plays the audio itself. Creating the
            // same channel again on each call is allowed.
            NotificationChannel channel=new NotificationChannel("prayer-v3","الأذان والتنبيهات",NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(null,null);manager.createNotificationChannel(channel);
        }
        PendingIntent open=PendingIntent.getActivity(context,0,new Intent(context,MainActivity.class),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b=Build.VERSION.SDK_INT>=Build.VERSION_CODES.O?new Notification.Builder(context,"prayer-v3"):new Notification.Builder(context);
        b.setSmallIcon(context.getApplicationInfo().icon).setContentTitle(title)
            .setContentText(adhan?"نُور آلْعُلى — الأذان":body).setContentIntent(open)
            .setAutoCancel(!adhan).setOngoing(adhan);
        if(adhan){
            // The button sends the "stop" action to AdhanService, which its onStartCommand handles
            // by stopping.
            PendingIntent stop=PendingIntent.getService(context,2,new Intent(context,AdhanService.class).setAction("stop"),
                PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
            b.addAction(context.getApplicationInfo().icon,"إيقاف",stop);
        }
        return b.build();
    }
}
