// Stand-in for the host platform: the file service; files are those kept in the run's temporary file cache.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class FileService {

    /** The content of the file at the path; an empty stream when nothing is kept there. */
    public InputStream getInputStream(String path) {
        byte[] bytes = kd.bos.cache.TempFileCache.get(path);
        return new ByteArrayInputStream(bytes == null ? new byte[0] : bytes);
    }
}
