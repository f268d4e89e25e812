package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.tripstd.v2.util.TripStandControlUtils;
import kd.fi.er.common.constant.ErTripExpenseItemConstant;
import kd.fi.er.common.constant.formproperties.mainbill.trip.TripReimburseBill;
import kd.fi.er.common.type.SubsidiesDayParamEnum;

/**
 * High-season (peak) trip standards: the yearly high-season periods of a trip area (er_triparea "dateentry":
 * from start month/day to end month/day, possibly over the new year), the days of a trip row in them, and the
 * standard amount of a row with its high-season days.
 */
public class TripHighSeasonStandardUtil {

    /**
     * A row's standard in all: the standard amount per day ("tripstandardamount") for its ordinary days and,
     * with high-season standards on, the high-season amount ("hightripstandardamount") for its high-season
     * days ("highseasondaycount", at most its days "caldaycount").
     */
    public static BigDecimal getStandardamountTotal(boolean openHighSeason, DynamicObject entry) {
        BigDecimal days = nvl(entry.getBigDecimal("caldaycount"));
        BigDecimal amount = nvl(entry.getBigDecimal("tripstandardamount"));
        if (!openHighSeason) {
            return amount.multiply(days);
        }
        BigDecimal highDays = nvl(entry.getBigDecimal("highseasondaycount")).min(days).max(BigDecimal.ZERO);
        return amount.multiply(days.subtract(highDays)).add(nvl(entry.getBigDecimal("hightripstandardamount")).multiply(highDays));
    }

    /**
     * The day a subsidy adds to a trip's nights: one when the company counts the calendar days with both ends
     * (SubsidiesDayParamEnum.ADD_ONE_CONTROL), none otherwise.
     */
    public static BigDecimal getDelayDay(Long companyId) {
        return SystemParamterUtil.getSubsidiesDaysCalculationType(companyId) == SubsidiesDayParamEnum.ADD_ONE_CONTROL
                ? BigDecimal.ONE : BigDecimal.ZERO;
    }

    /**
     * The days from begin to end in the high seasons of the trip area: nights for a hotel, days with both ends
     * for a subsidy; none for other items, which have no high-season standard. With trip dates in a chain
     * (openTripDateControl), a trip beginning the day the one before ended does not count that day again. When any day of the trip lies in a high
     * season, TripReimburseBill.objectThreadLocal is set true. None without high-season standards in the
     * company or without all the inputs.
     */
    public static BigDecimal getHighSeasonDays(Long companyId, Date preRowEndDate, Date begin, Date end,
                                               DynamicObject tripArea, DynamicObject expenseItem, boolean openTripDateControl) {
        String attribute = expenseItem == null ? null : expenseItem.getString("attribute");
        boolean accommodation = ErTripExpenseItemConstant.Attribute.Accommodation.getValue().equals(attribute);
        if (begin == null || end == null || tripArea == null || end.before(begin)
                || !(accommodation || ErTripExpenseItemConstant.Attribute.Subsidy.getValue().equals(attribute))
                || !SystemParamterUtil.isEnableHighSeasonTripStandard(companyId)) {
            return BigDecimal.ZERO;
        }
        Date from = begin;
        Date to = accommodation ? end : addDays(end, 1);
        if (openTripDateControl && preRowEndDate != null && sameDay(preRowEndDate, begin)) {
            from = addDays(begin, 1);
        }
        DynamicObject area = BusinessDataServiceHelper.loadSingleFromCache("er_triparea",
                "dateentry.startmonth,dateentry.startday,dateentry.endmonth,dateentry.endday",
                new QFilter[]{new QFilter("id", "=", ErCommonUtils.getPk(tripArea))});
        if (area == null) {
            return BigDecimal.ZERO;
        }
        int days = 0;
        int touched = 0;
        for (DynamicObject period : area.getDynamicObjectCollection("dateentry")) {
            String startMonth = period.getString("startmonth");
            String startDay = period.getString("startday");
            String endMonth = period.getString("endmonth");
            String endDay = period.getString("endday");
            days += from.before(to) ? TripStandControlUtils.calculatePeakSeasonDays(from, to, startMonth, startDay, endMonth, endDay) : 0;
            touched += TripStandControlUtils.calculatePeakSeasonDays(begin, addDays(end, 1), startMonth, startDay, endMonth, endDay);
        }
        if (touched > 0) {
            TripReimburseBill.objectThreadLocal.set(true);
        }
        return BigDecimal.valueOf(days);
    }

    /**
     * Keeps a row's high-season days ("highseasondaycount") within its days ("caldaycount"); true when they
     * were lowered.
     */
    public static boolean checkAndSetHighSeasonDay(IDataModel model, int rowIndex, int parentIndex) {
        BigDecimal days = nvl((BigDecimal) model.getValue("caldaycount", rowIndex, parentIndex));
        BigDecimal highDays = nvl((BigDecimal) model.getValue("highseasondaycount", rowIndex, parentIndex));
        if (highDays.compareTo(days) > 0) {
            model.setValue("highseasondaycount", days, rowIndex, parentIndex);
            return true;
        }
        return false;
    }

    /**
     * A person's change of a row's high-season days: they may be neither below nought nor above the row's days
     * ("caldaycount") nor the high-season days its dates give ("originhighseasondays"); otherwise the person is
     * told and the old value is put back (true).
     */
    public static boolean checkAndSetHighSeasonDays(IFormView view, IDataModel model, int rowIndex, int parentIndex,
                                                    BigDecimal oldValue) {
        BigDecimal highDays = nvl((BigDecimal) model.getValue("highseasondaycount", rowIndex, parentIndex));
        BigDecimal max = nvl((BigDecimal) model.getValue("caldaycount", rowIndex, parentIndex))
                .min(nvl((BigDecimal) model.getValue("originhighseasondays", rowIndex, parentIndex)));
        if (highDays.signum() < 0 || highDays.compareTo(max) > 0) {
            view.showTipNotification(String.format(ResManager.loadKDString("旺季天数不能小于0，也不能大于%s。",
                    "TripHighSeasonStandardUtil_0", "fi-er-business"), max.stripTrailingZeros().toPlainString()));
            model.setValue("highseasondaycount", oldValue == null || oldValue.compareTo(max) > 0 ? max : oldValue,
                    rowIndex, parentIndex);
            return true;
        }
        return false;
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    private static Date addDays(Date date, int days) {
        return new Date(date.getTime() + days * 24L * 3600L * 1000L);
    }

    private static boolean sameDay(Date a, Date b) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(a).equals(format.format(b));
    }
}
