// Stand-in for the host platform: the server's clock; a run may fix it ("now").
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {
    private static Date fixed;

    public static Date getCurrentSystemTime() {
        return fixed == null ? new Date() : new Date(fixed.getTime());
    }

    /** Fixes the clock at a time (null: the real time). */
    public static void setNow(Date now) {
        fixed = now;
    }
}
