package kd.fi.er.business.factory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.handler.MultiAccountEntryHandler;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;

/**
 * The handler that builds the payee rows of a bill form with several reimbursers.
 */
public class MultiAccFactory {

    /**
     * The handler of a form whose expense rows name their reimburser ("reimburser"): the payee rows become one
     * per reimburser, each with that person's default payee account; on a form without reimbursers it does nothing.
     */
    public static MultiAccountEntryHandler getMultiAccHandler(String formId) {
        return view -> {
            IDataModel model = view.getModel();
            if (model.getProperty("reimburser") == null) {
                return;
            }
            java.util.Set<Object> reimbursers = new java.util.LinkedHashSet<>();
            for (DynamicObject row : model.getEntryEntity("expenseentryentity")) {
                DynamicObject reimburser = row.getDynamicObject("reimburser");
                if (reimburser != null) {
                    reimbursers.add(reimburser.getPkValue());
                }
            }
            if (reimbursers.isEmpty()) {
                return;
            }
            model.deleteEntryData("accountentry");
            for (Object userId : reimbursers) {
                DynamicObject account = PayeeServiceHelper.getDefaultAccount((Long) userId);
                int row = model.createNewEntryRow("accountentry");
                if (account != null) {
                    model.setValue("payer", account.getPkValue(), row);
                }
            }
        };
    }
}
