package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * Invoice rules of expense bills.
 */
public class InvoiceUtils {

    /**
     * Whether an expense row's invoices are checked for amounts over the expense follows its expense item's
     * setting ("isovercheck"); the row takes it in its field of that name, when the bill has one. With
     * isSubEntry the row is a sub-entry row under the entry row parentRow, else a row of its entry.
     */
    public static void setOverCheckByExpenseItem(IDataModel model, Object expenseItem, int row, int parentRow,
                                                 boolean isSubEntry) {
        if (model.getProperty("isovercheck") == null) {
            return;
        }
        boolean overCheck = expenseItem instanceof DynamicObject
                && ((DynamicObject) expenseItem).getBoolean("isovercheck");
        if (isSubEntry) {
            model.setValue("isovercheck", overCheck, row, parentRow);
        } else {
            model.setValue("isovercheck", overCheck, row);
        }
    }

    /** A bill's invoicing company ("invoicecompany", when the bill has one) follows its company. */
    public static void changeAutoInvoice(IDataModel model, kd.bos.form.IFormView view, Long companyId) {
        if (model.getProperty("invoicecompany") != null) {
            model.setValue("invoicecompany", companyId);
        }
    }

    /** How long a row's list of invoice numbers or codes may be (the field's length). */
    private static final int INVOICE_NO_LIMIT = 255;

    /** The invoice numbers as a row keeps them: cut to the field's length at the last whole number. */
    public static String getLimitedInvoiceNo(String invoiceNos) {
        return limited(invoiceNos);
    }

    /** The invoice codes as a row keeps them: cut to the field's length at the last whole code. */
    public static String getLimitedInvoiceCode(String invoiceCodes) {
        return limited(invoiceCodes);
    }

    private static String limited(String joined) {
        if (joined == null || joined.length() <= INVOICE_NO_LIMIT) {
            return joined;
        }
        String cut = joined.substring(0, INVOICE_NO_LIMIT);
        int comma = joined.charAt(INVOICE_NO_LIMIT) == ',' ? INVOICE_NO_LIMIT : cut.lastIndexOf(',');
        return comma > 0 ? cut.substring(0, comma) : cut;
    }

    /**
     * Relates invoice rows to expense rows of a bill (the relation entry invoiceandexpense gets each pair not
     * related yet).
     */
    public static void buildMapinfo(IDataModel model, java.util.Set<Long> expenseIds,
                                    java.util.List<kd.fi.er.common.model.invoice.bo.PropBo> propBos) {
        if (model.getProperty("invoiceandexpense") == null) {
            return;
        }
        kd.bos.dataentity.entity.DynamicObjectCollection relations = model.getEntryEntity("invoiceandexpense");
        for (Long expenseId : expenseIds) {
            for (kd.fi.er.common.model.invoice.bo.PropBo bo : propBos) {
                boolean related = false;
                for (kd.bos.dataentity.entity.DynamicObject relation : relations) {
                    if (expenseId.equals(relation.get("expenseentryid")) && bo.getInvoiceEntryId().equals(relation.get("invoiceentryid"))) {
                        related = true;
                        break;
                    }
                }
                if (!related) {
                    int row = model.createNewEntryRow("invoiceandexpense");
                    model.setValue("expenseentryid", expenseId, row);
                    model.setValue("invoiceentryid", bo.getInvoiceEntryId(), row);
                    if (model.getProperty("invoiceexpserialno") != null) {
                        model.setValue("invoiceexpserialno", bo.getSerialNo(), row);
                    }
                }
            }
        }
    }

    /** With invoices mapped to expense rows automatically, a person no longer picks a row's invoices ("invoiceno_ext"). */
    public static void toggleAutoMapInvoice(kd.bos.form.IFormView view, Boolean autoMap) {
        view.setEnable(!Boolean.TRUE.equals(autoMap), "invoiceno_ext");
    }

    /**
     * The query of the company's invoices of the serial numbers at the Xh invoice cloud, for the plugin's bill; null
     * when there is no company or no serial number.
     */
    public static kd.fi.er.common.model.invoice.xh.QueryInvoiceDetailParam buildQueryInvoiceDetailParam(
            kd.bos.form.plugin.AbstractFormPlugin plugin, DynamicObject company, java.util.List<String> serialNos) {
        if (company == null || serialNos == null || serialNos.isEmpty()) {
            return null;
        }
        kd.fi.er.common.model.invoice.xh.QueryInvoiceDetailParam param = new kd.fi.er.common.model.invoice.xh.QueryInvoiceDetailParam();
        param.setCompanyId(ErCommonUtils.getPk(company));
        param.setSerialNos(serialNos);
        param.setBillNo(kd.fi.er.business.invoicecloud.kingdee.APIHelper.getBillNoCachedInCloud(plugin.getModel().getDataEntity()));
        return param;
    }

    /**
     * Whether invoices are mapped to expense rows automatically may be switched only while the bill holds no
     * invoice rows: once invoices are imported, the field (when the bill has it) is locked.
     */
    public static void updateAutomapinvoiceEnable(kd.bos.form.IFormView view, String field) {
        IDataModel model = view.getModel();
        if (model.getProperty(field) == null || model.getProperty("invoiceentry") == null) {
            return;
        }
        view.setEnable(model.getEntryRowCount("invoiceentry") == 0, field);
    }

    /**
     * Which invoice rows each expense (or trip item) row of the bill holds when invoices are mapped onto rows
     * automatically: the invoice rows whose number ("invoiceno") the row's invoice numbers ("invoiceno_entry") name.
     */
    public static java.util.Map<Long, java.util.Set<Long>> autoMapInvoiceMappingInfo(kd.bos.dataentity.entity.DynamicObject bill) {
        java.util.Map<String, Long> invoiceIds = new java.util.HashMap<>();
        if (bill.containsProperty("invoiceentry")) {
            for (kd.bos.dataentity.entity.DynamicObject invoice : bill.getDynamicObjectCollection("invoiceentry")) {
                invoiceIds.put(invoice.getString("invoiceno"), (Long) invoice.getPkValue());
            }
        }
        java.util.Map<Long, java.util.Set<Long>> mapping = new java.util.HashMap<>();
        for (kd.bos.dataentity.entity.DynamicObject item : itemRows(bill)) {
            String numbers = item.containsProperty("invoiceno_entry") ? item.getString("invoiceno_entry") : null;
            for (String number : numbers == null ? new String[0] : numbers.split(",")) {
                Long invoiceId = invoiceIds.get(number.trim());
                if (invoiceId != null) {
                    mapping.computeIfAbsent((Long) item.getPkValue(), id -> new java.util.HashSet<>()).add(invoiceId);
                }
            }
        }
        return mapping;
    }

    /** Which invoice rows each expense (or trip item) row of the bill holds as a person related them ("invoiceandexpense"). */
    public static java.util.Map<Long, java.util.Set<Long>> nonAutoMapInvoiceMappingInfo(kd.bos.dataentity.entity.DynamicObject bill) {
        java.util.Map<Long, java.util.Set<Long>> mapping = new java.util.HashMap<>();
        if (!bill.containsProperty("invoiceandexpense")) {
            return mapping;
        }
        for (kd.bos.dataentity.entity.DynamicObject relation : bill.getDynamicObjectCollection("invoiceandexpense")) {
            Object itemId = relation.get("expenseentryid");
            Object invoiceId = relation.get("invoiceentryid");
            if (itemId != null && invoiceId != null) {
                mapping.computeIfAbsent(((Number) itemId).longValue(), id -> new java.util.HashSet<>()).add(((Number) invoiceId).longValue());
            }
        }
        return mapping;
    }

    /** The bill's expense rows, or its trip item rows (under its trips). */
    private static java.util.List<kd.bos.dataentity.entity.DynamicObject> itemRows(kd.bos.dataentity.entity.DynamicObject bill) {
        java.util.List<kd.bos.dataentity.entity.DynamicObject> rows = new java.util.ArrayList<>();
        if (bill.containsProperty("expenseentryentity")) {
            rows.addAll(bill.getDynamicObjectCollection("expenseentryentity"));
        }
        if (bill.containsProperty("tripentry")) {
            for (kd.bos.dataentity.entity.DynamicObject trip : bill.getDynamicObjectCollection("tripentry")) {
                if (trip.containsProperty("entryentity")) {
                    rows.addAll(trip.getDynamicObjectCollection("entryentity"));
                }
            }
        }
        return rows;
    }
}
