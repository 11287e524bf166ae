/*
 * Links the WebView page, the FCM push service and Android notifications: the page calls the
 * @JavascriptInterface methods, and push handling calls the static helpers. Chat snapshots from
 * the page are compared with a per-uid timestamp cursor kept in the telulas_native preferences, so
 * only newer messages from other senders raise an alert, and the first snapshot for a uid only
 * seeds the cursor. Both routes end in showSosNotif, which starts SosAlarmService and posts a
 * silent alarm notification, or showChatNotif, which posts one vibrating chat notification. The
 * same preferences file holds the FCM token. A self-update path downloads an APK on a worker
 * thread, checks its package name and signing certificates, and opens the system installer,
 * reporting progress and errors through toasts.
 */
package com.synovia.telulas;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JS bridge for the web app.
 *
 *   postMessage(json)      — chat snapshots ("chats") and cursor resets ("reset")
 *   getFcmToken()          — returns the stored FCM token
 *   startSiren(title,body)  — starts the SOS alarm service
 *   stopSiren() / isSirenRunning() — control the service
 *
 *   • SOS  → alarm service + notification (full-screen when allowed)
 *   • Chat → notification with vibration
 * Notifications are skipped (with a log warning) when the OS does not allow
 * posting.
 */
public class TelulasBridge {

    private static final String TAG = "TelulasBridge";
    /**
     * One preferences file holds both the FCM token and every last_ts_<uid> cursor, so clearing it
     * in onReset removes the token as well.
     */
    private static final String PREFS = "telulas_native";
    private static final String KEY_TOKEN = "fcm_token";
    static final String CHANNEL_CHAT = "telulas_chat";
    /**
     * Once a channel exists, re-creating it with the same ID does not change its sound, vibration
     * or importance, so changing those settings needs a new ID.
     */
    static final String CHANNEL_SOS = "telulas_sos_v3";
    /**
     * Each kind of notification has one fixed ID, so a new chat or SOS notification replaces the
     * one already shown instead of stacking up.
     */
    private static final int CHAT_NOTIF_ID = 7302;
    private static final int SOS_NOTIF_ID = 7301;

    /**
     * Used as the Context for preferences, notifications and the package manager, and as the UI
     * thread for toasts and for starting the installer.
     */
    private final MainActivity activity;

    TelulasBridge(MainActivity activity) {
        this.activity = activity;
    }

    /* ----------------------------- channels ----------------------------- */

    static void ensureChannels(Context ctx) {
        // Notification channels exist only from API 26; on older systems the builders' priority
        // and vibration settings apply instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        NotificationChannel chat = new NotificationChannel(
                CHANNEL_CHAT, "Pesan Warga", NotificationManager.IMPORTANCE_HIGH);
        chat.setDescription("Pesan chat dari warga ronda");
        chat.enableVibration(true);
        // Pattern is wait 0 ms, vibrate 300 ms, pause 150 ms, vibrate 300 ms; showChatNotif sets
        // the same pattern on the notification for systems without channels.
        chat.setVibrationPattern(new long[]{0, 300, 150, 300});
        chat.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(chat);

        NotificationChannel sos = new NotificationChannel(
                CHANNEL_SOS, "Darurat SOS", NotificationManager.IMPORTANCE_HIGH);
        sos.setDescription("Sinyal darurat dari warga (sirine dari aplikasi)");
        sos.setSound(null, null);   // SOS audio is owned by SosAlarmService
        sos.enableVibration(false);
        sos.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        // Any failure while asking to bypass Do Not Disturb is ignored, so the channel is still
        // created.
        try { sos.setBypassDnd(true); } catch (Throwable ignored) { }
        nm.createNotificationChannel(sos);
    }

    /* --------------------------- FCM token store -------------------------- */

    static void storeToken(Context ctx, String token) {
        // A null or empty token never overwrites a token that is already stored.
        if (token == null || token.isEmpty()) return;
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_TOKEN, token).apply();
        Log.i(TAG, "FCM token stored, len=" + token.length());
    }

    static String getToken(Context ctx) {
        // Returns "" when no token has been stored, so callers get an empty string rather than
        // null.
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_TOKEN, "");
    }

    /* ---------------------------- FCM dispatch ---------------------------- */

    /** Called from TelulasMessagingService for each push it handles
     *  (SOS → alarm service + notification, chat → notification). */
    static void showFromService(Context ctx, String title, String body, boolean isEmergency) {
        // The emergency decision is made by the caller; this only routes to the SOS path or to a
        // chat notification with a count of 1.
        if (isEmergency) {
            showSosNotif(ctx, title, body);
        } else {
            showChatNotif(ctx, title, body, 1);
        }
    }

    /* --------------------------- chats observer --------------------------- */

    @JavascriptInterface
    public void postMessage(String json) {
        // Messages with an unknown or missing type are ignored, and any parse or handling error is
        // logged here, so nothing is thrown back into the page's JavaScript.
        try {
            JSONObject root = new JSONObject(json);
            String type = root.optString("type", "");
            if ("chats".equals(type)) {
                onChats(root);
            } else if ("reset".equals(type)) {
                onReset(root);
            }
        } catch (Throwable t) {
            Log.w(TAG, "bad bridge payload", t);
        }
    }

    private void onChats(JSONObject root) {
        String uid = root.optString("uid", "");
        JSONArray messages = root.optJSONArray("messages");
        if (uid.isEmpty() || messages == null) return;

        SharedPreferences sp =
                activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String lastKey = "last_ts_" + uid;
        // A cursor of 0 means this uid has never been seen, or its cursor was removed by onReset.
        long lastTs = sp.getLong(lastKey, 0);
        long newestTs = lastTs;

        String sosTitle = null, sosBody = null;
        String chatTitle = null, chatBody = null;
        int chatFresh = 0;
        boolean sos = false;

        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.optJSONObject(i);
            if (m == null) continue;
            long ts = m.optLong("timestamp", 0);
            // newestTs is raised before the filters below, so the saved cursor also moves past the
            // user's own messages and past all messages in a seeding snapshot.
            if (ts > newestTs) newestTs = ts;
            // Example with cursor 1000 and timestamps 900, 1100 and 1200: only 1100 and 1200 pass
            // this check, and newestTs ends at 1200.
            if (lastTs == 0 || ts <= lastTs) continue;  // history seed / old
            if (m.optString("senderUid", "").equals(uid)) continue; // own msgs

            String sender = m.optString("sender", "Warga");
            String text = m.optString("message", "");
            // A message counts as an emergency through its flag, the word DARURAT anywhere in the
            // text, or a text starting with the same character that prefixes the SOS title below.
            boolean emergency = m.optBoolean("isEmergency", false)
                    || text.contains("DARURAT")
                    || text.startsWith("\uD83D\uDEA8");
            if (emergency) {
                // Only the first emergency in the snapshot sets the SOS title and body; later ones
                // are counted as neither SOS nor chat.
                if (!sos) {
                    sos = true;
                    sosTitle = "\uD83D\uDEA8 DARURAT SOS: " + sender;
                    sosBody = text;
                }
            } else {
                chatFresh++;
                // Title and body are overwritten on each fresh chat message, so the notification
                // shows the last one in array order.
                chatTitle = sender;
                chatBody = text;
            }
        }

        if (lastTs == 0) {
            // First delivery for this uid: seed the cursor and only alert
            // for what arrives afterwards.
            sp.edit().putLong(lastKey, newestTs).apply();
            return;
        }
        // When a snapshot holds any emergency, its chat messages raise no separate chat
        // notification.
        if (sos) {
            showSosNotif(activity, sosTitle, sosBody);
        } else if (chatFresh > 0) {
            // Example: one fresh message shows the sender's name as the title, while three give "3
            // pesan baru" with the last message as the body.
            String title = chatFresh == 1 ? chatTitle : (chatFresh + " pesan baru");
            showChatNotif(activity, title, chatBody, chatFresh);
        }
        // The cursor is saved after notifying, so the same messages are not alerted again by the
        // next snapshot.
        sp.edit().putLong(lastKey, newestTs).apply();
    }

    private void onReset(JSONObject root) {
        String uid = root.optString("uid", "");
        SharedPreferences sp =
                activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        // With a uid, only that cursor is removed; without one, every key in the file is cleared,
        // including the stored FCM token.
        if (!uid.isEmpty()) {
            // Drop only this uid's cursor so the next delivery re-seeds
            // instead of replaying history.
            ed.remove("last_ts_" + uid);
        } else {
            ed.clear();
        }
        ed.apply();
        // Both notifications are cancelled in either case, but a running SosAlarmService is not
        // stopped here.
        NotificationManagerCompat.from(activity).cancel(CHAT_NOTIF_ID);
        NotificationManagerCompat.from(activity).cancel(SOS_NOTIF_ID);
    }

    /* --------------------------- notifications ---------------------------- */

    private static boolean canPost(Context ctx) {
        // From API 33, posting needs the runtime POST_NOTIFICATIONS permission; below that, only
        // the app-level notifications switch is checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return NotificationManagerCompat.from(ctx).areNotificationsEnabled();
    }

    private static boolean canUseFullScreen(Context ctx) {
        // Before API 34, full-screen intents need no special check, so this returns true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true;
        NotificationManager nm =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        return nm != null && nm.canUseFullScreenIntent();
    }

    /**
     * The request code keeps the SOS and chat PendingIntents apart; with FLAG_UPDATE_CURRENT, a
     * shared code would let one overwrite the other's intent.
     */
    static PendingIntent openApp(Context ctx, int requestCode) {
        Intent i = new Intent(ctx, MainActivity.class);
        // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity forward instead of stacking a
        // new copy on top of it.
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(ctx, requestCode, i, flags);
    }

    private static void showSosNotif(Context ctx, String title, String body) {
        // The alarm service is started before the permission check, so the siren runs even when
        // the notification cannot be posted.
        ensureChannels(ctx);
        // Start the alarm service for every SOS, even without notification permission.
        SosAlarmService.start(ctx, title, body);
        if (!canPost(ctx)) {
            Log.w(TAG, "SOS not shown: notification permission missing");
            return;
        }
        PendingIntent pi = openApp(ctx, SOS_NOTIF_ID);
        // The notification is marked silent because sound comes from the service, and the SOS
        // channel likewise has no sound or vibration.
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_SOS)
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setOnlyAlertOnce(false)
                .setSilent(true); // service plays the sound
        // Without full-screen permission the SOS still appears as a heads-up notification, just
        // without taking over the lock screen.
        if (canUseFullScreen(ctx)) {
            b.setFullScreenIntent(pi, true);
        }
        try {
            // The SecurityException catch covers a permission revoked between canPost and notify.
            NotificationManagerCompat.from(ctx).notify(SOS_NOTIF_ID, b.build());
        } catch (SecurityException e) {
            Log.w(TAG, "SOS notify denied", e);
        }
    }

    /**
     * count is shown as the notification number; onChats passes the number of fresh messages,
     * while pushes and the test pass 1.
     */
    private static void showChatNotif(Context ctx, String title, String body, int count) {
        ensureChannels(ctx);
        if (!canPost(ctx)) {
            Log.w(TAG, "chat notif skipped: notifications disabled");
            return;
        }
        PendingIntent pi = openApp(ctx, CHAT_NOTIF_ID);
        // The vibration pattern is repeated on the builder because channel vibration settings
        // apply only from API 26.
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_CHAT)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setNumber(count)
                .setVibrate(new long[]{0, 300, 150, 300});
        try {
            NotificationManagerCompat.from(ctx).notify(CHAT_NOTIF_ID, b.build());
        } catch (SecurityException e) {
            Log.w(TAG, "chat notify denied", e);
        }
    }

    /* ------------------------------- siren -------------------------------- */

    @JavascriptInterface
    public void testNotification() {
        // Diagnostic: posts a test chat notification.
        ensureChannels(activity);
        // The chat path is used because it has no side effects beyond the notification, so a
        // missing status-bar entry points to permission or channel settings.
        showChatNotif(activity, "Tes Notifikasi",
                "Kalau baris ini muncul di status bar, izin dan channel chat bekerja.", 1);
    }

    /**
     * Unlike startSiren, this goes through showSosNotif, so it exercises both the alarm service
     * and the SOS notification with its full-screen intent.
     */
    @JavascriptInterface
    public void testSiren() {
        // Diagnostic: runs the full SOS path (alarm service + notification).
        ensureChannels(activity);
        showSosNotif(activity, "TES DARURAT SOS",
                "Uji sirine dari menu diagnostik. Tekan Matikan Sirine untuk berhenti.");
    }

    @JavascriptInterface
    public String getFcmToken() {
        String t = getToken(activity);
        // getToken already falls back to "", so the page receives an empty string when no token is
        // stored.
        return t == null ? "" : t;
    }

    @JavascriptInterface
    public void startSiren(String title, String body) {
        // An empty or null title falls back to a default, but only a null body is replaced, so an
        // empty body is passed through as is.
        String t = (title == null || title.isEmpty()) ? "DARURAT SOS" : title;
        String b = (body == null) ? "Ada sinyal darurat dari warga" : body;
        SosAlarmService.start(activity, t, b);
    }

    @JavascriptInterface
    public void stopSiren() {
        // Stops the service first, then removes the SOS notification; any failure while cancelling
        // is ignored so stopSiren never throws to the page.
        SosAlarmService.stop(activity);
        try {
            NotificationManagerCompat.from(activity).cancel(SOS_NOTIF_ID);
        } catch (Throwable ignored) { }
    }

    @JavascriptInterface
    public boolean isSirenRunning() {
        // Reports only the service's own state, which is independent of whether the SOS
        // notification is still shown.
        return SosAlarmService.isRunning();
    }

    /* ----------------------------- self-update ----------------------------- */

    @JavascriptInterface
    public String getAppVersion() {
        // On any failure the result is "{}" or only partly filled, so the page must treat both
        // keys as optional.
        JSONObject o = new JSONObject();
        try {
            PackageInfo pi = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0);
            // getLongVersionCode exists from API 28; older systems only have the int versionCode
            // field.
            long vc = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? pi.getLongVersionCode() : pi.versionCode;
            o.put("versionCode", vc);
            o.put("versionName", pi.versionName == null ? "" : pi.versionName);
        } catch (Throwable t) {
            Log.w(TAG, "getAppVersion failed", t);
        }
        return o.toString();
    }

    /**
     * Self-update: downloads the APK to app storage, checks that it is this
     * app signed with the same certificates, and hands it to the system
     * package installer.
     */
    @JavascriptInterface
    public void downloadAndInstallApk(String url) {
        if (url == null || url.isEmpty()) return;
        // Network I/O is not allowed on the main thread, and WebView bridge calls come in on a
        // separate thread, so the whole download runs on its own named thread.
        new Thread(() -> {
            File dir = new File(activity.getExternalFilesDir(null), "apk");
            if (!dir.exists()) dir.mkdirs();
            File out = new File(dir, "update.apk");
            // Data is written to a .part file and renamed only after a complete read, so
            // update.apk never holds a half-downloaded file.
            File tmp = new File(dir, "update.apk.part");
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(20000);
                c.setReadTimeout(120000);
                c.setInstanceFollowRedirects(true);
                int code = c.getResponseCode();
                // Any status other than 200, including 206 or 304, counts as a failure and nothing
                // is written.
                if (code != 200) {
                    c.disconnect();
                    fail("server menjawab HTTP " + code);
                    return;
                }
                // The length is -1 when the server sends none; the total > 0 check below then
                // suppresses every progress toast.
                long total = c.getContentLengthLong();
                long done = 0;
                try (InputStream in = c.getInputStream();
                     FileOutputStream fo = new FileOutputStream(tmp)) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        fo.write(buf, 0, n);
                        done += n;
                        // A toast appears when a read crosses a 1 MiB boundary: with 65536-byte
                        // reads, done reaches 1048576 after 16 reads, the remainder is 0, which is
                        // less than n, so it fires once per MiB.
                        if (total > 0 && done % (1024 * 1024) < n) {
                            progress(done, total);
                        }
                    }
                }
                if (out.exists()) out.delete();
                if (!tmp.renameTo(out)) {
                    fail("gagal menyimpan berkas pembaruan");
                    return;
                }
                // The APK is checked only after it sits at its final path; a file that fails the
                // check is deleted before reporting.
                if (!isSignedAsThisApp(out)) {
                    out.delete();
                    fail("berkas pembaruan bukan dari aplikasi ini");
                    return;
                }
                install(out);
            } catch (Throwable t) {
                Log.w(TAG, "download apk failed", t);
                fail(String.valueOf(t.getMessage()));
            }
        }, "telulas-update").start();
    }

    private boolean isSignedAsThisApp(File apk) throws PackageManager.NameNotFoundException {
        PackageManager pm = activity.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
        // The archive must parse and declare this app's own package name before its signatures are
        // compared.
        if (archive == null || !activity.getPackageName().equals(archive.packageName)) return false;
        PackageInfo self = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
        Signature[] a = archive.signatures, s = self.signatures;
        if (a == null || s == null || a.length == 0 || s.length == 0) return false;
        // The comparison treats the two certificate sets as sets, so order does not matter but
        // every certificate must match; any missing or empty array counts as a mismatch.
        return new HashSet<>(Arrays.asList(a)).equals(new HashSet<>(Arrays.asList(s)));
    }

    private void install(File apk) {
        try {
            // The authority must match a FileProvider declared for this package, and the file's
            // folder must be one that provider shares; otherwise this throws and ends in the outer
            // fail.
            Uri uri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".fileprovider", apk);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri, "application/vnd.android.package-archive");
            // FLAG_GRANT_READ_URI_PERMISSION lets the installer read the content URI, since it
            // cannot open the file in app storage directly.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Starting the installer is posted to the UI thread because install runs on the
            // download thread.
            activity.runOnUiThread(() -> {
                try {
                    activity.startActivity(i);
                } catch (Throwable t) {
                    fail("pemasang APK tidak terbuka: " + t.getMessage());
                }
            });
        } catch (Throwable t) {
            fail("FileProvider gagal: " + t.getMessage());
        }
    }

    private void progress(long done, long total) {
        // Example: 3 MiB done of 10 MiB gives 30; Math.max guards against dividing by zero, and
        // Math.min caps the value at 100.
        int pct = (int) Math.min(100, done * 100 / Math.max(1, total));
        toast("Mengunduh pembaruan " + pct + "%");
    }

    private void fail(String why) {
        Log.w(TAG, "self-update gagal: " + why);
        toast("Gagal memperbarui: " + why);
    }

    private void toast(String msg) {
        // Callers run on the download thread, so the toast is posted to the UI thread, and any
        // failure to show it is ignored.
        activity.runOnUiThread(() -> {
            try {
                Toast.makeText(activity, msg,
                        Toast.LENGTH_SHORT).show();
            } catch (Throwable ignored) { }
        });
    }

    /**
     * Diagnostic snapshot: FCM token presence, whether the OS will let us
     * post, and the importance of each notification channel.
     */
    @JavascriptInterface
    public String getPushStatus() {
        JSONObject o = new JSONObject();
        try {
            String token = getToken(activity);
            // Reports the token's length and at most its first 8 characters, never the full token;
            // tokens shorter than 8 get an empty prefix.
            o.put("tokenLen", token == null ? 0 : token.length());
            // Only the first 8 characters, for cross-checking.
            o.put("tokenPrefix", (token == null || token.length() < 8)
                    ? "" : token.substring(0, 8));
            o.put("canPost", canPost(activity));
            o.put("fullScreen", canUseFullScreen(activity));
            NotificationManager nm =
                    (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            // Channel lookups exist only from API 26, so on older systems the three channel keys
            // are missing from the result.
            if (nm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel chat = nm.getNotificationChannel(CHANNEL_CHAT);
                NotificationChannel sos = nm.getNotificationChannel(CHANNEL_SOS);
                // Importance is reported as its integer value, or "tidak ada" when the channel has
                // not been created.
                o.put("chatChannel",
                        chat == null ? "tidak ada" : String.valueOf(chat.getImportance()));
                o.put("sosChannel",
                        sos == null ? "tidak ada" : String.valueOf(sos.getImportance()));
                // SosAlarmService creates this channel, not this class.
                NotificationChannel siren =
                        nm.getNotificationChannel(SosAlarmService.CHANNEL_SIREN);
                o.put("sirenChannel",
                        siren == null ? "tidak ada" : String.valueOf(siren.getImportance()));
            }
        } catch (Throwable e) {
            // An error stops filling at the failing key, so the result holds whatever was added
            // before it plus an error message.
            try { o.put("error", String.valueOf(e.getMessage())); } catch (Throwable ignored) { }
        }
        return o.toString();
    }
}
