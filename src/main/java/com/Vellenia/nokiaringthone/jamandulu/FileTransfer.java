/*
 * Downloads one URL into a local file with HttpURLConnection. The response code and MIME type are
 * checked first, then the body is copied in 8 KB reads while a listener is told the total and the
 * running byte count and may stop the copy. An inner finally deletes the target unless the copy
 * finished, and the outer finally always disconnects.
 */
package com.Vellenia.nokiaringthone.jamandulu;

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
 * Downloads a URL into a file over HTTP, reporting its progress by chunks. A transfer that fails
 * or is told to stop leaves no file behind.
 */
public class FileTransfer {
    public interface TransferListener {
        /** Bytes between two progress reports; asked once the total is known. */
        int getChunkSize();

        /** Returns true to stop the transfer. */
        boolean reportProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    /**
     * Copies <code>uri</code> into <code>to</code>, sending <code>acceptHeader</code> as the Accept
     * header. Throws IOException for an HTTP error or a MIME type found in
     * <code>unacceptableMimeTypes</code>; returns normally when the listener stops it.
     */
    public static void transfer(String uri, File to, String acceptHeader, Collection<String> unacceptableMimeTypes,
                                TransferListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            connection.setInstanceFollowRedirects(true);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Redirects are followed first, so the code checked is that of the final response; any
            // code of 400 or above is an error.
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // For example, "Audio/MPEG; charset=x" becomes "audio/mpeg", so the collection
                // must hold lower-case types without parameters.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
                }
            }
            // getContentLength returns -1 when the server sends no length, and that value is
            // passed on unchanged.
            listener.setTotalBytes(connection.getContentLength());
            long chunkSize = listener.getChunkSize();
            boolean complete = false;
            try {
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(to);
                try {
                    byte[] buffer = new byte[8192];
                    long bytes = 0;
                    // Reports happen each time the count crosses a multiple of the chunk size.
                    // With a chunk size of 65536, the first report comes at the first read that
                    // reaches 65536 bytes, the next at 131072. A chunk size of 0 or less gives a
                    // report after every read.
                    long nextReport = chunkSize;
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        bytes += n;
                        if (bytes >= nextReport) {
                            nextReport += chunkSize;
                            if (listener.reportProgress(bytes)) {
                                // Stopping returns with complete still false, so the finally below
                                // deletes the partial file and no exception reaches the caller.
                                return;
                            }
                        }
                    }
                    // One last report with the full count; a listener that answers true here still
                    // causes the finished file to be deleted.
                    complete = !listener.reportProgress(bytes);
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                // Runs on stop and on any exception, including one from getInputStream before the
                // file was created.
                if (!complete) {
                    to.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
