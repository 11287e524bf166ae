/*
 * Drives the bridge's APK self-update against a local HTTP server that serves a small body at
 * /update.apk and 404 everywhere else. The shadow package manager gives the installed app a fixed
 * certificate and, per test, reports the downloaded archive as signed by that certificate or
 * another one. download calls downloadAndInstallApk, waits for the worker thread named
 * telulas-update, then idles the main looper so toasts and activity starts can be asserted. Tests
 * cover an HTTP error, a foreign signature whose file must be deleted, and a matching one that
 * reaches the installer.
 */
package com.synovia.telulas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** The update server is a small HTTP server on 127.0.0.1 started here. */
public class SelfUpdateTest extends AppTest {

    private static final Signature APP_CERT = new Signature("0102030405");
    private HttpServer server;
    private File apk;
    private ShadowPackageManager pm;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress in download.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            byte[] body = "APK".getBytes();
            boolean found = x.getRequestURI().getPath().equals("/update.apk");
            // A length of -1 sends no body, as the 404 reply needs; 200 announces exactly the
            // bytes written below.
            x.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        // The file the bridge is expected to write, in an apk folder under the external files dir;
        // the existence checks depend on this path matching.
        apk = new File(new File(activity.getExternalFilesDir(null), "apk"), "update.apk");
        pm = shadowOf(app.getPackageManager());
        // The installed package's certificate is what the downloaded archive's signature is
        // compared against.
        pm.getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{APP_CERT};
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Runs the download as the web page would and waits for its thread and toasts. */
    private void download(String path) throws Exception {
        bridge.downloadAndInstallApk("http://127.0.0.1:" + server.getAddress().getPort() + path);
        // The download runs on its own thread, so every thread with that name is joined, waiting
        // up to 30 seconds each.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("telulas-update")) t.join(30000);
        }
        // Idling runs whatever the worker posted to the main looper before the assertions read
        // toasts and started activities.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void archiveSignedBy(String pkg, Signature cert) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.signatures = new Signature[]{cert};
        // Registered under the download path, so archive info read from that file reports this
        // package and certificate.
        pm.setPackageArchiveInfo(apk.getPath(), info);
    }

    @Test
    public void httpErrorShowsToast() throws Exception {
        download("/missing.apk");
        assertEquals("Gagal memperbarui: server menjawab HTTP 404", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void foreignSignatureIsDeleted() throws Exception {
        // Same package name but a different certificate, so only the signature check can reject
        // it.
        archiveSignedBy(app.getPackageName(), new Signature("0a0b0c"));
        download("/update.apk");
        assertEquals("Gagal memperbarui: berkas pembaruan bukan dari aplikasi ini",
                ShadowToast.getTextOfLatestToast());
        // The rejected file must be gone and no installer started.
        assertFalse(apk.exists());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void ownSignedApkReachesInstaller() throws Exception {
        archiveSignedBy(app.getPackageName(), APP_CERT);
        download("/update.apk");
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // The URI pairs the app's FileProvider authority with the apk folder and file name,
        // matching where the download was saved.
        assertEquals("content://com.synovia.telulas.fileprovider/apk/update.apk",
                i.getData().toString());
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertTrue(apk.exists());
    }
}
