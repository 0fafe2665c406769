package com.ixlerel.dev16586.app809315;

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
 * Downloads a URL to a file over HTTP. The body goes to the file's ".tmp" companion, which
 * becomes the file only when the whole body is read, so a failed or cancelled download leaves no
 * file behind.
 */
public class DownloadHelper {

    interface Callback {
        /**
         * Returns true to cancel the download.
         */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);

        int getBufferSize();
    }

    /**
     * Throws IOException on an HTTP error or a response of one of the unacceptable MIME types;
     * a cancelled download returns normally. Progress is reported each time the buffer is full.
     */
    static void download(String fromUri, File toFile, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, Callback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            // Keeps only the media type, lower-cased: "Audio/MPEG; charset=x" becomes
            // "audio/mpeg". A missing header gives an empty type.
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable MIME type " + mimeType + ": " + fromUri);
            }
            // getContentLength() is -1 when the server sends no length, and that is passed on as
            // is.
            callback.setTotalBytes(connection.getContentLength());
            File tempFile = new File(toFile.getPath() + ".tmp");
            // The buffer size has to be positive; a fill of 0 is taken as the end of the body.
            byte[] buffer = new byte[callback.getBufferSize()];
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tempFile);
            try {
                long progressBytes = 0;
                boolean cancelled = false;
                int count;
                // fill returns a full buffer except at the end, so progress is reported once per
                // buffer and once for the last part.
                while (!cancelled && (count = fill(in, buffer)) > 0) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    cancelled = callback.onProgress(progressBytes);
                }
                // A cancel returns without error and leaves toFile untouched; only the temporary
                // file is removed.
                complete = !cancelled;
            } finally {
                in.close();
                out.close();
                if (!complete) {
                    //noinspection ResultOfMethodCallIgnored
                    tempFile.delete();
                }
            }
            if (complete && !tempFile.renameTo(toFile)) {
                throw new IOException("Unable to rename " + tempFile + " to " + toFile);
            }
        } finally {
            // Runs on every path, including the HTTP and MIME checks that throw.
            connection.disconnect();
        }
    }

    /**
     * Reads until the buffer is full or the stream ends; returns the count read.
     */
    private static int fill(InputStream in, byte[] buffer) throws IOException {
        int count = 0;
        int read;
        while (count < buffer.length && (read = in.read(buffer, count, buffer.length - count)) != -1) {
            count += read;
        }
        return count;
    }
}
