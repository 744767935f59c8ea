/*
 * Copies an HTTP response body to a file. It checks the Content-Type first and only then creates
 * the file, so refused content never makes a file. It reports progress to an optional callback in
 * steps of the callback's chunk size, and lets the callback stop the copy. A stopped or failed
 * copy deletes the partial file, and the connection is always disconnected.
 */
package com.mivorio.dev353832.app746232;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file with an HTTP GET. Content of an unacceptable MIME type is refused.
 * The callback hears the total size, then the progress every chunk, and can cancel the transfer;
 * a failed or cancelled transfer leaves no file behind.
 */
public class Downloader {

    public interface DownloadCallback {
        int getChunkSize();

        // returns true to cancel the download
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    public static void download(String fromUri, File outFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, DownloadCallback callback)
            throws IOException {
        // A non-HTTP URL fails this cast with a ClassCastException rather than an IOException.
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
            // An HTTP error status makes this throw an IOException before anything is written.
            InputStream in = connection.getInputStream();
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are dropped before matching, e.g. "text/html; charset=UTF-8" is
                // compared as "text/html", without regard to case.
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable))
                        throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                }
            }
            int length = connection.getContentLength();
            // getContentLength is -1 when the server sends no length, and then setTotalBytes is
            // not called at all.
            if (length >= 0 && callback != null) callback.setTotalBytes(length);
            // With no callback, chunkSize is 0 and progress is never reported.
            long chunkSize = callback != null ? callback.getChunkSize() : 0;
            OutputStream out = new FileOutputStream(outFile);
            boolean complete = false;
            try {
                byte[] buffer = new byte[8192];
                long total = 0;
                // Progress fires when the running total first reaches each step. With chunkSize
                // 65536 and full 8192-byte reads, it fires at 65536, then at 131072, and so on.
                // With chunkSize 0 it fires after every read.
                long nextProgress = chunkSize;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    if (callback != null && total >= nextProgress) {
                        nextProgress = total + chunkSize;
                        // Returning here skips complete = true, so the finally below deletes the
                        // partial file.
                        if (callback.onProgress(total)) return;
                    }
                }
                complete = true;
            } finally {
                out.close();
                // Runs on any exception from read or write as well as on cancel, so only a full
                // copy keeps the file.
                if (!complete) outFile.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
