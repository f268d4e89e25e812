package kd.fi.er.business.bizinterface.common.reimburse;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.servicehelper.TripReimburseServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * What reimbursement bills share on their edit forms.
 */
public interface IReimburseService {

    /** A bill without a loan check type ("loanchecktype") takes its company's (see ErCommonUtils.getLoanCheckType). */
    default void setLoanCheckType(IFormView view) {
        IDataModel model = view.getModel();
        Object type = model.getValue("loanchecktype");
        Long companyId = ErCommonUtils.getPk(model.getValue("company"));
        if ((type == null || type.toString().isEmpty()) && companyId != null) {
            model.setValue("loanchecktype", ErCommonUtils.getLoanCheckType(companyId));
        }
    }

    /** The bill's loan check type; "1" (by the original amount) when it has none. */
    default String getLoanCheckType(IDataModel model) {
        Object type = model.getValue("loanchecktype");
        return type == null || type.toString().isEmpty() ? "1" : type.toString();
    }

    /** The extension invoice number ("invoiceno_ext") of every expense row shows its invoice numbers ("invoiceno_entry"). */
    default void setInvoicenoExt(IFormView view) {
        IDataModel model = view.getModel();
        if (model.getProperty("invoiceno_ext") == null || model.getProperty("invoiceno_entry") == null) {
            return;
        }
        for (DynamicObject trip : model.getEntryEntity("tripentry")) {
            for (DynamicObject row : trip.getDynamicObjectCollection("entryentity")) {
                row.set("invoiceno_ext", row.get("invoiceno_entry"));
            }
        }
    }

    /** The description names the bill's expense items (see TripReimburseServiceHelper.writeDescription). */
    default void setDiscription(IFormView view) {
        TripReimburseServiceHelper.writeDescription(view.getModel());
    }

    /**
     * A copied bill starts without what belonged to the bill it was copied from: loans cleared, requests
     * written off, withholdings, invoices and trip orders.
     */
    default void clearEntryAfterCopyData(IDataModel model) {
        for (String entry : new String[]{"clearloanentry", "writeoffapply", "withholdingentry", "invoiceentry", "orderentry"}) {
            if (model.getProperty(entry) != null) {
                model.deleteEntryData(entry);
            }
        }
    }

    /**
     * An expense row's currency changed: its rate ("exchangerate") is the rate from that currency to the bill's,
     * and its amounts in the bill's currency follow (see INewTripReimburseBillService.calcuReimburseAmount).
     */
    default void setDetailExchangeRateByCurrency(IFormView view, String propName, kd.bos.entity.datamodel.events.ChangeData changeData) {
        IDataModel model = view.getModel();
        int row = changeData.getRowIndex();
        int parent = changeData.getParentRowIndex();
        java.math.BigDecimal rate = kd.fi.er.business.bizinterface.unique.tripreimbursebilln.INewTripReimburseBillStdandService
                .exchangeRate(model, model.getValue(propName, row, parent), model.getValue("currency"));
        if (rate == null) {
            return;
        }
        model.setValue("exchangerate", rate, row, parent);
        new kd.fi.er.business.bizinterface.unique.tripreimbursebilln.INewTripReimburseBillService() { }
                .calcuReimburseAmount(view, row, parent);
    }
}
