/*
 * Drives RecitationService the way the screen does. Each press clicks a MainActivity button, takes
 * the service intent it started and delivers it to one service instance, which is recreated only
 * after it stops itself. ShadowMediaPlayer gives each source a fixed duration, and time advances
 * by idling the main looper. The positions saved in the "recitation" preferences, keyed by track
 * URL, show where a stopped or paused track picks up again.
 */
package com.mibeno.offline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecitationServiceTest {
    static final String URL="https://server8.mp3quran.net/afs/001.mp3";
    final Application app=RuntimeEnvironment.getApplication();
    /**
     * Positions are stored per URL in milliseconds.
     */
    final SharedPreferences positions=app.getSharedPreferences("recitation",0);
    View screen;
    ServiceController<RecitationService> service;
    MediaPlayer player;

    @Before public void start(){
        // ShadowMediaPlayer stands in for the stream: every source lasts ten minutes.
        ShadowMediaPlayer.setMediaInfoProvider(source->new ShadowMediaPlayer.MediaInfo(600000,0));
        // The create listener keeps the newest MediaPlayer in player, so a later play that made a
        // new player would show up as a different object.
        ShadowMediaPlayer.setCreateListener((p,shadow)->player=p);
        screen=Robolectric.setupActivity(MainActivity.class).getWindow().getDecorView();
    }
    /** Presses a button of the screen and hands the service the intent it started, as the system would. */
    void press(String tag,String field,String value){
        // A null field presses the button without touching any input.
        if(field!=null)((EditText)screen.findViewWithTag(field)).setText(value);
        screen.findViewWithTag(tag).performClick();
        Intent intent=shadowOf(app).getNextStartedService();
        // A running service keeps receiving commands, as with repeated startService calls. Once it
        // has stopped itself, a fresh instance is created, as the system would start it anew.
        if(service==null||shadowOf(service.get()).isStoppedBySelf())service=Robolectric.buildService(RecitationService.class).create();
        service.withIntent(intent).startCommand(0,1);
        shadowOf(Looper.getMainLooper()).idle();
    }
    void play(String url){press("play","url",url);}
    void idle(Duration d){shadowOf(Looper.getMainLooper()).idleFor(d);}
    /**
     * 401 is the recitation's foreground notification id, as the first test checks.
     */
    Notification notification(){return shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(401);}

    @Test public void playsPausesAndResumesFromTheScreen(){
        ((EditText)screen.findViewWithTag("title")).setText("الفاتحة");
        play(URL);
        assertEquals(401,shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals(State.STARTED,shadowOf(player).getState());
        assertEquals("إيقاف مؤقت",notification().actions[0].title);
        assertEquals("إنهاء",notification().actions[1].title);
        // Robolectric's session binder drops the metadata, so the title is read off the notification of that session.
        assertEquals("الفاتحة",shadowOf(notification()).getContentTitle());
        assertNotNull(notification().extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        // Only https under mp3quran.net is played; anything else leaves the current track on.
        MediaPlayer first=player;
        // Plain http and a host that only begins with mp3quran.net are both refused.
        play("http://server8.mp3quran.net/afs/002.mp3");
        play("https://mp3quran.net.example.com/002.mp3");
        assertSame(first,player);
        assertEquals(State.STARTED,shadowOf(player).getState());
        idle(Duration.ofSeconds(7));
        press("pause",null,null);
        assertEquals(State.PAUSED,shadowOf(player).getState());
        // Seven seconds of playback are saved as 7000 ms on pause.
        assertEquals(7000,positions.getLong(URL,0));
        // The first action's label follows the state, switching from pause to resume.
        assertEquals("متابعة",notification().actions[0].title);
        press("resume",null,null);
        assertEquals(State.STARTED,shadowOf(player).getState());
    }

    @Test public void stoppedTracksResumeWhereTheyStoppedAndFinishedOnesForget(){
        play(URL);
        idle(Duration.ofSeconds(90));
        press("stop",null,null);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertEquals(90000,positions.getLong(URL,0));
        // A stop while the track is still preparing keeps the saved position.
        ShadowMediaPlayer.setMediaInfoProvider(source->new ShadowMediaPlayer.MediaInfo(600000,2000));
        play(URL);
        press("stop",null,null);service.destroy();
        assertEquals(90000,positions.getLong(URL,0));
        ShadowMediaPlayer.setMediaInfoProvider(source->new ShadowMediaPlayer.MediaInfo(600000,0));
        play(URL);
        // Play seeks to the saved 90000 ms.
        assertEquals(90000,player.getCurrentPosition());
        // Within its last three seconds a track starts over.
        press("stop",null,null);service.destroy();
        // 598000 leaves 2000 ms of the ten-minute track, which is inside the last three seconds,
        // so play starts at 0.
        positions.edit().putLong(URL,598000).commit();
        play(URL);
        assertEquals(0,player.getCurrentPosition());
        // Eleven minutes outlast the track, so completion stops the service and removes the URL's
        // saved position.
        idle(Duration.ofMinutes(11));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertFalse(positions.contains(URL));
    }

    @Test public void sleepStopsAfterTheMinutesGiven(){
        ShadowMediaPlayer.setMediaInfoProvider(source->new ShadowMediaPlayer.MediaInfo(4*3600000,0));
        play(URL);
        press("sleep","minutes","5");
        // Zero cancels the five-minute timer, so six minutes later the service is still running.
        press("sleep","minutes","0");
        idle(Duration.ofMinutes(6));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        // Minutes are held to 0-120.
        press("sleep","minutes","500");
        // 500 is held to 120: 119 minutes after setting it the service still runs, and at 120 it
        // has stopped itself.
        idle(Duration.ofMinutes(119));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        idle(Duration.ofMinutes(1));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test public void theMediaSessionControlsThePlayer(){
        play(URL);
        // Reaches the callback the service registered on its MediaSession through the service's
        // session field and two nested mCallback fields inside the platform's session. The
        // transport controls can then be called directly.
        MediaSession.Callback controls=ReflectionHelpers.getField(ReflectionHelpers.getField(ReflectionHelpers.getField(service.get(),"session"),"mCallback"),"mCallback");
        controls.onPause();
        assertEquals(State.PAUSED,shadowOf(player).getState());
        controls.onSeekTo(30000);
        // Idling lets the seek complete; while paused, the position stays at exactly 30000.
        idle(Duration.ofSeconds(1));
        assertEquals(30000,player.getCurrentPosition());
        controls.onPlay();
        assertEquals(State.STARTED,shadowOf(player).getState());
        controls.onStop();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
