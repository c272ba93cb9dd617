/*
 * Runs queued download requests one at a time on the service's worker thread, streaming each
 * response into a temporary file that is renamed to the target only once all bytes arrived. A
 * cancel is recorded in a static map as soon as it is delivered, and the running loop polls that
 * map between chunks. Every broadcast copies the request's extras, so receivers can tell which URL
 * and path it concerns. Any failure, including an HTTP status of 400 or more or a refused MIME
 * type, ends in an error broadcast.
 */
package com.mivorio.dev94720.app323790;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH through TO_PATH + ".tmp" and reports each step as a local
 * broadcast that carries the request's extras. CANCEL stops a download started before it.
 */
public class FileDownloader extends IntentService {
    static final String PREFIX = "com.mivorio.dev94720.app323790.";
    public static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    public static final String BROADCAST_DOWNLOADING = PREFIX + "FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = PREFIX + "FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = PREFIX + "FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = PREFIX + "FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = PREFIX + "FileDownloader.broadcast.ERROR";
    public static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    public static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
    public static final String EXTRA_PROGRESS_BYTES = PREFIX + "extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = PREFIX + "extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /** URL -> time of the latest cancel request. */
    private static final Map<String, Long> cancelRequests = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded here, not in the queue, so a running download sees it at once.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()) && intent.getStringExtra(EXTRA_FROM_URI) != null)
            cancelRequests.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        // Cancel intents are still queued by the superclass; onHandleIntent ignores them when they
        // come up.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        String from = intent.getStringExtra(EXTRA_FROM_URI);
        String to = intent.getStringExtra(EXTRA_TO_PATH);
        // A request without a timestamp counts as time 0, so any recorded cancel for its URL stops
        // it.
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        if (from == null || to == null)
            return;
        File temp = new File(to + ".tmp");
        // Checked before connecting so a request cancelled while it waited in the queue opens no
        // connection.
        if (isCancelled(from, timestamp)) {
            broadcast(intent, BROADCAST_CANCELLED);
            return;
        }
        broadcast(intent, BROADCAST_DOWNLOADING);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Returning here still reaches the finally block, which disconnects.
            if (code >= 400) {
                error(intent, getString(R.string.download_error_http, code, connection.getResponseMessage()));
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Only the media type is compared, lower-cased and without parameters: "Audio/MPEG;
            // charset=x" is looked up as "audio/mpeg".
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                error(intent, getString(R.string.download_error_mime_type, type));
                return;
            }
            // getContentLength gives -1 when the server sends no length, so receivers may get a
            // total of -1.
            long total = connection.getContentLength();
            long done = 0;
            long lastReport = 0;
            byte[] buffer = new byte[16384];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                int n;
                while ((n = in.read(buffer)) > 0) {
                    // Polled between chunks, so a cancel takes effect after at most one more read.
                    if (isCancelled(from, timestamp)) {
                        // The stream is closed before the partial file is deleted; the second
                        // close from try-with-resources then has nothing left to do.
                        out.close();
                        temp.delete();
                        broadcast(intent, BROADCAST_CANCELLED);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // Progress goes out at most every 500 ms; since lastReport starts at 0, the
                    // first chunk is always reported.
                    if (now - lastReport >= 500) {
                        lastReport = now;
                        progress(intent, done, total);
                    }
                }
            }
            // Reports the final byte count, which the throttle may have skipped.
            progress(intent, done, total);
            File target = new File(to);
            // Removes any earlier file at the target so the rename does not run into it.
            target.delete();
            if (!temp.renameTo(target))
                throw new IOException(getString(R.string.unable_to_save_file, to));
            broadcast(intent, BROADCAST_DOWNLOADED);
        } catch (IOException | RuntimeException e) {
            temp.delete();
            error(intent, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private static boolean isCancelled(String url, long timestamp) {
        Long cancelTime = cancelRequests.get(url);
        // A cancel counts only if it is as late as the request or later: a request at 1000 is
        // stopped by a cancel at 1200, while a later request at 1500 is not affected by it.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void progress(Intent request, long done, long total) {
        Intent intent = new Intent(BROADCAST_PROGRESS);
        // Copies every extra of the request, including FROM_URI and TO_PATH, into the broadcast.
        intent.putExtras(request);
        intent.putExtra(EXTRA_PROGRESS_BYTES, done);
        intent.putExtra(EXTRA_TOTAL_BYTES, total);
        send(intent);
    }

    private void error(Intent request, String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtras(request);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent);
    }

    private void broadcast(Intent request, String action) {
        Intent intent = new Intent(action);
        intent.putExtras(request);
        send(intent);
    }

    private void send(Intent intent) {
        // LocalBroadcastManager matches categories, so receivers' filters must list
        // CATEGORY_DEFAULT to get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
