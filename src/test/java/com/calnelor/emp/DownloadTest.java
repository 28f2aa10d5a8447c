/*
 * Calls the app's download listener as the WebView would and checks where each download ends up.
 * Blob and data URLs become a stamped file in public Downloads with a toast. Network files become
 * a DownloadManager request, and bad input gives the failure toast. Each test starts a fresh
 * MainActivity.
 */
package com.calnelor.emp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.os.Environment;
import android.util.Base64;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private static final String FAILED = "Không thể tải tệp";

    private MainActivity app;
    private DownloadListener listener;

    @Before
    public void start() {
        app = App.start();
        listener = App.web(app).getDownloadListener();
        // the device's MIME table
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("csv", "text/csv");
    }

    private BlobDownloader pageInterface() {
        // This is the object the page reaches as window.VnmDownloader, so calling it here plays
        // the page's part.
        return (BlobDownloader) App.web(app).getJavascriptInterface("VnmDownloader");
    }

    private static String dataUrl(String mime, String text) {
        return "data:" + mime + ";base64," + Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
    }

    /** The one file in Downloads: VNM_<stamp>.<ext>, holding these bytes, told in a toast. */
    private static void assertSaved(String ext, String text) throws Exception {
        // This assumes the folder held nothing before the test, so its single file is the one just
        // saved.
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        assertEquals(1, files.length);
        String name = files[0].getName();
        // The name is VNM_, eight digits, an underscore, six digits, then the extension, e.g.
        // VNM_12345678_123456.pdf.
        assertTrue(name, name.matches("VNM_\\d{8}_\\d{6}\\." + ext));
        assertArrayEquals(text.getBytes(), Files.readAllBytes(files[0].toPath()));
        assertEquals("Đã tải xuống: " + name + " (thư mục Download)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBlobIsReadByThePageAndSavedToDownloads() throws Exception {
        // For a blob, the listener saves nothing itself; it only runs script in the page, which is
        // checked below.
        listener.onDownloadStart("blob:https://emp.example.test/5e1f", "UA", "", "application/pdf", 4);
        String js = App.web(app).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("fetch('blob:https://emp.example.test/5e1f')"));
        // The b.type||'application/pdf' part makes the listener's MIME type the fallback when the
        // blob carries none.
        assertTrue(js, js.contains("window.VnmDownloader.saveBase64(fr.result, b.type||'application/pdf')"));

        // The page's reply is made by hand, since Robolectric runs no page script.
        pageInterface().saveBase64(dataUrl("application/pdf", "%PDF-1.4"), "application/pdf");
        assertSaved("pdf", "%PDF-1.4");
    }

    @Test
    public void aDataUrlIsSavedWithTheExtensionOfItsType() throws Exception {
        // The listener is told application/octet-stream, yet the file gets .csv, because the
        // extension comes from the data URL's own type.
        listener.onDownloadStart(dataUrl("text/csv", "a;b\n1;2"), "UA", "", "application/octet-stream", 7);
        assertSaved("csv", "a;b\n1;2");
    }

    @Test
    public void anHttpFileGoesToTheDownloadManagerWithThePagesCookies() {
        CookieManager.getInstance().setCookie(App.SITE, "accessToken=a1");
        listener.onDownloadStart(App.SITE + "files/42", "UA/1",
            "attachment; filename=\"report.pdf\"", "application/pdf", 10);

        ShadowDownloadManager manager = shadowOf(app.getSystemService(DownloadManager.class));
        assertEquals(1, manager.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(0));
        assertEquals(App.SITE + "files/42", request.getUri().toString());
        // The last segment of the destination is the name guessFileName took from the
        // Content-Disposition header.
        assertEquals("report.pdf", request.getDestination().getLastPathSegment());
        assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "accessToken=a1")));
        assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "UA/1")));
    }

    @Test
    public void aBrokenDataUrlOrAPageSideErrorCannotDownload() {
        // There is no comma and no payload after ;base64, so saving fails and the failure toast is
        // shown.
        listener.onDownloadStart("data:application/pdf;base64", "UA", "", "application/pdf", 0);
        assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
        pageInterface().onError("TypeError: Failed to fetch");
        assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
        // Exactly two toasts were shown, so neither failure path also shows another toast.
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
