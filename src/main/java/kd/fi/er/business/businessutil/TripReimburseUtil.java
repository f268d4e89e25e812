package kd.fi.er.business.businessutil;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;

/**
 * Lookups shared by the trip bills.
 */
public class TripReimburseUtil {

    /**
     * The place lookups of the trip rows ("fromadm", "toadm", administrative divisions) offer the enabled places
     * only.
     */
    public static void registerFromAndToadmBeforeF7(IFormView view) {
        for (String key : new String[]{"fromadm", "toadm"}) {
            Control control = view.getControl(key);
            if (control instanceof BasedataEdit) {
                ((BasedataEdit) control).addBeforeF7SelectListener(e -> e.addCustomQFilter(new QFilter("enable", "=", "1")));
            }
        }
    }
}
