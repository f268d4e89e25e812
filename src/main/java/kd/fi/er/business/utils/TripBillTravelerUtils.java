package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * The travellers of trip bills.
 */
public class TripBillTravelerUtils {

    /**
     * A bill without extra travellers ("istravelers" off) has the applier as the one traveller of every trip
     * row ("travelers"); with extra travellers the rows keep whom they name.
     */
    public static void initGetTravelerDefaultValue(IDataModel model) {
        if (model.getProperty("travelers") == null) {
            return;
        }
        Object extra = model.getProperty("istravelers") == null ? null : model.getValue("istravelers");
        Object applier = model.getValue("applier");
        if (Boolean.TRUE.equals(extra) || !(applier instanceof DynamicObject)) {
            return;
        }
        for (int i = 0; i < model.getEntryRowCount("tripentry"); i++) {
            model.setValue("travelers", new Object[]{((DynamicObject) applier).getPkValue()}, i);
        }
    }
}
