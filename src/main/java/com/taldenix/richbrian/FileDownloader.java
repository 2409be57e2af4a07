/*
 * Runs download requests one at a time on the IntentService worker thread, while cancels are
 * recorded at once on the main thread in onStartCommand and picked up by the copy loop between
 * chunks. Each request checks the HTTP status and content type and copies the body into TO_PATH
 * plus ".part", which is then renamed to TO_PATH. Once the response passes its checks a request
 * broadcasts DOWNLOADING, and it then ends with one of DOWNLOADED, CANCELLED or ERROR. Each
 * broadcast carries the source URI, the target path and the autoplay flag. A request whose target
 * already exists broadcasts only DOWNLOADED.
 */
package com.taldenix.richbrian;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads a file over HTTP for the cache. The data goes to a temporary file beside TO_PATH that
 * takes that name only once it is complete, so an existing TO_PATH is always a whole download.
 */
public class FileDownloader extends IntentService {
    /**
     * An intent with this action and the URI in EXTRA_FROM_URI stops that URI's download.
     */
    public static final String ACTION_CANCEL = "com.taldenix.richbrian.FileDownloader.action.CANCEL";
    public static final String BROADCAST_DOWNLOADING = "com.taldenix.richbrian.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.taldenix.richbrian.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.taldenix.richbrian.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.taldenix.richbrian.FileDownloader.broadcast.ERROR";
    /**
     * Extra holding a list of lowercase MIME types without parameters; a 2xx response whose type
     * is listed ends as ERROR, with the type as its message.
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.taldenix.richbrian.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * URIs whose cancel arrived on the main thread. A URI stays here until its CANCEL intent comes
     * out of the queue, so it stops the download of it that runs or waits ahead of that intent.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    /**
     * The name is given to the service's worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent joins the queue, so a download already
        // looping on the worker thread sees the mark at its next chunk.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (from != null) {
                cancelled.add(from);
            }
        }
        // The cancel intent is queued as well, so onHandleIntent can drop the mark once that
        // intent reaches the front.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        // When the cancel is dequeued, every request for the URI queued before it has ended, so
        // the mark is dropped and requests queued after the cancel run normally.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.remove(from);
            return;
        }
        String to = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
        // Without OVERWRITE, an existing target counts as finished and no request is made; this
        // holds because TO_PATH only ever appears through the rename below.
        if (!intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) && new File(to).exists()) {
            broadcast(BROADCAST_DOWNLOADED, from, to, autoplay, null);
            return;
        }
        File part = new File(to + ".part");
        HttpURLConnection connection = null;
        String error = null;
        boolean stopped = false;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request; an unreachable host or a broken connection ends
            // in the IOException branch.
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            // Drops parameters and case, so "Audio/MPEG; charset=x" becomes "audio/mpeg"; a
            // missing header becomes an empty string.
            type = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Only codes 200 to 299 pass: a 404 gives an error such as "HTTP 404 Not Found", and a
            // 3xx that reaches this point is an error too.
            if (code / 100 != 2) {
                error = "HTTP " + code + " " + connection.getResponseMessage();
            } else if (unacceptable != null && unacceptable.contains(type)) {
                error = type;
            } else {
                broadcast(BROADCAST_DOWNLOADING, from, to, autoplay, null);
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    // The cancel mark is tested before every read, so a cancel stops the copy
                    // within one 8192-byte chunk; stopped is true only when the loop left for that
                    // reason, and false at the end of the stream.
                    for (int n; !(stopped = cancelled.contains(from)) && (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                }
                // The rename happens after try-with-resources has closed both streams; if it
                // fails, the error message carries the target path.
                if (!stopped && !part.renameTo(new File(to))) {
                    error = to;
                }
            }
        } catch (IOException e) {
            error = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // A cancelled or failed download leaves no part file; after a successful rename the part
        // name no longer exists.
        if (stopped || error != null) {
            part.delete();
        }
        // When both a cancel and an error are recorded, the cancel is what gets broadcast.
        if (stopped) {
            broadcast(BROADCAST_CANCELLED, from, to, autoplay, null);
        } else if (error != null) {
            // The message is the download_failed string formatted with the URI and the error text.
            broadcast(BROADCAST_ERROR, from, to, autoplay, getString(R.string.download_failed, from, error));
        } else {
            broadcast(BROADCAST_DOWNLOADED, from, to, autoplay, null);
        }
    }

    /**
     * Receivers get the URI, path and autoplay flag so they can match the broadcast to their
     * request; the error extra is only filled for ERROR.
     */
    private void broadcast(String action, String from, String to, boolean autoplay, String error) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, from);
        broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, to);
        broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
        if (error != null) {
            broadcast.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, error);
        }
        sendBroadcast(broadcast);
    }
}
