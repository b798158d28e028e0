/*
 * Runs one HTTP GET per execution on a background thread. doInBackground builds the status-page
 * URL on the stream's own protocol, host and port, parses the page into a ShoutcastInfo, and on
 * failure keeps an error code in a field. onPostExecute then turns a null result into onError and
 * any other result into onResult. The url and errorCode fields carry the background outcome to the
 * main thread, and AsyncTask makes them visible there. A cancelled task never reaches
 * onPostExecute, so its callback is not called.
 */
package com.gartano.mp3.koplo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the Shoutcast-style status page /7.html from a live stream's host off the main thread and
 * calls back on the main thread. Executed with the stream's url.
 */
final class RemoteTrackInfoLoader extends TrackInfoTask<String, ShoutcastInfo> {

    /** Called on the main thread. */
    interface LoadCallback {
        void onResult(ShoutcastInfo info);

        /**
         * url is the stream url the loader was given. code -1: the host has no status page (HTTP
         * error), -3: the page is not a status page; both mean the url never gives station info.
         * -2: the connection failed.
         */
        void onError(String url, int code);
    }

    private final LoadCallback callback;
    private String url;
    private int errorCode;

    RemoteTrackInfoLoader(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            // When the stream url names no port, getPort is -1 and the new URL uses the protocol's
            // default port. The stream's own path and query are dropped.
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // Shoutcast servers send the audio instead of the page to clients that are no browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = -1;
                return null;
            }
            StringBuilder page = new StringBuilder();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"));
            // Lines are joined without separators, so a body broken over several lines reads as
            // one string.
            for (String line; (line = reader.readLine()) != null; ) {
                page.append(line);
            }
            reader.close();
            // The body is CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
            // BITRATE,SONGTITLE; the title may contain commas.
            String[] parts = page.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
            // For "12,1,40,100,30,128,Artist - Song, Live" the split limit of 7 keeps "Artist -
            // Song, Live" whole as parts[6], untrimmed. Fewer than seven fields, or a field that
            // is not a number, falls through to -3.
            if (parts.length == 7) {
                try {
                    return new ShoutcastInfo(Integer.parseInt(parts[0].trim()),
                            Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()),
                            Integer.parseInt(parts[3].trim()), Integer.parseInt(parts[4].trim()),
                            Integer.parseInt(parts[5].trim()), parts[6]);
                } catch (NumberFormatException ignored) {
                }
            }
            errorCode = -3;
            return null;
        } catch (IOException e) {
            errorCode = -2;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // A null result always comes with errorCode set, because every path that returns null in
        // doInBackground assigns a code first.
        if (info != null) {
            callback.onResult(info);
        } else {
            callback.onError(url, errorCode);
        }
    }
}
