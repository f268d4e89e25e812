package kd.fi.er.business.trip.context.data;

/** An order's business type ("operationtype", e.g. "1" flights) and the company whose expense items apply. */
public class TripItemDataKey {

    private final String operationType;
    private final Long companyId;

    public TripItemDataKey(String operationType, Long companyId) {
        this.operationType = operationType;
        this.companyId = companyId;
    }

    public String getOperationType() {
        return operationType;
    }

    public Long getCompanyId() {
        return companyId;
    }
}
