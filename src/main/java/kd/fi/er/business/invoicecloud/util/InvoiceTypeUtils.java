package kd.fi.er.business.invoicecloud.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.model.InvoiceTypeModel;

/**
 * The invoice types (er_invoicetype).
 */
public class InvoiceTypeUtils {

    /** Every invoice type, in id order. */
    public static List<InvoiceTypeModel> loadInvoiceModels() {
        List<InvoiceTypeModel> models = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("er_invoicetype", "id,number,name", new QFilter[0], "id")) {
            models.add(new InvoiceTypeModel(row.getLong("id"), row.getString("number"), row.getString("name")));
        }
        return models;
    }
}
