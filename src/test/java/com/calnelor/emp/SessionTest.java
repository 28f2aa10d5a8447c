/*
 * Checks the session backup and the stored login: which page loads save, clear or keep the
 * encrypted backup, how a cold start restores it, and when an old or expired backup is dropped.
 * Restarts are App.start() calls within one test, so cookies and preferences carry over while the
 * activity is new.
 */
package com.calnelor.emp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    private static final String BACKUP = "session_backup";   // SessionKeeper's store key
    private static final String OTHER = "https://other.example.test/";
    /**
     * This is 86,400,000 ms.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final CookieManager cookies = CookieManager.getInstance();
    private MainActivity app;

    private void loggedIn() {
        cookies.setCookie(App.SITE, "accessToken=a1");
        cookies.setCookie(App.SITE, "refreshToken=r1");
        // theme is not a session cookie, and the backup must leave it out.
        cookies.setCookie(App.SITE, "theme=dark");
    }

    /** A started app whose login on the site has been backed up. */
    private void backedUpLogin() {
        app = App.start();
        loggedIn();
        pageFinished(App.SITE + "home");
    }

    private WebViewClient client() {
        return App.web(app).getWebViewClient();
    }

    private void pageFinished(String url) {
        client().onPageFinished(app.getBridge().getWebView(), url);
    }

    @Test
    public void aLoginOnTheSiteIsBackedUpAndOtherHostsChangeNothing() throws Exception {
        app = App.start();
        loggedIn();
        // A page of another host never creates a backup, even with token cookies set for the site.
        pageFinished(OTHER + "home");
        assertFalse(KeystoreCrypto.exists(app, BACKUP));

        pageFinished(App.SITE + "home");
        JSONObject backup = new JSONObject(KeystoreCrypto.load(app, BACKUP));
        JSONObject saved = backup.getJSONObject("cookies");
        assertEquals("a1", saved.getString("accessToken"));
        assertEquals("r1", saved.getString("refreshToken"));
        assertFalse(saved.has("theme"));
        // savedAt is in milliseconds and must be within a minute of now.
        assertTrue(System.currentTimeMillis() - backup.getLong("savedAt") < 60_000);
    }

    @Test
    public void onlyTheLoginPageWithoutTheTokenClearsTheBackup() {
        backedUpLogin();
        cookies.removeAllCookies(null);

        // A site page other than login keeps the backup, even with no token.
        pageFinished(App.SITE + "home");
        assertTrue(KeystoreCrypto.exists(app, BACKUP));
        // The login page with a query string still counts as the login page, and there the missing
        // token clears the backup.
        pageFinished(App.SITE + "login?next=/home");
        assertFalse(KeystoreCrypto.exists(app, BACKUP));
    }

    @Test
    public void aColdStartRestoresTheBackupUnlessAlreadyLoggedIn() {
        backedUpLogin();

        cookies.removeAllCookies(null);
        App.start();
        // A fresh start that finds no token writes both backed-up tokens back; theme was never
        // backed up.
        assertEquals("accessToken=a1; refreshToken=r1", cookies.getCookie(App.SITE));

        cookies.removeAllCookies(null);
        cookies.setCookie(App.SITE, "accessToken=a2");
        App.start();
        // A start that already finds an accessToken leaves it, so a2 is not replaced by the
        // backup's a1.
        assertEquals("accessToken=a2", cookies.getCookie(App.SITE));
    }

    @Test
    public void aBackupPastItsJwtExpiryOrTooOldWithoutOneIsDiscarded() throws Exception {
        App.device();
        Context ctx = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        // exp is in seconds, hence now / 1000: one minute past and one hour ahead.
        String past = jwt(now / 1000 - 60);
        String future = jwt(now / 1000 + 3600);

        for (Object[] c : new Object[][] {
                {past, now, false}, {"opaque", now - 31 * DAY, false}, {future, now - 40 * DAY, true}}) {
            cookies.removeAllCookies(null);
            KeystoreCrypto.save(ctx, BACKUP, "{\"cookies\":{\"accessToken\":\"" + c[0] + "\"},\"savedAt\":" + c[1] + "}");
            App.start();
            boolean restored = (boolean) c[2];
            // A dropped backup restores nothing and is also deleted from storage.
            assertEquals(restored ? "accessToken=" + c[0] : null, cookies.getCookie(App.SITE));
            assertEquals(restored, KeystoreCrypto.exists(ctx, BACKUP));
        }
    }

    private static String jwt(long exp) {
        String claims = "{\"sub\":\"1\",\"exp\":" + exp + "}";
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        // The middle segment carries exp, encoded URL-safe without padding or line breaks as JWT
        // segments are. The outer two segments are fixed.
        return "eyJhbGciOiJIUzI1NiJ9." + Base64.encodeToString(claims.getBytes(), flags) + ".c2ln";
    }

    @Test
    public void theLoginIsStoredEncryptedAndClearedOnlyFromTheSiteOnceItShows() throws Exception {
        app = App.start();
        WebView view = app.getBridge().getWebView();
        CredentialStore store = (CredentialStore) App.web(app).getJavascriptInterface("VnmCredentials");

        client().onPageStarted(view, OTHER + "login", null);
        store.save("an", "pw");
        // A save on another host's page stores nothing.
        assertNull(KeystoreCrypto.load(app, CredentialStore.STORE_KEY));

        client().onPageStarted(view, App.SITE + "login", null);
        store.save("an", "pw");
        // Starting to load the site's login page is not enough; only a visited-history update
        // marks it as current.
        assertNull(KeystoreCrypto.load(app, CredentialStore.STORE_KEY));

        client().doUpdateVisitedHistory(view, App.SITE + "login", false);
        store.save("", "pw");
        // An empty user name is refused.
        assertNull(KeystoreCrypto.load(app, CredentialStore.STORE_KEY));
        store.save("an", "pa\"ss");
        JSONObject login = new JSONObject(KeystoreCrypto.load(app, CredentialStore.STORE_KEY));
        assertEquals("an", login.getString("u"));
        assertEquals("pa\"ss", login.getString("p"));
        String stored = app.getSharedPreferences("vnm_secure_storage", Context.MODE_PRIVATE)
            .getString(CredentialStore.STORE_KEY, "");
        // The raw preference value holds neither the user name nor the password, only the Base64
        // IV and cipher text.
        assertFalse(stored.contains("pa\\\"ss") || stored.contains("an"));

        client().doUpdateVisitedHistory(view, OTHER, false);
        store.clear();
        // A clear from a page of another host leaves the stored login in place.
        assertTrue(KeystoreCrypto.exists(app, CredentialStore.STORE_KEY));
        client().doUpdateVisitedHistory(view, App.SITE, false);
        store.clear();
        assertFalse(KeystoreCrypto.exists(app, CredentialStore.STORE_KEY));
    }
}
