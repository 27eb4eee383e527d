/*
 * Builds the home-screen widget's text for the next prayer still ahead, from a settings JSON kept
 * in the app's private preferences. onUpdate reads the location, calculation method, Hanafi flag,
 * time zone and per-prayer minute offsets. It asks PrayerSchedule.times for the day's five times
 * and picks the first one later than now, checking tomorrow when today's are all past. The same
 * text then goes to every widget id, with a tap action that opens MainActivity. refresh redraws
 * all placed widgets of this provider outside the system's own update schedule.
 */
package com.mibeno.offline;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class PrayerWidget extends AppWidgetProvider {
    @Override public void onUpdate(Context c, AppWidgetManager m, int[] ids) {
        String text = "افتح التطبيق لاختيار مدينتك";
        try {
            // A missing settings entry parses as an empty object, so every opt call below falls
            // back to its default; malformed JSON throws and leads to the catch block's text.
            JSONObject s = new JSONObject(c.getSharedPreferences("nour", Context.MODE_PRIVATE).getString("settings", "{}"));
            String tz = s.optString("tz", "");
            // An empty tz uses the device zone; this calendar's zone is also the one used to
            // format the chosen time.
            Calendar day = tz.isEmpty() ? Calendar.getInstance() : Calendar.getInstance(TimeZone.getTimeZone(tz));
            // Look at today, then tomorrow, for the next prayer still ahead
            for (int skip = 0; skip < 2; skip++) {
                Date[] t = PrayerSchedule.times(s.optDouble("lat", 21.4225), s.optDouble("lng", 39.8262), s.optString("method", "UmmAlQura"), s.optBoolean("hanafi", false), day);
                String[] names = {"الفجر", "الظهر", "العصر", "المغرب", "العشاء"};
                String[] keys = {"fajr", "dhuhr", "asr", "maghrib", "isha"};
                JSONObject off = s.optJSONObject("prayerOffsets");
                boolean found = false;
                for (int i = 0; i < 5; i++) {
                    // A null time is skipped, so that prayer is never shown for that day.
                    if (t[i] == null) continue;
                    // Offsets are minutes per prayer key: an offset of 2 under "asr" moves 15:30
                    // to 15:32 (2 * 60000 ms), and a missing entry adds 0.
                    Date at = new Date(t[i].getTime() + (off == null ? 0 : off.optInt(keys[i], 0)) * 60000L);
                    if (at.getTime() > System.currentTimeMillis()) {
                        SimpleDateFormat f = new SimpleDateFormat("HH:mm", Locale.US);
                        f.setTimeZone(day.getTimeZone());
                        String time = f.format(at);
                        // Switch to Arabic-Indic digits
                        if (s.optString("numerals", "arabic").equals("arabic"))
                            for (char d = '0'; d <= '9'; d++) time = time.replace(d, (char) ('\u0660' + d - '0'));
                        text = names[i] + " · " + time + "\n" + s.optString("city", "");
                        found = true;
                        break;
                    }
                }
                if (found) break;
                // Runs only when nothing today is still ahead; if tomorrow also yields nothing,
                // the default prompt text remains.
                day.add(Calendar.DATE, 1);
            }
        } catch (Exception ignored) {
            text = "نُور آلْعُلى";
        }
        // Layout and view ids are looked up by name at runtime rather than through generated
        // constants.
        int layout = c.getResources().getIdentifier("prayer_widget", "layout", c.getPackageName());
        int eyebrow = c.getResources().getIdentifier("widget_title", "id", c.getPackageName());
        int content = c.getResources().getIdentifier("widget_content", "id", c.getPackageName());
        for (int id : ids) {
            RemoteViews v = new RemoteViews(c.getPackageName(), layout);
            v.setTextViewText(eyebrow, "نُور آلْعُلى · الصلاة القادمة");
            v.setTextViewText(content, text);
            // Every widget gets the same request code 0, so they share one PendingIntent.
            v.setOnClickPendingIntent(content, PendingIntent.getActivity(c, 0, new Intent(c, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            m.updateAppWidget(id, v);
        }
    }
    public static void refresh(Context c) {
        AppWidgetManager m = AppWidgetManager.getInstance(c);
        // Calls onUpdate directly on a fresh instance, covering only widgets registered for this
        // class.
        new PrayerWidget().onUpdate(c, m, m.getAppWidgetIds(new ComponentName(c, PrayerWidget.class)));
    }
}
