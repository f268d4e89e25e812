package kd.fi.er.business.pub;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Shared rules of the public (corporate) expense bills.
 */
public class PublicBillUtil {

    /** A bill's header payee type (billpayertype) as the payee type of its payee rows (payertype). */
    public static final Map<String, String> PAYERTYPE;

    static {
        Map<String, String> types = new HashMap<>();
        types.put("bd_supplier", "bd_supplier");
        types.put("bd_customer", "bd_customer");
        types.put("bos_user", "er_payeer");
        types.put("bos_org", "bos_org");
        types.put("cas_othercontactunit", "cas_othercontactunit");
        PAYERTYPE = Collections.unmodifiableMap(types);
    }

    /**
     * Rebuilds a bill's payee rows ("accountentry") for its payee: the rows are removed and one new row is added,
     * which the bill's add-row handling fills with the payee's default account.
     */
    public static void refreshAccountEntry(kd.bos.entity.datamodel.IDataModel model) {
        if (model.getDataEntityType().getProperty("accountentry") == null) {
            return;
        }
        model.deleteEntryData("accountentry");
        model.createNewEntryRow("accountentry");
    }

    /**
     * Whether a contract bill's expense rows must go when its payee changes: they were taken up from a contract
     * bill ("wbsrcbilltype" er_contractbill), whose counterparty the old payee was.
     */
    public static boolean deleteExpEntryBypayerChanged(kd.bos.entity.datamodel.IDataModel model, kd.bos.form.IFormView view) {
        if (model.getDataEntityType().getProperty("expenseentryentity") == null) {
            return false;
        }
        for (kd.bos.dataentity.entity.DynamicObject row : model.getEntryEntity("expenseentryentity")) {
            if (row.containsProperty("wbsrcbilltype") && "er_contractbill".equals(row.getString("wbsrcbilltype"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Before rows of earlier bills are drawn into a project reimbursement: every expense row must name its project
     * ("entryprojectno"), as the loans are chosen by it. Tells the person and answers false when one does not.
     */
    public static boolean checkProjectNo(kd.bos.form.IFormView view) {
        kd.bos.entity.datamodel.IDataModel model = view.getModel();
        kd.bos.dataentity.entity.DynamicObjectCollection rows = model.getEntryEntity("expenseentryentity");
        for (kd.bos.dataentity.entity.DynamicObject row : rows) {
            if (org.apache.commons.lang3.StringUtils.isBlank(row.getString("entryprojectno"))) {
                view.showTipNotification(kd.bos.dataentity.resource.ResManager.loadKDString(
                        "请先填写费用明细的项目编号。", "PublicBillUtil_0", "fi-er-business"));
                return false;
            }
        }
        return true;
    }

    /**
     * Recounts a bill's write-off totals after write-off rows changed: "loanamount" the sum of the rows' written-off
     * amounts ("writeoffmoney.accloanamount"), where the bill has both fields.
     */
    public static void refreshWriteOffInfo(kd.bos.entity.datamodel.IDataModel model) {
        if (model.getProperty("loanamount") == null || model.getProperty("accloanamount") == null) {
            return;
        }
        java.math.BigDecimal total = java.math.BigDecimal.ZERO;
        for (kd.bos.dataentity.entity.DynamicObject row : model.getEntryEntity("writeoffmoney")) {
            total = total.add(row.getBigDecimal("accloanamount"));
        }
        model.setValue("loanamount", total);
    }

    /**
     * The invoice rows ("invoiceentry") show when the bill's cost company (else its company) lists invoices on
     * its bills (the expense parameter "isshowinvoiceentry").
     */
    public static void showInvoiceEntry(kd.bos.form.IFormView view) {
        kd.bos.entity.datamodel.IDataModel model = view.getModel();
        Object company = model.getProperty("costcompany") == null ? null : model.getValue("costcompany");
        if (company == null) {
            company = model.getValue("company");
        }
        Long companyId = kd.fi.er.business.utils.ErCommonUtils.getPk(company);
        view.setVisible(companyId != null && kd.fi.er.business.utils.SystemParamterUtil.getIsShowInvoiceEntry(companyId), "invoiceentry");
    }
}
