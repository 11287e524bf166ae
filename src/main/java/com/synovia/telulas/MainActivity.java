/*
 * Hosts the web app in a single WebView. onCreate enables JavaScript and DOM storage, registers a
 * TelulasBridge under the name TelulasNative so page scripts can call native code, then loads the
 * URL from the web_app_url string resource. On API 33 and later, if notification permission is not
 * yet granted, it asks for it once at start-up.
 */
package com.synovia.telulas;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Launcher: one WebView holding the web app, with TelulasBridge registered
 * as the JavaScript interface "TelulasNative".
 */
public class MainActivity extends Activity {

    private static final int REQ_NOTIF = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Keeps the web app's own navigation inside the WebView instead of a browser.
        web.setWebViewClient(new WebViewClient());
        // The interface must be added before loadUrl, since WebView injects registered objects on
        // the next page load, and the first page's scripts need it.
        web.addJavascriptInterface(new TelulasBridge(this), "TelulasNative");
        setContentView(web);
        web.loadUrl(getString(R.string.web_app_url));

        // POST_NOTIFICATIONS is a runtime permission from API 33; without it no notification shows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIF);
        }
    }
}
