/*
 * Tests the bridge's JSON message handling and diagnostics as the web page calls them. chats and
 * msg build a chats payload for a signed-in uid: the first payload for a uid only seeds a cursor,
 * and later payloads notify about newer messages from other senders, while a message containing
 * DARURAT raises SOS and the siren instead. Further tests cover reset with and without uid, push
 * status, version reporting, malformed input and the missing-permission path.
 */
package com.synovia.telulas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;

import org.json.JSONObject;
import org.junit.Test;

public class TelulasBridgeTest extends AppTest {

    private void chats(String uid, String... messages) {
        // Values are spliced in without escaping, so test data must avoid quotes and backslashes.
        bridge.postMessage("{\"type\":\"chats\",\"uid\":\"" + uid + "\",\"messages\":["
                + String.join(",", messages) + "]}");
    }

    private static String msg(long ts, String senderUid, String sender, String text) {
        return "{\"timestamp\":" + ts + ",\"senderUid\":\"" + senderUid + "\",\"sender\":\""
                + sender + "\",\"message\":\"" + text + "\"}";
    }

    @Test
    public void chatsSeedThenNotifyFreshMessagesFromOthers() {
        // The first list for a uid sets the cursor at its newest timestamp, 100, and posts
        // nothing.
        chats("u1", msg(100, "b", "Budi", "lama"));
        assertNull(notif(CHAT));

        // After cursor 100, messages at 200 and 300 from others count and 400 from u1 itself is
        // skipped, giving 2 new; the text is the latest counted message, at 300.
        chats("u1", msg(100, "b", "Budi", "lama"), msg(200, "b", "Budi", "halo"),
                msg(300, "s", "Sari", "ada apa"), msg(400, "u1", "Saya", "punya saya"));
        Notification n = notif(CHAT);
        assertEquals("2 pesan baru", title(n));
        assertEquals("ada apa", text(n));
        assertNull(notif(SOS));
    }

    @Test
    public void chatsEmergencyPostsSosAndStartsSirenInstead() {
        chats("u1", msg(100, "b", "Budi", "lama"));
        // The emergency message wins: an SOS notification and a siren start, and no chat
        // notification even though a plain message at 300 also arrived.
        chats("u1", msg(200, "b", "Budi", "tolong DARURAT"), msg(300, "s", "Sari", "halo"));
        assertEquals("\uD83D\uDEA8 DARURAT SOS: Budi", title(notif(SOS)));
        assertEquals(SosAlarmService.class.getName(), nextStartedService());
        assertNull(notif(CHAT));
    }

    @Test
    public void resetWithUidReseedsAndCancelsNotifications() {
        chats("u1", msg(100, "b", "Budi", "lama"));
        chats("u1", msg(200, "b", "Budi", "halo"));
        bridge.testSiren();
        assertNotNull(notif(CHAT));
        assertNotNull(notif(SOS));

        // Reset with a uid cancels both notifications and forgets that cursor, so the next list
        // only seeds, though 300 is newer.
        bridge.postMessage("{\"type\":\"reset\",\"uid\":\"u1\"}");
        assertNull(notif(CHAT));
        assertNull(notif(SOS));
        chats("u1", msg(300, "b", "Budi", "baru lagi"));
        assertNull(notif(CHAT));
    }

    @Test
    public void resetWithoutUidClearsTokenAndCursors() {
        fcm().onNewToken("token-123");
        chats("u1", msg(100, "b", "Budi", "lama"));
        // Reset without uid clears the stored token to empty and drops every cursor, so the next
        // u1 list again only seeds.
        bridge.postMessage("{\"type\":\"reset\"}");
        assertEquals("", bridge.getFcmToken());
        chats("u1", msg(200, "b", "Budi", "halo"));
        assertNull(notif(CHAT));
    }

    @Test
    public void diagnosticsPostTestNotificationAndReportPushStatus() throws Exception {
        fcm().onNewToken("abcdefghijkl");
        bridge.testNotification();
        assertEquals("Tes Notifikasi", title(notif(CHAT)));

        JSONObject s = new JSONObject(bridge.getPushStatus());
        // A 12-character token reports length 12 and its first 8 characters as prefix.
        assertEquals(12, s.getInt("tokenLen"));
        assertEquals("abcdefgh", s.getString("tokenPrefix"));
        assertEquals(true, s.getBoolean("canPost"));
        // Channel values are importance levels, 4 being IMPORTANCE_HIGH; the siren channel reports
        // the absent value because SosAlarmService never ran to create it.
        assertEquals("4", s.getString("chatChannel"));
        assertEquals("4", s.getString("sosChannel"));
        assertEquals("tidak ada", s.getString("sirenChannel"));
    }

    @Test
    public void appVersionComesFromManifest() throws Exception {
        JSONObject v = new JSONObject(bridge.getAppVersion());
        assertEquals(1, v.getLong("versionCode"));
        assertEquals("1.0", v.getString("versionName"));
        assertEquals("com.synovia.telulas", activity.getPackageName());
    }

    @Test
    public void malformedAndUnknownPayloadsAreDropped() {
        bridge.postMessage("{bukan json");
        // Invalid JSON and an unknown type are dropped without throwing, and chat handling
        // afterwards works as usual.
        bridge.postMessage("{\"type\":\"lain\",\"uid\":\"u1\"}");
        chats("u1", msg(100, "b", "Budi", "lama"));
        chats("u1", msg(200, "b", "Budi", "halo"));
        assertEquals("Budi", title(notif(CHAT)));
    }

    @Test
    public void withoutPermissionSosSkipsNotificationButStartsSiren() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The siren still starts while both the SOS and the test notification are skipped.
        bridge.testSiren();
        assertEquals(SosAlarmService.class.getName(), nextStartedService());
        assertNull(notif(SOS));
        bridge.testNotification();
        assertNull(notif(CHAT));
    }
}
