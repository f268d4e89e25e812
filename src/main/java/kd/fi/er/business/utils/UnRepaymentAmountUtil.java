package kd.fi.er.business.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * What the applier still owes and what the bill pays its payees, kept on the bill when it is submitted.
 */
public class UnRepaymentAmountUtil {

    private static final String[] LOAN_BILLS = {"er_dailyloanbill", "er_tripreqbill"};

    /**
     * On submit: the applier's unrepaid loans ("unrepaymentamount") are the balances ("balanceamount") of the
     * applier's audited or paid loan bills (status E or G), and the bill's payee amount ("billpayeramount") is the
     * sum of its payee rows' received amounts ("receiveamount"); each only when the bill has the field.
     */
    public static void setUnrepaymentAmountAndBillPayerAmount(IFormView view, FormOperate operate) {
        if (!"submit".equals(operate.getOperateKey())) {
            return;
        }
        IDataModel model = view.getModel();
        model.beginInit();
        Long applierId = ErCommonUtils.getPk(model.getValue("applier"));
        if (model.getProperty("unrepaymentamount") != null && applierId != null) {
            BigDecimal owed = BigDecimal.ZERO;
            for (String entity : LOAN_BILLS) {
                QFilter filter = new QFilter("applier", "=", applierId).and(new QFilter("billstatus", "in", new String[]{"E", "G"}));
                for (DynamicObject loan : QueryServiceHelper.query(entity, "balanceamount", new QFilter[]{filter})) {
                    BigDecimal balance = loan.getBigDecimal("balanceamount");
                    owed = owed.add(balance == null ? BigDecimal.ZERO : balance);
                }
            }
            model.setValue("unrepaymentamount", owed);
        }
        if (model.getProperty("billpayeramount") != null && model.getProperty("receiveamount") != null) {
            model.setValue("billpayeramount", AmountUtils.getEntryAmount(model, "accountentry", "receiveamount"));
        }
        model.endInit();
    }
}
