// Stand-in for the host platform: database transactions over the run's store.
package kd.bos.db.tx;

public class TX {
    /** Joins the running transaction, or starts one. */
    public static TXHandle required() {
        return new TXHandle();
    }

    /** Starts a transaction of its own. */
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
