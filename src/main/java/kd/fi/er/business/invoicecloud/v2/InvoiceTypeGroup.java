package kd.fi.er.business.invoicecloud.v2;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.er.business.invoicecloud.model.InvoiceTypeModel;

/**
 * The invoice types an import knows, by number.
 */
public class InvoiceTypeGroup {

    private final Map<String, InvoiceTypeModel> byNumber = new LinkedHashMap<>();

    public InvoiceTypeGroup(List<InvoiceTypeModel> models) {
        if (models != null) {
            for (InvoiceTypeModel model : models) {
                byNumber.put(model.getNumber(), model);
            }
        }
    }

    /** The invoice type of that number, or null when there is none. */
    public InvoiceTypeModel getByNumber(String number) {
        return number == null ? null : byNumber.get(number);
    }

    /** The numbers of the proforma invoice types (not tax invoices), which carry their own currency. */
    public java.util.Set<String> loadProformaInvoiceTypes() {
        return kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils.loadProformaInvoiceTypes();
    }

    /** The numbers of the detailed travel invoice types (tickets that name a route and a date). */
    public java.util.Set<String> loadDetailedTravelInvoiceTypes() {
        return kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils.loadDetailedTravelInvoiceTypes();
    }

    /** The known invoice types that are detailed travel invoice types. */
    public List<InvoiceTypeModel> loadDetailedTravelInvoiceTypeModels() {
        java.util.Set<String> numbers = loadDetailedTravelInvoiceTypes();
        List<InvoiceTypeModel> models = new java.util.ArrayList<>();
        for (InvoiceTypeModel model : byNumber.values()) {
            if (numbers.contains(model.getNumber())) {
                models.add(model);
            }
        }
        return models;
    }
}
