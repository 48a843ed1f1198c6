/*
 * Fetches a URL synchronously and returns its body as text, turning every failure into null.
 * downloadUrl opens the connection with short timeouts, reads the whole body into memory, and
 * decodes it with the charset that charsetOf takes from the Content-Type header. It blocks the
 * calling thread for as long as the connect and read take.
 */
package com.telmemex.ambeent.micro.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Locale;

public class HttpHelper {

    private static final String TAG = HttpHelper.class.getSimpleName();

    /**
     * A connect that stalls past 3 s, or a read that waits more than 5 s for data, throws
     * SocketTimeoutException, which ends as null.
     */
    private static final int CONNECT_TIMEOUT_MS = 3000;
    private static final int READ_TIMEOUT_MS = 5000;

    /**
     * Blocking GET of url. Returns the body as text (charset of the Content-Type, UTF-8 by
     * default), or null on any failure or a status outside 200..299.
     */
    public static String downloadUrl(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod("GET");

            // Reading the status sends the request, so a status outside 2xx, e.g. 304 or 404,
            // gives null in the same way as an I/O error.
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                Log.d(TAG, "Download of " + url + " failed with status " + status);
                return null;
            }

            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                // A body with no charset in its header, such as "text/html", is decoded as UTF-8.
                return new String(out.toByteArray(), charsetOf(connection.getContentType()));
            }
        } catch (IOException | RuntimeException e) {
            Log.d(TAG, "Download of " + url + " failed", e);
            return null;
        } finally {
            if (connection != null) {
                // Runs on every path, including the early return for a bad status and the
                // exception paths.
                connection.disconnect();
            }
        }
    }

    private static Charset charsetOf(String contentType) {
        if (contentType != null) {
            // For "text/html; charset=\"ISO-8859-1\"", the second part loses its quotes and names
            // the charset. An unknown or illegal name breaks out of the loop to the UTF-8
            // fallback.
            for (String part : contentType.split(";")) {
                String trimmed = part.trim();
                if (trimmed.toLowerCase(Locale.ENGLISH).startsWith("charset=")) {
                    try {
                        return Charset.forName(trimmed.substring("charset=".length()).replace("\"", ""));
                    } catch (RuntimeException e) {
                        break;
                    }
                }
            }
        }
        return Charset.forName("UTF-8");
    }
}
