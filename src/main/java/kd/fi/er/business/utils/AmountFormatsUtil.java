package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Formats amounts for display: the currency's sign, thousands separators, the currency's amount precision.
 */
public class AmountFormatsUtil {

    private static final int DEFAULT_PRECISION = 2;

    /**
     * An amount as the user sees it, e.g. "¥1,234.50" for 1234.5 in a currency with sign "¥" and precision 2.
     * A missing amount shows as zero; a missing currency shows no sign and two decimals.
     */
    public static String formatMoneyByUser(Long userId, DynamicObject currency, BigDecimal amount) {
        int precision = DEFAULT_PRECISION;
        String sign = "";
        if (currency != null) {
            if (currency.containsProperty("amtprecision") && currency.get("amtprecision") != null) {
                precision = currency.getInt("amtprecision");
            }
            if (currency.containsProperty("sign") && currency.getString("sign") != null) {
                sign = currency.getString("sign");
            }
        }
        BigDecimal value = (amount == null ? BigDecimal.ZERO : amount).setScale(precision, RoundingMode.HALF_UP);
        StringBuilder pattern = new StringBuilder("#,##0");
        for (int i = 0; i < precision; i++) {
            pattern.append(i == 0 ? ".0" : "0");
        }
        return sign + new DecimalFormat(pattern.toString()).format(value);
    }

    /** The same, for a currency given by its id. */
    public static String formatMoneyByUser(Long userId, kd.fi.er.business.daily.service.model.CurrencyBO currency,
                                           BigDecimal amount) {
        DynamicObject row = currency == null || currency.getCurrencyId() == null ? null
                : kd.bos.servicehelper.BusinessDataServiceHelper.loadSingleFromCache(currency.getCurrencyId(), "bd_currency");
        return formatMoneyByUser(userId, row, amount);
    }

    /** Shows an amount on a label as the current user sees amounts of the currency. */
    public static void setAmountLabel(kd.bos.form.control.Label label, DynamicObject currency, BigDecimal amount) {
        label.setText(formatMoneyByUser(kd.bos.context.RequestContext.get().getCurrUserId(), currency, amount));
    }
}
