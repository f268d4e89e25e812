package kd.fi.er.business.reimamountctl.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.DateEdit;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * Helpers of expense quota control on bills.
 */
public class QuotaCtrlUtil {

    /** An expense cannot happen after its bill's date: the date pickers stop at the bill's "bizdate". */
    public static void setHappenDateSelectedRange(IDataModel billModel, DateEdit[] dateEdits) {
        Object bizdate = billModel.getDataEntityType().getProperty("bizdate") == null ? null : billModel.getValue("bizdate");
        if (!(bizdate instanceof Date)) {
            return;
        }
        for (DateEdit dateEdit : dateEdits) {
            if (dateEdit != null) {
                dateEdit.setMaxDate((Date) bizdate);
            }
        }
    }

    /**
     * The currency the quota is kept in, by the company's setting: "1" the bill's currency, otherwise the
     * expense's own currency; either falls back to the other when it is not filled in (0).
     */
    public static void genQuotaCurrency(QuotaAmountBO bo, String ctrlCurrency, Long expenseCurrencyId, Long billCurrencyId) {
        Long first = "1".equals(ctrlCurrency) ? billCurrencyId : expenseCurrencyId;
        Long second = "1".equals(ctrlCurrency) ? expenseCurrencyId : billCurrencyId;
        bo.setCurrencyId(first != null && first != 0L ? first : second);
    }

    /**
     * The department whose quota an expense uses: the applier's department ("org") when the expense item
     * says so ("quotactldept" = "2"), else the expense's cost department, else the bill's.
     */
    public static Long getQuotaCtrlDeptId(DynamicObject expenseItem, DynamicObject costDept, IDataModel billModel) {
        if (expenseItem != null && "2".equals(expenseItem.getString("quotactldept"))) {
            return headPk(billModel, "org");
        }
        if (costDept != null) {
            return ErCommonUtils.getPk(costDept.getPkValue());
        }
        return headPk(billModel, "costdept");
    }

    private static Long headPk(IDataModel billModel, String field) {
        if (billModel.getDataEntityType().getProperty(field) == null) {
            return null;
        }
        Object value = billModel.getValue(field);
        return value instanceof DynamicObject ? ErCommonUtils.getPk(((DynamicObject) value).getPkValue()) : null;
    }
}
