package kd.fi.er.formplugin.web;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;

/**
 * The shared edit logic of the trip reimbursement bills (web and mobile): each form names the bill type
 * its new bills take.
 */
public abstract class AbstractTripReimburseBillEditNew extends CoreBaseBillEdit {

    /** The id of the bill type ("billtype") a new bill of this form takes. */
    protected abstract String getBillTypeId();

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = getModel();
        if (model.getProperty("billtype") != null && model.getValue("billtype") == null) {
            model.setValue("billtype", Long.valueOf(getBillTypeId()));
        }
    }
}
