package com.synovia.telulas;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

/**
 * FCM service. Data pushes, and pushes with a notification block that arrive in
 * the foreground, are turned into a chat notification or, for emergencies, the
 * SOS alarm + notification.
 */
public class TelulasMessagingService extends FirebaseMessagingService {

    private static final String TAG = "TelulasFCM";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.i(TAG, "new FCM token len=" + token.length());
        // storeToken ignores empty tokens.
        TelulasBridge.storeToken(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // Pull from data first (data-only path)
        String title = data.get("title");
        // "message" takes precedence over "body".
        String body = data.get("message");
        if (body == null) body = data.get("body");
        // Fall back to a "notification" JSON string inside the data map.
        if (body == null && data.get("notification") != null) {
            String raw = data.get("notification");
            try {
                JSONObject o = new JSONObject(raw);
                if (title == null) title = o.optString("title", null);
                if (body == null) body = o.optString("body", null);
            } catch (Throwable ignored) { }
        }
        // A `notification` block only reaches this method in the foreground, where the system
        // shows nothing for it, so its title and body are used here.
        RemoteMessage.Notification n = message.getNotification();
        if (n != null) {
            if (title == null) title = n.getTitle();
            if (body == null) body = n.getBody();
        }
        // A missing isEmergency becomes "null" and counts as false. The DARURAT match here is
        // case-insensitive.
        boolean sos = "true".equalsIgnoreCase(String.valueOf(data.get("isEmergency")))
                || (title != null && title.toUpperCase().contains("DARURAT"))
                || (body != null && body.toUpperCase().contains("DARURAT"));

        // The defaults are applied after the SOS check, so they never decide it.
        if (title == null || title.isEmpty()) title = "Telulas Gank";
        if (body == null || body.isEmpty()) body = "Pesan baru masuk";

        Log.i(TAG, "push received: sos=" + sos + " title=" + title);
        TelulasBridge.showFromService(this, title, body, sos);
    }
}
