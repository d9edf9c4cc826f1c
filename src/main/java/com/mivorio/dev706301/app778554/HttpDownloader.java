/*
 * Streams one HTTP response into a file. The content type is checked before the body is read, and
 * progress goes to the listener in chunk-sized steps. The file is deleted unless every byte was
 * written and the listener never asked to stop.
 */
package com.mivorio.dev706301.app778554;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file over HTTP, reporting progress per chunk to a TransferListener.
 */
final class HttpDownloader {
    interface TransferListener {
        int getChunkSize();

        void setTotalBytes(long totalBytes);

        /**
         * Called after each chunk and at the end with the bytes read so far; true stops the download.
         */
        boolean onProgress(long progress);
    }

    private HttpDownloader() {
    }

    /**
     * Sends acceptHeader (if any) and refuses a response whose MIME type is in unacceptableTypes
     * with an IOException. A download that fails while writing or is stopped leaves no partial file.
     */
    static void download(String fromUri, File destFile, String acceptHeader, Collection<String> unacceptableTypes,
                         TransferListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            String contentType = connection.getContentType();
            // Parameters after ';' are dropped and case is folded: "Text/HTML; charset=utf-8" is
            // compared as "text/html".
            String mimeType = contentType == null ? null : contentType.split(";")[0].trim().toLowerCase();
            if (unacceptableTypes != null && mimeType != null && unacceptableTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type: " + mimeType);
            }
            // getContentLength() gives -1 when the server sends no length.
            listener.setTotalBytes(connection.getContentLength());
            InputStream in = connection.getInputStream();
            boolean complete = false;
            // Both streams are closed before the finally block checks complete.
            try (in; OutputStream out = new FileOutputStream(destFile)) {
                byte[] buffer = new byte[8192];
                long total = 0;
                long reported = 0;
                boolean stopped = false;
                int count;
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    // With a chunk size of 65536 and full 8192-byte reads, a report follows every
                    // 8th read, at 65536, 131072 and 196608 bytes.
                    if (total - reported >= listener.getChunkSize()) {
                        reported = total;
                        stopped = listener.onProgress(total);
                    }
                }
                // The last, shorter chunk is reported too.
                complete = !stopped && (total == reported || !listener.onProgress(total));
            } finally {
                if (!complete) {
                    destFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
