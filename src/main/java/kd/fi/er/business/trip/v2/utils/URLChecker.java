package kd.fi.er.business.trip.v2.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks whether a supplier's address can be reached before the app calls it.
 */
public class URLChecker {

    /**
     * Whether the address answers an HTTP request within the timeout (milliseconds), whatever its status; false
     * for a blank or malformed address or when no answer comes.
     */
    public static boolean isReachable(String url, int timeout) {
        if (url == null || url.trim().isEmpty()) {
            return false;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url.trim()).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("HEAD");
            connection.getResponseCode();
            return true;
        } catch (IOException | ClassCastException e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
