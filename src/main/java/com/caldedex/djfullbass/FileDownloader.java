/*
 * Downloads one URL per queued request on the IntentService worker thread and reports every stage
 * as a local broadcast that copies the request's extras. Cancels bypass the queue: onStartCommand
 * runs on the main thread and records the cancel time in cancels at once, and the worker thread
 * checks that map before starting and between chunks. Progress and error details are written into
 * the request intent itself, so each later broadcast of that request carries them too.
 */
package com.caldedex.djfullbass;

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
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, broadcasting DOWNLOADING, PROGRESS
 * (PROGRESS_BYTES, TOTAL_BYTES), DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE); each broadcast
 * carries the extras of the request. A response whose type is in UNACCEPTABLE_MIME_TYPES is an
 * error. Action CANCEL stops the download of FROM_URI requested before its TIMESTAMP, whether it is
 * queued or running.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.caldedex.djfullbass.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.caldedex.djfullbass.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.caldedex.djfullbass.extra.";

    /**
     * The time of the last cancel of each URL. Written on the main thread by onStartCommand and
     * read by the worker thread.
     */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            final String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
            if (fromUri != null) {
                // Without a TIMESTAMP the cancel takes the current time, so it stops every request
                // of that URL made up to now.
                cancels.put(fromUri, intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The cancel intent is still queued, but onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * True when the URL's last cancel is at or after the request time. Example: a request at 1000
     * and a cancel at 1500 give true; a new request at 2000 gives false. A request without
     * TIMESTAMP counts as 0, so any recorded cancel of its URL stops it.
     */
    private boolean isCancelled(String fromUri, long requestedAt) {
        final Long cancelledAt = cancels.get(fromUri);
        return cancelledAt != null && cancelledAt >= requestedAt;
    }

    private void broadcast(Intent request, String result) {
        final Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void broadcastError(Intent request, String message) {
        // Written into the request, so the ERROR broadcast carries ERROR_MESSAGE with all the
        // other extras.
        request.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcast(request, "ERROR");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        final String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        final File file = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        final long requestedAt = intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0L);
        // A request cancelled while still queued gets only CANCELLED, never DOWNLOADING.
        if (isCancelled(fromUri, requestedAt)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        broadcast(intent, "DOWNLOADING");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            final String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            // Any status outside 200–299, such as 404, is reported with its code and nothing is
            // written.
            if (code < 200 || code >= 300) {
                broadcastError(intent, getString(R.string.server_error, code));
                return;
            }
            final String type = connection.getContentType();
            // Only the part before ';' is compared, trimmed and lower-cased: "Audio/MPEG;
            // charset=x" becomes "audio/mpeg". A missing Content-Type becomes "", which matches
            // only if the list contains "".
            final String mimeType = (type == null) ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            final ArrayList<String> unacceptables =
                    intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptables != null && unacceptables.contains(mimeType)) {
                broadcastError(intent, getString(R.string.unacceptable_type, mimeType));
                return;
            }
            // This is -1 when the server sends no length, so TOTAL_BYTES can be -1.
            final long total = connection.getContentLength();
            file.getParentFile().mkdirs();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[65536];
                // read returns -1 at the end of the stream; each pass writes at most 65,536 bytes
                // and sends one PROGRESS.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked before writing, so a cancel arriving mid-download stops it within
                    // one chunk.
                    if (isCancelled(fromUri, requestedAt)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    intent.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done);
                    intent.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
                    broadcast(intent, "PROGRESS");
                }
            }
            // A cancelled download leaves a partial file, which is deleted before CANCELLED is
            // sent.
            if (isCancelled(fromUri, requestedAt)) {
                file.delete();
                broadcast(intent, "CANCELLED");
            } else {
                broadcast(intent, "DOWNLOADED");
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // Removes any partial file; when the exception has no message, the generic
            // download_failed text is used instead.
            file.delete();
            broadcastError(intent, e.getMessage() != null ? e.getMessage() : getString(R.string.download_failed));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
