/*
 * Runs file downloads on the IntentService worker thread, one queued intent at a time, and reports
 * each stage as a local broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR, CANCELLED) carrying
 * the caller's extras plus the source URI. onHandleIntent reads the request extras and passes them
 * to downloadFile, which holds a Wi-Fi lock while DownloadHelper writes the file and calls back
 * into a ProgressListener. Cancellation arrives through onStartCommand on the main thread, which
 * matches the request against currentUri and timestamp and sets the volatile cancelled flags that
 * the worker thread checks.
 */
package com.ixlerel.dev16586.app809315;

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
    LocalBroadcastManager broadcastManager;
    /**
     * Listener for the download in progress, kept in a field so onStartCommand and onDestroy,
     * running on another thread, can flag it as cancelled.
     */
    volatile ProgressListener progressListener;
    /**
     * URI and timestamp of the intent now being handled; onStartCommand compares a CANCEL request
     * against them to decide whether it targets this download.
     */
    private volatile String currentUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy; onHandleIntent checks it after downloadFile
     * returns, to send CANCELLED instead of DOWNLOADED.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null when either argument is null or the download throws
     * IOException, after broadcasting ERROR. A directory toPath gets a file name guessed from the
     * URI, so a URI ending in /report.pdf saved into /sdcard/x becomes /sdcard/x/report.pdf.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite,
                              Intent callingIntent) {
        if (fromUri != null && toPath != null) {
            File file = new File(toPath);
            if (file.isDirectory()) {
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                file = new File(file, fileName);
            }
            // With overwrite off, an existing file is returned as is, so neither DOWNLOADING nor a
            // download happens, and the caller still goes on to report DOWNLOADED.
            if (!overwrite) {
                if (file.exists()) {
                    return file;
                }
            }

            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Not reference counted, so the single release in finally frees the lock
                    // however many acquire calls were made.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                String filePath = file.getAbsolutePath();

                // broadcast progress: downloading
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.ixlerel.dev16586.app809315.FileDownloader.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (callingIntent != null) {
                    downloadingIntent.putExtras(callingIntent.getExtras());
                }
                downloadingIntent.putExtra("com.ixlerel.dev16586.app809315.extra.FROM_URI", fromUri);
                downloadingIntent.putExtra("com.ixlerel.dev16586.app809315.extra.TO_PATH", filePath);
                broadcastManager.sendBroadcast(downloadingIntent);
                // Stored in the field before the transfer starts so that a cancel arriving
                // mid-download can reach it.
                progressListener = new ProgressListener(fromUri, new Intent(callingIntent));
                // Blocks the worker thread until the transfer ends; an IOException skips the
                // return and falls to the catch.
                DownloadHelper.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
                return file;
            } catch (IOException e) {
                e.printStackTrace();
                // broadcast ERROR
                broadcastError(fromUri, e.getMessage(), callingIntent);
            } finally {
                // Released in finally so the lock does not outlive a failed or cancelled download.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return null;
    }

    private void broadcastCancelled(String fromUri, Intent callingIntent) {
        // broadcast CANCELLED
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.ixlerel.dev16586.app809315.FileDownloader.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (callingIntent != null && callingIntent.getExtras() != null) {
            cancelledIntent.putExtras(callingIntent.getExtras());
        }
        cancelledIntent.putExtra("com.ixlerel.dev16586.app809315.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent callingIntent) {
        // broadcast ERROR
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.ixlerel.dev16586.app809315.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (callingIntent != null) {
            errorIntent.putExtras(callingIntent.getExtras());
        }
        errorIntent.putExtra("com.ixlerel.dev16586.app809315.extra.FROM_URI", fromUri);
        errorIntent.putExtra("com.ixlerel.dev16586.app809315.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags are set before super.onDestroy so that a download still running on the worker
        // thread sees the cancellation at its next progress callback.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL intents were already acted on in onStartCommand; they still land in the work
        // queue and are dropped here.
        if ("com.ixlerel.dev16586.app809315.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Saved in fields so that onStartCommand can match later cancel requests against the
        // request now running.
        currentUri = intent.getStringExtra("com.ixlerel.dev16586.app809315.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.ixlerel.dev16586.app809315.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.ixlerel.dev16586.app809315.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.ixlerel.dev16586.app809315.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.ixlerel.dev16586.app809315.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so the file is fetched again unless the caller says
        // otherwise.
        boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev16586.app809315.extra.OVERWRITE", true);

        if (currentUri == null || toPath == null) {
            // broadcast parameters not available ERROR
            broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File dstFile = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked even when dstFile is non-null, so a cancelled transfer never produces
        // DOWNLOADED.
        if (cancelled) {
            broadcastCancelled(currentUri, intent);
            return;
        }

        if (dstFile != null) {
            String filePath = dstFile.getAbsolutePath();
            // broadcast progress: downloaded
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction("com.ixlerel.dev16586.app809315.FileDownloader.broadcast.DOWNLOADED");
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                downloadedIntent.putExtras(intent.getExtras());
            }
            downloadedIntent.putExtra("com.ixlerel.dev16586.app809315.extra.FROM_URI", currentUri);
            downloadedIntent.putExtra("com.ixlerel.dev16586.app809315.extra.TO_PATH", filePath);
            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.ixlerel.dev16586.app809315.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev16586.app809315.extra.FROM_URI");
                long t = intent.getLongExtra("com.ixlerel.dev16586.app809315.extra.TIMESTAMP", 0);
                // A cancel applies only if it is not older than the current request: with
                // timestamp 1000, t 900 is rejected while t 1000 or 1200 is accepted; a zero on
                // either side skips the check.
                boolean isValidTimestamp = t == 0 || timestamp == 0 || !(t < timestamp);
                // A null fromUri cancels whatever is running; an empty one never matches;
                // otherwise it must equal currentUri and pass the timestamp test.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUri) && isValidTimestamp)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(currentUri, intent);
                    stopSelf();
                }
            }
        }
        // Cancel intents are still queued, so the service stops only after them; onHandleIntent
        // skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Callback handed to DownloadHelper for one download; it turns each progress report into a
     * PROGRESS broadcast and returns its cancelled flag to the helper.
     */
    final class ProgressListener implements DownloadHelper.Callback {

        private String uri;
        private Intent intent;
        /**
         * Written from the main thread by onStartCommand or onDestroy and read on the worker
         * thread, hence volatile.
         */
        volatile boolean cancelled;
        private long totalBytes;

        ProgressListener(String uri, Intent intent) {
            this.uri = uri;
            this.intent = intent;
        }

        @Override
        public boolean onProgress(long progressBytes) {
            // Once cancelled, no further PROGRESS broadcasts go out.
            if (!cancelled) {
                // broadcast progress
                Intent progressIntent = new Intent();
                progressIntent.setAction("com.ixlerel.dev16586.app809315.FileDownloader.broadcast.PROGRESS");
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    progressIntent.putExtras(intent.getExtras());
                }
                progressIntent.putExtra("com.ixlerel.dev16586.app809315.extra.FROM_URI", uri);
                progressIntent.putExtra("com.ixlerel.dev16586.app809315.extra.PROGRESS_BYTES", progressBytes);
                // totalBytes stays 0 until setTotalBytes has been called.
                progressIntent.putExtra("com.ixlerel.dev16586.app809315.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(progressIntent);
            }
            return cancelled;
        }

        @Override
        public void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public int getBufferSize() {
            // At least 2 MiB (2,097,152 bytes), or 5% of the total if that is larger: a
            // 100,000,000-byte file gives 5,000,000, and a total of 0 gives 2,097,152.
            return Math.max((int) (totalBytes * 0.05d), 1024*1024*2);
        }
    }
}
