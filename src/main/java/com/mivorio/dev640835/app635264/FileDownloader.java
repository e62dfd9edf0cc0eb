/*
 * Downloads a single URL to a file path for each queued intent and reports each stage by
 * broadcast: DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED. onHandleIntent reads the
 * extras on the service's worker thread and calls downloadFile. downloadFile picks the target
 * file, holds a Wi-Fi lock and streams the response through HttpUtil into the file, reporting to a
 * DownloadProgress listener. A CANCEL intent or onDestroy, both on the main thread, set the
 * volatile cancelled flags on the service and on the listener. The listener then returns true, and
 * onHandleIntent sends CANCELLED.
 */
package com.mivorio.dev640835.app635264;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Read after downloadFile returns, so a cancel from the main thread turns the result into
     * CANCELLED rather than DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * URI of the intent being handled; a CANCEL request naming a URI must match it.
     */
    private volatile String fromUri;
    /**
     * Listener of the latest download, kept in a field so a cancel can reach a transfer that is
     * still running.
     */
    DownloadProgress progress;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the saved file, or an existing file untouched when overwrite is false, or null for
     * missing arguments or an IOException. Example: toUri "/sdcard/x", a directory, and fromUri
     * ending in "song.mp3" give /sdcard/x/song.mp3. The IllegalArgumentException is not an
     * IOException, so it passes the catch and reaches the caller.
     */
    private File downloadFile(final String fromUri, String toUri, String acceptHeader, final Collection<String> unacceptableMimeTypes, boolean overwrite) {

        if (fromUri == null || toUri == null)
            return null;

        File to = new File(toUri);
        if (to.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            to = new File(to, filename);
        }
        if (!overwrite && to.exists())
            return to;

        WifiManager.WifiLock lock = ((WifiManager)getSystemService(Context.WIFI_SERVICE)).createWifiLock(
                WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (lock != null) {
                // Without reference counting, the single release in finally frees the lock.
                lock.setReferenceCounted(false);
                try {
                    // A failed acquire is only logged and the download goes ahead; finally checks
                    // isHeld before it releases.
                    lock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            final String file = to.getAbsolutePath();

            Intent msgIntent = new Intent();
            msgIntent.setAction("com.mivorio.dev640835.app635264.FileDownloader.broadcast.DOWNLOADING");
            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
            msgIntent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", fromUri);
            msgIntent.putExtra("com.mivorio.dev640835.app635264.extra.TO_PATH", file);
            sendBroadcast(msgIntent);

            // Stored before the connection opens, so onDestroy or a CANCEL can flag it
            // mid-transfer.
            progress = new DownloadProgress(fromUri);
            DownloadProgress listener = progress;
            if (fromUri == null)
                throw new IllegalArgumentException("spec cannot be null");
            HttpURLConnection connection = HttpUtil.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            // A null connection skips the transfer, yet the method still returns the target file.
            if (connection != null) {
                // Checked before any bytes are written; FileNotFoundException is an IOException,
                // so this takes the ERROR path.
                if (unacceptableMimeTypes != null && HttpUtil.isUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpUtil.downloadToFile(connection, to, listener);
            }

        } catch (IOException e) {
            // Sends ERROR with the exception message and returns null, so no DOWNLOADED follows.
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage());
            return null;

        } finally {
            // Runs on success, on error and on an uncaught exception.
            if (lock != null && lock.isHeld())
                lock.release();
        }

        return to;
    }

    private void broadcastCancelled(String fromUri) {
        Intent rintent = new Intent();
        rintent.setAction("com.mivorio.dev640835.app635264.FileDownloader.broadcast.CANCELLED");
        rintent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", fromUri);
        rintent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(rintent);
    }

    private void broadcastError(String fromUri, String errorMessage) {
        Intent rintent = new Intent();
        rintent.setAction("com.mivorio.dev640835.app635264.FileDownloader.broadcast.ERROR");
        rintent.addCategory(Intent.CATEGORY_DEFAULT);
        rintent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", fromUri);
        rintent.putExtra("com.mivorio.dev640835.app635264.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(rintent);
    }

    @Override
    public void onDestroy() {
        // Both flags are set, so a running transfer stops at its next progress callback.
        cancelled = true;
        if (progress != null)
            progress.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        this.fromUri = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.FROM_URI");
        String toUri = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev640835.app635264.extra.UNACCEPTABLE_MIME_TYPES");
        // When the extra is absent, an existing file is overwritten.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev640835.app635264.extra.OVERWRITE", true);

        // A missing source or destination is reported as ERROR, whose FROM_URI may itself be null.
        if (fromUri == null || toUri == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters));
            return;
        }

        File saved = downloadFile(fromUri, toUri, acceptHeader, unacceptableMimeTypes, overwrite);
        // Checked before the result, so a cancelled run sends CANCELLED even when a file was
        // returned.
        if (cancelled) {
            broadcastCancelled(fromUri);
            return;
        }

        if (saved != null) {
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev640835.app635264.extra.AUTOPLAY", false);
            String uri = fromUri;
            String path = saved.getAbsolutePath();
            Intent rintent = new Intent();
            rintent.setAction("com.mivorio.dev640835.app635264.FileDownloader.broadcast.DOWNLOADED");
            rintent.addCategory(Intent.CATEGORY_DEFAULT);
            rintent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", uri);
            rintent.putExtra("com.mivorio.dev640835.app635264.extra.TO_PATH", path);
            rintent.putExtra("com.mivorio.dev640835.app635264.extra.AUTOPLAY", autoplay);
            sendBroadcast(rintent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev640835.app635264.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.FROM_URI");
                // A null URI cancels the current download; a non-empty one must equal it; an empty
                // string cancels nothing.
                if (uri == null || (uri.length() > 0 && uri.equals(fromUri))) {
                    cancelled = true;
                    if (this.progress != null)
                        this.progress.cancelled = true;
                    broadcastCancelled(this.fromUri);
                    stopSelf();
                }
            }
        }

        // The intent still goes to super, so the CANCEL intent is also queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Turns HttpUtil progress callbacks into PROGRESS broadcasts for one source URI.
     */
    private final class DownloadProgress implements HttpUtil.ProgressListener {
        volatile boolean cancelled;
        private String fromUri;
        private long totalBytes;

        DownloadProgress(String fromUri) {
            this.fromUri = fromUri;
        }

        @Override
        public final boolean onProgress(long downloaded) {
            // Broadcasts are suppressed once cancelled, but the flag is still returned.
            if (!cancelled) {
                Intent rintent = new Intent();
                rintent.setAction("com.mivorio.dev640835.app635264.FileDownloader.broadcast.PROGRESS");
                rintent.addCategory(Intent.CATEGORY_DEFAULT);
                rintent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", fromUri);
                rintent.putExtra("com.mivorio.dev640835.app635264.extra.PROGRESS_BYTES", downloaded);
                rintent.putExtra("com.mivorio.dev640835.app635264.extra.TOTAL_BYTES", totalBytes);
                FileDownloader.this.sendBroadcast(rintent);
            }
            // returning true tells the downloader to stop
            return cancelled;
        }

        @Override
        public final void addTotalBytes(long totalBytes) {
            // Sums every reported size: calls with 1000 and 500 give a TOTAL_BYTES of 1500.
            this.totalBytes += totalBytes;
        }
    }
}
