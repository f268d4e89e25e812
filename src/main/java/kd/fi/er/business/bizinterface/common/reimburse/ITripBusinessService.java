package kd.fi.er.business.bizinterface.common.reimburse;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * Rules of trip bills (requests and reimbursements) shared by their forms.
 */
public interface ITripBusinessService {

    /**
     * A trip type ("triptype") that belongs to another company than the bill's (its "createorg" set and
     * different) is cleared, and the user is told so. Trip types of no organization serve every company.
     */
    default void checkTripTypeByCompany(IFormView view) {
        IDataModel model = view.getModel();
        if (model.getProperty("triptype") == null || !(model.getValue("triptype") instanceof DynamicObject)) {
            return;
        }
        DynamicObject tripType = (DynamicObject) model.getValue("triptype");
        Long owner = tripType.containsProperty("createorg") ? ErCommonUtils.getPk(tripType.get("createorg")) : null;
        Long company = ErCommonUtils.getPk(model.getValue("company"));
        if (owner != null && owner != 0L && !owner.equals(company)) {
            model.setValue("triptype", null);
            view.showTipNotification(ResManager.loadKDString("出差类型不属于当前公司，请重新选择。",
                    "ITripBusinessService_0", "fi-er-business"));
        }
    }
}
