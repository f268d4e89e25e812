package kd.fi.er.formplugin.daily.botp;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 申请单下推报销单: before the source rows are read, loads the loan bills raised from the selected apply bills
 * (loan expense rows whose sourcebillid is one of them) into loanBills, with the fields of
 * getLoanBillSelectFileds, for the push's later checks.
 */
public class DailyApplyToReimBotpPlugin extends AbstractConvertPlugIn {

    /** The loan bills raised from the selected apply bills; empty when nothing is selected. */
    protected DynamicObject[] loanBills;

    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        super.beforeBuildRowCondition(e);
        List<Object> applyBillIds = e.getSelectedRows().stream().map(row -> row.getPrimaryKeyValue())
                .collect(Collectors.toList());
        if (applyBillIds.isEmpty()) {
            loanBills = new DynamicObject[0];
            return;
        }
        loanBills = BusinessDataServiceHelper.load("er_dailyloanbill", getLoanBillSelectFileds(),
                new QFilter[]{new QFilter("expenseentryentity.sourcebillid", "in", applyBillIds)});
    }

    /** The fields loaded for each loan bill, comma-separated. */
    protected String getLoanBillSelectFileds() {
        return "id,billno,billstatus";
    }
}
