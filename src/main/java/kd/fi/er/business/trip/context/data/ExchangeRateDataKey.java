package kd.fi.er.business.trip.context.data;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

/**
 * What an order's exchange rate depends on: the reimbursing company, the order's cost company, the order's currency,
 * the bill's currency and the bill's date (the day; rates hold per day).
 */
public class ExchangeRateDataKey {

    private final Long companyId;
    private final Long costCompanyId;
    private final Long sourceCurrencyId;
    private final Long targetCurrencyId;
    private final String day;

    public ExchangeRateDataKey(Long companyId, Long costCompanyId, Long sourceCurrencyId, Long targetCurrencyId,
                               Date bizDate) {
        this.companyId = companyId;
        this.costCompanyId = costCompanyId;
        this.sourceCurrencyId = sourceCurrencyId;
        this.targetCurrencyId = targetCurrencyId;
        this.day = bizDate == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(bizDate);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ExchangeRateDataKey)) {
            return false;
        }
        ExchangeRateDataKey k = (ExchangeRateDataKey) o;
        return Objects.equals(companyId, k.companyId) && Objects.equals(costCompanyId, k.costCompanyId)
                && Objects.equals(sourceCurrencyId, k.sourceCurrencyId)
                && Objects.equals(targetCurrencyId, k.targetCurrencyId) && day.equals(k.day);
    }

    @Override
    public int hashCode() {
        return Objects.hash(companyId, costCompanyId, sourceCurrencyId, targetCurrencyId, day);
    }
}
