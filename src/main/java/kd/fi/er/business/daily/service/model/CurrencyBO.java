package kd.fi.er.business.daily.service.model;

/**
 * A currency (bd_currency) that amounts are shown or computed in.
 */
public class CurrencyBO {
    private final Long currencyId;

    public CurrencyBO(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }
}
