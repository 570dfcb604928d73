package com.mivorio.dev445584.app1024500;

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
 * Fetches a URL over HTTP into a file on the calling thread.
 */
public final class FileFetcher {

    public interface FetchListener {
        /** How many bytes to read between two onProgress calls. */
        int getUpdateThreshold();

        /** The length the server gives, or -1 when it gives none; told before the first byte is read. */
        void setTotalBytes(long bytes);

        /** Told the bytes read so far, every threshold and at the end; true cancels the fetch. */
        boolean onProgress(long progressBytes);
    }

    private FileFetcher() {
    }

    /**
     * Sends acceptHeader as Accept. A status other than 200 and a content type in
     * unacceptableMimeTypes are refused with an IOException whose message tells why, before the
     * file is touched. A cancelled fetch returns normally and leaves the part read in the file.
     */
    public static void fetch(String url, File to, String acceptHeader, Collection<String> unacceptableMimeTypes, FetchListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + url);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + url);
                }
            }
            listener.setTotalBytes(connection.getContentLengthLong());
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                byte[] buffer = new byte[16384];
                long progress = 0;
                long reported = 0;
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    progress += count;
                    if (progress - reported >= listener.getUpdateThreshold()) {
                        reported = progress;
                        if (listener.onProgress(progress)) {
                            return;
                        }
                    }
                }
                listener.onProgress(progress);
            }
        } finally {
            connection.disconnect();
        }
    }
}
