/*
 * Checks the alarm plan that Alarms.schedule builds from the saved settings, using Robolectric's
 * AlarmManager shadow, and how AlarmReceiver and the boot broadcast act on delivered alarms.
 * place() sets a location whose zone offset and longitude agree, so local clock time and solar
 * time both sit at the requested hour whatever the real time is. scheduled() indexes alarms by
 * request code. The assertions pin down the numbering: 2i and 2i+1 are today's adhan and
 * pre-reminder for prayer i, 10+2i and 11+2i are tomorrow's, 20 is the refresh, and 30+i and 35+i
 * are the post-reminders.
 */
package com.mibeno.offline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
    final Application app=RuntimeEnvironment.getApplication();
    final ShadowAlarmManager alarms=shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE));

    /** Saves settings for a place on the equator whose zone and sun now stand at the given local hour. */
    static TimeZone place(String json,double hour){
        // Hours into the current UTC day, e.g. 10.5 at 10:30 UTC.
        double utc=System.currentTimeMillis()%86400000L/3600000.0;
        // Folds the offset into -12..+12 hours. Java's % keeps the sign, which is why +36 comes
        // before the second %24. For hour 1 at 10.5 UTC: -9.5, then 26.5, then 2.5, minus 12 gives
        // -9.5 h, or -570 minutes.
        int minutes=(int)Math.round((((hour-utc)%24+36)%24-12)*60);
        // -570 minutes becomes GMT-09:30.
        String tz=String.format("GMT%s%02d:%02d",minutes<0?"-":"+",Math.abs(minutes)/60,Math.abs(minutes)%60);
        // Inserts lat 0, a longitude of minutes/4 degrees and the zone after every opening brace.
        // The sun moves one degree per four minutes, so -570 gives -142.5. commit() writes
        // synchronously, so the code under test reads the settings at once.
        RuntimeEnvironment.getApplication().getSharedPreferences("nour",0).edit().putString("settings",
            json.replace("{","{\"lat\":0,\"lng\":"+minutes/4.0+",\"tz\":\""+tz+"\",")).commit();
        return TimeZone.getTimeZone(tz);
    }
    /**
     * Request codes, not trigger order, tell which prayer and which kind each alarm is.
     */
    Map<Integer,ScheduledAlarm> scheduled(){
        Map<Integer,ScheduledAlarm> codes=new HashMap<>();
        for(ScheduledAlarm a:alarms.getScheduledAlarms())codes.put(shadowOf(a.operation).getRequestCode(),a);
        return codes;
    }

    @Test public void schedulesEveryPrayerAheadTodayAndTomorrow(){
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        TimeZone tz=place("{\"adhanOn\":true,\"prayerOffsets\":{\"fajr\":90,\"isha\":-7}}",1);
        Alarms.schedule(app);
        Map<Integer,ScheduledAlarm> codes=scheduled();
        // At 01:00 every prayer of today and tomorrow is ahead: adhan and pre-reminder 0-19, refresh 20, post-reminders 30-39.
        assertEquals(31,codes.size());
        for(int i=0;i<=20;i++)assertTrue(codes.containsKey(i));
        for(int i=30;i<40;i++)assertTrue(codes.containsKey(i));
        Calendar day=Calendar.getInstance(tz);
        // getRawOffset()/240000.0 turns the zone back into place()'s longitude: -570 minutes is
        // -34200000 ms, and dividing by 240000 gives -142.5.
        Date[] today=PrayerSchedule.times(0,tz.getRawOffset()/240000.0,"UmmAlQura",false,day);
        // The fajr offset of 90 is clamped to 60; the default reminders are 10 before and 5 after.
        long fajr=today[0].getTime()+60*60000L,isha=today[4].getTime()-7*60000L;
        near(fajr,codes.get(0));
        near(fajr-10*60000L,codes.get(1));
        near(isha+5*60000L,codes.get(34));
        day.add(Calendar.DAY_OF_MONTH,1);
        // Code 16 is tomorrow's maghrib adhan (10 plus 2×3), compared with maghrib computed for
        // the next day.
        near(PrayerSchedule.times(0,tz.getRawOffset()/240000.0,"UmmAlQura",false,day)[3].getTime(),codes.get(16));
        assertEquals("أذان المغرب",shadowOf(codes.get(16).operation).getSavedIntent().getStringExtra("title"));
        // The adhan uses the alarm clock; reminders and the refresh don't.
        assertNotNull(codes.get(0).getAlarmClockInfo());
        assertNull(codes.get(1).getAlarmClockInfo());
        // day already holds tomorrow, so this is 00:05 tomorrow, when refresh alarm 20 is due.
        day.set(Calendar.HOUR_OF_DAY,0);day.set(Calendar.MINUTE,5);day.set(Calendar.SECOND,0);
        near(day.getTimeInMillis(),codes.get(20));

        // With exact alarms refused, rescheduling still sets fajr adhan 0, but not as an alarm
        // clock.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        Alarms.schedule(app);
        assertNull(scheduled().get(0).getAlarmClockInfo());
        // Turning adhanOn off and rescheduling leaves no alarm from the earlier runs.
        place("{\"adhanOn\":false}",1);
        Alarms.schedule(app);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test public void onlyPrayersStillAheadAreScheduled(){
        // Zero for both reminder delays drops every pre- and post-reminder, leaving only adhans
        // and the refresh.
        place("{\"adhanOn\":true,\"remindBefore\":0,\"remindAfter\":0}",22);
        Alarms.schedule(app);
        Map<Integer,ScheduledAlarm> codes=scheduled();
        // At 22:00 today's prayers have passed: tomorrow's five adhans and the refresh are left.
        assertEquals(6,codes.size());
        // Codes 10, 12, 14, 16 and 18 are tomorrow's adhans; 20 is the refresh.
        for(int i=10;i<=20;i+=2)assertTrue(codes.containsKey(i));
    }

    @Test public void alarmsAreDeliveredToTheirJobs(){
        NotificationManager notifications=(NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
        place("{\"adhanOn\":true}",1);
        // Delivering the refresh alarm's intent reschedules everything, giving the same 31 alarms
        // as a direct schedule at 01:00.
        send(Alarms.intent(app,20,"refresh",true));
        assertEquals(31,alarms.getScheduledAlarms().size());
        send(Alarms.intent(app,1,"اقتربت صلاة الفجر",true));
        send(Alarms.intent(app,30,"أذكار ما بعد صلاة الفجر",true,true));
        // The pre-reminder and post-reminder land in notifications 300 and 303 with different
        // texts, and neither of them starts a service.
        assertEquals("استعد للصلاة وتوضأ",shadowOf(shadowOf(notifications).getNotification(300)).getContentText());
        assertEquals("لا تنسَ الأذكار والسنة البعدية المثبتة",shadowOf(shadowOf(notifications).getNotification(303)).getContentText());
        assertEquals("اقتربت صلاة الفجر",shadowOf(shadowOf(notifications).getNotification(300)).getContentTitle());
        assertNull(shadowOf(app).getNextStartedService());
        // An adhan alarm, built with false as its fourth argument, starts AdhanService carrying
        // the title.
        send(Alarms.intent(app,0,"أذان الفجر",false));
        Intent service=shadowOf(app).getNextStartedService();
        assertEquals(AdhanService.class.getName(),service.getComponent().getClassName());
        assertEquals("أذان الفجر",service.getStringExtra("title"));
        // Without exact alarms Android 12+ refuses the foreground start from the background; the adhan is then shown, not played.
        new AlarmReceiver().onReceive(new ContextWrapper(app){@Override public ComponentName startForegroundService(Intent i){
            throw new ForegroundServiceStartNotAllowedException("background");}},new Intent().putExtra("title","أذان الظهر"));
        assertEquals("أذان الظهر",shadowOf(shadowOf(notifications).getNotification(301)).getContentTitle());
    }

    @Test public void bootRebuildsTheAlarms(){
        place("{\"adhanOn\":true}",1);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling lets the queued boot broadcast reach its receiver before the count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(31,alarms.getScheduledAlarms().size());
    }

    // Times carry the milliseconds of the moment they were computed.
    static void near(long expected,ScheduledAlarm alarm){assertEquals(expected,alarm.triggerAtTime,1000.0);}
    /**
     * Sends the PendingIntent and turns a checked send failure into a test failure. It then idles
     * the main looper so the receiving broadcast has run before the caller asserts.
     */
    static void send(android.app.PendingIntent intent){
        try{intent.send();}catch(Exception e){throw new AssertionError(e);}
        shadowOf(Looper.getMainLooper()).idle();
    }
}
