package kd.fi.er.business.invoicecloud.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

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

    /**
     * The numbers of the detailed travel (big transport) invoice types: the types marked "detailedtravel", whose
     * invoices carry a trip's route (start city, destination city, carrier date).
     */
    public static Set<String> loadDetailedTravelInvoiceTypes() {
        Set<String> numbers = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("er_invoicetype", "number",
                new QFilter[]{new QFilter("detailedtravel", "=", Boolean.TRUE)}, "id")) {
            numbers.add(row.getString("number"));
        }
        return numbers;
    }

    /** The numbers of the proforma invoice types: the types marked "proforma" (not tax invoices). */
    public static Set<String> loadProformaInvoiceTypes() {
        Set<String> numbers = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("er_invoicetype", "number",
                new QFilter[]{new QFilter("proforma", "=", Boolean.TRUE)}, "id")) {
            numbers.add(row.getString("number"));
        }
        return numbers;
    }
}
