// Stand-in for the host platform: an open transaction; marked for rollback, its writes to the store are undone
// when it closes.
package kd.bos.db.tx;

import host.Store;

public class TXHandle implements AutoCloseable {
    private final Object[] snapshot = Store.current().snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            Store.current().restore(snapshot);
        }
    }
}
