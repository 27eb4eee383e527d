/*
 * Fills the settings screen through the tags MainActivity gives its views and presses save. It
 * then checks the JSON written to the "nour" preferences, and that saving scheduled at least one
 * adhan alarm.
 */
package com.mibeno.offline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void savesTheSettingsAndSchedulesTheAdhan() throws Exception {
        MainActivity a=Robolectric.setupActivity(MainActivity.class);
        View root=a.getWindow().getDecorView();
        ((CheckBox)root.findViewWithTag("adhanOn")).setChecked(true);
        ((EditText)root.findViewWithTag("city")).setText("مكة");
        ((EditText)root.findViewWithTag("lat")).setText("21.4225");
        ((EditText)root.findViewWithTag("lng")).setText("39.8262");
        ((Spinner)root.findViewWithTag("adhanVoice")).setSelection(2);
        ((EditText)root.findViewWithTag("fajr")).setText("-5");
        root.findViewWithTag("save").performClick();
        JSONObject s=new JSONObject(a.getSharedPreferences("nour",Context.MODE_PRIVATE).getString("settings",""));
        assertTrue(s.getBoolean("adhanOn"));
        assertEquals("مكة",s.getString("city"));
        // Number fields are saved as Double, so lat compares with zero tolerance.
        assertEquals(21.4225,s.getDouble("lat"),0);
        assertEquals("a4",s.getString("adhanVoice"));
        assertEquals(-5,s.getJSONObject("prayerOffsets").getInt("fajr"));
        // The empty field is left out, so the readers' default applies.
        assertFalse(s.has("remindBefore"));
        ShadowAlarmManager alarms=shadowOf((AlarmManager)a.getSystemService(Context.ALARM_SERVICE));
        // Any alarm whose title extra starts with the adhan prefix counts. save() calls
        // Alarms.schedule after writing, and adhanOn and a place were set above.
        boolean adhan=false;
        for(ShadowAlarmManager.ScheduledAlarm alarm:alarms.getScheduledAlarms())
            adhan|=shadowOf(alarm.operation).getSavedIntent().getStringExtra("title").startsWith("أذان");
        assertTrue(adhan);
    }
}
