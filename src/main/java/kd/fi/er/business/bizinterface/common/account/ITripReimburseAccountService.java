package kd.fi.er.business.bizinterface.common.account;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.fi.er.business.bizinterface.unique.tripreimbursebilln.INewTripReimburseBillStdandService;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * The payee rows ("accountentry") of a trip reimbursement: who is paid, into which account, in which currency.
 */
public interface ITripReimburseAccountService {

    /** The payee lookup ("payer") lists the enabled payee accounts of the bill's applier. */
    default void setAccountFieldF7(IFormView view) {
        BasedataEdit payer = view.getControl("payer");
        if (payer == null) {
            return;
        }
        payer.addBeforeF7SelectListener(e -> CoreBaseBillServiceHelper.setPayeeF7Filter((ListShowParameter) e.getFormShowParameter(),
                (DynamicObject) view.getModel().getValue("applier"), CoreBaseBillServiceHelper.getMultiReimburserIdCollection(view)));
    }

    /** One payee account is picked per payee row. */
    default void setAccountFieldMultiSelect(IFormView view) {
        BasedataEdit payer = view.getControl("payer");
        if (payer != null) {
            payer.addBeforeF7SelectListener(e -> ((ListShowParameter) e.getFormShowParameter()).setMultiSelect(false));
        }
    }

    /** A payee row's amount in its own currency ("orireceiveamount") is edited only when the bill pays several payees. */
    default void enableOrireceiveAmount(IFormView view) {
        view.setEnable(view.getModel().getEntryRowCount("accountentry") > 1, "orireceiveamount");
    }

    /** Payee rows without a payment method ("paymode") take the default one (written on the rows). */
    default void initAccountEntry(IFormView view) {
        IDataModel model = view.getModel();
        if (model.getProperty("paymode") == null) {
            return;
        }
        DynamicObject payMode = null;
        for (int i = 0; i < model.getEntryRowCount("accountentry"); i++) {
            DynamicObject row = model.getEntryRowEntity("accountentry", i);
            if (row.get("paymode") == null) {
                payMode = payMode == null ? PayeeServiceHelper.getDefaultPayMode() : payMode;
                row.set("paymode", payMode);
            }
        }
    }

    /** A new payee row is paid in the bill's currency at rate 1 by the default payment method. */
    default void setDefaultValue(IFormView view, AfterAddRowEventArgs e) {
        IDataModel model = view.getModel();
        DynamicObject payMode = model.getProperty("paymode") == null ? null : PayeeServiceHelper.getDefaultPayMode();
        for (RowDataEntity row : e.getRowDataEntities()) {
            int index = row.getRowIndex();
            model.setValue("accountcurrency", model.getValue("currency"), index);
            if (model.getProperty("accexchangerate") != null) {
                model.setValue("accexchangerate", BigDecimal.ONE, index);
            }
            if (payMode != null) {
                model.setValue("paymode", payMode, index);
            }
        }
    }

    /**
     * A payee row's currency changed: its rate ("accexchangerate") is the rate from that currency to the bill's,
     * and its amount in its own currency ("orireceiveamount") the amount received ("receiveamount") at that rate.
     */
    default void accontCurrencyChange(IFormView view, PropertyChangedArgs e) {
        IDataModel model = view.getModel();
        int row = e.getChangeSet()[0].getRowIndex();
        BigDecimal rate = INewTripReimburseBillStdandService.exchangeRate(model, e.getChangeSet()[0].getNewValue(), model.getValue("currency"));
        if (rate == null || rate.signum() == 0) {
            return;
        }
        model.setValue("accexchangerate", rate, row);
        BigDecimal received = INewTripReimburseBillStdandService.decimal(model.getValue("receiveamount", row));
        model.setValue("orireceiveamount", received.divide(rate, 2, java.math.RoundingMode.HALF_UP), row);
    }

    /**
     * A payee row's payee (a person) changed: the row takes the account number, name, bank and currency of the
     * person's default payee account (see PayeeServiceHelper.getDefaultAccount); empty ones when he has none.
     */
    default void setAccountInfoByPayer(IFormView view, DynamicObject payer, int row) {
        IDataModel model = view.getModel();
        DynamicObject account = payer == null ? null : PayeeServiceHelper.getDefaultAccount(ErCommonUtils.getPk(payer));
        if (account != null) {
            account = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(account.getPkValue(), "er_payeer");
        }
        for (String field : new String[]{"payeraccount", "payeraccountname", "payerbank"}) {
            if (model.getProperty(field) != null) {
                Object value = account == null || !account.containsProperty(field) ? null : account.get(field);
                model.setValue(field, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value, row);
            }
        }
        if (account != null && account.containsProperty("currency") && account.get("currency") != null) {
            model.setValue("accountcurrency", ErCommonUtils.getPk(account.get("currency")), row);
        }
    }

    /** The payee rows' rate and own-currency amount show only when a payee is paid in another currency than the bill's. */
    default void setVisibleofAccountFields(IFormView view) {
        IDataModel model = view.getModel();
        Long currency = ErCommonUtils.getPk(model.getValue("currency"));
        boolean foreign = false;
        for (int i = 0; i < model.getEntryRowCount("accountentry"); i++) {
            Long accountCurrency = ErCommonUtils.getPk(model.getValue("accountcurrency", i));
            foreign |= accountCurrency != null && !accountCurrency.equals(currency);
        }
        view.setVisible(foreign, "accexchangerate", "orireceiveamount");
    }

    /** A bill not in other currencies ("iscurrency" off) pays every payee in its own currency. */
    default void setAccountCurrencyByIsCurrency(IFormView view) {
        IDataModel model = view.getModel();
        if (Boolean.TRUE.equals(model.getValue("iscurrency"))) {
            return;
        }
        for (int i = 0; i < model.getEntryRowCount("accountentry"); i++) {
            model.setValue("accountcurrency", model.getValue("currency"), i);
        }
    }

    /**
     * Whether a bill takes other currencies than its own ("iscurrency"): the trip and expense rows' currencies are
     * open to edit only then; turned off, every trip and expense row is in the bill's currency.
     */
    default void setCurrencyNoCurrency(IFormView view, Boolean isCurrency) {
        IDataModel model = view.getModel();
        boolean multi = Boolean.TRUE.equals(isCurrency);
        view.setEnable(multi, "tripcurrency", "entrycurrency");
        Object currency = model.getValue("currency");
        if (multi || currency == null) {
            return;
        }
        for (int i = 0; i < model.getEntryRowCount("tripentry"); i++) {
            if (model.getProperty("tripcurrency") != null) {
                model.setValue("tripcurrency", currency, i);
            }
            for (int j = 0; j < model.getEntryRowEntity("tripentry", i).getDynamicObjectCollection("entryentity").size(); j++) {
                model.setValue("entrycurrency", currency, j, i);
            }
        }
    }
}
