package kd.fi.er.business.reimamountctl.mode;

import java.math.BigDecimal;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;

/**
 * How an expense quota is controlled. A quota (er_reimburseamount) grants a person or a department an
 * amount of an expense item per control period; the bills of the controlled kinds use it up
 * (er_reimburseamount_used, one row per bill and expense). The balance is the quota less what the bills
 * used in the control period holding the expense's month.
 */
public abstract class QuotaCtrlMode {

    public static final String QUOTA = "er_reimburseamount";
    public static final String QUOTA_USED = "er_reimburseamount_used";

    /** The kinds of bills that use up the quota in this mode. */
    protected abstract List<String> getCtrlBillTypes(QuotaAmountBO bo);

    /** The quota left for the control period of the expense's month; null when no quota is granted. */
    public BigDecimal getBalanceAmount(QuotaAmountBO bo) {
        QFilter quotaFilter = new QFilter("company", "=", bo.getCompanyId())
                .and("ctrlmode", "=", bo.getCtrlMode())
                .and("userordeptid", "=", bo.getUserOrDeptId())
                .and("expenseitem", "=", bo.getExpenseItemId())
                .and("currency", "=", bo.getCurrencyId());
        DynamicObjectCollection quotas = QueryServiceHelper.query(QUOTA, "amount", quotaFilter.toArray());
        if (quotas.isEmpty()) {
            return null;
        }
        BigDecimal balance = BigDecimal.ZERO;
        for (DynamicObject quota : quotas) {
            balance = balance.add(quota.getBigDecimal("amount"));
        }
        YearMonth[] period = getCtrlPeriod(bo);
        QFilter usedFilter = new QFilter("company", "=", bo.getCompanyId())
                .and("ctrlmode", "=", bo.getCtrlMode())
                .and("userordeptid", "=", bo.getUserOrDeptId())
                .and("expenseitem", "=", bo.getExpenseItemId())
                .and("currency", "=", bo.getCurrencyId())
                .and("billtype", "in", getCtrlBillTypes(bo))
                .and("happendate", ">=", toDate(period[0]))
                .and("happendate", "<", toDate(period[1]));
        if (bo.getNotInIds() != null && !bo.getNotInIds().isEmpty()) {
            usedFilter.and("billid", "not in", bo.getNotInIds());
        }
        for (DynamicObject used : QueryServiceHelper.query(QUOTA_USED, "amount", usedFilter.toArray())) {
            balance = balance.subtract(used.getBigDecimal("amount"));
        }
        return balance;
    }

    /**
     * The control period holding the expense's month, [first month, month after the last): periods of
     * count units of one month ("1"), a quarter ("2") or a year ("3"), counted from January of year 0.
     */
    protected static YearMonth[] getCtrlPeriod(QuotaAmountBO bo) {
        int unit = "3".equals(bo.getCtrlMethod()) ? 12 : ("2".equals(bo.getCtrlMethod()) ? 3 : 1);
        int months = unit * Math.max(1, bo.getCtrlCount());
        YearMonth month = bo.getHappenDate();
        long index = month.getYear() * 12L + month.getMonthValue() - 1;
        long start = index - Math.floorMod(index, months);
        YearMonth first = YearMonth.of((int) (start / 12), (int) (start % 12) + 1);
        return new YearMonth[]{first, first.plusMonths(months)};
    }

    private static Date toDate(YearMonth month) {
        return Date.from(month.atDay(1).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
