/*
 * Fetches the status page on an AsyncTask worker and parses it into a DownloadResult. It keeps url
 * and errorCode in fields so that onPostExecute can report them on the main thread. errorCode
 * stays 0 on success, and that is how onPostExecute tells success from failure.
 */
package com.mivorio.dev706301.app778554;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its SHOUTCAST server in the background. The status page is
 * /7.html on the stream url's host and port, and the text of its body is one line:
 * CurrentListeners,StreamStatus,PeakListeners,MaxListeners,UniqueListeners,Bitrate,SongTitle.
 * On the main thread the listener gets onDownloadError when the status could not be read, and
 * then onDownloadComplete with the result, which is DownloadResult.empty() after an error.
 */
final class Downloader extends AsyncTask<String, Void, DownloadResult> implements MetadataTask<String> {
    /**
     * No HTTP answer could be read: the server cannot be reached, the connection failed or the
     * answer is not HTTP.
     */
    static final int ERROR_NO_ANSWER = -1;
    /**
     * The server answered, but the page holds no status line.
     */
    static final int ERROR_BAD_ANSWER = -3;

    interface DownloadListener {
        void onDownloadComplete(DownloadResult result);

        /**
         * url is the stream url the task ran for; code is -1, -3, or the HTTP status of the page.
         */
        void onDownloadError(String url, int code);
    }

    private final DownloadListener listener;
    private String url;
    /**
     * 0 means success; it is set only on the worker thread, before the result is returned.
     */
    private int errorCode;

    Downloader(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... params) {
        url = params[0];
        String page;
        try {
            // Resolving the absolute path "/7.html" against the stream url keeps the scheme, host
            // and port and drops the url's own path and query.
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // The server gives its status page only to a browser; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // A status other than 200, for example 404, is reported as that code, and the body
                // is not read.
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    errorCode = status;
                    return DownloadResult.empty();
                }
                page = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Also covers a malformed url, since MalformedURLException is an IOException.
            errorCode = ERROR_NO_ANSWER;
            return DownloadResult.empty();
        }
        // The status line is the page without its tags. The song title comes last and may itself
        // hold commas; it may also be empty, for example "0,0,0,32,0,0," from a server with no source.
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields, or a value that is not a number in the first six, counts as a
        // bad answer.
        if (values.length == 7) {
            try {
                return new DownloadResult(Integer.parseInt(values[0]), Integer.parseInt(values[1]),
                        Integer.parseInt(values[2]), Integer.parseInt(values[3]),
                        Integer.parseInt(values[4]), Integer.parseInt(values[5]), values[6]);
            } catch (NumberFormatException e) {
                // Falls through to the bad-answer error.
            }
        }
        errorCode = ERROR_BAD_ANSWER;
        return DownloadResult.empty();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        while ((count = in.read(buffer)) != -1)
            out.write(buffer, 0, count);
        // The whole body is buffered and then decoded as UTF-8.
        return out.toString("UTF-8");
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        // onDownloadComplete is called in every case, after the error when there is one.
        if (errorCode != 0)
            listener.onDownloadError(url, errorCode);
        listener.onDownloadComplete(result);
    }
}
