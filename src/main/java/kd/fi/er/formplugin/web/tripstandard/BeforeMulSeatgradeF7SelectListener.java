package kd.fi.er.formplugin.web.tripstandard;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;

/**
 * The seat grade picker of a trip detail row offers the seat grades (er_seatgrade) of the vehicle type of
 * the row's expense item ("vehicletype"); all of them when the item names none.
 */
public class BeforeMulSeatgradeF7SelectListener implements BeforeF7SelectListener {
    private final String entryKey;
    private final String expenseItemKey;

    public BeforeMulSeatgradeF7SelectListener(String entryKey, String expenseItemKey) {
        this.entryKey = entryKey;
        this.expenseItemKey = expenseItemKey;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        DynamicObjectCollection rows = ((Control) e.getSource()).getView().getModel().getEntryEntity(entryKey);
        int row = e.getRow() < 0 ? 0 : e.getRow();
        if (rows == null || row >= rows.size()) {
            return;
        }
        DynamicObject item = rows.get(row).getDynamicObject(expenseItemKey);
        Object vehicleType = item == null || !item.containsProperty("vehicletype") ? null : item.get("vehicletype");
        if (vehicleType instanceof DynamicObject) {
            vehicleType = ((DynamicObject) vehicleType).getPkValue();
        }
        if (vehicleType != null && !"".equals(vehicleType)) {
            e.addCustomQFilter(new QFilter("vehicletype", "=", vehicleType));
        }
    }
}
