/*
 * Feeds tokens and RemoteMessage data straight into TelulasMessagingService and checks the results
 * through the bridge and the posted notifications. Covers token storage, a data-only chat push,
 * emergency pushes flagged in data or carried as a JSON notification string, and a push shaped
 * like Firebase's notification keys.
 */
package com.synovia.telulas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TelulasMessagingServiceTest extends AppTest {

    @Test
    public void newTokenIsStoredAndEmptyOneKeepsIt() {
        assertEquals("", bridge.getFcmToken());
        TelulasMessagingService s = fcm();
        s.onNewToken("token-abc");
        assertEquals("token-abc", bridge.getFcmToken());
        // An empty token is ignored, so the earlier one stays.
        s.onNewToken("");
        assertEquals("token-abc", bridge.getFcmToken());
    }

    @Test
    public void dataOnlyChatPushPostsChatNotification() {
        // With both keys present, message supplies the text and body is ignored.
        fcm().onMessageReceived(push("title", "Budi", "message", "halo", "body", "bukan ini"));
        assertEquals("Budi", title(notif(CHAT)));
        assertEquals("halo", text(notif(CHAT)));
        assertNull(nextStartedService());
    }

    @Test
    public void emergencyPushStartsSirenAndPostsSos() {
        TelulasMessagingService s = fcm();
        // The flag is matched regardless of case, as TRUE shows.
        s.onMessageReceived(push("title", "Budi", "body", "tolong", "isEmergency", "TRUE"));
        assertEquals(SosAlarmService.class.getName(), nextStartedService());
        assertEquals("Budi", title(notif(SOS)));

        // No flag here: the emergency comes from the lowercase darurat in the JSON body, so that
        // check ignores case too, and the next start is again the siren.
        s.onMessageReceived(push("notification", "{\"title\":\"Sari\",\"body\":\"ada darurat\"}"));
        assertEquals(SosAlarmService.class.getName(), nextStartedService());
        assertEquals("ada darurat", text(notif(SOS)));
        assertNull(notif(CHAT));
    }

    @Test
    public void pushWithNotificationBlockInForegroundStartsSos() {
        // The gcm.n keys carry a notification block in data; delivered to onMessageReceived they
        // still become SOS because the body contains DARURAT.
        fcm().onMessageReceived(push("gcm.n.e", "1", "gcm.n.title", "Budi", "gcm.n.body", "DARURAT"));
        assertEquals(SosAlarmService.class.getName(), nextStartedService());
        assertEquals("Budi", title(notif(SOS)));
        assertEquals("DARURAT", text(notif(SOS)));
        assertNull(notif(CHAT));
    }
}
