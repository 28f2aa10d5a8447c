/*
 * Calls MainActivity's WebViewClient directly to check two things. One is the login helper script
 * injected after a site page loads. The other is the switch to the bundled offline page on
 * connection errors. request() and error() build the minimal request and error objects those
 * callbacks read.
 */
package com.calnelor.emp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageTest {

    private MainActivity app;
    private WebView view;
    private WebViewClient client;

    @Before
    public void start() {
        app = App.start();
        view = app.getBridge().getWebView();
        client = App.web(app).getWebViewClient();
    }

    @Test
    public void theLoginHelperRunsWithTheStoredLoginOnlyOnTheSite() throws Exception {
        // Visiting the site's login page lets the credential store accept this save, and the
        // stored login is what the helper receives.
        client.doUpdateVisitedHistory(view, App.SITE + "login", false);
        ((CredentialStore) App.web(app).getJavascriptInterface("VnmCredentials")).save("an", "p w'\"");

        client.onPageFinished(view, "https://other.example.test/login");
        // Another host gets no script at all, so no JavaScript has been evaluated yet.
        assertNull(App.web(app).getLastEvaluatedJavascript());

        client.onPageFinished(view, App.SITE + "login");
        // This is the expected login: the JSON percent-encoded, with URLEncoder's + for a space
        // turned into %20. The quote characters therefore appear only encoded inside the
        // single-quoted script string.
        String login = URLEncoder.encode("{\"u\":\"an\",\"p\":\"p w'\\\"\"}", "UTF-8").replace("+", "%20");
        String helper = new String(app.getAssets().open("public/vnm-login.js").readAllBytes(), StandardCharsets.UTF_8);
        assertEquals("var VNM_CRED='" + login + "';\n" + helper, App.web(app).getLastEvaluatedJavascript());
    }

    @Test
    public void onlyAMainFrameConnectivityErrorShowsTheOfflinePage() {
        client.onReceivedError(view, request(false), error(WebViewClient.ERROR_HOST_LOOKUP));
        client.onReceivedError(view, request(true), error(WebViewClient.ERROR_FILE_NOT_FOUND));
        // A subframe failure and a main-frame error other than host lookup both leave the site as
        // the last loaded URL.
        assertEquals(App.SITE, App.web(app).getLastLoadedUrl());

        client.onReceivedError(view, request(true), error(WebViewClient.ERROR_HOST_LOOKUP));
        assertEquals("file:///android_asset/public/index.html?target=https%3A%2F%2Femp.example.test%2F",
            App.web(app).getLastLoadedUrl());
    }

    private static WebResourceRequest request(boolean mainFrame) {
        // getUrl returns the site and every other method returns mainFrame. Only getUrl and
        // boolean methods such as isForMainFrame may be called on it.
        return (WebResourceRequest) Proxy.newProxyInstance(PageTest.class.getClassLoader(),
            new Class<?>[] {WebResourceRequest.class},
            (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(App.SITE) : mainFrame);
    }

    private static WebResourceError error(int code) {
        return new WebResourceError() {
            @Override
            public int getErrorCode() {
                return code;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR";
            }
        };
    }
}
