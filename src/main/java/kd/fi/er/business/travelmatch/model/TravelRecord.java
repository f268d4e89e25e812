package kd.fi.er.business.travelmatch.model;

import java.util.Objects;

/**
 * One trip of a traveller: where from and to, and when. A trip the AI built from invoices and one entered by hand
 * share this shape; the same id names the same trip on both sides.
 */
public class TravelRecord {
    private String id;
    private String fromCity;
    private String toCity;
    private String startDate;
    private String endDate;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFromCity() {
        return fromCity;
    }

    public void setFromCity(String fromCity) {
        this.fromCity = fromCity;
    }

    public String getToCity() {
        return toCity;
    }

    public void setToCity(String toCity) {
        this.toCity = toCity;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    /** Whether the two describe the same journey: same cities and dates. */
    public boolean sameTrip(TravelRecord other) {
        return other != null && Objects.equals(fromCity, other.fromCity) && Objects.equals(toCity, other.toCity)
                && Objects.equals(startDate, other.startDate) && Objects.equals(endDate, other.endDate);
    }
}
