/*
 * Checks what MainActivity installs on the WebView at start and how the back key walks the
 * WebView's history before closing the app.
 */
package com.calnelor.emp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.getcapacitor.BridgeWebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startLoadsTheSiteWithTheAppsInterfacesListenerAndClient() {
        ShadowWebView web = App.web(App.start());
        assertEquals(App.SITE, web.getLastLoadedUrl());
        assertTrue(web.getJavascriptInterface("VnmDownloader") instanceof BlobDownloader);
        assertTrue(web.getJavascriptInterface("VnmCredentials") instanceof CredentialStore);
        assertTrue(web.getDownloadListener() instanceof AppDownloadListener);
        assertTrue(web.getWebViewClient() instanceof BridgeWebViewClient);
        // The client is a class declared inside MainActivity that extends BridgeWebViewClient, not
        // that class itself.
        assertEquals(MainActivity.class, web.getWebViewClient().getClass().getEnclosingClass());
    }

    @Test
    public void backGoesBackInTheWebViewThenLeaves() {
        MainActivity app = App.start();
        WebView webView = app.getBridge().getWebView();
        App.web(app).pushEntryToHistory(App.SITE + "reports");
        // The two pushed pages give a history of site, reports, reports/1.
        App.web(app).pushEntryToHistory(App.SITE + "reports/1");

        app.onBackPressed();
        assertEquals(App.SITE + "reports", webView.getUrl());
        while (webView.canGoBack()) app.onBackPressed();
        assertFalse(app.isFinishing());

        app.onBackPressed();
        // Only a back press with no history left finishes the activity.
        assertTrue(app.isFinishing());
    }
}
