package kd.fi.er.formplugin.daily.web;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ReceiveEntryPropChange;
import kd.fi.er.business.utils.SystemParamterUtil;

/**
 * The base of the plugins that keep a bill's payee rows ("accountentry"): when a row's payee (an er_payeer
 * account) changes, the row takes that account's details.
 */
public abstract class AbstractReceiveEntryPlugin extends AbstractBillPlugIn {

    private static final String[][] ACCOUNT_FIELDS = {{"payeraccount", "payeraccount"},
            {"payeraccountname", "payeraccountname"}, {"payerbank", "payerbank"}};

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("payer".equals(name)) {
            payerChange(getView(), e.getChangeSet()[0].getRowIndex(), (DynamicObject) e.getChangeSet()[0].getNewValue());
        } else if ("orireceiveamount".equals(name)) {
            orireceiveamountChange(e.getChangeSet()[0].getNewValue(), e.getChangeSet()[0].getRowIndex(), getModel());
        }
    }

    /** A payee row's original amount changed: its receive amount in the bill currency follows at the row's rate. */
    protected void orireceiveamountChange(Object propValue, int rowIndex, IDataModel model) {
        new ReceiveEntryPropChange(model, model).orireceiveamountChange(propValue, rowIndex);
    }

    /**
     * A payee row's payee became the given account (null: cleared): the row's payee name, account number,
     * account name and bank follow it; when the bill's company takes the account's currency ("1"), so does the
     * row's account currency.
     */
    public static void payerChange(IFormView view, int rowIndex, DynamicObject payer) {
        IDataModel model = view.getModel();
        DynamicObject account = payer == null ? null : BusinessDataServiceHelper.loadSingle(payer.getPkValue(), "er_payeer");
        if (model.getProperty("payername") != null) {
            model.setValue("payername", account == null ? null : account.getString("name"), rowIndex);
        }
        for (String[] field : ACCOUNT_FIELDS) {
            if (model.getProperty(field[0]) != null) {
                model.setValue(field[0], account == null || !account.containsProperty(field[1]) ? null : account.get(field[1]), rowIndex);
            }
        }
        Object company = model.getProperty("company") == null ? null : model.getValue("company");
        if (account != null && company instanceof DynamicObject && model.getProperty("accountcurrency") != null
                && "1".equals(SystemParamterUtil.isgetaccountcurrency((Long) ((DynamicObject) company).getPkValue()))
                && account.get("currency") != null) {
            model.setValue("accountcurrency", account.get("currency"), rowIndex);
        }
    }
}
