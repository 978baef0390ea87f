/*
 * Downloads a URL's body into memory, retrying a fixed number of times with no pause between
 * attempts and logging each failure. Callers get null instead of an exception, so they must check
 * the result.
 */
package me.veldanor.skin_changer.common;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class NetworkUtils {
    private static final Logger LOGGER = LogManager.getLogger("NetworkUtils");

    private NetworkUtils() {
    }

    /**
     * @param headers  request headers to send, or null for none
     * @param attempts how many times to try
     * @return the body, or null when every attempt failed
     */
    public static byte[] downloadFile(String url, Map<String, String> headers, int attempts) {
        // With attempts of zero or less the loop never runs and the result is null.
        for (int attempt = 1; attempt <= attempts; attempt++) {
            try {
                // A malformed URL throws MalformedURLException, which is an IOException, so it is
                // logged and retried like a network error.
                URLConnection connection = new URL(url).openConnection();
                // Both timeouts are in milliseconds and apply to each attempt: five seconds to
                // connect and ten to read.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);
                if (headers != null)
                    headers.forEach(connection::setRequestProperty);
                // Integer division keeps only the status class, so codes 200 to 299 pass, while
                // 404 gives 4 and fails into the next attempt. Non-HTTP connections skip this
                // check.
                if (connection instanceof HttpURLConnection http && http.getResponseCode() / 100 != 2)
                    throw new IOException("HTTP " + http.getResponseCode());
                try (InputStream in = connection.getInputStream()) {
                    return in.readAllBytes();
                }
            } catch (IOException e) {
                LOGGER.warn("Download of {} failed (attempt {}/{}): {}", url, attempt, attempts, e.toString());
            }
        }
        return null;
    }
}
