package kd.fi.er.business.tripstd.model;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * The hotel or subsidy standard that holds for a trip detail row and its travelers: the amount per day (and in
 * high season), its currency, area and type, whether the travelers are outside standard control, and the
 * descriptions shown for it.
 */
public class TripStandardDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The standard's currency id, as text. */
    private String currency;

    /** The number(s) of the standard(s) the amount comes from. */
    private String tripstandardtype;

    /** The trip area id the standard is for; 0 for a standard of any area. */
    private Long tripArea;

    /** Whether no standard holds for the travelers, so the row is not controlled. */
    private Boolean userOutStdCtrl = Boolean.FALSE;

    private BigDecimal standardamount = BigDecimal.ZERO;

    private BigDecimal highSeasonStandardamount = BigDecimal.ZERO;

    private String stdDetailDes;

    private String stdAndHighSeasonDetailDes;

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getTripstandardtype() {
        return tripstandardtype;
    }

    public void setTripstandardtype(String tripstandardtype) {
        this.tripstandardtype = tripstandardtype;
    }

    public Long getTripArea() {
        return tripArea;
    }

    public void setTripArea(Long tripArea) {
        this.tripArea = tripArea;
    }

    public Boolean getUserOutStdCtrl() {
        return userOutStdCtrl;
    }

    public void setUserOutStdCtrl(Boolean userOutStdCtrl) {
        this.userOutStdCtrl = userOutStdCtrl;
    }

    public BigDecimal getStandardamount() {
        return standardamount;
    }

    public void setStandardamount(BigDecimal standardamount) {
        this.standardamount = standardamount;
    }

    public BigDecimal getHighSeasonStandardamount() {
        return highSeasonStandardamount;
    }

    public void setHighSeasonStandardamount(BigDecimal highSeasonStandardamount) {
        this.highSeasonStandardamount = highSeasonStandardamount;
    }

    public String getStdDetailDes() {
        return stdDetailDes;
    }

    public void setStdDetailDes(String stdDetailDes) {
        this.stdDetailDes = stdDetailDes;
    }

    public String getStdAndHighSeasonDetailDes() {
        return stdAndHighSeasonDetailDes;
    }

    public void setStdAndHighSeasonDetailDes(String stdAndHighSeasonDetailDes) {
        this.stdAndHighSeasonDetailDes = stdAndHighSeasonDetailDes;
    }
}
