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

    /**
     * A contract bill's expense rows name its contract: while the contract rows ("contractentry") are all of one
     * contract, every expense row without a contract number (rows made from imported invoices) takes its number
     * ("entrycontractno").
     */
    public static void setExpContactInfo(kd.bos.entity.datamodel.IDataModel model, kd.bos.form.IFormView view) {
        if (model.getProperty("contractentry") == null || model.getProperty("entrycontractno") == null
                || model.getEntryRowCount("contractentry") == 0) {
            return;
        }
        java.util.Set<Object> contractIds = new java.util.HashSet<>();
        for (kd.bos.dataentity.entity.DynamicObject contract : model.getEntryEntity("contractentry")) {
            contractIds.add(contract.get("contractsid"));
        }
        if (contractIds.size() != 1) {
            return;
        }
        kd.bos.dataentity.entity.DynamicObject contract = model.getEntryRowEntity("contractentry", 0);
        kd.bos.dataentity.entity.DynamicObjectCollection expenses = model.getEntryEntity("expenseentryentity");
        for (int i = 0; i < expenses.size(); i++) {
            if (org.apache.commons.lang3.StringUtils.isNotBlank(expenses.get(i).getString("entrycontractno"))) {
                continue;
            }
            model.setValue("entrycontractno", contract.getString("contractcode"), i);
        }
        view.updateView("expenseentryentity");
    }

    /**
     * Writes the bill's expense amount off against the open balances of its contract's prepayments (the
     * write-off rows the contract push made), row by row in order, each up to its balance; the local amount follows
     * the row's balances. The bill pays ("payamount") what is left of the expense amount after all write-offs.
     */
    public static void writeOffContract(kd.bos.entity.datamodel.IDataModel model,
                                        kd.fi.er.common.field.writeoffmoney.PublicContractWriteOffFields fields) {
        if (model.getProperty(fields.getEntry()) == null) {
            return;
        }
        java.math.BigDecimal remaining = expenseAmount(model, fields);
        kd.bos.dataentity.entity.DynamicObjectCollection rows = model.getEntryEntity(fields.getEntry());
        for (int i = 0; i < rows.size(); i++) {
            if (!fields.getSrcBillType().equals(rows.get(i).getString(fields.getSrcBillTypeField()))) {
                continue;
            }
            remaining = remaining.subtract(writeOffRow(model, fields, i, remaining));
        }
        refreshPayAmount(model, fields);
    }

    /**
     * A contract row ("contractentry" row contractRow) writes off the given amount (its "contractwriteoff"): the
     * amount is spread over that contract's write-off rows (by contract number) in order, each up to its balance; the bill's pay amount follows.
     */
    public static void refreshContractCurrWriteAmount(kd.bos.entity.datamodel.IDataModel model,
                                                      java.math.BigDecimal amount, int contractRow) {
        kd.fi.er.common.field.writeoffmoney.PublicContractWriteOffFields fields =
                kd.fi.er.common.field.writeoffmoney.PublicContractWriteOffFields.getInstance();
        if (model.getProperty(fields.getEntry()) == null) {
            return;
        }
        String contractNo = model.getEntryRowEntity("contractentry", contractRow).getString("contractcode");
        java.math.BigDecimal remaining = nz(amount);
        kd.bos.dataentity.entity.DynamicObjectCollection rows = model.getEntryEntity(fields.getEntry());
        for (int i = 0; i < rows.size(); i++) {
            kd.bos.dataentity.entity.DynamicObject row = rows.get(i);
            if (fields.getSrcBillType().equals(row.getString(fields.getSrcBillTypeField()))
                    && org.apache.commons.lang3.StringUtils.equals(contractNo, row.getString(fields.getContractNoField()))) {
                remaining = remaining.subtract(writeOffRow(model, fields, i, remaining));
            }
        }
        refreshPayAmount(model, fields);
    }

    /**
     * The contract write-off on the page: a contract row's own write-off amount ("contractwriteoff") is shown only
     * when the bill writes off by contract row (write-off type "1"), and the contract and write-off rows are shown
     * again with their new amounts.
     */
    public static void updateContractWriteoffView(kd.bos.entity.datamodel.IDataModel model, kd.bos.form.IFormView view) {
        if (model.getProperty("contractwriteoff") != null) {
            view.setVisible("1".equals(model.getValue("writeofftype")), "contractwriteoff");
        }
        view.updateView("contractentry");
        view.updateView(kd.fi.er.common.field.writeoffmoney.PublicContractWriteOffFields.getInstance().getEntry());
        if (model.getProperty("payamount") != null) {
            view.updateView("payamount");
        }
    }

    /** Writes off up to the amount on write-off row i (at most its balance, never below zero); the amount written off. */
    private static java.math.BigDecimal writeOffRow(kd.bos.entity.datamodel.IDataModel model,
                                                    kd.fi.er.common.field.writeoffmoney.PublicContractWriteOffFields fields,
                                                    int row, java.math.BigDecimal amount) {
        kd.bos.dataentity.entity.DynamicObject entry = model.getEntryRowEntity(fields.getEntry(), row);
        java.math.BigDecimal balance = nz(entry.getBigDecimal(fields.getBalanceField()));
        java.math.BigDecimal currBalance = nz(entry.getBigDecimal(fields.getCurrBalanceField()));
        java.math.BigDecimal writeOff = amount.max(java.math.BigDecimal.ZERO).min(balance);
        java.math.BigDecimal currWriteOff = writeOff.compareTo(balance) == 0 ? currBalance
                : writeOff.multiply(currBalance).divide(balance, 2, java.math.RoundingMode.HALF_UP);
        model.setValue(fields.getWriteOffField(), writeOff, row);
        model.setValue(fields.getCurrWriteOffField(), currWriteOff, row);
        return writeOff;
    }

    /** The bill's expense amount: the sum of its expense rows' amounts. */
    private static java.math.BigDecimal expenseAmount(kd.bos.entity.datamodel.IDataModel model,
                                                      kd.fi.er.common.field.writeoffmoney.PublicContractWriteOffFields fields) {
        java.math.BigDecimal amount = java.math.BigDecimal.ZERO;
        for (kd.bos.dataentity.entity.DynamicObject expense : model.getEntryEntity(fields.getExpenseEntry())) {
            amount = amount.add(nz(expense.getBigDecimal(fields.getExpenseAmountField())));
        }
        return amount;
    }

    /** The bill pays ("payamount", where it has one) its expense amount less all its write-offs, never below zero. */
    private static void refreshPayAmount(kd.bos.entity.datamodel.IDataModel model,
                                         kd.fi.er.common.field.writeoffmoney.PublicContractWriteOffFields fields) {
        if (model.getProperty("payamount") == null) {
            return;
        }
        java.math.BigDecimal writtenOff = java.math.BigDecimal.ZERO;
        for (kd.bos.dataentity.entity.DynamicObject row : model.getEntryEntity(fields.getEntry())) {
            writtenOff = writtenOff.add(nz(row.getBigDecimal(fields.getWriteOffField())));
        }
        model.setValue("payamount", expenseAmount(model, fields).subtract(writtenOff).max(java.math.BigDecimal.ZERO));
    }

    private static java.math.BigDecimal nz(java.math.BigDecimal value) {
        return value == null ? java.math.BigDecimal.ZERO : value;
    }
}
