package kd.fi.er.business.trip.context.data;

import java.util.HashMap;
import java.util.Map;

/** The exchange rates looked up during one push, by key, so each is looked up once. */
public class ExchangeRates {

    private final Map<ExchangeRateDataKey, ExchangeRateDataObject> rates = new HashMap<>();

    public boolean exist(ExchangeRateDataKey key) {
        return rates.containsKey(key);
    }

    public void put(ExchangeRateDataObject rate) {
        rates.put(rate.getKey(), rate);
    }

    /** The rate under the key, or null when it was not looked up. */
    public ExchangeRateDataObject get(ExchangeRateDataKey key) {
        return rates.get(key);
    }
}
