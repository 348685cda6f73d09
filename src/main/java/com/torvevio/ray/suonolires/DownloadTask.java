/*
 * Fetches one uri over HttpURLConnection and streams the body into a temporary sibling file,
 * reporting progress to a listener in chunks; the listener can stop the copy. Only a fully copied
 * file is renamed onto the target, so the target path never holds a partial download. The content
 * type is checked before any byte is written. Nested finally blocks close the output, the input
 * and the connection, in that order, whatever fails.
 */
package com.torvevio.ray.suonolires;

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
 * Downloads one uri into a file on the calling thread.
 */
final class DownloadTask {

    /**
     * The download is written to the target path plus this suffix and renamed once complete.
     */
    static final String TEMP_SUFFIX = ".tmp";

    interface ProgressListener {
        /**
         * Number of bytes between two onProgress calls.
         */
        int chunkSize();

        /**
         * Called after each chunk with the bytes downloaded so far; returning true stops the
         * download.
         */
        boolean onProgress(long progressBytes);

        /**
         * Called once before the copying starts with the response's content length (-1 when
         * unknown).
         */
        void setTotalBytes(long totalBytes);
    }

    private DownloadTask() {
    }

    /**
     * Downloads fromUri into file. A response whose content type is in unacceptableMimeTypes is
     * refused with an IOException. When the listener stops the download, the partial file is
     * deleted and file is left untouched.
     */
    static void start(String fromUri, File file, String acceptHeader,
                      Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        // openConnection does not connect yet, so the Accept header set below still goes out with
        // the request.
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // Throws for HTTP error responses.
            InputStream in = connection.getInputStream();
            try {
                String contentType = connection.getContentType();
                if (contentType != null && unacceptableMimeTypes != null) {
                    // Parameters such as "; charset=UTF-8" are not part of the MIME type.
                    String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                    if (unacceptableMimeTypes.contains(mimeType)) {
                        // Thrown before the temp file is created, so a refused response leaves
                        // nothing on disk.
                        throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                    }
                }
                // getContentLength gives -1 both when the length header is missing and when the
                // length does not fit in an int.
                listener.setTotalBytes(connection.getContentLength());

                File tempFile = new File(file.getPath() + TEMP_SUFFIX);
                boolean complete = false;
                OutputStream out = new FileOutputStream(tempFile);
                try {
                    byte[] buffer = new byte[8192];
                    long progressBytes = 0;
                    long reportedBytes = 0;
                    boolean stopped = false;
                    int count;
                    // stopped is tested before the next read, so a stop request ends the copy
                    // without reading further.
                    while (!stopped && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        progressBytes += count;
                        // chunkSize is asked on every pass. With a chunkSize of 20000 and full
                        // 8192-byte reads, reports come at 24576 and 49152 bytes, each once at
                        // least 20000 new bytes have arrived.
                        if (progressBytes - reportedBytes >= listener.chunkSize()) {
                            reportedBytes = progressBytes;
                            stopped = listener.onProgress(progressBytes);
                        }
                    }
                    // The last, shorter chunk is reported too.
                    if (!stopped && progressBytes > reportedBytes) {
                        stopped = listener.onProgress(progressBytes);
                    }
                    // complete stays false when a read or write throws, so the finally below
                    // deletes the temp file on a failure as well as on a stop.
                    complete = !stopped;
                } finally {
                    out.close();
                    if (!complete) {
                        tempFile.delete();
                    }
                }
                // On a failed rename the temp file is removed before the IOException, so no .tmp
                // file is left behind.
                if (complete && !tempFile.renameTo(file)) {
                    tempFile.delete();
                    throw new IOException("Unable to rename " + tempFile + " to " + file);
                }
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
