/*
 * Saves bytes coming from the web page as a file in the public Downloads collection and reports
 * the result with a toast. fetchBlob injects script that reads a blob: URL inside the page, turns
 * it into a base64 data URL with FileReader, and calls saveBase64 or onError on the object
 * registered under JS_NAME. saveDataUrl sends a data: URL straight into the same saveBase64 path.
 * The held Activity serves both as the storage Context and as the thread for posting toasts.
 */
package com.calnelor.emp;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Saves files produced by the WebView page into the OS Downloads folder.
 *
 * A "blob:" URL only exists in the page's own memory, so native code cannot
 * fetch it. Instead, code is injected that fetches the blob in the page and
 * hands the bytes back (as a base64 data URL) to this JS interface, which
 * writes the file.
 */
public class BlobDownloader {

    /**
     * Name that an instance must be registered under with addJavascriptInterface; the injected
     * script looks up window.<JS_NAME> and silently does nothing if it is absent.
     */
    public static final String JS_NAME = "VnmDownloader";

    private final Activity activity;

    public BlobDownloader(Activity activity) {
        this.activity = activity;
    }

    /** Injects code that fetches a blob: URL and forwards it to the native JS interface. */
    static void fetchBlob(WebView web, String blobUrl, String mimeHint) {
        // Single quotes are removed because the URL and the MIME hint are spliced into
        // single-quoted JS string literals below.
        String safeUrl = blobUrl.replace("'", "");
        String safeMime = mimeHint == null ? "" : mimeHint.replace("'", "");
        // In the page, the script fetches the blob and reads it with readAsDataURL, then passes
        // the data URL and the blob's own type (or the hint if that type is empty) to saveBase64;
        // any rejection is turned into a string and sent to onError.
        String js =
            "(function(){"
                + "fetch('" + safeUrl + "').then(function(r){return r.blob();})"
                + ".then(function(b){var fr=new FileReader();fr.onload=function(){"
                + "if(window." + JS_NAME + "){window." + JS_NAME + ".saveBase64("
                + "fr.result, b.type||'" + safeMime + "');}};fr.readAsDataURL(b);})"
                + ".catch(function(e){if(window." + JS_NAME + "){"
                + "window." + JS_NAME + ".onError(String(e));}});"
                + "})()";
        // The null callback means the script's return value is ignored, so results arrive only
        // through the interface calls.
        web.evaluateJavascript(js, null);
    }

    /** Saves a data: URL directly, taking the MIME type from its header. */
    static void saveDataUrl(Activity activity, String dataUrl) {
        // A null hint makes saveBase64 take the MIME type from the data URL header.
        new BlobDownloader(activity).saveBase64(dataUrl, null);
    }

    /** Called from page JS with a base64 data URL — decode and save to Downloads. */
    @JavascriptInterface
    public void saveBase64(String dataUrl, String mimeHint) {
        try {
            // For "data:image/png;base64,AAAA" the first comma splits the header
            // "data:image/png;base64" from the payload; with no comma, indexOf gives -1, substring
            // throws, and the catch shows the failure toast.
            int comma = dataUrl.indexOf(',');
            String meta = dataUrl.substring(0, comma);
            byte[] data = Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT);

            String mimeType = mimeHint;
            // A non-empty hint wins; otherwise the type is the text between the first ':' and the
            // first ';' of the header, e.g. "image/png".
            if (mimeType == null || mimeType.isEmpty()) {
                int colon = meta.indexOf(':');
                int semicolon = meta.indexOf(';');
                if (colon >= 0 && semicolon > colon) mimeType = meta.substring(colon + 1, semicolon);
            }
            if (mimeType == null || mimeType.isEmpty()) mimeType = "application/octet-stream";

            // A null extension for an unknown type leaves the name without a suffix; image/png
            // gives a name of the form VNM_yyyyMMdd_HHmmss.png.
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            String fileName = "VNM_" + stamp + (ext != null ? "." + ext : "");

            saveToDownloads(activity, fileName, mimeType, data);
            toast("Đã tải xuống: " + fileName + " (thư mục Download)");
        } catch (Exception e) {
            toast("Không thể tải tệp");
        }
    }

    @JavascriptInterface
    public void onError(String message) {
        // The message from the page is not shown; the user only sees the generic failure toast.
        toast("Không thể tải tệp");
    }

    private void toast(final String msg) {
        // JavascriptInterface methods run off the main thread, so the Toast is posted to the UI
        // thread.
        activity.runOnUiThread(() -> Toast.makeText(activity, msg, Toast.LENGTH_LONG).show());
    }

    /** Writes bytes to the public Downloads folder using MediaStore on API 29+. */
    private static void saveToDownloads(Context ctx, String fileName, String mimeType, byte[] data)
            throws Exception {
        // From API 29 the entry is inserted with IS_PENDING=1 so it stays hidden while
        // half-written, and it is published by resetting the flag after the write.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
            values.put(MediaStore.Downloads.MIME_TYPE, mimeType);
            values.put(MediaStore.Downloads.IS_PENDING, 1);
            Uri collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
            Uri uri = ctx.getContentResolver().insert(collection, values);
            if (uri == null) throw new IllegalStateException("MediaStore insert failed");
            try (OutputStream os = ctx.getContentResolver().openOutputStream(uri)) {
                os.write(data);
            } catch (Exception e) {
                // A failed write deletes the pending entry so that no empty file remains, then
                // rethrows so saveBase64 shows the failure toast.
                ctx.getContentResolver().delete(uri, null, null);
                throw e;
            }
            // Clearing drops the name and type, so the update changes only IS_PENDING.
            values.clear();
            values.put(MediaStore.Downloads.IS_PENDING, 0);
            ctx.getContentResolver().update(uri, values, null, null);
        } else {
            // Before Android 10: direct write to the public Downloads dir.
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // The mkdirs result is not checked; if the directory still does not exist,
            // FileOutputStream throws.
            if (!dir.exists()) dir.mkdirs();
            File out = new File(dir, fileName);
            try (FileOutputStream fos = new FileOutputStream(out)) {
                fos.write(data);
            }
        }
    }
}
