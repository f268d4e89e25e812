package kd.fi.er.business.trip.v2.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import host.SupplierServer;

/**
 * Checks whether a supplier's address can be reached before the app calls it.
 */
public class URLChecker {

    /**
     * Whether the address answers a request (the web's server, "WEB": api "GET" with the request's "url"),
     * whatever its content; false for a blank address or when no answer comes. The timeout is in milliseconds.
     */
    public static boolean isReachable(String url, int timeout) {
        if (url == null || url.trim().isEmpty()) {
            return false;
        }
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("url", url.trim());
        return SupplierServer.call("WEB", "GET", request) != null;
    }
}
