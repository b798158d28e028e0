/*
 * A static download helper. It opens the connection, rejects non-200 responses and listed MIME
 * types with an IOException, reports the content length, then copies the body in 8192-byte reads
 * while calling the listener about every getBufferSize bytes. The listener is called in a fixed
 * order: setTotalBytes once, getBufferSize once, then onProgress zero or more times in the loop.
 * onProgress is called once more at the end unless the listener already asked to stop.
 */
package com.gartano.mp3.koplo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file with an HTTP GET.
 */
public final class UrlDownloader {

    public interface ProgressListener {
        /** Bytes to fetch between two onProgress calls. */
        int getBufferSize();

        /** Called with the bytes fetched so far; returns true to stop the download. */
        boolean onProgress(long downloadedBytes);

        /** The content length, 0 when unknown. */
        void setTotalBytes(long totalBytes);
    }

    private UrlDownloader() {
    }

    /**
     * Every failure throws, a response of an unacceptable MIME type included. A stop asked for by
     * the listener returns normally and removes the partial file.
     */
    public static void download(String fromUri, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressListener listener)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            // Connecting and reading each give up after 30 seconds, and a read timeout surfaces as
            // an IOException from the copy loop.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + responseCode + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are cut off and case is folded, so "Text/HTML; charset=utf-8" is
                // checked as "text/html"; the collection must therefore hold lower-case types.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable MIME type " + mimeType + " for " + fromUri);
                }
            }
            // getContentLength is -1 when the length is unknown, and that becomes 0.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            int step = listener.getBufferSize();

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(toFile);
            boolean complete = false;
            try {
                byte[] buffer = new byte[8192];
                long downloaded = 0;
                long nextReport = step;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    downloaded += count;
                    // A report happens at the first read that reaches the threshold. With a step
                    // of 65536 and full 8192-byte reads, that is at 65536, 131072 and so on. A
                    // read that overshoots sets the next threshold from the actual count.
                    if (downloaded >= nextReport) {
                        nextReport = downloaded + step;
                        if (listener.onProgress(downloaded)) {
                            return;
                        }
                    }
                }
                // A final report always follows the end of the stream, so the listener sees the
                // total even between thresholds; a stop asked for here still deletes the file.
                complete = !listener.onProgress(downloaded);
            } finally {
                out.close();
                in.close();
                if (!complete) {
                    toFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
