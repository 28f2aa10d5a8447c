/*
 * Capacitor activity hosting the web app: it restores backed-up session cookies, registers
 * BlobDownloader and CredentialStore as JS interfaces, and installs a WebViewClient that drives
 * them. The navigation callbacks keep CredentialStore's trusted host in step with the loaded page,
 * let SessionKeeper back up or clear the session, and inject the bundled login helper on the
 * site's own host. Main-frame connectivity failures load a bundled offline page that carries the
 * server URL for a retry.
 */
package com.calnelor.emp;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Hosts the WebView on the hosted web app.
 *
 *  - Restores the saved session before the bridge is created.
 *  - Registers the download and credential JS interfaces.
 *  - Shows the bundled offline page when the main frame fails to load for
 *    connectivity reasons.
 */
public class MainActivity extends BridgeActivity {

    private CredentialStore credentialStore;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Restore saved session cookies before the WebView is created.
        SessionKeeper.restoreIfNeeded(this);
        // The cookies are restored first so that they are already in CookieManager when
        // super.onCreate creates the WebView and starts the first load.
        super.onCreate(savedInstanceState);

        Bridge bridge = getBridge();
        WebView webView = bridge.getWebView();

        webView.addJavascriptInterface(new BlobDownloader(this), BlobDownloader.JS_NAME);
        webView.setDownloadListener(new AppDownloadListener(this, webView));

        credentialStore = new CredentialStore(this);
        webView.addJavascriptInterface(credentialStore, CredentialStore.JS_NAME);

        // Subclassing BridgeWebViewClient keeps Capacitor's own handling; every override calls
        // super before doing its own work.
        bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The old page still runs until the new one commits: no access to the JS interface.
                credentialStore.setCurrentUrl("");
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
                // Updates the trusted host on every new history entry, including URL changes made
                // by the page's own routing.
                credentialStore.setCurrentUrl(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The host is set again here, then the session is backed up or cleared, and the
                // helper is injected only after that.
                credentialStore.setCurrentUrl(url);
                SessionKeeper.onPageFinished(MainActivity.this, url);
                injectLoginHelper(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Ignore subresource (AJAX/image) failures so they do not blank the app.
                if (!request.isForMainFrame()) return;
                // Only network/DNS failures mean "offline"; other errors are server-side/page issues.
                if (isConnectivityError(error.getErrorCode())) {
                    showOfflinePage(view);
                }
            }
        });
    }

    /**
     * On the site's own pages, runs the bundled login helper and exposes the stored
     * credentials to it (URL-encoded, so quotes/newlines/unicode survive evaluateJavascript).
     */
    private void injectLoginHelper(WebView view, String url) {
        try {
            String site = SessionKeeper.siteHost(this);
            String host = Uri.parse(url).getHost();
            // The helper and the credentials go only to pages whose host equals the configured
            // site host; a URL without a host returns early.
            if (site.isEmpty() || host == null || !host.equalsIgnoreCase(site)) return;

            String helper = readAsset("public/vnm-login.js");
            String stored = KeystoreCrypto.load(this, CredentialStore.STORE_KEY);
            // URLEncoder writes spaces as "+", so they are changed to "%20" to make the value
            // decode correctly with standard percent-decoding; e.g. {"u":"a b"} becomes
            // %7B%22u%22%3A%22a%20b%22%7D. When nothing is stored, VNM_CRED is an empty string.
            String encodedCred = stored == null
                ? ""
                : URLEncoder.encode(stored, "UTF-8").replace("+", "%20");
            // The declaration is put before the helper in the same evaluation so that VNM_CRED
            // exists when the helper runs.
            view.evaluateJavascript("var VNM_CRED='" + encodedCred + "';\n" + helper, null);
        } catch (Exception e) {
            // helper injection is best-effort
        }
    }

    private String readAsset(String path) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(getAssets().open(path),
                        StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) sb.append(line).append('\n');
        }
        return sb.toString();
    }

    private static boolean isConnectivityError(int errorCode) {
        // Only these four codes count as offline; other codes, such as an SSL handshake failure,
        // never open the offline page.
        return errorCode == WebViewClient.ERROR_HOST_LOOKUP
            || errorCode == WebViewClient.ERROR_CONNECT
            || errorCode == WebViewClient.ERROR_TIMEOUT
            || errorCode == WebViewClient.ERROR_IO;
    }

    /** Loads the bundled offline/retry page, carrying the target URL for the retry loop. */
    private void showOfflinePage(WebView webView) {
        String target = getBridge().getServerUrl();
        String offlineUrl = "file:///android_asset/public/index.html";
        if (target != null) {
            // Uri.encode escapes the server URL so that its own ? and & stay inside the single
            // target parameter; with no server URL the page gets no target.
            offlineUrl += "?target=" + Uri.encode(target);
        }
        webView.loadUrl(offlineUrl);
    }

    @Override
    public void onBackPressed() {
        WebView webView = getBridge() != null ? getBridge().getWebView() : null;
        // Back moves through WebView history first and falls back to the default activity handling
        // only when there is nothing to go back to.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
