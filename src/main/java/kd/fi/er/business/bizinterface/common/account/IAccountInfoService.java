package kd.fi.er.business.bizinterface.common.account;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * Rules of a bill's payee accounts, shared by the bill forms.
 */
public interface IAccountInfoService {

    /**
     * A payee row's account currency ("accountcurrency") follows its payer: the currency of the payer's
     * default account, else the bill's currency; a row without payer has none.
     */
    default void setAccountCurrencyByPayer(IFormView view, DynamicObject payer, int row) {
        IDataModel model = view.getModel();
        if (model.getProperty("accountcurrency") == null) {
            return;
        }
        Object currency = null;
        if (payer != null) {
            DynamicObject account = PayeeServiceHelper.getDefaultAccount(ErCommonUtils.getPk(payer));
            currency = account != null && account.get("currency") != null ? account.get("currency") : model.getValue("currency");
        }
        model.setValue("accountcurrency", currency, row);
    }
}
