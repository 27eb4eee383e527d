/*
 * Plays an adhan audio file as a foreground service when it is started, and shuts down when it
 * gets the "stop" action. Each start shows the ongoing notification, releases any earlier player,
 * requests transient audio focus on Android O and later, picks the voice from the saved settings
 * JSON, and prepares a MediaPlayer asynchronously so playback begins once it is ready. Completion,
 * a player error, loss of focus or any setup exception all end in stopSelf. onDestroy then
 * releases the player, gives up focus and removes the notification.
 */
package com.mibeno.offline;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import org.json.JSONObject;

public class AdhanService extends Service {
    private MediaPlayer player;
    private AudioManager manager;
    private AudioFocusRequest focus;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts the service. The "stop" action comes from
        // the notification's button. Both cases end the service without playing anything.
        if (intent == null || "stop".equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Foreground state is entered before any setup that can throw, so the start from
        // startForegroundService is always answered. Id 301 is the same id AlarmReceiver uses for
        // its fallback notification.
        startForeground(301, Alarms.notification(this, intent.getStringExtra("title"), true));
        try {
            // A second start while the adhan is still playing releases the old player, so two
            // recordings never overlap.
            if (player != null) {
                player.release();
                player = null;
            }
            manager = (AudioManager) getSystemService(AUDIO_SERVICE);
            AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(attributes)
                    .setOnAudioFocusChangeListener(change -> {
                        // Negative focus changes mean loss, whether transient or permanent, so an
                        // interruption such as a call ends the adhan instead of pausing it.
                        if (change < 0) stopSelf();
                    })
                    .build();
                manager.requestAudioFocus(focus);
            }
            player = new MediaPlayer();
            player.setAudioAttributes(attributes);
            // The partial wake lock keeps the CPU running while audio plays with the screen off.
            player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            String voice = "a1";
            try {
                // Missing or malformed settings throw or fall back, leaving the default "a1".
                voice = new JSONObject(getSharedPreferences("nour", MODE_PRIVATE).getString("settings", "{}")).optString("adhanVoice", "a1");
            } catch (Exception ignored) {}
            // Only the listed names are accepted, so a stored value cannot make openFd open any
            // other asset path.
            if (!voice.matches("a1|a2|a4|a9|dz1|dz2|dz3")) voice = "a1";
            AssetFileDescriptor descriptor = getAssets().openFd("audio/" + voice + ".mp3");
            player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
            player.setOnCompletionListener(mp -> stopSelf());
            player.setOnErrorListener((mp, what, extra) -> {
                stopSelf();
                return true;
            });
            // prepareAsync returns at once, and start runs from the prepared callback.
            player.setOnPreparedListener(MediaPlayer::start);
            player.prepareAsync();
        } catch (Exception e) {
            Log.e("Nour", "Adhan playback failed", e);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player != null) player.release();
        // Focus was only requested on O and later, so it is only abandoned there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null && focus != null) manager.abandonAudioFocusRequest(focus);
        stopForeground(true);
        super.onDestroy();
    }
}
