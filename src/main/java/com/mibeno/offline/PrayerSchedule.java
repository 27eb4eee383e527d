package com.mibeno.offline;

import com.batoulapps.adhan.CalculationMethod;
import com.batoulapps.adhan.CalculationParameters;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.Madhab;
import com.batoulapps.adhan.PrayerTimes;
import com.batoulapps.adhan.data.DateComponents;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The five prayer times of one day, computed on the device by the adhan library.
 */
final class PrayerSchedule {
    /**
     * Fajr, dhuhr, asr, maghrib and isha of the Calendar's date in its own zone. A method such as
     * "UmmAlQura" names the CalculationMethod UMM_AL_QURA; an unknown name throws. A time that
     * can't be computed is null.
     */
    static Date[] times(double lat,double lng,String method,boolean hanafi,Calendar day){
        CalculationParameters p=CalculationMethod.valueOf(method.replaceAll("([a-z])([A-Z])","$1_$2").toUpperCase(Locale.US)).getParameters();
        if(hanafi)p.madhab=Madhab.HANAFI;
        PrayerTimes t=new PrayerTimes(new Coordinates(lat,lng),new DateComponents(day.get(Calendar.YEAR),day.get(Calendar.MONTH)+1,day.get(Calendar.DAY_OF_MONTH)),p);
        return new Date[]{t.fajr,t.dhuhr,t.asr,t.maghrib,t.isha};
    }
    /**
     * Strictly later, so a time at this exact millisecond counts as passed.
     */
    static boolean future(long when,long now){return when>now;}
}
