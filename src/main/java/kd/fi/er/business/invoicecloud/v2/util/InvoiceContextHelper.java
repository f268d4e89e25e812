package kd.fi.er.business.invoicecloud.v2.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * Helpers for building an invoice import's context.
 */
public class InvoiceContextHelper {

    /**
     * The bill's invoice rows before the import, by serial number: each row's id, serial number, invoice number and
     * code, and the values of the extra fields named.
     */
    public static Map<String, Map<String, Object>> buildInvoiceEntrySnapshot(IDataModel model, String... extraFields) {
        Map<String, Map<String, Object>> snapshot = new LinkedHashMap<>();
        if (model == null || model.getProperty("invoiceentry") == null) {
            return snapshot;
        }
        for (DynamicObject row : model.getEntryEntity("invoiceentry")) {
            String serialNo = row.getString("serialno");
            if (serialNo == null || serialNo.isEmpty()) {
                continue;
            }
            Map<String, Object> values = new LinkedHashMap<>();
            values.put("id", row.getPkValue());
            values.put("serialno", serialNo);
            values.put("invoiceno", row.containsProperty("invoiceno") ? row.get("invoiceno") : null);
            values.put("invoicecode", row.containsProperty("invoicecode") ? row.get("invoicecode") : null);
            if (extraFields != null) {
                for (String field : extraFields) {
                    if (row.containsProperty(field)) {
                        values.put(field, row.get(field));
                    }
                }
            }
            snapshot.put(serialNo, values);
        }
        return snapshot;
    }
}
