/*
 * Chooses how to save a download from the scheme of the URL that the WebView passes in. Page-held
 * data goes to BlobDownloader, and network files become a DownloadManager request. No state is
 * kept between calls.
 */
package com.calnelor.emp;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

/**
 * Routes the WebView's downloads:
 *  - blob: URLs are read back by the page (BlobDownloader.fetchBlob),
 *  - data: URLs are decoded and saved directly,
 *  - http(s) files go to Android's DownloadManager, into the Downloads folder,
 *    with the page's cookies and user agent.
 */
public class AppDownloadListener implements DownloadListener {

    private final Activity activity;
    private final WebView webView;

    public AppDownloadListener(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                String mimetype, long contentLength) {
        // A blob: URL resolves only inside the page that made it, so Java cannot fetch it;
        // fetchBlob has the page read the data back.
        if (url.startsWith("blob:")) {
            BlobDownloader.fetchBlob(webView, url, mimetype);
        } else if (url.startsWith("data:")) {
            BlobDownloader.saveDataUrl(activity, url);
        } else if (URLUtil.isNetworkUrl(url)) {
            // guessFileName prefers the Content-Disposition name, so attachment;
            // filename="report.pdf" gives report.pdf. Without one, it builds a name from the URL
            // and the MIME type.
            String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
            // DownloadManager fetches the file itself, outside the WebView, so the page's cookies
            // and user agent are copied in to keep the request in the same session.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setMimeType(mimetype)
                .addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url))
                .addRequestHeader("User-Agent", userAgent)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            dm.enqueue(request);
            // The toast marks only the enqueue; completion is shown by the system notification set
            // above.
            Toast.makeText(activity, "Đang tải xuống: " + fileName, Toast.LENGTH_LONG).show();
        }
    }
}
