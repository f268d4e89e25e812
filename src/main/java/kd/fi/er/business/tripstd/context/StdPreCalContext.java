/*
 * Carries what a pass over a bill's trip rows needs, from the code that prepares it to the code
 * that reads it, as plain fields with one getter and one setter each and no logic of its own.
 * Every field starts null, and a setter stores the reference it is given rather than a copy, so
 * later changes to a held data object show through here. The four data objects are only held and
 * never filled: their initial methods must run before they are read, since until then their
 * look-ups answer null or empty.
 */
package kd.fi.er.business.tripstd.context;

import kd.fi.er.business.tripstd.context.data.DepCompanyObj;
import kd.fi.er.business.tripstd.context.data.IncludeEmployeeObj;
import kd.fi.er.business.tripstd.context.data.UserComReimLevelObj;
import kd.fi.er.business.tripstd.context.data.UserDynamicObj;

/**
 * What a pass over all trip rows of a bill works the standards out from, found once before the pass: the
 * bill's company and its trip standard settings, the switches the bill's head holds, and the travelers with
 * their departments, companies, levels and standards. A value left null is read live by the caller.
 */
public class StdPreCalContext {

    /**
     * A Long, so null means not set rather than a zero id.
     */
    private Long companyId;

    /**
     * The control levels are kept as given; this class neither defaults nor checks them, so each
     * stays null until its setter runs.
     */
    private kd.fi.er.common.ControlMethodEnum tripStandardControlLevel;

    private kd.fi.er.common.ControlMethodEnum vehicleStdControlLevel;

    private String multiTravelerStdControlType;

    /**
     * Each switch here is a Boolean, not a boolean, so it has three states; testing one directly
     * in an if unboxes it and throws NullPointerException while it is still null, so compare with
     * Boolean.TRUE instead.
     */
    private Boolean enableTripStandard;

    private Boolean enableHighSeasonTripStandard;

    private Boolean tripStdNeedOnlySumCheck;

    private Boolean tripStdNeedSumCheck;

    private Boolean openAccdAndAllowanceStd;

    private Boolean openVehicStd;

    private Boolean openHighSeasonStd;

    private Boolean onlySetTripStdShowInfo;

    private Boolean openTripDateControl;

    /**
     * Travelers by user id; its map is filled by initialMapByUser, which drops ids of no user.
     */
    private UserDynamicObj userDynamicObj;

    /**
     * Department to company, from initialMapByOrgs; a department without a company answers null
     * from getCompanyId, the same as one never looked up.
     */
    private DepCompanyObj depCompanyObj;

    /**
     * Standards per user and company; the hotel and vehicle halves are filled by separate initial
     * methods, so one can be ready while the other still answers null.
     */
    private IncludeEmployeeObj includeEmployeeObj;

    /**
     * Levels per user and organization; isInitialized tells a pair looked up with no level from a
     * pair never looked up, which getReimLevel alone cannot.
     */
    private UserComReimLevelObj userComReimLevelObj;

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public kd.fi.er.common.ControlMethodEnum getTripStandardControlLevel() {
        return tripStandardControlLevel;
    }

    public void setTripStandardControlLevel(kd.fi.er.common.ControlMethodEnum tripStandardControlLevel) {
        this.tripStandardControlLevel = tripStandardControlLevel;
    }

    public kd.fi.er.common.ControlMethodEnum getVehicleStdControlLevel() {
        return vehicleStdControlLevel;
    }

    public void setVehicleStdControlLevel(kd.fi.er.common.ControlMethodEnum vehicleStdControlLevel) {
        this.vehicleStdControlLevel = vehicleStdControlLevel;
    }

    public String getMultiTravelerStdControlType() {
        return multiTravelerStdControlType;
    }

    public void setMultiTravelerStdControlType(String multiTravelerStdControlType) {
        this.multiTravelerStdControlType = multiTravelerStdControlType;
    }

    public Boolean getEnableTripStandard() {
        return enableTripStandard;
    }

    public void setEnableTripStandard(Boolean enableTripStandard) {
        this.enableTripStandard = enableTripStandard;
    }

    public Boolean getEnableHighSeasonTripStandard() {
        return enableHighSeasonTripStandard;
    }

    public void setEnableHighSeasonTripStandard(Boolean enableHighSeasonTripStandard) {
        this.enableHighSeasonTripStandard = enableHighSeasonTripStandard;
    }

    public Boolean getTripStdNeedOnlySumCheck() {
        return tripStdNeedOnlySumCheck;
    }

    public void setTripStdNeedOnlySumCheck(Boolean tripStdNeedOnlySumCheck) {
        this.tripStdNeedOnlySumCheck = tripStdNeedOnlySumCheck;
    }

    public Boolean getTripStdNeedSumCheck() {
        return tripStdNeedSumCheck;
    }

    public void setTripStdNeedSumCheck(Boolean tripStdNeedSumCheck) {
        this.tripStdNeedSumCheck = tripStdNeedSumCheck;
    }

    public Boolean getOpenAccdAndAllowanceStd() {
        return openAccdAndAllowanceStd;
    }

    public void setOpenAccdAndAllowanceStd(Boolean openAccdAndAllowanceStd) {
        this.openAccdAndAllowanceStd = openAccdAndAllowanceStd;
    }

    public Boolean getOpenVehicStd() {
        return openVehicStd;
    }

    public void setOpenVehicStd(Boolean openVehicStd) {
        this.openVehicStd = openVehicStd;
    }

    public Boolean getOpenHighSeasonStd() {
        return openHighSeasonStd;
    }

    public void setOpenHighSeasonStd(Boolean openHighSeasonStd) {
        this.openHighSeasonStd = openHighSeasonStd;
    }

    public Boolean getOnlySetTripStdShowInfo() {
        return onlySetTripStdShowInfo;
    }

    public void setOnlySetTripStdShowInfo(Boolean onlySetTripStdShowInfo) {
        this.onlySetTripStdShowInfo = onlySetTripStdShowInfo;
    }

    public Boolean getOpenTripDateControl() {
        return openTripDateControl;
    }

    public void setOpenTripDateControl(Boolean openTripDateControl) {
        this.openTripDateControl = openTripDateControl;
    }

    public UserDynamicObj getUserDynamicObj() {
        return userDynamicObj;
    }

    public void setUserDynamicObj(UserDynamicObj userDynamicObj) {
        this.userDynamicObj = userDynamicObj;
    }

    public DepCompanyObj getDepCompanyObj() {
        return depCompanyObj;
    }

    public void setDepCompanyObj(DepCompanyObj depCompanyObj) {
        this.depCompanyObj = depCompanyObj;
    }

    public IncludeEmployeeObj getIncludeEmployeeObj() {
        return includeEmployeeObj;
    }

    public void setIncludeEmployeeObj(IncludeEmployeeObj includeEmployeeObj) {
        this.includeEmployeeObj = includeEmployeeObj;
    }

    public UserComReimLevelObj getUserComReimLevelObj() {
        return userComReimLevelObj;
    }

    /**
     * Replaces the held object; the previous one is not cleared, so any other holder of it keeps
     * its data.
     */
    public void setUserComReimLevelObj(UserComReimLevelObj userComReimLevelObj) {
        this.userComReimLevelObj = userComReimLevelObj;
    }
}
