/*
 * Lets page script store or erase a username/password pair in KeystoreCrypto under the
 * "credentials" key, but only while the current page's host equals SessionKeeper.siteHost.
 * MainActivity reports navigation through setCurrentUrl, and both JS methods check against the
 * host it records.
 */
package com.calnelor.emp;

import android.app.Activity;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import org.json.JSONObject;

/**
 * Exposes save/clear of the stored login to the page JavaScript via the
 * VnmCredentials JS interface.
 *
 * Hardening: methods act ONLY while the WebView is showing the site host we
 * authenticate against, so a third-party page can never overwrite or clear the
 * stored credentials.
 */
public class CredentialStore {

    public static final String JS_NAME = "VnmCredentials";
    static final String STORE_KEY = "credentials";

    private final Activity activity;
    /**
     * Written from WebViewClient callbacks and read on JS bridge threads, hence volatile; an empty
     * value trusts no page.
     */
    private volatile String currentHost = "";

    public CredentialStore(Activity activity) {
        this.activity = activity;
    }

    /** Updated on navigation so the interface cannot be abused cross-origin. */
    void setCurrentUrl(String url) {
        try {
            String host = Uri.parse(url).getHost();
            // An unparsable URL, or one without a host such as "", leaves the host empty, and
            // fromTrustedPage always rejects that.
            currentHost = host == null ? "" : host.toLowerCase();
        } catch (Exception e) {
            currentHost = "";
        }
    }

    private boolean fromTrustedPage() {
        String site = SessionKeeper.siteHost(activity);
        // An empty siteHost never matches, so without a configured cookieUrl both methods do
        // nothing.
        return !site.isEmpty() && site.equalsIgnoreCase(currentHost);
    }

    @JavascriptInterface
    public void save(String username, String password) {
        if (!fromTrustedPage()) return;
        if (username == null || username.isEmpty()) return;
        try {
            JSONObject o = new JSONObject();
            o.put("u", username);
            // Stored as JSON {"u":…,"p":…}; a null password is saved as "", while a null or empty
            // username is never stored.
            o.put("p", password == null ? "" : password);
            KeystoreCrypto.save(activity, STORE_KEY, o.toString());
        } catch (Exception e) {
            // ignore
        }
    }

    @JavascriptInterface
    public void clear() {
        if (!fromTrustedPage()) return;
        KeystoreCrypto.clear(activity, STORE_KEY);
    }
}
