/*
 * Prepares the Robolectric device and launches MainActivity. device() must run before the activity
 * starts, or before KeystoreCrypto is used directly, which is why start() calls it first.
 */
package com.calnelor.emp;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.calnelor.emp.stubs.AndroidKeyStoreStub;
import com.calnelor.emp.stubs.MediaStoreStub;

import java.security.Security;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app the way Android does, here on Robolectric with the stand-ins of stubs/. */
final class App {

    /** server.url and cookieUrl of assets/capacitor.config.json */
    static final String SITE = "https://emp.example.test/";

    private App() {}

    /** What a device has before the app runs: its WebView, Keystore and media store. */
    static void device() {
        PackageInfo webView = new PackageInfo();
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // addProvider ignores a second provider of the same name, so calling device() again keeps
        // the first one registered.
        Security.addProvider(new AndroidKeyStoreStub());
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
    }

    static MainActivity start() {
        device();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static ShadowWebView web(MainActivity app) {
        return shadowOf(app.getBridge().getWebView());
    }
}
