package kd.fi.er.formplugin.web;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * Writes a trip reimbursement's description from what it reimburses.
 */
public class ErTripReimAutoWriteDescription {

    /**
     * The description ("description") names the bill's expense items: the header's ("headexpenseitem") and the
     * trips' ("tripexpenseitem"), each once, joined by "、". Nothing is written when the bill names none.
     */
    public static void setDiscription(IFormView view) {
        IDataModel model = view.getModel();
        Set<String> names = new LinkedHashSet<>();
        if (model.getProperty("headexpenseitem") != null) {
            addName(names, model.getValue("headexpenseitem"));
        }
        if (model.getProperty("tripexpenseitem") != null) {
            for (int i = 0; i < model.getEntryRowCount("tripentry"); i++) {
                addName(names, model.getValue("tripexpenseitem", i));
            }
        }
        if (!names.isEmpty()) {
            model.setValue("description", String.join("、", names));
        }
    }

    private static void addName(Set<String> names, Object item) {
        if (item instanceof DynamicObject && ((DynamicObject) item).getString("name") != null) {
            names.add(((DynamicObject) item).getString("name"));
        }
    }
}
