/*
 * Keeps a login alive across cold starts by copying the configured auth cookies from CookieManager
 * into KeystoreCrypto storage and putting them back later. MainActivity calls restoreIfNeeded
 * before the WebView exists and onPageFinished after each page load; both read settings from the
 * cached plugins.SessionKeeper block of capacitor.config.json. A backup
 * {"cookies":{name:value},"savedAt":millis} is written whenever the primary cookie is present,
 * cleared on a login-path page without it, and dropped on restore when isExpired says so.
 */
package com.calnelor.emp;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Backs up the site's auth cookies into secure storage after login and restores
 * them on cold start. All config is read from assets/capacitor.config.json
 * (plugins.SessionKeeper).
 *
 * Guards:
 *  - Every backup is tagged with the time it was saved.
 *  - A saved JWT whose `exp` claim is in the past is discarded on restore.
 *  - Without a readable `exp`, a backup past maxBackupDays is discarded on restore.
 *  - When the web app logs out (login page + no primary cookie), the saved
 *    backup is cleared so a stale session can never resurrect.
 */
final class SessionKeeper {

    private static final String TAG = "SessionKeeper";
    private static final String STORE_KEY = "session_backup";
    /**
     * Parsed config cached for the life of the process; a failed read caches an empty object, so
     * every setting uses its default and the missing cookieUrl switches the class off.
     */
    private static JSONObject config;

    private SessionKeeper() {}

    /** On cold app start: push the saved session cookies back so the user stays logged in. */
    static void restoreIfNeeded(Context ctx) {
        try {
            String cookieUrl = cfgString(ctx, "cookieUrl", null);
            // Without cookieUrl there is no site to restore cookies for, so nothing happens.
            if (cookieUrl == null) return;

            CookieManager cm = CookieManager.getInstance();
            String existing = cm.getCookie(cookieUrl);
            String primary = cfgString(ctx, "primaryCookie", "accessToken");
            // A non-empty primary cookie already in the jar means a live session, and an older
            // backup must not overwrite it.
            if (getCookieValue(existing, primary) != null) {
                return; // already logged in
            }

            String json = KeystoreCrypto.load(ctx, STORE_KEY);
            if (json == null) return;

            JSONObject backup = new JSONObject(json);
            // An expired backup is deleted rather than just skipped, so later starts do not read
            // it again.
            if (isExpired(ctx, backup)) {
                KeystoreCrypto.clear(ctx, STORE_KEY);
                return;
            }
            JSONObject saved = backup.getJSONObject("cookies");
            Iterator<String> keys = saved.keys();
            while (keys.hasNext()) {
                String name = keys.next();
                String value = saved.getString(name);
                // Session cookies: no Expires/Max-Age.
                cm.setCookie(cookieUrl, name + "=" + value + "; Path=/; Secure");
            }
            // flush writes the restored cookies to persistent storage right away instead of
            // waiting for CookieManager's own sync.
            cm.flush();
            Log.i(TAG, "Session restored from secure storage");
        } catch (Exception e) {
            // Any failure, including corrupt backup JSON, is only logged, and the app starts
            // without a restored session.
            Log.w(TAG, "restore failed");
        }
    }

    /** After every navigation: back up on login, clear on logout. Same host only. */
    static void onPageFinished(Context ctx, String url) {
        try {
            String cookieUrl = cfgString(ctx, "cookieUrl", null);
            if (cookieUrl == null || url == null) return;
            Uri page = Uri.parse(url);
            Uri site = Uri.parse(cookieUrl);
            // Pages on other hosts neither back up nor clear, so browsing elsewhere cannot erase a
            // saved session.
            if (page.getHost() == null || !page.getHost().equalsIgnoreCase(site.getHost())) return;

            CookieManager cm = CookieManager.getInstance();
            String domainCookies = cm.getCookie(cookieUrl);
            String primary = cfgString(ctx, "primaryCookie", "accessToken");
            boolean loggedIn = getCookieValue(domainCookies, primary) != null;

            if (loggedIn) {
                JSONObject cookies = new JSONObject();
                // Only names listed in authCookies are copied, and missing or empty ones are left
                // out; with no list, an empty cookies object is saved and only savedAt is
                // refreshed.
                for (String name : cfgStringList(ctx, "authCookies")) {
                    String v = getCookieValue(domainCookies, name);
                    if (v != null) cookies.put(name, v);
                }
                JSONObject payload = new JSONObject();
                payload.put("cookies", cookies);
                payload.put("savedAt", System.currentTimeMillis());
                // The backup is rewritten on every finished page while logged in, so savedAt
                // follows the latest visit, not the first login.
                KeystoreCrypto.save(ctx, STORE_KEY, payload.toString());
            } else {
                String loginPath = cfgString(ctx, "loginPath", "/login");
                String path = page.getPath() == null ? "" : page.getPath();
                // The backup is cleared only for a path starting with loginPath (so "/login/reset"
                // also counts) on a page without the primary cookie; a logged-out page elsewhere
                // keeps the backup.
                if (path.startsWith(loginPath) && KeystoreCrypto.exists(ctx, STORE_KEY)) {
                    KeystoreCrypto.clear(ctx, STORE_KEY);
                    Log.i(TAG, "Saved session cleared (logged out)");
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "backup failed");
        }
    }

    // ---- helpers -----------------------------------------------------------

    /** True if the primary cookie is an expired JWT, or (without a readable exp) the backup is too old. */
    private static boolean isExpired(Context ctx, JSONObject backup) {
        try {
            JSONObject cookies = backup.getJSONObject("cookies");
            String primary = cfgString(ctx, "primaryCookie", "accessToken");
            String token = cookies.optString(primary, "");
            Long exp = jwtExpMillis(token);
            // A readable exp decides on its own: a time equal to now already counts as expired,
            // and the age check is skipped.
            if (exp != null) return System.currentTimeMillis() >= exp;
        } catch (Exception e) {
            // fall through to the age check
        }

        // No readable exp: fall back to the backup's age.
        long savedAt = backup.optLong("savedAt", 0);
        // The cast to long comes before the multiplication because 30 days is 2,592,000,000 ms,
        // which would overflow an int.
        long maxMs = (long) cfgInt(ctx, "maxBackupDays", 30) * 24 * 60 * 60 * 1000;
        // A missing or zero savedAt always counts as expired.
        return savedAt <= 0 || (System.currentTimeMillis() - savedAt) > maxMs;
    }

    /** Reads a JWT's `exp` claim as epoch millis, or null if not a readable JWT. */
    private static Long jwtExpMillis(String token) {
        try {
            if (token == null || token.isEmpty()) return null;
            String[] parts = token.split("\\.");
            if (parts.length < 2) return null;
            // The JWT payload is the second dot-separated segment, encoded as base64url without
            // padding.
            byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            JSONObject json = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            if (!json.has("exp")) return null;
            // exp is in seconds, so an exp of 100 becomes 100000 ms; a missing exp, or any parse
            // failure, returns null so the age check is used instead.
            return json.getLong("exp") * 1000L;
        } catch (Exception e) {
            return null;
        }
    }

    /** Pull a single cookie value out of a "a=1; b=2" cookie string. */
    private static String getCookieValue(String cookieString, String name) {
        if (cookieString == null) return null;
        for (String part : cookieString.split(";")) {
            String t = part.trim();
            // After trimming, the match is on the exact "name=" prefix, so "accessToken" does not
            // match "accessTokenX=1"; the first match wins, and an empty value counts as absent.
            if (t.startsWith(name + "=")) {
                String v = t.substring(name.length() + 1);
                return v.isEmpty() ? null : v;
            }
        }
        return null;
    }

    /** The host trusted to authenticate against (for WebView origin checks). */
    static String siteHost(Context ctx) {
        String cookieUrl = cfgString(ctx, "cookieUrl", null);
        if (cookieUrl == null) return "";
        String host = Uri.parse(cookieUrl).getHost();
        // Empty when cookieUrl is missing or has no host, and callers treat an empty result as "no
        // trusted site".
        return host == null ? "" : host.toLowerCase();
    }

    // ---- config (capacitor.config.json -> plugins.SessionKeeper) -----------

    private static synchronized JSONObject config(Context ctx) {
        // The method is synchronized so that callers on different threads load and parse the file
        // only once.
        if (config == null) {
            try {
                StringBuilder sb = new StringBuilder();
                BufferedReader r = new BufferedReader(new InputStreamReader(
                        ctx.getAssets().open("capacitor.config.json"), StandardCharsets.UTF_8));
                String line;
                while ((line = r.readLine()) != null) sb.append(line);
                r.close();
                JSONObject root = new JSONObject(sb.toString());
                // A missing plugins or SessionKeeper object throws here, and the catch caches an
                // empty config.
                config = root.getJSONObject("plugins").getJSONObject("SessionKeeper");
            } catch (Exception e) {
                Log.w(TAG, "Cannot read SessionKeeper config");
                config = new JSONObject();
            }
        }
        return config;
    }

    private static String cfgString(Context ctx, String key, String def) {
        String v = config(ctx).optString(key, "");
        // An empty configured value falls back to the default, just as a missing key does.
        return v.isEmpty() ? def : v;
    }

    private static int cfgInt(Context ctx, String key, int def) {
        return config(ctx).optInt(key, def);
    }

    private static List<String> cfgStringList(Context ctx, String key) {
        List<String> out = new ArrayList<>();
        JSONArray arr = config(ctx).optJSONArray(key);
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) out.add(arr.optString(i));
        }
        return out;
    }
}
