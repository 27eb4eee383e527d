/*
 * Runs AdhanService under Robolectric with settings saved in the "nour" preferences, and checks
 * which bundled asset it plays, the foreground notification it posts and when it stops itself.
 * Each test writes a voice into the settings, starts the service with a title extra and idles the
 * main looper so playback begins. The captured player's source is then compared with a source
 * rebuilt from the asset's offset.
 */
package com.mibeno.offline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AdhanServiceTest {
    final Application app=RuntimeEnvironment.getApplication();
    MediaPlayer player;

    @Before public void player(){
        // ShadowMediaPlayer plays every source for two seconds; an asset is known by its offset in the APK.
        ShadowMediaPlayer.setMediaInfoProvider(source->new ShadowMediaPlayer.MediaInfo(2000,0));
        // The create listener overwrites player each time, so the field holds the newest
        // MediaPlayer the service made.
        ShadowMediaPlayer.setCreateListener((p,shadow)->player=p);
        DataSource.setFileDescriptorTransform((fd,offset)->"asset@"+offset);
    }
    /**
     * Replaces the whole settings JSON with only adhanVoice, so every other setting falls back to
     * how the service reads a missing key. startCommand uses start id 1.
     */
    ServiceController<AdhanService> start(String voice){
        app.getSharedPreferences("nour",0).edit().putString("settings","{\"adhanVoice\":\""+voice+"\"}").commit();
        ServiceController<AdhanService> service=Robolectric.buildService(AdhanService.class,new Intent(app,AdhanService.class).putExtra("title","أذان الفجر")).create().startCommand(0,1);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }
    /**
     * Rebuilds the same "asset@offset" key the descriptor transform produces for
     * audio/<voice>.mp3, so two sources compare equal only when they point at the same asset.
     */
    DataSource asset(String voice)throws Exception{try(AssetFileDescriptor d=app.getAssets().openFd("audio/"+voice+".mp3")){return DataSource.toDataSource("asset@"+d.getStartOffset());}}

    @Test public void playsTheChosenVoiceInTheForegroundUntilStopped() throws Exception {
        ServiceController<AdhanService> service=start("dz2");
        assertEquals(301,shadowOf(service.get()).getLastForegroundNotificationId());
        Notification n=shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("أذان الفجر",shadowOf(n).getContentTitle());
        assertEquals(asset("dz2"),shadowOf(player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED,shadowOf(player).getState());
        // The notification's stop action reaches the service, which stops and releases the player.
        assertEquals("إيقاف",n.actions[0].title);
        // Feeds the intent saved in the stop action's PendingIntent back to the running service as
        // a second command, with start id 2.
        service.withIntent(shadowOf(n.actions[0].actionIntent).getSavedIntent()).startCommand(0,2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertEquals(ShadowMediaPlayer.State.END,shadowOf(player).getState());
    }

    @Test public void anUnlistedVoicePlaysA1AndTheEndOfPlaybackStops() throws Exception {
        // A voice outside the listed ones, here a relative path naming another bundled file, falls
        // back to a1.
        ServiceController<AdhanService> service=start("../a2");
        assertEquals(asset("a1"),shadowOf(player).getDataSource());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        // Three seconds outlast the two-second track, so its completion fires and the service
        // stops itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
