package kd.fi.er.formplugin.web;

import kd.bos.form.IFormView;
import kd.fi.er.business.servicehelper.TripReimburseServiceHelper;

/**
 * Writes a trip reimbursement's description from what it reimburses.
 */
public class ErTripReimAutoWriteDescription {

    /** The description names the bill's expense items (see TripReimburseServiceHelper.writeDescription). */
    public static void setDiscription(IFormView view) {
        TripReimburseServiceHelper.writeDescription(view.getModel());
    }
}
