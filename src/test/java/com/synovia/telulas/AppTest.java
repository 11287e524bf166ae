/*
 * Shared Robolectric base for the app's tests. Before each test it grants notification permission,
 * builds MainActivity through its full lifecycle, takes the WebView out of the content frame and
 * fetches the registered TelulasNative object, so subclasses drive the bridge exactly as the page
 * does. Helpers build the messaging service, assemble RemoteMessage data from key/value pairs, and
 * read posted notifications and started services from Robolectric's shadows.
 */
package com.synovia.telulas;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Launches MainActivity as the launcher would and takes the bridge from its WebView, where the
 * web page would call it. Firebase's part is done by calling the built messaging service.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Notification ids for SOS, chat and siren; they must equal the ids the app posts with, or
     * notif lookups find nothing.
     */
    static final int SOS = 7301, CHAT = 7302, SIREN = 7303;

    Application app;
    MainActivity activity;
    WebView web;
    TelulasBridge bridge;

    @Before
    public void launch() {
        app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, so onCreate makes no request; tests needing the
        // denial path deny it afterwards and build again.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setContentView makes the WebView the only child of android.R.id.content, hence index 0.
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        bridge = (TelulasBridge) shadowOf(web).getJavascriptInterface("TelulasNative");
    }

    TelulasMessagingService fcm() {
        return Robolectric.buildService(TelulasMessagingService.class).create().get();
    }

    static RemoteMessage push(String... keyValues) {
        Bundle b = new Bundle();
        // Arguments are read in pairs, key then value; push("title", "x", "body", "y") gives a
        // bundle with two string entries, and an odd count throws when reading the last value.
        for (int i = 0; i < keyValues.length; i += 2) b.putString(keyValues[i], keyValues[i + 1]);
        return new RemoteMessage(b);
    }

    Notification notif(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(id);
    }

    static String title(Notification n) {
        // String.valueOf turns a missing extra into the text null, so a failed assertion shows a
        // value instead of throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The component of the next service that the app asked the device to start, or null. */
    String nextStartedService() {
        Intent i = shadowOf(app).getNextStartedService();
        // getNextStartedService consumes the entry, so successive calls report successive starts
        // in order.
        return i == null ? null : i.getComponent().getClassName();
    }
}
