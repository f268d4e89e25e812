package kd.fi.er.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reimbursers' credit levels (er_reimbursercredit: user, level name).
 */
public class CreditLevelServiceHelper {

    /** The name of the user's credit level; empty when the user has none. */
    public static String getCreditLevelByUserAndView(String userId, IFormView view) {
        if (userId == null || userId.trim().isEmpty()) {
            return "";
        }
        DynamicObject credit = QueryServiceHelper.queryOne("er_reimbursercredit", "level",
                new QFilter("user", "=", Long.valueOf(userId.trim())).toArray());
        return credit == null || credit.getString("level") == null ? "" : credit.getString("level");
    }
}
