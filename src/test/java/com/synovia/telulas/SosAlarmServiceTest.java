/*
 * Exercises the siren through the bridge while doing the device's part by hand: after the bridge
 * asks for SosAlarmService, runStarted takes that intent from the shadow and runs create and start
 * command. The first test registers fake media for the default alarm URI so the player can
 * prepare, then checks looping playback, the ongoing notification, text replacement on a second
 * start and teardown. The second leaves the sound unregistered so startSound fails, and checks
 * that the service stays up silently.
 */
package com.synovia.telulas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.RingtoneManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class SosAlarmServiceTest extends AppTest {

    /** Does the device's part: runs the service the app asked to start. */
    private ServiceController<SosAlarmService> runStarted(ServiceController<SosAlarmService> c) {
        Intent i = shadowOf(app).getNextStartedService();
        // A null controller builds and creates a new service; passing an existing one delivers a
        // second start command to the same instance.
        if (c == null) c = Robolectric.buildService(SosAlarmService.class, i).create();
        return c.withIntent(i).startCommand(0, 1);
    }

    @Test
    public void sirenStartsLoopsAlarmAndStops() throws Exception {
        // ShadowMediaPlayer only prepares data sources it knows, so the alarm URI is registered
        // with a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        assertFalse(bridge.isSirenRunning());

        bridge.startSiren("DARURAT SOS: Budi", "Tolong");
        ServiceController<SosAlarmService> c = runStarted(null);
        SosAlarmService s = c.get();
        assertTrue(bridge.isSirenRunning());
        assertTrue(s.player.isPlaying());
        assertTrue(s.player.isLooping());
        Notification n = notif(SIREN);
        assertEquals("DARURAT SOS: Budi", title(n));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("2", new JSONObject(bridge.getPushStatus()).getString("sirenChannel"));

        // An empty title falls back to the default heading asserted next, and the player instance
        // must survive the second start.
        bridge.startSiren("", "Lagi");
        runStarted(c);
        assertEquals("DARURAT SOS", title(notif(SIREN)));
        assertEquals("Lagi", text(notif(SIREN)));
        assertSame(s.player, c.get().player);

        // stopSiren only asks for the stop; the controller's destroy stands in for the system
        // running onDestroy.
        bridge.stopSiren();
        assertEquals(SosAlarmService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        c.destroy();
        assertFalse(bridge.isSirenRunning());
        assertNull(s.player);
        assertNull(notif(SIREN));
    }

    @Test
    public void sirenWithoutPlayableSoundKeepsRunning() {
        bridge.testSiren();
        ServiceController<SosAlarmService> c = runStarted(null);
        assertTrue(bridge.isSirenRunning());
        assertNull(c.get().player);
        assertEquals("TES DARURAT SOS", title(notif(SIREN)));
        // testSiren posts the SOS notification alongside the siren's own.
        assertEquals("TES DARURAT SOS", title(notif(SOS)));
        c.destroy();
    }
}
