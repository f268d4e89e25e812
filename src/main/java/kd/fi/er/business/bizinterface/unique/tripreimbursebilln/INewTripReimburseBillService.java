package kd.fi.er.business.bizinterface.unique.tripreimbursebilln;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.OrmUtils;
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

    /**
     * A detail row's amounts in the bill's currency: "entryamount", its own amount times its rate, and
     * "entryappamount" (where the bill has it), its approved amount ("orientryappamount"; its own amount where the
     * bill has none) times its rate; its trip row's totals follow.
     */
    default void calcuReimburseAmount(kd.bos.form.IFormView view, int rowIndex, int parentIndex) {
        kd.bos.entity.datamodel.IDataModel model = view.getModel();
        java.math.BigDecimal rate = INewTripReimburseBillStdandService.decimal(model.getValue("exchangerate", rowIndex, parentIndex));
        java.math.BigDecimal amount = INewTripReimburseBillStdandService.decimal(model.getValue("orientryamount", rowIndex, parentIndex))
                .multiply(rate);
        model.setValue("entryamount", amount.setScale(2, java.math.RoundingMode.HALF_UP), rowIndex, parentIndex);
        if (model.getProperty("entryappamount") != null) {
            String approved = model.getProperty("orientryappamount") != null ? "orientryappamount" : "orientryamount";
            model.setValue("entryappamount", INewTripReimburseBillStdandService.decimal(model.getValue(approved, rowIndex, parentIndex))
                    .multiply(rate).setScale(2, java.math.RoundingMode.HALF_UP), rowIndex, parentIndex);
        }
        updateTripEntryAmount(model, parentIndex);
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
            DynamicObject copy = (DynamicObject) OrmUtils.clone(from, false, true);
            for (IDataEntityProperty p : from.getDynamicObjectType().getProperties()) {
                if (!"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                    to.set(p.getName(), from.get(p.getName()) instanceof DynamicObjectCollection
                            ? new DynamicObjectCollection(((DynamicObjectCollection) from.get(p.getName())).getDynamicObjectType(),
                            to, (DynamicObjectCollection) copy.get(p.getName())) : from.get(p.getName()));
                }
            }
        }
    }

    /**
     * A detail row's amount ("orientryamount") changed: its approved amount ("orientryappamount") is the new
     * amount, and its amount in the bill's currency follows.
     */
    default void orientryamountChange(kd.bos.form.IFormView view, kd.bos.entity.datamodel.events.ChangeData changeData) {
        kd.bos.entity.datamodel.IDataModel model = view.getModel();
        int row = changeData.getRowIndex();
        int parent = changeData.getParentRowIndex();
        if (model.getProperty("orientryappamount") != null) {
            model.setValue("orientryappamount", changeData.getNewValue(), row, parent);
        }
        calcuReimburseAmount(view, row, parent);
    }

    /** A detail row's approved amount in the bill's currency ("entryappamount"): its approved amount times its rate. */
    default void orientryAppAmountChange(kd.bos.form.IFormView view, String propName, kd.bos.entity.datamodel.events.ChangeData changeData) {
        kd.bos.entity.datamodel.IDataModel model = view.getModel();
        int row = changeData.getRowIndex();
        int parent = changeData.getParentRowIndex();
        java.math.BigDecimal amount = INewTripReimburseBillStdandService.decimal(model.getValue(propName, row, parent))
                .multiply(INewTripReimburseBillStdandService.decimal(model.getValue("exchangerate", row, parent)));
        model.setValue("entryappamount", amount.setScale(2, java.math.RoundingMode.HALF_UP), row, parent);
    }

    /**
     * A trip row's totals from its detail rows: "triporiamount" of "orientryamount", "tripamount" of "entryamount"
     * and "tripappamount" of "entryappamount" (those the bill has).
     */
    default void updateTripEntryAmount(kd.bos.entity.datamodel.IDataModel model, int tripIndex) {
        if (tripIndex < 0 || tripIndex >= model.getEntryRowCount("tripentry")) {
            return;
        }
        DynamicObject trip = model.getEntryRowEntity("tripentry", tripIndex);
        String[][] sums = {{"triporiamount", "orientryamount"}, {"tripamount", "entryamount"}, {"tripappamount", "entryappamount"}};
        for (String[] sum : sums) {
            if (!trip.containsProperty(sum[0])) {
                continue;
            }
            java.math.BigDecimal total = java.math.BigDecimal.ZERO;
            for (DynamicObject row : trip.getDynamicObjectCollection("entryentity")) {
                total = total.add(row.containsProperty(sum[1]) ? INewTripReimburseBillStdandService.decimal(row.get(sum[1])) : java.math.BigDecimal.ZERO);
            }
            model.setValue(sum[0], total, tripIndex);
        }
    }

    /**
     * A detail row's rate changed: every other detail row in the same currency takes the rate, and their amounts
     * in the bill's currency follow.
     */
    default void setAllDetailEntryExchangeRate(kd.bos.form.IFormView view, kd.bos.entity.datamodel.events.ChangeData changeData) {
        kd.bos.entity.datamodel.IDataModel model = view.getModel();
        int row = changeData.getRowIndex();
        int parent = changeData.getParentRowIndex();
        Long currency = kd.fi.er.business.utils.ErCommonUtils.getPk(model.getValue("entrycurrency", row, parent));
        if (currency == null) {
            return;
        }
        for (int i = 0; i < model.getEntryRowCount("tripentry"); i++) {
            DynamicObjectCollection rows = model.getEntryRowEntity("tripentry", i).getDynamicObjectCollection("entryentity");
            for (int j = 0; j < rows.size(); j++) {
                if ((i == parent && j == row) || !currency.equals(kd.fi.er.business.utils.ErCommonUtils.getPk(rows.get(j).get("entrycurrency")))) {
                    continue;
                }
                model.beginInit();
                model.setValue("exchangerate", changeData.getNewValue(), j, i);
                model.endInit();
                calcuReimburseAmount(view, j, i);
            }
        }
    }

    /** A detail row's tax changed: a row used for deduction ("offset") deducts the whole tax; what it transfers out follows. */
    default void taxamountChange(kd.bos.form.IFormView view, String propName, kd.bos.entity.datamodel.events.ChangeData changeData) {
        kd.bos.entity.datamodel.IDataModel model = view.getModel();
        int row = changeData.getRowIndex();
        int parent = changeData.getParentRowIndex();
        if (Boolean.TRUE.equals(model.getValue("offset", row, parent))) {
            model.setValue("deductibletax", changeData.getNewValue(), row, parent);
        }
        kd.fi.er.business.utils.AmountChangeUtil.updateInOutAmount(model, row, parent, kd.fi.er.business.utils.model.ChangeField.TAX_AMOUNT);
    }

    /** A detail row used for deduction ("offset") deducts its whole tax, one not used none; what it transfers out follows. */
    default void offSetChange(kd.bos.form.IFormView view, String propName, kd.bos.entity.datamodel.events.ChangeData changeData) {
        kd.bos.entity.datamodel.IDataModel model = view.getModel();
        int row = changeData.getRowIndex();
        int parent = changeData.getParentRowIndex();
        Object tax = model.getValue("taxamount", row, parent);
        model.setValue("deductibletax", Boolean.TRUE.equals(changeData.getNewValue()) && tax != null ? tax : java.math.BigDecimal.ZERO, row, parent);
        kd.fi.er.business.utils.AmountChangeUtil.updateInOutAmount(model, row, parent, kd.fi.er.business.utils.model.ChangeField.All);
    }

    /**
     * A detail row's deductible tax may not exceed its tax: a larger one is put back with a tip; else what the
     * row transfers out follows.
     */
    default void deductibletaxChange(kd.bos.form.IFormView view, kd.bos.entity.datamodel.events.ChangeData changeData) {
        kd.bos.entity.datamodel.IDataModel model = view.getModel();
        int row = changeData.getRowIndex();
        int parent = changeData.getParentRowIndex();
        java.math.BigDecimal tax = (java.math.BigDecimal) model.getValue("taxamount", row, parent);
        if (!kd.fi.er.formplugin.util.OffsetUtils.checkDeductibletax(tax, (java.math.BigDecimal) changeData.getNewValue())) {
            view.showTipNotification(kd.bos.dataentity.resource.ResManager.loadKDString("可抵扣税额不能大于税额。",
                    "INewTripReimburseBillService_0", "fi-er-business"));
            model.setValue("deductibletax", changeData.getOldValue(), row, parent);
            return;
        }
        kd.fi.er.business.utils.AmountChangeUtil.updateInOutAmount(model, row, parent, kd.fi.er.business.utils.model.ChangeField.DEDUCTIBLE_TAX);
    }
}
