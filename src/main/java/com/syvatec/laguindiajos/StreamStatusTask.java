package com.syvatec.laguindiajos;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a SHOUTcast stream's status line, the page /7.html on the stream url's scheme, host and
 * port. The result (StreamMetadata.empty() when none could be had) goes to a TrackInfoCallback,
 * or to a ResolveListener, which is also told why there was none.
 */
class StreamStatusTask extends TrackInfoTask<String, StreamMetadata> {
    /** The page came back but holds no status line. */
    static final int ERROR_NOT_PARSED = -1;
    /** The page could not be fetched (bad url, no connection, time out). */
    static final int ERROR_IO = -2;
    /** The server answered with an HTTP error page. */
    static final int ERROR_HTTP = -3;
    /**
     * Applies to the connect and to each read separately.
     */
    private static final int TIMEOUT_MS = 10000;
    /** A status page is one short line; a server that sends its stream instead is cut off here. */
    private static final int MAX_PAGE_CHARS = 8192;

    interface ResolveListener {
        void onResolved(StreamMetadata metadata);

        /**
         * Told on the task's thread before onResolved; message is the stream url whose status
         * page failed, code one of the ERROR_ codes.
         */
        void onError(String message, int code);
    }

    private final TrackInfoCallback callback;
    private final ResolveListener listener;

    StreamStatusTask(TrackInfoCallback callback) {
        this.callback = callback;
        this.listener = null;
    }

    StreamStatusTask(ResolveListener listener) {
        this.callback = null;
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        String uri = params[0];
        int code;
        HttpURLConnection connection = null;
        try {
            // A malformed url throws MalformedURLException, an IOException, so it ends as
            // ERROR_IO.
            URL streamUrl = new URL(uri);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast answers a browser's user agent with the status page rather than the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200 counts as ERROR_HTTP.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                StreamMetadata metadata = StreamMetadata.parse(readPage(connection));
                if (metadata != null) {
                    return metadata;
                }
                code = ERROR_NOT_PARSED;
            } else {
                code = ERROR_HTTP;
            }
        } catch (IOException e) {
            code = ERROR_IO;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // A cancelled task reports no error.
        if (this.listener != null && !isCancelled()) {
            this.listener.onError(uri, code);
        }
        // Never null, so onPostExecute always passes a value on.
        return StreamMetadata.empty();
    }

    @Override
    protected void onPostExecute(StreamMetadata result) {
        // The constructors leave one of listener and callback null; AsyncTask does not call this
        // for a cancelled task.
        if (this.listener != null) {
            this.listener.onResolved(result);
        } else {
            this.callback.onTrackInfoLoaded(result);
        }
    }

    private static String readPage(HttpURLConnection connection) throws IOException {
        StringBuilder page = new StringBuilder();
        // Read as UTF-8 whatever charset the response names.
        try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
            char[] buffer = new char[1024];
            int n;
            // The limit is checked before each read, so up to 1023 chars past 8192 may be kept.
            while (page.length() < MAX_PAGE_CHARS && (n = reader.read(buffer)) > 0) {
                page.append(buffer, 0, n);
            }
        }
        return page.toString();
    }
}
