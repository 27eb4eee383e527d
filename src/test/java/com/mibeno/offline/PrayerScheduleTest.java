/*
 * Plain JUnit checks of PrayerSchedule.times for one place on a fixed day, with the day built in a
 * named zone by day(), plus the boundary of future().
 */
package com.mibeno.offline;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

public class PrayerScheduleTest {
    /**
     * clear() zeroes minutes below the hour, seconds and milliseconds, so the instant depends only
     * on the zone and the hour.
     */
    static Calendar day(String zone,int hour){Calendar c=Calendar.getInstance(TimeZone.getTimeZone(zone));c.clear();c.set(2026,Calendar.MARCH,21,hour,0);return c;}

    @Test public void fiveTimesInOrderAroundSolarNoon(){
        Date[] t=PrayerSchedule.times(21.4225,39.8262,"UmmAlQura",false,day("Asia/Riyadh",12));
        for(int i=1;i<5;i++)assertTrue(t[i-1].before(t[i]));
        // Solar noon from the longitude and the equation of time, day 80 of the year.
        double b=2*Math.PI*(80-81)/364,eot=9.87*Math.sin(2*b)-7.53*Math.cos(b)-1.5*Math.sin(b);
        // noonUtc ≈ 720 - 159.30 + 7.84 ≈ 568.5 minutes, about 09:28 UTC. dhuhrUtc is dhuhr's
        // minutes past UTC midnight, checked within three minutes.
        double noonUtc=12*60-39.8262*4-eot,dhuhrUtc=(t[1].getTime()%86400000L)/60000.0;
        assertEquals(noonUtc,dhuhrUtc,3);
        // Umm al-Qura sets isha 90 minutes after maghrib.
        assertEquals(90*60000L,t[4].getTime()-t[3].getTime());
    }

    @Test public void hanafiAsrIsLater(){
        Date standard=PrayerSchedule.times(21.4225,39.8262,"UmmAlQura",false,day("Asia/Riyadh",12))[2];
        // The two calls use different methods; the test only requires the hanafi asr to come more
        // than 30 minutes later.
        Date hanafi=PrayerSchedule.times(21.4225,39.8262,"MuslimWorldLeague",true,day("Asia/Riyadh",12))[2];
        assertTrue(hanafi.getTime()-standard.getTime()>30*60000L);
    }

    @Test public void theCalendarsZoneDecidesTheDate(){
        // 01:00 on March 21 in Riyadh is still March 20 in UTC.
        Calendar riyadh=day("Asia/Riyadh",1),utc=Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(riyadh.getTimeInMillis());
        long now=riyadh.getTimeInMillis();
        // times reads year, month and day from the Calendar's own fields. The same instant
        // therefore gives Riyadh's dhuhr, still ahead at 01:00, and UTC's previous-day dhuhr,
        // already past.
        assertTrue(PrayerSchedule.times(21.4225,39.8262,"UmmAlQura",false,riyadh)[1].getTime()>now);
        assertTrue(PrayerSchedule.times(21.4225,39.8262,"UmmAlQura",false,utc)[1].getTime()<now);
    }

    @Test public void futureIsStrictlyLater(){
        assertFalse(PrayerSchedule.future(1000,1000));
        assertTrue(PrayerSchedule.future(1001,1000));
        assertFalse(PrayerSchedule.future(999,1000));
    }
}
