/*
 * Pushes apply bills to daily (personal) reimbursement bills, reusing DailyApplyToReimBotpPlugin
 * and adding one block. If any downstream loan bill in the inherited loanBills array is flagged
 * isadvance, the push is blocked with a message. getLoanBillSelectFileds adds isadvance to the
 * fields loaded for those loan bills, which the check reads.
 */
package kd.fi.er.formplugin.daily.botp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.orm.query.QFilter;

/**
 * 申请单下推日常报销单
 */
public class DialyApplyToDailyReimBotpPlugin extends DailyApplyToReimBotpPlugin {
    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        super.beforeBuildRowCondition(e);
        boolean waitingLoadBillFlag = false;
        String errorMsg = null;
        if (loanBills != null && loanBills.length > 0) {
            for (DynamicObject loanBill : loanBills) {
                // The first loan bill with isadvance set decides the outcome; the loop stops there
                // and uses the message about corporate advance loans.
                if (loanBill.getBoolean("isadvance")) {
                    waitingLoadBillFlag = true;
                    errorMsg = ResManager.loadKDString("单据下游存在对公预付借款，不能进行个人报销。",
                            "DialyApplyToDailyReimBotpPlugin_0",
                            "fi-er-formplugin");
                    break;
                }
            }
        }
        if (waitingLoadBillFlag) {
            setBlockPushCondition(e, errorMsg);
            return;
        }
    }

    private void setBlockPushCondition(BeforeBuildRowConditionEventArgs e, String errorMsg) {
        // The message becomes the custom filter description, and billstatus '-1' is added both as
        // an expression and as a QFilter to restrict the rows offered for the push.
        e.setCustFilterDesc(errorMsg);
        e.setCustFilterExpression(" billstatus = '-1' ");
        QFilter qFilter = new QFilter("billstatus", "=", "-1");
        e.getCustQFilters().add(qFilter);
    }

    @Override
    protected String getLoanBillSelectFileds() {
        // The parent's comma-separated field list is extended so that isadvance is available on
        // each loan bill.
        return super.getLoanBillSelectFileds() + "," + "isadvance";
    }
}
