package kd.fi.er.business.utils;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Rules of offsetting invoice tax against a bill's amounts.
 */
public class InvoiceOffsetUtils {

    /**
     * Whether the tax on a bill's invoices may be deducted: the cost company is a general taxpayer (its expense
     * app parameter "taxpayertype" is "1"); never when either company is unknown.
     */
    public static boolean deductibleOfTaxPayer(Long companyId, Long costCompanyId) {
        if (companyId == null || costCompanyId == null) {
            return false;
        }
        Object type = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam("er", costCompanyId), "taxpayertype");
        return type != null && "1".equals(type.toString());
    }

    /**
     * When an expense row's transferred-out tax ("iteminoutamount") is edited, the row deducts the rest of its tax:
     * "deductibletax" = "taxamount" - "iteminoutamount", never below 0.
     */
    public static void refreshInvoiceOffsetAndOutAmount(kd.bos.form.IFormView view, int rowIndex, int parentIndex) {
        kd.bos.entity.datamodel.IDataModel model = view.getModel();
        if (model.getProperty("deductibletax") == null) {
            return;
        }
        java.math.BigDecimal tax = (java.math.BigDecimal) model.getValue("taxamount", rowIndex, parentIndex);
        java.math.BigDecimal out = (java.math.BigDecimal) model.getValue("iteminoutamount", rowIndex, parentIndex);
        java.math.BigDecimal deductible = (tax == null ? java.math.BigDecimal.ZERO : tax)
                .subtract(out == null ? java.math.BigDecimal.ZERO : out).max(java.math.BigDecimal.ZERO);
        model.beginInit();
        model.setValue("deductibletax", deductible, rowIndex, parentIndex);
        model.endInit();
    }

    /**
     * Sets an expense row's invoice offset field (the one the bill kind's field key type names) to the value, where
     * the form has that field.
     */
    public static void setModelValue(kd.bos.entity.datamodel.IDataModel model,
                                     kd.fi.er.common.model.invoice.bill.BillExpenseInfoFildKeyType keyType, int rowIndex, Object value) {
        if (model.getProperty(keyType.getOffsetKey()) == null) {
            return;
        }
        Object converted = value instanceof Number && !(value instanceof java.math.BigDecimal)
                ? new java.math.BigDecimal(value.toString()) : value;
        model.setValue(keyType.getOffsetKey(), converted, rowIndex);
    }
}
