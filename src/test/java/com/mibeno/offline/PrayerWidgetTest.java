/*
 * Places PrayerWidget through Robolectric's AppWidgetManager shadow and reads its rendered views
 * by resource name. The tests check the next-prayer text, the digit style, the city line, the
 * click target, and the moments at which the widget redraws.
 */
package com.mibeno.offline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class PrayerWidgetTest {
    final Application app=RuntimeEnvironment.getApplication();
    final ShadowAppWidgetManager widgets=shadowOf(AppWidgetManager.getInstance(app));

    /**
     * Creating the widget with the prayer_widget layout runs the provider's first update, so its
     * views are filled on return.
     */
    int place(){return widgets.createWidget(PrayerWidget.class,id("prayer_widget","layout"));}
    /**
     * Resource ids are looked up by name and type at run time.
     */
    int id(String name,String type){return app.getResources().getIdentifier(name,type,app.getPackageName());}
    TextView text(int widget,String name){return widgets.getViewFor(widget).findViewById(id(name,"id"));}

    @Test public void showsTomorrowsFajrAfterIshaAndOpensTheApp(){
        // At 22:00 local time isha has passed, so the next prayer is tomorrow's fajr. With no
        // numerals setting, the time is written in Arabic-Indic digits, followed by a new line and
        // the city.
        AlarmsTest.place("{\"city\":\"مكة\"}",22);
        int widget=place();
        assertEquals("نُور آلْعُلى · الصلاة القادمة",text(widget,"widget_title").getText().toString());
        assertTrue(text(widget,"widget_content").getText().toString().matches("الفجر · [٠-٩]{2}:[٠-٩]{2}\nمكة"));
        text(widget,"widget_content").performClick();
        assertEquals(MainActivity.class.getName(),shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void redrawsWhenTheSettingsChange(){
        // Settings that don't parse as JSON leave only the app name as the content.
        app.getSharedPreferences("nour",0).edit().putString("settings","not json").commit();
        int widget=place();
        assertEquals("نُور آلْعُلى",text(widget,"widget_content").getText().toString());
        // The system's periodic update reaches the widget through the manifest.
        AlarmsTest.place("{\"city\":\"مكة\",\"numerals\":\"latin\"}",13);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName())
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,new int[]{widget}));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(widget,"widget_content").getText().toString().matches("العصر · [0-9]{2}:[0-9]{2}\nمكة"));
        // Saving on the app's screen redraws every placed widget.
        MainActivity a=Robolectric.setupActivity(MainActivity.class);
        View root=a.getWindow().getDecorView();
        ((EditText)root.findViewWithTag("city")).setText("المدينة المنورة");
        // The screen loaded the settings place() saved, so saving rewrites them with only the city
        // changed.
        root.findViewWithTag("save").performClick();
        assertTrue(text(widget,"widget_content").getText().toString().endsWith("\nالمدينة المنورة"));
    }
}
