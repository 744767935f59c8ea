/*
 * Downloads one URI to a file for each queued intent on the IntentService worker thread, and
 * reports each stage through local broadcasts: DOWNLOADING before the transfer, PROGRESS while
 * bytes arrive, then DOWNLOADED, CANCELLED or ERROR. onHandleIntent reads the request extras and
 * hands them to downloadFile. downloadFile resolves the target path, holds a Wi-Fi lock and passes
 * a DownloadProgressListener to Downloader. Cancellation arrives through onStartCommand on the
 * main thread, which compares the request's URI and timestamp with the running download's fields
 * and sets the shared cancelled flags that onProgress reports back. Broadcasts copy the request
 * intent's extras when one is given, so receivers can match them to their request.
 */
package com.mivorio.dev353832.app746232;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Set in onCreate; every broadcast method depends on it, so none may run before the service is
     * created.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Listener for the download in progress, kept so that onStartCommand and onDestroy can flag it
     * as cancelled.
     */
    DownloadProgressListener progressListener;
    /**
     * fromUri and timestamp describe the current request; they are written on the worker thread
     * and read in onStartCommand on the main thread, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy, and checked after downloadFile returns to choose
     * the CANCELLED broadcast.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Sends ERROR with the request's extras plus the source URI and message; originalIntent may be
     * null.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev353832.app746232.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev353832.app746232.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev353832.app746232.extra.ERROR_MESSAGE", errorMessage);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the target file on success or when an existing file is kept. Returns null on missing
     * arguments or an IOException, and the IOException is also broadcast as ERROR.
     */
    private File downloadFile(final String fromUri,
                              final String toPath,
                              final String acceptHeader,
                              final Collection<String> unacceptableMimeTypes,
                              final boolean overwrite,
                              final Intent originalIntent) {
        if (fromUri == null || toPath == null) return null;

        File outFile = new File(toPath);
        if (outFile.isDirectory()) {
            // target is a directory, so name the file after the source URI
            String filename = URLUtil.guessFileName(fromUri, null, null);
            // This exception is not caught here or in onHandleIntent, so no ERROR broadcast is
            // sent for it.
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            outFile = new File(outFile, filename);
        }

        // An existing file is returned untouched without a DOWNLOADING broadcast; onHandleIntent
        // still reports it as DOWNLOADED.
        if (!overwrite && outFile.exists()) return outFile;

        WifiManager wifiManager = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees the lock no matter
                // how acquire went.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String toPathResolved = outFile.getAbsolutePath();

            // DOWNLOADING carries the resolved absolute path, which differs from TO_PATH when the
            // target was a directory.
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev353832.app746232.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            if (originalIntent != null) {
                intent.putExtras(originalIntent.getExtras());
            }
            intent.putExtra("com.mivorio.dev353832.app746232.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev353832.app746232.extra.TO_PATH", toPathResolved);

            broadcastManager.sendBroadcast(intent);

            // The listener gets its own copy of the request intent for its PROGRESS broadcasts.
            progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
            Downloader.download(fromUri, outFile, acceptHeader, unacceptableMimeTypes, progressListener);

            return outFile;
        } catch (IOException ex) {
            ex.printStackTrace();

            broadcastError(fromUri, ex.getMessage(), originalIntent);
        } finally {
            // Runs on success, error and cancellation alike, releasing only a lock that is
            // actually held.
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        }

        return null;
    }

    private void broadcastCancelled(String fromUrl, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev353832.app746232.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev353832.app746232.extra.FROM_URI", fromUrl);

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags any running transfer so that its next onProgress call returns true to Downloader.
        this.cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // a CANCEL request was handled in onStartCommand
        if ("com.mivorio.dev353832.app746232.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // Stored in fields so onStartCommand can match cancel requests against this download.
        fromUri = intent.getStringExtra("com.mivorio.dev353832.app746232.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev353832.app746232.extra.TIMESTAMP", 0);

        final String toPath = intent.getStringExtra("com.mivorio.dev353832.app746232.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.mivorio.dev353832.app746232.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent
                .getStringArrayListExtra("com.mivorio.dev353832.app746232.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so an existing file is downloaded again unless the request
        // says otherwise.
        final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev353832.app746232.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File outFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation is checked first, so a cancelled download reports CANCELLED even if a
            // file was returned.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (outFile != null) {
                Intent downloaded = new Intent();
                downloaded.setAction("com.mivorio.dev353832.app746232.FileDownloader.broadcast.DOWNLOADED");
                downloaded.addCategory(Intent.CATEGORY_DEFAULT);

                if (intent != null) {
                    downloaded.putExtras(intent.getExtras());
                }
                downloaded.putExtra("com.mivorio.dev353832.app746232.extra.FROM_URI", fromUri);
                downloaded.putExtra("com.mivorio.dev353832.app746232.extra.TO_PATH", outFile.getAbsolutePath());

                broadcastManager.sendBroadcast(downloaded);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev353832.app746232.FileDownloader.action.CANCEL")) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev353832.app746232.extra.FROM_URI");
                final long timestamp = intent.getLongExtra("com.mivorio.dev353832.app746232.extra.TIMESTAMP", 0);

                boolean match = true;
                // A zero timestamp on either side means unknown and never blocks the match. For
                // example, a cancel at 100 against a download at 200 is ignored, while a cancel at
                // 200 against a download at 100 matches.
                if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp) {
                    // cancel request is older than the running download, so ignore
                    match = false;
                }

                // A null URI cancels whatever is running, an empty URI cancels nothing, and any
                // other URI must equal the current fromUri.
                if (fromUri == null
                        || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && match)) {
                    // do cancellation; if the URI is null then assume target is the running one
                    cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;

                    // stopSelf ends the service, and its onDestroy sets the same flags again.
                    stopSelf();
                }
            }
        }
        // Every intent, CANCEL included, is still queued for onHandleIntent, which ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Receives callbacks from Downloader, turning progress into PROGRESS broadcasts and answering
     * with the cancel flag.
     */
    final class DownloadProgressListener implements Downloader.DownloadCallback {

        private String fromUri;
        private Intent originalIntent;
        /**
         * Written by FileDownloader on cancel and read in onProgress.
         */
        boolean cancelled;
        private long totalBytes;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getChunkSize() {
            // The chunk is 5% of the total with a 2 MiB floor. For example, 100,000,000 bytes
            // gives 5,000,000, 10,000,000 gives 2,097,152, and 0 before setTotalBytes also gives
            // 2,097,152.
            return Math.max((int) (0.05 * totalBytes), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no further PROGRESS broadcasts are sent.
            if (!this.cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev353832.app746232.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                if (this.originalIntent != null) {
                    intent.putExtras(this.originalIntent.getExtras());
                }
                intent.putExtra("com.mivorio.dev353832.app746232.extra.FROM_URI", this.fromUri);
                intent.putExtra("com.mivorio.dev353832.app746232.extra.PROGRESS_BYTES", progressBytes);
                // TOTAL_BYTES is whatever setTotalBytes last stored, or 0 if it was never called.
                intent.putExtra("com.mivorio.dev353832.app746232.extra.TOTAL_BYTES", this.totalBytes);

                broadcastManager.sendBroadcast(intent);
            }
            // Returns true after cancellation, which is the value Downloader receives on each
            // progress call.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
