package kd.fi.er.business.tripstd.v2.util;

import java.time.LocalDate;
import java.time.MonthDay;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.type.SubsidiesDayParamEnum;

/**
 * Day counting and dimensions of trip standard control.
 */
public class TripStandControlUtils {

    /**
     * The fields a business item's trip standards vary by: its dimension rows ("dimensionentry.dimensionfield"),
     * with the extra fields given.
     */
    public static Set<String> collectDimension(DynamicObject bizitem, Set<String> extra) {
        Set<String> dimensions = new LinkedHashSet<>();
        if (bizitem != null && bizitem.getDynamicObjectType().getProperty("dimensionentry") != null) {
            DynamicObjectCollection rows = bizitem.getDynamicObjectCollection("dimensionentry");
            for (DynamicObject row : rows) {
                String field = row.getString("dimensionfield");
                if (field != null && !field.trim().isEmpty()) {
                    dimensions.add(field.trim());
                }
            }
        }
        if (extra != null) {
            dimensions.addAll(extra);
        }
        return dimensions;
    }

    /**
     * A trip's subsidy days as the company counts them: the nights from start to end, at least one
     * (NORMAL_CONTROL), or the calendar days with both ends (ADD_ONE_CONTROL).
     */
    public static double calculateSubsidyDays(Date startDate, Date endDate, Long companyId) {
        long days = ChronoUnit.DAYS.between(toLocalDate(startDate), toLocalDate(endDate));
        if (days < 0) {
            return 0;
        }
        if (SubsidiesDayParamEnum.of(ErCommonUtils.getSubsidiesDays(companyId)) == SubsidiesDayParamEnum.ADD_ONE_CONTROL) {
            return days + 1;
        }
        return Math.max(days, 1);
    }

    /**
     * The nights of a stay from start to end that fall in a yearly peak season (from start month/day to end
     * month/day, possibly over the new year).
     */
    public static int calculatePeakSeasonDays(Date startDate, Date endDate, String startMonth, String startDay,
                                              String endMonth, String endDay) {
        if (isBlank(startMonth) || isBlank(startDay) || isBlank(endMonth) || isBlank(endDay)) {
            return 0;
        }
        MonthDay from = MonthDay.of(Integer.parseInt(startMonth.trim()), Integer.parseInt(startDay.trim()));
        MonthDay to = MonthDay.of(Integer.parseInt(endMonth.trim()), Integer.parseInt(endDay.trim()));
        LocalDate end = toLocalDate(endDate);
        int days = 0;
        for (LocalDate night = toLocalDate(startDate); night.isBefore(end); night = night.plusDays(1)) {
            MonthDay day = MonthDay.from(night);
            boolean inSeason = from.isAfter(to) ? !day.isBefore(from) || !day.isAfter(to)
                    : !day.isBefore(from) && !day.isAfter(to);
            if (inSeason) {
                days++;
            }
        }
        return days;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    static LocalDate toLocalDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
