package kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

/**
 * Before trip item rows are made from the invoices of a trip reimbursement: an invoice whose number already stands on
 * a trip item row (entryentity of some tripentry row, its invoiceno_entry) has its row already, so it makes no
 * second one; groups left without invoices make no row.
 */
public class TripRemoveSameItemServiceImpl implements BeforeImportInvoiceService {

    private final InvoiceContext context;

    public TripRemoveSameItemServiceImpl(InvoiceContext context) {
        this.context = context;
    }

    @Override
    public void process() {
        IDataModel model = context.getExtView().getModel();
        if (model.getProperty("tripentry") == null) {
            return;
        }
        Set<String> itemInvoiceNos = new HashSet<>();
        for (DynamicObject trip : model.getEntryEntity("tripentry")) {
            for (DynamicObject item : trip.getDynamicObjectCollection("entryentity")) {
                String invoiceNos = item.containsProperty("invoiceno_entry") ? item.getString("invoiceno_entry") : null;
                if (invoiceNos != null) {
                    for (String invoiceNo : invoiceNos.split(",")) {
                        if (!invoiceNo.trim().isEmpty()) {
                            itemInvoiceNos.add(invoiceNo.trim());
                        }
                    }
                }
            }
        }
        Map<String, List<InvoiceEntryBO>> kept = new LinkedHashMap<>();
        for (Map.Entry<String, List<InvoiceEntryBO>> group : context.getMergedInvoices().entrySet()) {
            List<InvoiceEntryBO> left = new ArrayList<>();
            for (InvoiceEntryBO bo : group.getValue()) {
                if (bo.getInvoiceNo() == null || !itemInvoiceNos.contains(bo.getInvoiceNo())) {
                    left.add(bo);
                }
            }
            if (!left.isEmpty()) {
                kept.put(group.getKey(), left);
            }
        }
        context.setMergedInvoices(kept);
    }
}
