package kd.fi.er.business.servicehelper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import host.SupplierServer;

/**
 * Plain HTTP calls of outside addresses (the web's server, "WEB": api "GET" with the request's "url").
 */
public class HttpServiceHelper {

    /**
     * Downloads an address's content: {"in": the content's stream, "size": its length}; null when the address is
     * blank or gives nothing.
     */
    public static Map<String, Object> doGetInputStream(String url) {
        if (url == null || url.trim().isEmpty()) {
            return null;
        }
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("url", url);
        Object content = SupplierServer.call("WEB", "GET", request);
        if (content == null) {
            return null;
        }
        byte[] bytes = content.toString().getBytes(StandardCharsets.UTF_8);
        Map<String, Object> result = new HashMap<>(4);
        result.put("in", new ByteArrayInputStream(bytes));
        result.put("size", bytes.length);
        return result;
    }
}
