package com.mivorio.dev706301.app778554;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Helper class to download files in the background.
 * <p/>
 * Status updates (downloading, progress, downloaded, cancelled, error) are sent as local broadcasts.
 */
public class FileDownloader extends IntentService {
    /**
     * Assigned in onCreate; every status broadcast this service sends goes through it.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onStartCommand reads it
     * on the main thread.
     */
    private volatile String downloadUri;

    /**
     * Tracks the download timestamp which ensures we don't cancel the wrong downloader.
     */
    private volatile long timestamp;

    /**
     * Tracks the listener responsible for handling translations to broadcasts. This needs to be
     * here so cancellations can be detected during download.
     */
    volatile DownloadProgressListener progressListener;

    /**
     * Tracks cancellation state.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The running download sees these flags, so destroying the service also stops the transfer
        // loop's progress reporting.
        cancelled = true;

        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev706301.app778554.FileDownloader.action.CANCEL")) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev706301.app778554.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.mivorio.dev706301.app778554.extra.TIMESTAMP", 0);
                // A zero on either side always matches; otherwise the cancel must be at least as
                // new as the running download. For example, with the current timestamp 1000, a
                // cancel stamped 999 is ignored and one stamped 1000 matches.
                boolean match = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;

                // A null FROM_URI cancels whatever is running; an empty one never cancels;
                // otherwise it must equal the current URI and pass the timestamp check.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(downloadUri) && match)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(downloadUri, intent);
                    stopSelf();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL was handled in onStartCommand; it is no download.
        if ("com.mivorio.dev706301.app778554.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Kept in fields so cancel requests arriving through onStartCommand can be compared
        // against this download.
        downloadUri = intent.getStringExtra("com.mivorio.dev706301.app778554.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev706301.app778554.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev706301.app778554.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev706301.app778554.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev706301.app778554.extra.UNACCEPTABLE_MIME_TYPES");
        // Existing files are overwritten unless the caller passes false.
        boolean overwriteExisiting = intent.getBooleanExtra("com.mivorio.dev706301.app778554.extra.OVERWRITE", true);

        if (downloadUri == null || toPath == null) {
            broadcastError(downloadUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File downloadedFile = downloadFile(downloadUri, toPath, acceptHeader, unacceptableMimeTypes, overwriteExisiting, intent);

            // Checked before success, so a download cut short by cancellation is never reported as
            // DOWNLOADED.
            if (cancelled) {
                broadcastCancelled(downloadUri, intent);
            } else if (downloadedFile != null) {
                final String originalUri = downloadUri;

                String destinationFile = downloadedFile.getAbsolutePath();

                Intent downloadedIntent = new Intent();
                downloadedIntent.setAction("com.mivorio.dev706301.app778554.FileDownloader.broadcast.DOWNLOADED");
                downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    // The caller's extras are copied first, then FROM_URI and TO_PATH are
                    // overwritten. TO_PATH becomes the absolute file path even when the caller
                    // gave a directory.
                    downloadedIntent.putExtras(intent.getExtras());
                }
                downloadedIntent.putExtra("com.mivorio.dev706301.app778554.extra.FROM_URI", originalUri);
                downloadedIntent.putExtra("com.mivorio.dev706301.app778554.extra.TO_PATH", destinationFile);
                localBroadcastManager.sendBroadcast(downloadedIntent);
            }
        }
    }


    /**
     * The minimum chunk size to send progress broadcasts on. For larger files the chunk size
     * is 5% of the total file size (to try to keep the number of callbacks low).
     */
    public static final int DEFAULT_PROGRESS_CHUNK_SIZE = 2 * 1024 * 1024;

    /**
     * Download the file (in the background) from the <code>downloadUri</code> to the location specified
     * in the <code>toPath</code> parameter.  If the <code>toPath</code> parameter is a directory,
     * then the filename is determined automatically and the file will be saved into that directory,
     * otherwise the filename will be the value of the <code>toPath</code> parameter.
     *
     * @param fromUri            the URL to download from.
     * @param toPath             the path to download to.
     * @param acceptHeader       optional accept header to send with the request.
     * @param unacceptableTypes  mime types that are not acceptable for the download.
     * @param overwriteExisiting set if existing files should be overwritten.
     * @param intent             the original intent from startService.
     * @return the destination file, or null if the download failed
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableTypes, boolean overwriteExisiting, Intent intent) {
        File result = null;

        if (fromUri != null && toPath != null) {
            File destFile = new File(toPath);

            if (destFile.isDirectory()) {
                // Only the URL is available here, so the name is guessed without a
                // Content-Disposition or MIME type.
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                destFile = new File(destFile, filename);
            }

            // An existing file is returned without any network access or DOWNLOADING broadcast, so
            // the caller still gets DOWNLOADED.
            if (!overwriteExisiting && destFile.exists()) {
                result = destFile;
            } else {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // Keeps the Wi-Fi radio active while the transfer runs, even if the device would
                // otherwise let it sleep.
                WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

                try {
                    if (wifiLock != null) {
                        // Not reference counted, so the single release in the finally block drops
                        // the lock whatever happened.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException ex) {
                            // The download proceeds without the lock when acquiring it is
                            // unsupported.
                            ex.printStackTrace();
                        }
                    }

                    String destFileName = destFile.getAbsolutePath();
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.mivorio.dev706301.app778554.FileDownloader.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        downloadingIntent.putExtras(intent.getExtras());
                    }
                    downloadingIntent.putExtra("com.mivorio.dev706301.app778554.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.mivorio.dev706301.app778554.extra.TO_PATH", destFileName);
                    localBroadcastManager.sendBroadcast(downloadingIntent);

                    // Stored in the field before the download starts so onStartCommand and
                    // onDestroy can flag it mid-transfer.
                    progressListener = new DownloadProgressListener(fromUri, new Intent(intent));
                    HttpDownloader.download(fromUri, destFile, acceptHeader, unacceptableTypes, progressListener);

                    // Reached only when the download returns without an IOException.
                    result = destFile;
                } catch (IOException ex) {
                    ex.printStackTrace();
                    broadcastError(fromUri, ex.getMessage(), intent);
                } finally {
                    // isHeld guards the case where acquire failed or was skipped.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
        }

        return result;
    }

    /**
     * Broadcast a cancellation event to all receivers.
     *
     * @param originalUri the original source uri.
     * @param intent      the source intent.
     */
    private void broadcastCancelled(String originalUri, Intent intent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.mivorio.dev706301.app778554.FileDownloader.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            // A cancel may come with no extras at all: copying from the intent skips a null bundle.
            cancelledIntent.putExtras(intent);
        }
        cancelledIntent.putExtra("com.mivorio.dev706301.app778554.extra.FROM_URI", originalUri);

        localBroadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Broadcast an error event to all receivers.
     *
     * @param originalUri  the original source uri.
     * @param errorMessage the error message.
     * @param intent       the source intent.
     */
    private void broadcastError(String originalUri, String errorMessage, Intent intent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev706301.app778554.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            errorIntent.putExtras(intent);
        }
        errorIntent.putExtra("com.mivorio.dev706301.app778554.extra.FROM_URI", originalUri);
        errorIntent.putExtra("com.mivorio.dev706301.app778554.extra.ERROR_MESSAGE", errorMessage);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Turns transfer callbacks into PROGRESS broadcasts and reports cancellation back to
     * HttpDownloader.
     */
    final class DownloadProgressListener implements HttpDownloader.TransferListener {
        private String fromUri;
        private Intent originalIntent;
        volatile boolean cancelled;
        private long totalBytes;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getChunkSize() {
            // Five percent of the total, but never below 2 MiB. A 100 MiB file gives 5 MiB chunks;
            // a 10 MiB file gives 2 MiB. Before setTotalBytes, totalBytes is 0, so the chunk is 2
            // MiB. Casting a double above Integer.MAX_VALUE to int yields Integer.MAX_VALUE.
            return Math.max((int) (totalBytes * 0.05), DEFAULT_PROGRESS_CHUNK_SIZE);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progress) {
            if (!cancelled) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev706301.app778554.FileDownloader.broadcast.PROGRESS");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    broadcastIntent.putExtras(originalIntent.getExtras());
                }
                broadcastIntent.putExtra("com.mivorio.dev706301.app778554.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.mivorio.dev706301.app778554.extra.PROGRESS_BYTES", progress);
                broadcastIntent.putExtra("com.mivorio.dev706301.app778554.extra.TOTAL_BYTES", totalBytes);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }

            // Once cancelled, no further PROGRESS broadcasts are sent and true is returned on
            // every call.
            return cancelled;
        }
    }
}
