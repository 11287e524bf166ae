/*
 * Checks the launcher's start-up: that the WebView loaded the configured URL with JavaScript and a
 * WebViewClient set and the bridge registered, and that a fresh activity built after the
 * permission is denied requests exactly POST_NOTIFICATIONS.
 */
package com.synovia.telulas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {

    @Test
    public void startLoadsWebAppWithBridge() {
        assertEquals(activity.getString(R.string.web_app_url), shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertNotNull(shadowOf(web).getWebViewClient());
        assertNotNull(bridge);
        System.out.println("MainActivity started: " + shadowOf(web).getLastLoadedUrl()
                + " with TelulasNative = " + bridge);
    }

    @Test
    public void startAsksForNotificationPermissionWhenMissing() {
        // The base class granted the permission before its own launch, so denying it and building
        // a second activity takes the request branch in onCreate, which only runs at API 33 or
        // higher.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
    }
}
