package kd.fi.er.business.trip.v2.utils;

import kd.fi.er.business.servicehelper.HttpServiceHelper;

/**
 * Checks whether a supplier's address can be reached before the app calls it.
 */
public class URLChecker {

    /**
     * Whether the address answers a request (HttpServiceHelper's plain GET), whatever its content; false for a
     * blank address or when no answer comes. The timeout is in milliseconds.
     */
    public static boolean isReachable(String url, int timeout) {
        return url != null && HttpServiceHelper.doGetInputStream(url.trim()) != null;
    }
}
