package com.mivorio.dev445584.app1024500;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a SHOUTCAST stream's status page, http://host:port/7.html beside the stream's URL, into a
 * ShoutcastInfo. Its body is "currentlisteners,streamstatus,peaklisteners,maxlisteners,
 * uniquelisteners,bitrate,songtitle". On failure the callback gets onError with the stream's URL
 * and a code, then onResult with ShoutcastInfo.empty(), so the screen still shows the item.
 */
public class ShoutcastMetadataTask extends MetadataTask<String, ShoutcastInfo> {
    /** The page does not parse. */
    public static final int ERROR_PARSE = -1;
    /** The page could not be read: no connection, a timeout. */
    public static final int ERROR_IO = -2;
    /** The server answers the page with an HTTP error: it has no status page. */
    public static final int ERROR_NO_PAGE = -3;

    public interface LoadCallback {
        void onResult(ShoutcastInfo info);

        /** url is the one given to execute(); ERROR_PARSE and ERROR_NO_PAGE are lasting. */
        void onError(String url, int code);
    }

    private final LoadCallback callback;
    private String url;
    private int error;

    public ShoutcastMetadataTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // A SHOUTCAST v1 server answers with the stream itself unless the client is a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = ERROR_NO_PAGE;
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; body.size() < 65536 && (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            String[] fields = Html.fromHtml(body.toString("UTF-8")).toString().trim().split(",", 7);
            if (fields.length < 7) {
                error = ERROR_PARSE;
                return null;
            }
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.setSongTitle(fields[6].trim());
            return info;
        } catch (NumberFormatException e) {
            error = ERROR_PARSE;
        } catch (IOException e) {
            error = ERROR_IO;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            callback.onError(url, error);
            info = ShoutcastInfo.empty();
        }
        callback.onResult(info);
    }
}
