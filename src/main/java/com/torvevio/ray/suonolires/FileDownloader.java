/*
 * Runs downloads requested by intents on the IntentService worker thread and reports each stage
 * through local broadcasts. onHandleIntent reads the source URI, target path and options from the
 * extras, and downloadFile resolves the target file, holds a Wi-Fi lock, broadcasts DOWNLOADING
 * and hands the transfer to DownloadTask with a DownloadListener that broadcasts PROGRESS. After
 * that, onHandleIntent broadcasts CANCELLED, DOWNLOADED or ERROR. A CANCEL intent is handled in
 * onStartCommand on the main thread, which sets the volatile cancelled flags of the service and of
 * the current listener; fromUri and timestamp hold the current download so a cancel can be matched
 * to it.
 */
package com.torvevio.ray.suonolires;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Set in onCreate and used by every broadcast, including those sent from the listener.
     */
    LocalBroadcastManager broadcaster;
    /**
     * Set by a matching CANCEL or by onDestroy, and read on the worker thread after downloadFile
     * returns.
     */
    private volatile boolean cancelled;
    /**
     * Holds the listener of the latest download so that onStartCommand and onDestroy can flag it.
     */
    DownloadListener listener;
    /**
     * Written by the worker thread in onHandleIntent and read by onStartCommand on the main
     * thread, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, either an existing one left alone or one handed to DownloadTask. It
     * returns null when fromUri or toPath is null, or after reporting an IOException. A directory
     * toPath gets a name guessed from the URI; for example, ".../song.mp3" into "/sdcard/Music"
     * gives "/sdcard/Music/song.mp3". If no name can be guessed it throws
     * IllegalArgumentException.
     */
    private File downloadFile(@Nullable String fromUri, @Nullable String toPath,
                                                  @Nullable String acceptHeader, @Nullable Collection<String> unacceptableMimeTypes,
                                                  boolean overwrite, @Nullable Intent intent) {
        if (fromUri != null && toPath != null) {
            File file = new File(toPath);
            if (file.isDirectory()) {
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                file = new File(file, fileName);
            }
            // With overwrite off, an existing file is returned without a download or a DOWNLOADING
            // broadcast, and onHandleIntent then reports it as DOWNLOADED.
            if (!overwrite && file.exists()) {
                return file;
            }

            // Not reference-counted, so the single release in finally frees the lock however many
            // times it was acquired.
            WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                String filePath = file.getAbsolutePath();

                Intent downloadIntent = new Intent();
                downloadIntent.setAction("com.torvevio.ray.suonolires.FileDownloader.broadcast.DOWNLOADING");
                downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    // The caller's extras are copied first, so the FROM_URI and TO_PATH put after
                    // them win over any keys with the same name.
                    downloadIntent.putExtras(intent.getExtras());
                }
                downloadIntent.putExtra("com.torvevio.ray.suonolires.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.torvevio.ray.suonolires.extra.TO_PATH", filePath);
                broadcaster.sendBroadcast(downloadIntent);

                // The listener takes its own copy of the request intent and copies its extras into
                // every PROGRESS broadcast.
                listener = new DownloadListener(fromUri, new Intent(intent));
                DownloadTask.start(fromUri, file, acceptHeader, unacceptableMimeTypes,
                    listener);
                return file;
            } catch (IOException e) {
                // An IOException is reported as ERROR and the method returns null, so
                // onHandleIntent sends no DOWNLOADED for it.
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), intent);
            } finally {
                // Checking isHeld covers the case where acquire threw, so release runs only on a
                // held lock, on every exit path.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return null;
    }

    private void broadcastCancelled(@Nullable String fromUri, @Nullable Intent intent) {
        Intent cancelIntent = new Intent();
        cancelIntent.setAction("com.torvevio.ray.suonolires.FileDownloader.broadcast.CANCELLED");
        cancelIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            cancelIntent.putExtras(intent.getExtras());
        }
        cancelIntent.putExtra("com.torvevio.ray.suonolires.extra.FROM_URI", fromUri);
        broadcaster.sendBroadcast(cancelIntent);
    }

    /**
     * fromUri can be null here when onHandleIntent rejects a request that is missing its
     * parameters.
     */
    private void broadcastError(String fromUri, String errorMessage, @Nullable Intent intent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.torvevio.ray.suonolires.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            errorIntent.putExtras(intent.getExtras());
        }
        errorIntent.putExtra("com.torvevio.ray.suonolires.extra.FROM_URI", fromUri);
        errorIntent.putExtra("com.torvevio.ray.suonolires.extra.ERROR_MESSAGE", errorMessage);
        broadcaster.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before it delivers any intent, so broadcaster is ready for
        // all later broadcasts.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flagging the listener too makes its next onProgress send nothing and return true.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL is handled in onStartCommand; it reaches this queue too, and has nothing to
        // download.
        if ("com.torvevio.ray.suonolires.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Stored in fields so that a CANCEL arriving on the main thread can compare itself against
        // this download.
        fromUri = intent.getStringExtra("com.torvevio.ray.suonolires.extra.FROM_URI");
        // Zero means no timestamp, and the cancel check in onStartCommand accepts that as a match.
        timestamp = intent.getLongExtra("com.torvevio.ray.suonolires.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.torvevio.ray.suonolires.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.torvevio.ray.suonolires.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
            "com.torvevio.ray.suonolires.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.torvevio.ray.suonolires.extra.OVERWRITE",
            true);

        if (fromUri != null && toPath != null) {
            File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite,
                intent);

            // The flag is checked only after downloadFile returns, so a cancelled download gets
            // CANCELLED here instead of DOWNLOADED.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
                return;
            }

            // A null result means the IOException was already broadcast as ERROR.
            if (toFile != null) {
                String filePath = toFile.getAbsolutePath();

                Intent downloadedIntent = new Intent();
                downloadedIntent.setAction("com.torvevio.ray.suonolires.FileDownloader.broadcast.DOWNLOADED");
                downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                if (intent != null) {
                    downloadedIntent.putExtras(intent.getExtras());
                }
                downloadedIntent.putExtra("com.torvevio.ray.suonolires.extra.FROM_URI", fromUri);
                downloadedIntent.putExtra("com.torvevio.ray.suonolires.extra.TO_PATH", filePath);
                broadcaster.sendBroadcast(downloadedIntent);
            }
        } else {
            // Reached when the source URI or the target path is missing.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // the worker thread is still busy.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.torvevio.ray.suonolires.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.torvevio.ray.suonolires.extra.FROM_URI");

                long otherTimestamp = intent.getLongExtra("com.torvevio.ray.suonolires.extra.TIMESTAMP", 0);
                // Example: if the running download has timestamp 1000, a cancel stamped 900 is
                // ignored, while one stamped 1200 or 0 is accepted.
                boolean timestampValid = otherTimestamp == 0 || timestamp == 0 || otherTimestamp >= timestamp;
                // A null URI cancels whatever is running, an empty URI never matches, and any
                // other URI must equal the current one.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampValid)) {
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }

        // Every intent, CANCEL included, is passed to the superclass and queued, which is why
        // onHandleIntent returns early on CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Connects DownloadTask's progress callbacks to PROGRESS broadcasts and reports cancellation
     * back to it.
     */
    final class DownloadListener implements DownloadTask.ProgressListener {
        volatile boolean cancelled;
        private String fromUri;
        private Intent intent;
        private long totalBytes;

        DownloadListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        // 5% of the total size, but at least 2 MiB
        @Override
        public final int chunkSize() {
            // With 100 MiB in total the result is 5 MiB; with 10 MiB, 5% is 0.5 MiB, so 2 MiB is
            // used; before setTotalBytes, totalBytes is 0 and the result is also 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more progress is broadcast, and the true return value tells
            // DownloadTask the transfer was cancelled.
            if (!cancelled) {
                Intent progressIntent = new Intent();
                progressIntent.setAction("com.torvevio.ray.suonolires.FileDownloader.broadcast.PROGRESS");
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);

                if (intent != null) {
                    progressIntent.putExtras(intent.getExtras());
                }
                progressIntent.putExtra("com.torvevio.ray.suonolires.extra.FROM_URI", fromUri);
                progressIntent.putExtra("com.torvevio.ray.suonolires.extra.PROGRESS_BYTES", progressBytes);
                progressIntent.putExtra("com.torvevio.ray.suonolires.extra.TOTAL_BYTES", totalBytes);
                broadcaster.sendBroadcast(progressIntent);
            }

            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Used by chunkSize and sent as TOTAL_BYTES in each PROGRESS broadcast.
            this.totalBytes = totalBytes;
        }
    }
}
