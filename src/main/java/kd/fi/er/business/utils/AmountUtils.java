package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * Amount arithmetic of the expense bills: converting an original-currency amount with an exchange rate.
 */
public class AmountUtils {

    private static final int DEFAULT_PRECISION = 2;

    /**
     * The amount in the target currency: with quote type "1" (indirect quote) the original amount divided by the
     * rate, otherwise (direct quote) multiplied by it; rounded half up to the precision. A missing amount counts
     * as zero and a missing or zero rate as 1.
     */
    public static BigDecimal getCurrencyAmount(BigDecimal oriAmount, BigDecimal exchangeRate, int precision, String quoteType) {
        BigDecimal amount = oriAmount == null ? BigDecimal.ZERO : oriAmount;
        BigDecimal rate = exchangeRate == null || exchangeRate.signum() == 0 ? BigDecimal.ONE : exchangeRate;
        if ("1".equals(quoteType)) {
            return amount.divide(rate, precision, RoundingMode.HALF_UP);
        }
        return amount.multiply(rate).setScale(precision, RoundingMode.HALF_UP);
    }

    /**
     * The amount precision of the currency held in a field of the model (the currency's "amtprecision"); 2 when
     * the field is empty or the currency names none.
     */
    public static int getCurrencyPrecision(IDataModel model, String currencyKey) {
        Object currency = model.getValue(currencyKey);
        if (currency instanceof DynamicObject && ((DynamicObject) currency).containsProperty("amtprecision")) {
            Object precision = ((DynamicObject) currency).get("amtprecision");
            return precision == null ? DEFAULT_PRECISION : Integer.parseInt(precision.toString());
        }
        return DEFAULT_PRECISION;
    }

    /** The sum of an amount field over all rows of an entry; empty amounts count as zero. */
    public static BigDecimal getEntryAmount(IDataModel model, String entryKey, String amountKey) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : model.getEntryEntity(entryKey)) {
            BigDecimal amount = row.getBigDecimal(amountKey);
            total = total.add(amount == null ? BigDecimal.ZERO : amount);
        }
        return total;
    }

    /** The sum of a field over the rows of a sub-entry under every row of an entry; zero without rows. */
    public static BigDecimal getEntryAmount(IDataModel model, String entryKey, String subEntryKey, String amountKey) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : model.getEntryEntity(entryKey)) {
            for (DynamicObject sub : row.getDynamicObjectCollection(subEntryKey)) {
                BigDecimal amount = sub.getBigDecimal(amountKey);
                total = amount == null ? total : total.add(amount);
            }
        }
        return total;
    }

    /**
     * The original-currency amount behind a converted amount: with quote type "1" (indirect quote) the amount
     * multiplied by the rate, otherwise (direct quote) divided by it; rounded half up to the precision. A missing
     * amount counts as zero and a missing or zero rate as 1.
     */
    public static BigDecimal getOriAmount(BigDecimal amount, BigDecimal exchangeRate, int precision, String quoteType) {
        BigDecimal value = amount == null ? BigDecimal.ZERO : amount;
        BigDecimal rate = exchangeRate == null || exchangeRate.signum() == 0 ? BigDecimal.ONE : exchangeRate;
        if ("1".equals(quoteType)) {
            return value.multiply(rate).setScale(precision, RoundingMode.HALF_UP);
        }
        return value.divide(rate, precision, RoundingMode.HALF_UP);
    }

    /** The amount precision of a currency (bd_currency "amtprecision"); 2 when it names none or is unknown. */
    public static int getCurrencyPrecision(Object currencyId) {
        DynamicObject currency = currencyId == null ? null : kd.bos.servicehelper.QueryServiceHelper.queryOne("bd_currency",
                "amtprecision", new kd.bos.orm.query.QFilter("id", "=", currencyId).toArray());
        Object precision = currency == null ? null : currency.get("amtprecision");
        return precision == null || precision.toString().isEmpty() ? DEFAULT_PRECISION : Integer.parseInt(precision.toString());
    }

    /**
     * A header or entry row's amount in the bill's currency ("currency" precision): the original amount at the
     * row's rate and quote type (see getCurrencyAmount), written to the amount field.
     */
    public static void refreshCurrAmount(IDataModel model, BigDecimal oriAmount, String amountField, String rateField,
                                         String quoteTypeField, int rowIndex) {
        BigDecimal rate = (BigDecimal) model.getValue(rateField, rowIndex);
        Object quoteType = model.getValue(quoteTypeField, rowIndex);
        model.setValue(amountField, getCurrencyAmount(oriAmount, rate, getCurrencyPrecision(model, "currency"),
                quoteType == null ? null : quoteType.toString()), rowIndex);
    }

    /** The same for a sub-entry row (row of the parent row). */
    public static void refreshCurrAmount(IDataModel model, BigDecimal oriAmount, String amountField, String rateField,
                                         String quoteTypeField, int rowIndex, int parentIndex) {
        BigDecimal rate = (BigDecimal) model.getValue(rateField, rowIndex, parentIndex);
        Object quoteType = model.getValue(quoteTypeField, rowIndex, parentIndex);
        model.setValue(amountField, getCurrencyAmount(oriAmount, rate, getCurrencyPrecision(model, "currency"),
                quoteType == null ? null : quoteType.toString()), rowIndex, parentIndex);
    }
}
