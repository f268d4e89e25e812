package kd.fi.er.formplugin.daily.mobile.reimburse.listener;

import kd.bos.form.IFormView;

/**
 * The cost center lookup of a trip bill: the header's cost center by the header's cost department, a trip row's
 * ("std_entrycostcenter") by that trip row's cost department ("entrycostdept"), as for other bills.
 */
public class TripBeforeCostCenterF7SelectListener extends BeforeCostCenterF7SelectListener {

    public TripBeforeCostCenterF7SelectListener(IFormView view) {
        super(view);
    }
}
