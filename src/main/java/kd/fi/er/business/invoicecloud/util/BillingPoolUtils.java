package kd.fi.er.business.invoicecloud.util;

import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * Rules on billing-pool bills (er_billingpool).
 */
public class BillingPoolUtils {

    /** Only the bills the user collected. */
    public static final String RANGE_SELF = "SELF";
    /** The bills collected in the reimbursement's department ("org"). */
    public static final String RANGE_DEPT = "DEPT";
    /** The bills collected in the reimbursement's company ("company"). */
    public static final String RANGE_COMPANY = "COMPANY";

    /**
     * Whose pool bills a user may pick, by the configuration's collector range: SELF the user's own (collector),
     * DEPT those of the department in orgInfo ("org"), COMPANY those of the company in orgInfo ("company");
     * any other range, or a department or company that is not given, limits nothing (null).
     */
    public static QFilter getUserFilterByCollectorRange(String selectRange, Long userId, Map<String, Object> orgInfo) {
        if (RANGE_SELF.equals(selectRange)) {
            return new QFilter("collector", "=", userId);
        }
        Object org = orgInfo == null ? null : orgInfo.get("org");
        if (RANGE_DEPT.equals(selectRange) && org != null) {
            return new QFilter("org", "=", org);
        }
        Object company = orgInfo == null ? null : orgInfo.get("company");
        if (RANGE_COMPANY.equals(selectRange) && company != null) {
            return new QFilter("company", "=", company);
        }
        return null;
    }

    /** Opens a billing-pool bill (er_billingpool) to view, in a new tab. */
    public static void viewBillingPoolBill(kd.bos.form.IFormView view, Long poolId) {
        kd.bos.bill.BillShowParameter parameter = new kd.bos.bill.BillShowParameter();
        parameter.setFormId("er_billingpool");
        parameter.setPkId(poolId);
        parameter.setStatus(kd.bos.bill.OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(kd.bos.form.ShowType.MainNewTabPage);
        view.showForm(parameter);
    }

    /**
     * New billing-pool bills (er_billingpool), not saved yet, one per model: saved status, the collector, the
     * collector's department and company, the cost company, the invoice and its amount as the bill's balance; the
     * invoice came from the invoice cloud.
     */
    public static java.util.List<kd.bos.dataentity.entity.DynamicObject> generatePoolDynamicOb(
            java.util.List<kd.fi.er.common.model.invoice.pool.PoolGenerateModel> models) {
        java.util.List<kd.bos.dataentity.entity.DynamicObject> bills = new java.util.ArrayList<>();
        for (kd.fi.er.common.model.invoice.pool.PoolGenerateModel model : models) {
            kd.bos.dataentity.entity.DynamicObject bill = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("er_billingpool");
            bill.set("billstatus", "A");
            bill.set("collector_id", model.getCollectorId());
            bill.set("applier_id", model.getCollectorId());
            bill.set("org_id", model.getDeptId());
            bill.set("company_id", model.getCompanyId());
            bill.set("costcompany_id", model.getCostCompanyId());
            bill.set("serialno", model.getSerialNo());
            bill.set("invoiceno", model.getInvoiceNo());
            bill.set("invoicecode", model.getInvoiceCode());
            bill.set("invoicetype", model.getInvoiceType());
            bill.set("invoicedate", model.getInvoiceDate());
            bill.set("oribalanceamount", model.getAmount());
            bill.set("invoicefrom", kd.fi.er.business.invoicecloud.ItemFrom.InvoiceCloud.getValue());
            bill.set("createtime", new java.util.Date());
            bills.add(bill);
        }
        return bills;
    }

    /**
     * The invoices of billing-pool bills as the invoice cloud's import page returns them ({"invoiceData": [...]}):
     * per bill its invoice's serial number, number, code, type, date, its balance as the total amount, and the pool
     * bill's id.
     */
    public static com.alibaba.fastjson.JSONObject billingPoolConvertToJson(kd.bos.dataentity.entity.DynamicObject[] bills) {
        com.alibaba.fastjson.JSONArray invoices = new com.alibaba.fastjson.JSONArray();
        for (kd.bos.dataentity.entity.DynamicObject bill : bills) {
            com.alibaba.fastjson.JSONObject invoice = new com.alibaba.fastjson.JSONObject(new java.util.LinkedHashMap<>());
            invoice.put("serialNo", bill.getString("serialno"));
            invoice.put("invoiceNo", bill.getString("invoiceno"));
            invoice.put("invoiceCode", bill.getString("invoicecode"));
            invoice.put("invoiceType", bill.getString("invoicetype"));
            invoice.put("invoiceDate", bill.getDate("invoicedate"));
            invoice.put("totalAmount", bill.getBigDecimal("oribalanceamount"));
            invoice.put("billingPoolId", bill.getPkValue());
            invoices.add(invoice);
        }
        com.alibaba.fastjson.JSONObject data = new com.alibaba.fastjson.JSONObject(new java.util.LinkedHashMap<>());
        data.put("invoiceData", invoices);
        return data;
    }
}
