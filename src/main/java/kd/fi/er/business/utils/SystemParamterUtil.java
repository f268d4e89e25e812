package kd.fi.er.business.utils;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * The expense app's ("er") parameters, read per organization from the app's parameter settings.
 */
public class SystemParamterUtil {

    private static final String APP_ID = "er";

    private static Object getAppParameter(Long orgId, String key) {
        return SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(APP_ID, orgId), key);
    }

    private static boolean isTrue(Object value) {
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    /**
     * Whether reimbursement control (the reimbursement-limit checks and their dashboard card) is on for a company.
     */
    public static boolean isEnableReimburseControlByCompany(Long companyId) {
        return isTrue(getAppParameter(companyId, "isenablereimbursecontrol"));
    }

    /**
     * Whether picking a payee account takes the account's currency as the account currency ("1") or not ("0",
     * the default).
     */
    public static String isgetaccountcurrency(Long companyId) {
        Object value = getAppParameter(companyId, "isgetaccountcurrency");
        return value == null ? "0" : (isTrue(value) ? "1" : value.toString());
    }

    /**
     * How expense rows relate to contracts for a company: "1" by the contract code, "0" (the default) by the
     * contract bill's number.
     */
    public static String getRelationContract(Long companyId) {
        Object value = getAppParameter(companyId, "relationcontract");
        return value == null ? "0" : (isTrue(value) ? "1" : value.toString());
    }

    /**
     * Which date finds a bill's exchange rate for a company: 1 the bill's date, 0 (the default) today.
     */
    public static int getExchangeRateFrom(Long companyId) {
        Object value = getAppParameter(companyId, "exchangeratefrom");
        return value == null || value.toString().trim().isEmpty() ? 0 : Integer.parseInt(value.toString().trim());
    }

    /**
     * Which organization's counterparty units a public bill may use for a company: "1" the cost company's,
     * "2" the bill company's; null when the company sets none.
     */
    public static String getPublicCurrentUnit(Long companyId) {
        Object value = getAppParameter(companyId, "publiccurrentunit");
        return value == null ? null : value.toString();
    }

    /** Where a company's bills show their counterparty unit ("unitshowtype"): header or rows (the default). */
    public static kd.fi.er.common.sysparam.UnitShowTypeEnum getUnitShowTypes(Long companyId) {
        Object value = getAppParameter(companyId, "unitshowtype");
        kd.fi.er.common.sysparam.UnitShowTypeEnum type = value == null ? null
                : kd.fi.er.common.sysparam.UnitShowTypeEnum.getByValue(value.toString());
        return type == null ? kd.fi.er.common.sysparam.UnitShowTypeEnum.ENTRY : type;
    }

    /**
     * Which loan bills a reimbursement may clear (the parameter "loandrawrange"): "0" those of the company, "1"
     * those of the cost company, anything else those of the applying organization; null when not set.
     */
    public static String getLoanDrawRange(Long companyId) {
        Object value = getAppParameter(companyId, "loandrawrange");
        return value == null ? null : value.toString();
    }

    /**
     * The kinds of bills whose amounts count against people's expense quotas in a company ("empcltbill", the
     * kinds' codes separated by commas: "1" daily, "2" trip, "3" public, "4" card-grid trip reimbursement).
     */
    public static java.util.List<String> getEmpCltBillList(Long companyId) {
        return codes(getAppParameter(companyId, "empcltbill"));
    }

    /** The kinds of bills whose amounts count against departments' expense quotas in a company ("deptcltbill"). */
    public static java.util.List<String> getDeptCltBillList(Long companyId) {
        return codes(getAppParameter(companyId, "deptcltbill"));
    }

    /** Which currency people's quotas are kept in for a company: "1" the bill's currency, else the expense's. */
    public static String getPersonCtlCurrency(Long companyId) {
        Object value = getAppParameter(companyId, "personctlcurrency");
        return value == null ? "0" : value.toString();
    }

    /** Which currency departments' quotas are kept in for a company: "1" the bill's currency, else the expense's. */
    public static String getDeptCtlCurrency(Long companyId) {
        Object value = getAppParameter(companyId, "deptctlcurrency");
        return value == null ? "0" : value.toString();
    }

    private static java.util.List<String> codes(Object value) {
        java.util.List<String> codes = new java.util.ArrayList<>();
        if (value != null) {
            for (String code : value.toString().split(",")) {
                if (!code.trim().isEmpty()) {
                    codes.add(code.trim());
                }
            }
        }
        return codes;
    }

    /** Whether a company's people may use the assistant robot app on their phones. */
    public static boolean isUseLittleKApp(Long companyId) {
        return isTrue(getAppParameter(companyId, "isuselittlekapp"));
    }

    /** How a company's people fill in trip reimbursements: "card" or "grid"; null when the company sets none. */
    public static String getTripReimburseType(Long companyId) {
        Object value = companyId == null ? null : getAppParameter(companyId, "tripreimbursetype");
        return value == null ? null : value.toString();
    }

    /** How the current user fills in trip reimbursements, by the company of the user's main job (see getTripReimburseType). */
    public static String getTripReimburseTypeByCurrentUser() {
        return getTripReimburseType(kd.fi.er.business.servicehelper.CommonServiceHelper.getCompanyIdByUserId(
                kd.fi.er.business.servicehelper.CommonServiceHelper.getCurrentUserID()));
    }

    /** Whether trip standards are checked on a company's trip bills ("enabletripstandard"). */
    public static boolean isEnableTripStandard(Long companyId) {
        return isTrue(getAppParameter(companyId, "enabletripstandard"));
    }

    /** Whether a company keeps trip rows' dates in a chain, one trip starting the day the one before ends. */
    public static boolean isOpenTripDateControl(Long companyId) {
        return isTrue(getAppParameter(companyId, "tripdatecontrol"));
    }

    /** Whether a person may raise a row's standard days above the days the trip's dates give ("caldaycountchange"). */
    public static boolean isCalDayCountChange(Long companyId) {
        return isTrue(getAppParameter(companyId, "caldaycountchange"));
    }

    /** How strictly a company holds trip rows to the trip (hotel, subsidy) standards ("tripstdcontrol"). */
    public static kd.fi.er.common.ControlMethodEnum getTripStandardControlLevel(Long companyId) {
        return kd.fi.er.common.ControlMethodEnum.of(getAppParameter(companyId, "tripstdcontrol"));
    }

    /** How strictly a company holds trip rows to the vehicle (seat grade) standards ("vehiclestdcontrol"). */
    public static kd.fi.er.common.ControlMethodEnum getVehicleStdControlLevel(Long companyId) {
        return kd.fi.er.common.ControlMethodEnum.of(getAppParameter(companyId, "vehiclestdcontrol"));
    }

    /**
     * How the trip pages show the budget (the parameter "newtripbudgetdisplay"); null when not set.
     */
    public static String getNewTripBudgetDisply(Long companyId) {
        Object value = getAppParameter(companyId, "newtripbudgetdisplay");
        return value == null ? null : value.toString();
    }

    /** Whether a company uses high-season trip standards (parameter "ishighseasontripstd"). */
    public static boolean isEnableHighSeasonTripStandard(Long companyId) {
        return isTrue(getAppParameter(companyId, "ishighseasontripstd"));
    }

    /** A whole-number parameter of the expense app for a company (0 when it is not set). */
    public static int getloancheckparam(Long companyId, String key) {
        Object value = kd.bos.servicehelper.parameter.SystemParamServiceHelper.loadAppParameterFromCache(
                new kd.bos.entity.param.AppParam("er", companyId), key);
        return value == null || value.toString().trim().isEmpty() ? 0 : Integer.parseInt(value.toString().trim());
    }

    /**
     * How a company controls booking trips (app parameter "tripreservecontroltype"): "0" (the default) books
     * without a trip request, "1" without one only for users on the business white list, any other value only
     * from an approved request.
     */
    public static String getTripReserveControlType(Long companyId) {
        Object value = getAppParameter(companyId, "tripreservecontroltype");
        return value == null || value.toString().trim().isEmpty() ? "0" : value.toString().trim();
    }

    /** Whether a company's public bills only take up source rows of the bill's own supplier (counterparty). */
    public static Boolean getIsPublicUpFilterBySupplier(Long companyId) {
        return isTrue(getAppParameter(companyId, "ispublicupfilterbysupplier"));
    }

    /** Whether a company's public reimbursements are pushed to finance payables (the parameter "isenablepushfinapbill"). */
    public static boolean isEnablePushFinapbill(Long companyId) {
        return isTrue(getAppParameter(companyId, "isenablepushfinapbill"));
    }

    /** Whether a company's trip reimbursements list the invoices of their orders (the parameter "isshowinvoiceentry"). */
    public static boolean getIsShowInvoiceEntry(Long companyId) {
        return isTrue(getAppParameter(companyId, "isshowinvoiceentry"));
    }

    /** The currency of a company's invoice rows (the parameter "invoiceentrycurrency", a currency id); 1 when not set. */
    public static Long getInvoiceEntryCurrency(Long companyId) {
        Object value = getAppParameter(companyId, "invoiceentrycurrency");
        if (value instanceof kd.bos.dataentity.entity.DynamicObject) {
            return ErCommonUtils.getPk(value);
        }
        return value == null || value.toString().isEmpty() ? Long.valueOf(1L) : Long.valueOf(value.toString());
    }

    /** Whether a company's trip reimbursements keep a currency per trip row (the parameter "iscurrencyshowintripentry"). */
    public static boolean getIsCurrencyShowinTripentry(Long companyId) {
        return companyId != null && isTrue(getAppParameter(companyId, "iscurrencyshowintripentry"));
    }

    /**
     * How a company sets the trip standard of a row with several travelers ("trippartneraccstd"): "max" (the
     * highest of the travelers' standards, the default) or "sum" (their standards added).
     */
    public static String getMultiTravelerStdControlType(Long companyId) {
        Object value = getAppParameter(companyId, "trippartneraccstd");
        return value == null || value.toString().trim().isEmpty() ? "max" : value.toString().trim();
    }

    /** How a company counts subsidy days ("subsidiesdays"). */
    public static kd.fi.er.common.type.SubsidiesDayParamEnum getSubsidiesDaysCalculationType(Long companyId) {
        return kd.fi.er.common.type.SubsidiesDayParamEnum.of(ErCommonUtils.getSubsidiesDays(companyId));
    }

    /**
     * Whether the hotel and subsidy rows of a trip that share an expense item and currency are also checked
     * against the standard in sum ("tripstdsummarycheck" "yes", or "onlytrip" for the sum alone).
     */
    public static boolean getTripStdNeedSumCheck(Long companyId) {
        Object value = getAppParameter(companyId, "tripstdsummarycheck");
        return "yes".equals(value) || "onlytrip".equals(value);
    }

    /**
     * Whether, with the trip standards held by over-standard descriptions (DESC_CONTROL), only the sum of a
     * trip's rows is checked and not each row ("tripstdsummarycheck" "onlytrip").
     */
    public static boolean getTripStdNeedOnlySumCheck(Long companyId) {
        return "onlytrip".equals(getAppParameter(companyId, "tripstdsummarycheck"))
                && getTripStandardControlLevel(companyId) == kd.fi.er.common.ControlMethodEnum.DESC_CONTROL;
    }

    /**
     * How a company's people fill in trip requests (parameter "tripreqbillintermode", the bill's "writebillmode");
     * "0" when not set.
     */
    public static String getTripReqbillInterMode(Long companyId) {
        Object value = companyId == null ? null : getAppParameter(companyId, "tripreqbillintermode");
        return value == null || value.toString().isEmpty() ? "0" : value.toString();
    }
    /** Whether a company's trip rows may go to several places and back (the parameter "ismulwayto"). */
    public static boolean getTripEntryMulWayTo(Long companyId) {
        return isTrue(getAppParameter(companyId, "ismulwayto"));
    }

    /**
     * Whether a company lets a person edit the amounts of an expense row taken from the invoice cloud
     * ("itemamountedit").
     */
    public static boolean isEnableItemAmountEdit(Long companyId) {
        return isTrue(getAppParameter(companyId, "itemamountedit"));
    }
}
