/*
 * Runs as a step of the import chain after trip item rows exist. It reads the bill through the
 * context's extended view but refreshes through the view it was given.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;

/**
 * After trip item rows were made from invoices: each trip row's amount (tripamount) becomes the sum of its item rows'
 * amounts (orientryamount), and the trips and items are shown again.
 */
public class AfterCreateTripItemEntryServiceImpl implements IInvoiceService {

    private final IFormView view;
    private final InvoiceContext context;

    public AfterCreateTripItemEntryServiceImpl(IFormView view, InvoiceContext context) {
        this.view = view;
        this.context = context;
    }

    @Override
    public void process() {
        IDataModel model = context.getExtView().getModel();
        // A bill without a trip entry has nothing to total, so the step ends here and refreshes
        // neither grid.
        if (model.getProperty("tripentry") == null) {
            return;
        }
        // Totals are written only when both amount fields exist on the form, but both grids are
        // refreshed either way.
        if (model.getProperty("tripamount") != null && model.getProperty("orientryamount") != null) {
            for (int tripIndex = 0; tripIndex < model.getEntryRowCount("tripentry"); tripIndex++) {
                DynamicObject trip = model.getEntryRowEntity("tripentry", tripIndex);
                BigDecimal amount = BigDecimal.ZERO;
                for (DynamicObject item : trip.getDynamicObjectCollection("entryentity")) {
                    BigDecimal itemAmount = item.getBigDecimal("orientryamount");
                    // A null item amount counts as zero. For example, items of 100 and null give
                    // 100, and a trip with no items gets 0.
                    amount = amount.add(itemAmount == null ? BigDecimal.ZERO : itemAmount);
                }
                // This overwrites whatever amount the trip row held, including one typed by hand.
                model.setValue("tripamount", amount, tripIndex);
            }
        }
        view.updateView("tripentry");
        view.updateView("entryentity");
    }
}
