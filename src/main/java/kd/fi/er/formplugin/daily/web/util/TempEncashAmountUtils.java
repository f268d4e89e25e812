package kd.fi.er.formplugin.daily.web.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.utils.AmountUtils;

/**
 * Totals of a loan bill kept in step with its rows: the approved (encashable) amount from the expense rows,
 * and the amount the payee receives on the account rows.
 */
public class TempEncashAmountUtils {

    private static final String EXPENSE_ENTRY = "expenseentryentity";
    private static final String ACCOUNT_ENTRY = "accountentry";

    private static void setIfPresent(IDataModel model, String key, Object value) {
        if (model.getProperty(key) != null) {
            model.setValue(key, value);
        }
    }

    /**
     * The loan's header totals from its expense rows: the loan amount (sum of "currexpenseamount") and the
     * approved amount (sum of "expeapprovecurramount"), which is also what may be encashed and, before any
     * repayment, the balance. Returns the approved amount.
     */
    public static BigDecimal loan_getEncashedAmount(IDataModel model) {
        if (model.getProperty(EXPENSE_ENTRY) == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal loanAmount = AmountUtils.getEntryAmount(model, EXPENSE_ENTRY, "currexpenseamount");
        BigDecimal approveAmount = AmountUtils.getEntryAmount(model, EXPENSE_ENTRY, "expeapprovecurramount");
        setIfPresent(model, "loanamount", loanAmount);
        setIfPresent(model, "approveamount", approveAmount);
        setIfPresent(model, "encashamount", approveAmount);
        setIfPresent(model, "balanceamount", approveAmount);
        return approveAmount;
    }

    /**
     * With a single account row the payee receives the whole approved amount of the expense rows: that row's
     * "receiveamount" is set to it. With several rows the split is the person's and is left alone.
     */
    public static void loan_refreshReceiveAmount(IDataModel model) {
        if (model.getProperty(ACCOUNT_ENTRY) == null || model.getProperty(EXPENSE_ENTRY) == null
                || model.getEntryRowCount(ACCOUNT_ENTRY) != 1) {
            return;
        }
        BigDecimal approveAmount = AmountUtils.getEntryAmount(model, EXPENSE_ENTRY, "expeapprovecurramount");
        DynamicObject row = model.getEntryRowEntity(ACCOUNT_ENTRY, 0);
        if (row != null && row.containsProperty("receiveamount")) {
            model.setValue("receiveamount", approveAmount, 0);
        }
    }
}
