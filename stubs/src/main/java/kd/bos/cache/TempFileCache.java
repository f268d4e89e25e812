// Stand-in for the host platform: the temporary file cache; files are kept in memory for the run, by their url.
package kd.bos.cache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class TempFileCache {
    private static final Map<String, byte[]> FILES = new HashMap<>();

    /** Keeps the file for the given time (ms) and returns its url ("tempfile/<name>"). */
    public String saveAsFullUrl(String name, InputStream in, int timeout) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        String url = "tempfile/" + name;
        FILES.put(url, out.toByteArray());
        return url;
    }

    /** The bytes of a kept file; null when none is kept under the url. */
    public static byte[] get(String url) {
        return FILES.get(url);
    }
}
