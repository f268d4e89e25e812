// Stand-in for the host platform: a lock shared by all servers, here by the one process running the job.
package kd.bos.dlock;

import java.util.HashSet;
import java.util.Set;

public class DLock implements AutoCloseable {
    private static final Set<String> HELD = new HashSet<>();
    private final String key;
    private boolean locked;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    /** Takes the lock unless someone holds it (nobody waits in a single process). */
    public boolean tryLock(long waitMillis) {
        synchronized (HELD) {
            locked = HELD.add(key);
            return locked;
        }
    }

    @Override
    public void close() {
        synchronized (HELD) {
            if (locked) {
                HELD.remove(key);
                locked = false;
            }
        }
    }
}
