package kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

/**
 * Creates the trip item rows of an import that built the bill's trips: each group of merged invoices makes one item
 * row under the trip it was matched to (else the trip in focus, or the first), as an item row made from invoices is
 * made under one trip.
 */
public class CreateTripAndItemEntryServiceImpl implements IInvoiceService {

    private final InvoiceContext context;

    public CreateTripAndItemEntryServiceImpl(InvoiceContext context) {
        this.context = context;
    }

    @Override
    public void process() {
        IDataModel model = context.getExtView().getModel();
        if (model.getProperty("tripentry") == null || model.getEntryRowCount("tripentry") == 0) {
            return;
        }
        Map<String, List<InvoiceEntryBO>> all = context.getMergedInvoices();
        int current = Math.max(model.getEntryCurrentRowIndex("tripentry"), 0);
        try {
            for (Map.Entry<String, List<InvoiceEntryBO>> group : all.entrySet()) {
                Integer tripIndex = context.getTripIndexOfGroup().get(group.getKey());
                Map<String, List<InvoiceEntryBO>> one = new java.util.LinkedHashMap<>();
                one.put(group.getKey(), group.getValue());
                context.setMergedInvoices(one);
                new CreateNewTripItemEntryServiceImpl(context, tripIndex == null ? current : tripIndex).process();
            }
        } finally {
            context.setMergedInvoices(all);
        }
    }
}
