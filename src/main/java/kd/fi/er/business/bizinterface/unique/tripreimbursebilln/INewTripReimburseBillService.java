package kd.fi.er.business.bizinterface.unique.tripreimbursebilln;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;

/**
 * Rules of the (new) trip reimbursement bill's trips shared by its forms.
 */
public interface INewTripReimburseBillService {

    /**
     * A detail row's rate from its currency to the bill's ("exchangerate") after its currency changed; the
     * row's amount in the bill's currency follows.
     */
    default void setDetailExchangeRateByCurrency(kd.bos.form.IFormView view, String propName,
                                                 kd.bos.entity.datamodel.events.ChangeData changeData) {
        kd.bos.entity.datamodel.IDataModel model = view.getModel();
        int row = changeData.getRowIndex();
        int parent = changeData.getParentRowIndex();
        java.math.BigDecimal rate = INewTripReimburseBillStdandService.exchangeRate(model,
                model.getValue(propName, row, parent), model.getValue("currency"));
        if (rate != null) {
            model.setValue("exchangerate", rate, row, parent);
            calcuReimburseAmount(view, row, parent);
        }
    }

    /** A detail row's amount in the bill's currency ("entryamount"): its own amount times its rate. */
    default void calcuReimburseAmount(kd.bos.form.IFormView view, int rowIndex, int parentIndex) {
        kd.bos.entity.datamodel.IDataModel model = view.getModel();
        java.math.BigDecimal amount = INewTripReimburseBillStdandService.decimal(model.getValue("orientryamount", rowIndex, parentIndex))
                .multiply(INewTripReimburseBillStdandService.decimal(model.getValue("exchangerate", rowIndex, parentIndex)));
        model.setValue("entryamount", amount.setScale(2, java.math.RoundingMode.HALF_UP), rowIndex, parentIndex);
    }

    /** Copying a trip row ("copyentryrow" on the trips) remembers which row is copied. */
    default void copyTripBefore(IFormView view, BeforeDoOperationEventArgs args) {
        String key = ((FormOperate) args.getSource()).getOperateKey();
        int row = view.getModel().getEntryCurrentRowIndex("tripentry");
        if ("copyentryrow".equals(key) && row >= 0) {
            view.getPageCache().put("copytriprow", String.valueOf(row));
        }
    }

    /**
     * The trip row added by that copy takes the copied row's values (its own id and number kept), expense rows
     * included.
     */
    default void copyTripAfter(IFormView view, AfterAddRowEventArgs e) {
        String source = view.getPageCache().get("copytriprow");
        if (source == null || !"tripentry".equals(e.getEntryProp().getName())) {
            return;
        }
        view.getPageCache().remove("copytriprow");
        DynamicObject from = view.getModel().getEntryRowEntity("tripentry", Integer.parseInt(source));
        for (RowDataEntity added : e.getRowDataEntities()) {
            DynamicObject to = added.getDataEntity();
            for (IDataEntityProperty p : from.getDynamicObjectType().getProperties()) {
                if (!"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                    to.set(p.getName(), from.get(p.getName()) instanceof DynamicObjectCollection
                            ? new DynamicObjectCollection(((DynamicObjectCollection) from.get(p.getName())).getDynamicObjectType(),
                            to, (DynamicObjectCollection) from.get(p.getName())) : from.get(p.getName()));
                }
            }
        }
    }
}
