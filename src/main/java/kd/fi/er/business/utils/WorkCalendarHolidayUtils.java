package kd.fi.er.business.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Holidays of a company's work calendar (er_holiday: one row per holiday date, company and date).
 */
public class WorkCalendarHolidayUtils {

    public static final String HOLIDAY = "er_holiday";

    /** The date moved by a number of days. */
    public static Date plusDay(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /** The day of a date, "yyyy-MM-dd". */
    public static String formatDate(Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /**
     * The company's holidays from the start day to the end day, both included. The subsidy day counting
     * (see SubsidiesDayParamEnum) has already shaped the window, so every holiday in it counts one day.
     */
    public static double countHoliday(Long companyId, int subsidiesDayControl, Date start, Date end) {
        QFilter filter = new QFilter("company", "=", companyId)
                .and("date", ">=", startOfDay(start))
                .and("date", "<", startOfDay(plusDay(end, 1)));
        return QueryServiceHelper.query(HOLIDAY, "id", filter.toArray()).size();
    }

    static Date startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
