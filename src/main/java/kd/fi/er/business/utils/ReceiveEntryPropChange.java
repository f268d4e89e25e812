package kd.fi.er.business.utils;

import java.math.BigDecimal;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * Changes of a payee row's amounts where the bill's header (its currency) is read from one model and the row is
 * written in another, as when a payee row is edited in a page of its own.
 */
public class ReceiveEntryPropChange {

    private final IDataModel getValueModel;
    private final IDataModel setValueModel;

    public ReceiveEntryPropChange(IDataModel getValueModel, IDataModel setValueModel) {
        this.getValueModel = getValueModel;
        this.setValueModel = setValueModel;
    }

    /** The row's receive amount in the bill currency: its original amount at its rate and quote type. */
    private void refreshReceiveAmount(BigDecimal oriAmount, BigDecimal rate, int rowIndex) {
        Object quoteType = setValueModel.getProperty("accquotetype") == null ? null
                : setValueModel.getValue("accquotetype", rowIndex);
        int precision = AmountUtils.getCurrencyPrecision(getValueModel, "currency");
        setValueModel.setValue("receiveamount", AmountUtils.getCurrencyAmount(oriAmount, rate, precision,
                quoteType == null ? "0" : quoteType.toString()), rowIndex);
    }

    /** The row's original amount changed. */
    public void orireceiveamountChange(Object newOriAmount, int rowIndex) {
        refreshReceiveAmount((BigDecimal) newOriAmount, (BigDecimal) setValueModel.getValue("accexchangerate", rowIndex), rowIndex);
    }

    /** The row's exchange rate changed. */
    public void accExchangeRateChange(Object newRate, int rowIndex, IFormView view) {
        refreshReceiveAmount((BigDecimal) setValueModel.getValue("orireceiveamount", rowIndex), (BigDecimal) newRate, rowIndex);
    }
}
