package kd.fi.er.business.pool.reim.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Push-down (convert) facts of reimbursement bills.
 */
public class ReimBotpUtils {

    /**
     * Whether the bill was made by pushing an upstream bill down: its link table (e.g. T_ER_PUBREIMBILL_TC, the
     * links kept in botp_link) holds a link whose target is the bill.
     */
    public static boolean isPush(Long billId, String linkTable) {
        if (billId == null || billId == 0L) {
            return false;
        }
        return QueryServiceHelper.exists("botp_link", new QFilter[]{new QFilter("tbillid", "=", billId)});
    }
}
