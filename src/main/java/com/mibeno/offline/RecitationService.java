/*
 * Plays one remote recitation at a time as a foreground service with a media session and a
 * notification. It remembers the playback position per URL in preferences, so a track resumes
 * where it stopped. onStartCommand handles the control actions stop, pause, resume and sleep, and
 * otherwise starts a new URL: it saves the outgoing track's position, replaces the player and
 * prepares asynchronously. Once prepared, the saved position is applied, playback starts and
 * publish updates both the session state and the notification. The ready flag, url and title are
 * shared by the listeners, save and notification.
 */
package com.mibeno.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

public class RecitationService extends Service {
    private MediaPlayer player;
    /**
     * False from the moment a new track is set until its prepared callback runs.
     */
    private boolean ready;
    private String url = "", title = "";
    private MediaSession session;
    /**
     * Holds only the sleep timer.
     */
    private Handler handler = new Handler();
    @Override public IBinder onBind(Intent i) { return null; }
    @Override public int onStartCommand(Intent intent, int flags, int id) {
        if (intent == null) return START_NOT_STICKY;
        if ("stop".equals(intent.getAction())) { save(); stopSelf(); return START_NOT_STICKY; }
        // Pausing saves the position first, and the paused notification is no longer ongoing, so
        // it can be dismissed.
        if ("pause".equals(intent.getAction())) { if (player != null && player.isPlaying()) { player.pause(); save(); publish(false); } return START_NOT_STICKY; }
        if ("resume".equals(intent.getAction())) { if (player != null) { player.start(); publish(true); } return START_NOT_STICKY; }
        if ("sleep".equals(intent.getAction())) {
            handler.removeCallbacksAndMessages(null);
            // Minutes are clamped to 0..120: a request of 200 becomes 120, firing after 7,200,000
            // ms. A value of 0 or below only cancels any pending timer, since
            // removeCallbacksAndMessages ran first.
            int m = Math.max(0, Math.min(120, intent.getIntExtra("minutes", 0)));
            if (m > 0) handler.postDelayed(() -> { save(); stopSelf(); }, m * 60000L);
            return START_NOT_STICKY;
        }
        String u = intent.getStringExtra("url");
        if (u == null) return START_NOT_STICKY;
        Uri parsed = Uri.parse(u);
        // Only https URLs whose host is that domain or one of its subdomains are accepted;
        // anything else returns without touching current playback.
        if (!"https".equals(parsed.getScheme()) || parsed.getHost() == null || !parsed.getHost().matches("([a-zA-Z0-9-]+\\.)*mp3quran\\.net")) return START_NOT_STICKY;
        // Saving before the player is released and url is replaced stores the outgoing track's
        // position under its own URL.
        save();
        if (player != null) player.release();
        ready = false;
        url = u;
        title = intent.getStringExtra("title"); if (title == null) title = "التلاوة";
        // The session is created once and reused across tracks; its callbacks mirror the
        // notification's actions.
        if (session == null) { session = new MediaSession(this, "NourRecitation"); session.setCallback(new MediaSession.Callback() { public void onPlay(){if(player!=null){player.start();publish(true);}} public void onPause(){if(player!=null){player.pause();save();publish(false);}} public void onSeekTo(long p){if(player!=null)player.seekTo((int)Math.min(Integer.MAX_VALUE,p));} public void onStop(){save();stopSelf();}}); session.setActive(true); }
        // The service goes foreground with a paused-style notification while the track is still
        // preparing.
        startForeground(401, notification(false));
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            player.setDataSource(url);
            // Resume from the saved position unless it is within the last 3 seconds
            player.setOnPreparedListener(p -> { long last = getSharedPreferences("recitation", MODE_PRIVATE).getLong(url, 0); if (last > 0 && last < p.getDuration() - 3000) p.seekTo((int)last); ready = true; p.start(); session.setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title).putLong(MediaMetadata.METADATA_KEY_DURATION, p.getDuration()).build()); publish(true); });
            // A finished track forgets its position, so the next play starts from the beginning. The
            // URL is cleared too, so that onDestroy's save does not store the end position again.
            player.setOnCompletionListener(p -> { getSharedPreferences("recitation", MODE_PRIVATE).edit().remove(url).apply(); url = ""; stopSelf(); });
            // Returning true marks the error handled, so the completion listener does not run and
            // the saved position is kept.
            player.setOnErrorListener((p, what, extra) -> { stopSelf(); return true; });
            player.prepareAsync();
        } catch (Exception e) { stopSelf(); }
        return START_NOT_STICKY;
    }
    /**
     * Position is keyed by URL. Nothing is saved before the first track is set, nor while a track
     * is still preparing, when the player's position is not yet the resume point.
     */
    private void save() { if (player != null && ready && !url.isEmpty()) try { getSharedPreferences("recitation", MODE_PRIVATE).edit().putLong(url, player.getCurrentPosition()).apply(); } catch (Exception ignored) {} }
    /**
     * Reports the current position with speed 1 while playing and 0 while paused, then reposts
     * notification 401 to match.
     */
    private void publish(boolean playing) {
        if (session != null) session.setPlaybackState(new PlaybackState.Builder()
            .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_STOP | PlaybackState.ACTION_SEEK_TO)
            .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, player == null ? 0 : player.getCurrentPosition(), playing ? 1 : 0).build());
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(401, notification(playing));
    }
    private Notification notification(boolean playing) {
        NotificationManager m = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) m.createNotificationChannel(new NotificationChannel("recitation", "تلاوة القرآن", NotificationManager.IMPORTANCE_LOW));
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, "recitation") : new Notification.Builder(this);
        // Request codes 401 and 402 keep the two service PendingIntents distinct; the first one's
        // action flips between pause and resume with the state.
        PendingIntent act = PendingIntent.getService(this, 401, new Intent(this, RecitationService.class).setAction(playing ? "pause" : "resume"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent stop = PendingIntent.getService(this, 402, new Intent(this, RecitationService.class).setAction("stop"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        b.setSmallIcon(getApplicationInfo().icon).setContentTitle(title).setContentText("نُور آلْعُلى").setOngoing(playing)
            .addAction(getApplicationInfo().icon, playing ? "إيقاف مؤقت" : "متابعة", act)
            .addAction(getApplicationInfo().icon, "إنهاء", stop);
        // Both actions, indices 0 and 1, stay visible in the compact media view.
        if (session != null) b.setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken()).setShowActionsInCompactView(0, 1));
        return b.build();
    }
    /**
     * The position is saved before the player is released, since it cannot be read afterwards, and
     * the sleep timer is cancelled so it cannot fire later.
     */
    @Override public void onDestroy() { save(); handler.removeCallbacksAndMessages(null); if (player != null) player.release(); if (session != null) { session.setActive(false); session.release(); } stopForeground(true); super.onDestroy(); }
}
