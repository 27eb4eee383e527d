package com.mibeno.offline;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * The one screen. It is the only writer of the "settings" JSON under preferences "nour", which
 * Alarms, AdhanService and PrayerWidget read, and it drives RecitationService. Each input and
 * button carries its settings key, or its action, as its tag.
 */
public class MainActivity extends Activity {
    // Key, kind and label; a choice lists its values after, its default first.
    static final String[][] FIELDS={{"city","text","المدينة"},{"lat","number","خط العرض"},{"lng","number","خط الطول"},
        {"tz","text","المنطقة الزمنية (فارغة: منطقة الجهاز)"},
        {"method","choice","طريقة الحساب","UmmAlQura","MuslimWorldLeague","Egyptian","Karachi","Dubai","MoonSightingCommittee","NorthAmerica","Kuwait","Qatar","Singapore","Other"},
        {"hanafi","check","العصر على المذهب الحنفي"},{"adhanOn","check","تشغيل الأذان"},
        {"adhanVoice","choice","صوت الأذان","a1","a2","a4","a9","dz1","dz2","dz3"},
        {"remindBefore","number","التنبيه قبل الأذان بالدقائق (0: بلا تنبيه)"},{"remindAfter","number","تذكير الأذكار بعد الأذان بالدقائق (0: بلا تذكير)"},
        {"numerals","choice","الأرقام","arabic","latin"},
        {"fajr","number","تعديل الفجر بالدقائق"},{"dhuhr","number","تعديل الظهر بالدقائق"},{"asr","number","تعديل العصر بالدقائق"},
        {"maghrib","number","تعديل المغرب بالدقائق"},{"isha","number","تعديل العشاء بالدقائق"}};
    // The recitation controls, below the settings and their save button.
    static final String[][] RECITATION={{"url","text","رابط التلاوة (https على mp3quran.net)"},{"title","text","عنوان التلاوة"},
        {"minutes","number","مؤقت النوم بالدقائق (0: إلغاء المؤقت)"}};
    static final String[][] BUTTONS={{"play","تشغيل التلاوة"},{"pause","إيقاف مؤقت"},{"resume","متابعة"},{"stop","إنهاء"},{"sleep","ضبط مؤقت النوم"}};
    // These keys live in the nested "prayerOffsets" object.
    static final List<String> OFFSETS=Arrays.asList("fajr","dhuhr","asr","maghrib","isha");
    private LinearLayout form;
    @Override protected void onCreate(Bundle state){
        super.onCreate(state);
        form=new LinearLayout(this);form.setOrientation(LinearLayout.VERTICAL);form.setPadding(32,32,32,32);
        JSONObject s;
        try{s=new JSONObject(getSharedPreferences("nour",MODE_PRIVATE).getString("settings","{}"));}catch(Exception e){s=new JSONObject();}
        JSONObject off=s.optJSONObject("prayerOffsets");
        for(String[] f:FIELDS)add(f,OFFSETS.contains(f[0])?(off==null?null:off.opt(f[0])):s.opt(f[0]));
        button("save","حفظ");
        for(String[] f:RECITATION)add(f,null);
        for(String[] b:BUTTONS)button(b[0],b[1]);
        ScrollView scroll=new ScrollView(this);scroll.addView(form);setContentView(scroll);
        // Without this permission, no reminder or adhan notification shows on API 33 and later.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU&&checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},1);
    }
    void add(String[] f,Object value){
        View v;
        if(f[1].equals("check")){CheckBox c=new CheckBox(this);c.setText(f[2]);c.setChecked(Boolean.TRUE.equals(value));v=c;}
        else{
            TextView label=new TextView(this);label.setText(f[2]);form.addView(label);
            if(f[1].equals("choice")){
                List<String> values=Arrays.asList(f).subList(3,f.length);
                Spinner sp=new Spinner(this);sp.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,values));
                sp.setSelection(Math.max(0,values.indexOf(String.valueOf(value))));v=sp;
            }else{
                EditText e=new EditText(this);e.setText(value==null?"":String.valueOf(value));
                if(f[1].equals("number"))e.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_NUMBER_FLAG_DECIMAL);
                v=e;
            }
        }
        v.setTag(f[0]);form.addView(v);
    }
    void button(String tag,String word){
        Button b=new Button(this);b.setText(word);b.setTag(tag);form.addView(b);
        b.setOnClickListener(x->{if(tag.equals("save"))save();else recite(tag);});
    }
    String text(String tag){return ((EditText)form.findViewWithTag(tag)).getText().toString().trim();}
    /**
     * Play starts RecitationService with the URL and title; the other buttons send their action,
     * and sleep its minutes. An empty title or minutes field is left out, so the service's default
     * applies.
     */
    void recite(String action){
        Intent i=new Intent(this,RecitationService.class);
        if(action.equals("play")){i.putExtra("url",text("url"));if(!text("title").isEmpty())i.putExtra("title",text("title"));}
        else i.setAction(action);
        if(action.equals("sleep"))try{i.putExtra("minutes",Integer.parseInt(text("minutes")));}catch(NumberFormatException ignored){}
        startService(i);
    }
    void save(){
        try{
            JSONObject s=new JSONObject(),off=new JSONObject();
            for(String[] f:FIELDS){
                View v=form.findViewWithTag(f[0]);JSONObject to=OFFSETS.contains(f[0])?off:s;
                if(v instanceof CheckBox)to.put(f[0],((CheckBox)v).isChecked());
                else if(v instanceof Spinner)to.put(f[0],((Spinner)v).getSelectedItem());
                else{
                    String t=text(f[0]);
                    // An empty field is left out, so the readers' defaults apply.
                    if(!t.isEmpty())to.put(f[0],f[1].equals("number")?Double.valueOf(t):t);
                }
            }
            s.put("prayerOffsets",off);
            getSharedPreferences("nour",MODE_PRIVATE).edit().putString("settings",s.toString()).apply();
        }catch(Exception e){Toast.makeText(this,"قيمة غير صالحة",Toast.LENGTH_SHORT).show();return;}
        Alarms.schedule(this);PrayerWidget.refresh(this);
        Toast.makeText(this,"تم الحفظ",Toast.LENGTH_SHORT).show();
    }
}
