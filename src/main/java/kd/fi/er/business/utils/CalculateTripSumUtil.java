package kd.fi.er.business.utils;

import java.math.BigDecimal;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;

/**
 * The totals shown on trip bills.
 */
public class CalculateTripSumUtil {

    /** The trip total label ("tripsumlabel") shows the trip row's amount ("tripamount") in the bill's currency. */
    public static void setTripSumLabel(IFormView view, int tripRowIndex) {
        IDataModel model = view.getModel();
        Label label = view.getControl("tripsumlabel");
        if (label == null || tripRowIndex < 0 || tripRowIndex >= model.getEntryRowCount("tripentry")) {
            return;
        }
        Object amount = model.getValue("tripamount", tripRowIndex);
        label.setText(AmountFormatsUtil.formatMoneyByUser(RequestContext.get().getCurrUserId(),
                (DynamicObject) model.getValue("currency"), amount instanceof BigDecimal ? (BigDecimal) amount : BigDecimal.ZERO));
    }

    private static BigDecimal sum(DynamicObject trip, String field) {
        BigDecimal total = BigDecimal.ZERO;
        if (!trip.containsProperty("entryentity")) {
            return total;
        }
        for (DynamicObject row : trip.getDynamicObjectCollection("entryentity")) {
            if (row.containsProperty(field) && row.getBigDecimal(field) != null) {
                total = total.add(row.getBigDecimal(field));
            }
        }
        return total;
    }

    /**
     * Each trip row with expense rows totals them: its approved amount ("tripappamount") from their approved
     * amounts ("entryappamount") and its deductible tax ("tripdeductibletax") from theirs ("deductibletax").
     */
    public static void calculate(DynamicObject bill, IFormView view) {
        for (DynamicObject trip : bill.getDynamicObjectCollection("tripentry")) {
            if (!trip.containsProperty("entryentity") || trip.getDynamicObjectCollection("entryentity").isEmpty()) {
                continue;
            }
            if (trip.containsProperty("tripappamount")) {
                trip.set("tripappamount", sum(trip, "entryappamount"));
            }
            if (trip.containsProperty("tripdeductibletax")) {
                trip.set("tripdeductibletax", sum(trip, "deductibletax"));
            }
        }
        if (view != null) {
            view.updateView("tripentry");
        }
    }

    /** A trip's approved amount without tax ("tripappnottaxamount"): its rows' approved amounts less their deductible tax. */
    public static void calculateAppnotaxamount(IFormView view, int tripRowIndex) {
        IDataModel model = view.getModel();
        if (model.getProperty("tripappnottaxamount") == null || tripRowIndex < 0 || tripRowIndex >= model.getEntryRowCount("tripentry")) {
            return;
        }
        DynamicObject trip = model.getEntryRowEntity("tripentry", tripRowIndex);
        model.setValue("tripappnottaxamount", sum(trip, "entryappamount").subtract(sum(trip, "deductibletax")), tripRowIndex);
    }

    /** The label "tripappnottaxamountlabel" shows the trip row's approved amount without tax. */
    public static void setLabelTripappnottaxamount(IFormView view, int tripRowIndex) {
        setLabel(view, "tripappnottaxamountlabel", "tripappnottaxamount", tripRowIndex);
    }

    /** The label "tripdeductibletaxlabel" shows the trip row's deductible tax. */
    public static void setLabelTripdeductibletax(IFormView view, int tripRowIndex) {
        setLabel(view, "tripdeductibletaxlabel", "tripdeductibletax", tripRowIndex);
    }

    private static void setLabel(IFormView view, String labelKey, String field, int tripRowIndex) {
        IDataModel model = view.getModel();
        Label label = view.getControl(labelKey);
        if (label == null || model.getProperty(field) == null || tripRowIndex < 0 || tripRowIndex >= model.getEntryRowCount("tripentry")) {
            return;
        }
        Object amount = model.getValue(field, tripRowIndex);
        label.setText(AmountFormatsUtil.formatMoneyByUser(RequestContext.get().getCurrUserId(),
                (DynamicObject) model.getValue("currency"), amount instanceof BigDecimal ? (BigDecimal) amount : BigDecimal.ZERO));
    }

    /** A trip row ("tripentry") is over the standard ("isoverstd") when any of its detail rows is ("isover" "1"). */
    public static void setTripOver(DynamicObject bill, IFormView view, int tripRowIndex) {
        kd.bos.dataentity.entity.DynamicObjectCollection trips = bill.getDynamicObjectCollection("tripentry");
        if (tripRowIndex < 0 || tripRowIndex >= trips.size()) {
            return;
        }
        boolean over = false;
        for (DynamicObject row : trips.get(tripRowIndex).getDynamicObjectCollection("entryentity")) {
            over = over || "1".equals(row.getString("isover"));
        }
        view.getModel().setValue("isoverstd", over, tripRowIndex);
    }
}
