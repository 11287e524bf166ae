/*
 * Plays a looping alarm as a foreground service. Callers use the static start and stop helpers:
 * start packs title and body into an intent, and onStartCommand promotes the service with an
 * ongoing silent notification and begins playback only once. The static running flag follows the
 * lifecycle, set on each start command and cleared in onDestroy, so other code can query isRunning
 * without binding. The channel created in onCreate has no sound, so the MediaPlayer on the alarm
 * usage is the only thing heard.
 */
package com.synovia.telulas;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

/**
 * Foreground service that owns the SOS audio: loops the default alarm sound
 * on the alarm stream and keeps an ongoing notification while it runs.
 */
public class SosAlarmService extends Service {

    private static final String TAG = "SosAlarmService";
    /**
     * Package-visible id; once the service has created this channel with IMPORTANCE_LOW, the
     * bridge's push status reports it as 2.
     */
    static final String CHANNEL_SIREN = "telulas_siren_ongoing";
    /** Its own id, apart from the bridge's SOS (7301) and chat (7302) notifications. */
    private static final int SIREN_NOTIF_ID = 7303;
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_BODY = "body";

    /**
     * Volatile so a read on any thread sees the latest value written by the lifecycle callbacks.
     */
    private static volatile boolean running;

    /**
     * Package-private and null whenever nothing plays: before the first start, after a failed
     * startSound and after onDestroy; the tests inspect it directly.
     */
    MediaPlayer player;

    static void start(Context ctx, String title, String body) {
        Intent i = new Intent(ctx, SosAlarmService.class)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_BODY, body);
        // startForegroundService obliges the service to call startForeground shortly after
        // starting, which onStartCommand does on every start.
        ContextCompat.startForegroundService(ctx, i);
    }

    static void stop(Context ctx) {
        ctx.stopService(new Intent(ctx, SosAlarmService.class));
    }

    static boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels exist only from API 26; creating one again with the same id on a later onCreate
        // leaves the existing channel in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_SIREN, "Sirine Darurat", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Sirine SOS yang sedang berbunyi");
            ch.setSound(null, null);   // the player below makes the sound
            getSystemService(NotificationManager.class).createNotificationChannel(ch);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        running = true;
        // A null intent is tolerated and gives a null title and body.
        String title = intent == null ? null : intent.getStringExtra(EXTRA_TITLE);
        String body = intent == null ? null : intent.getStringExtra(EXTRA_BODY);
        // A second start only replaces the text of the same ongoing notification.
        startForeground(SIREN_NOTIF_ID, buildNotif(title, body));
        // The guard keeps one MediaPlayer across repeated starts, so a second start does not layer
        // a second alarm; after a failed startSound player is still null, so the next start tries
        // again.
        if (player == null) startSound();
        return START_NOT_STICKY;
    }

    private Notification buildNotif(String title, String body) {
        // setSilent keeps the notification itself from sounding, and setOngoing keeps it from
        // being swiped away while the alarm plays.
        return new NotificationCompat.Builder(this, CHANNEL_SIREN)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(title)
                .setContentText(body)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(TelulasBridge.openApp(this, SIREN_NOTIF_ID))
                .setOngoing(true)
                .setSilent(true)
                .build();
    }

    private void startSound() {
        MediaPlayer p = new MediaPlayer();
        try {
            // Alarm usage puts the sound on the alarm stream, so its volume follows the device's
            // alarm volume.
            p.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            p.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
            p.setLooping(true);
            p.prepare();
            p.start();
            // Assigned only after start succeeds, so a player that failed to prepare is never
            // kept.
            player = p;
        } catch (Throwable t) {
            // The service and its notification stay up without sound.
            Log.w(TAG, "siren sound failed", t);
            // p was never stored on this path, so releasing it here is the only release it gets.
            p.release();
        }
    }

    @Override
    public void onDestroy() {
        // Cleared first so isRunning already reports false during teardown.
        running = false;
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        // STOP_FOREGROUND_REMOVE also takes the siren notification away; the tests expect it gone
        // after destroy.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not supported.
        return null;
    }
}
