package kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * Before the bill's invoices build its trip items again (the AI import on a trip reimbursement that has trips): the
 * item rows the invoices made before (source: the invoice cloud) go from under every trip, with their relations to
 * the invoice rows, so the rebuilt rows take their place. Item rows entered by hand stay.
 */
public class TripReimburseInterBeforeImportServiceImpl implements BeforeImportInvoiceService {

    private final InvoiceContext context;

    public TripReimburseInterBeforeImportServiceImpl(InvoiceContext context) {
        this.context = context;
    }

    @Override
    public void process() {
        IDataModel model = context.getExtView().getModel();
        if (model.getProperty("itemfrom") == null) {
            return;
        }
        Set<Long> removedIds = new HashSet<>();
        for (int trip = 0; trip < model.getEntryRowCount("tripentry"); trip++) {
            DynamicObjectCollection items = model.getEntryRowEntity("tripentry", trip).getDynamicObjectCollection("entryentity");
            List<Integer> rows = new ArrayList<>();
            for (int row = 0; row < items.size(); row++) {
                if (ItemFrom.InvoiceCloud.getValue().equals(items.get(row).getString("itemfrom"))) {
                    rows.add(row);
                    removedIds.add(ErCommonUtils.getPk(items.get(row)));
                }
            }
            if (!rows.isEmpty()) {
                model.setEntryCurrentRowIndex("tripentry", trip);
                model.deleteEntryRows("entryentity", rows.stream().mapToInt(Integer::intValue).toArray());
            }
        }
        if (removedIds.isEmpty() || model.getProperty("invoiceandexpense") == null) {
            return;
        }
        DynamicObjectCollection relations = model.getEntryEntity("invoiceandexpense");
        List<Integer> stale = new ArrayList<>();
        for (int i = 0; i < relations.size(); i++) {
            DynamicObject relation = relations.get(i);
            if (removedIds.contains(relation.getLong("expenseentryid"))) {
                stale.add(i);
            }
        }
        if (!stale.isEmpty()) {
            model.deleteEntryRows("invoiceandexpense", stale.stream().mapToInt(Integer::intValue).toArray());
        }
    }
}
