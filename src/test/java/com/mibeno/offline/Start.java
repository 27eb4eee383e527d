package com.mibeno.offline;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app on Robolectric, the device's stand-in here: launches MainActivity, prints the
 * texts of its screen and writes target/screen.png. Not a test: it asserts nothing and the test
 * run leaves it out; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class) @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers="w411dp-h1800dp")
public class Start {
    @Test public void start() throws Exception {
        View root=Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        print(root);
        Bitmap shot=Bitmap.createBitmap(root.getWidth(),root.getHeight(),Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try(FileOutputStream out=new FileOutputStream("target/screen.png")){shot.compress(Bitmap.CompressFormat.PNG,100,out);}
        System.out.println("screenshot: target/screen.png");
    }
    static void print(View v){
        if(v instanceof TextView)System.out.println((v.getTag()==null?"":"["+v.getTag()+"] ")+((TextView)v).getText());
        if(v instanceof ViewGroup)for(int i=0;i<((ViewGroup)v).getChildCount();i++)print(((ViewGroup)v).getChildAt(i));
    }
}
