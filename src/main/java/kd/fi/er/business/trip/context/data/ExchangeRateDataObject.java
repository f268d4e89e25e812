package kd.fi.er.business.trip.context.data;

import java.math.BigDecimal;
import java.util.Map;

/**
 * A looked-up exchange rate ("exchangeRate", "quoteType" as CommonServiceHelper.getExchangeRateFromSysParams gives
 * them) under its key. With no rate found, rate 1 and direct quote ("0").
 */
public class ExchangeRateDataObject {

    private final ExchangeRateDataKey key;
    private final BigDecimal exchangeRate;
    private final String quoteType;

    public ExchangeRateDataObject(ExchangeRateDataKey key, Map<String, Object> exchangeMap) {
        this.key = key;
        Object rate = exchangeMap == null ? null : exchangeMap.get("exchangeRate");
        Object quote = exchangeMap == null ? null : exchangeMap.get("quoteType");
        this.exchangeRate = rate == null ? BigDecimal.ONE : new BigDecimal(rate.toString());
        this.quoteType = quote == null ? "0" : quote.toString();
    }

    public ExchangeRateDataKey getKey() {
        return key;
    }

    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }

    public String getQuoteType() {
        return quoteType;
    }
}
