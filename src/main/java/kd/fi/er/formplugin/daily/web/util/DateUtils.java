package kd.fi.er.formplugin.daily.web.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dates read from and written as text with a pattern.
 */
public class DateUtils {

    /**
     * The date a text gives in the pattern, the text read as far as the pattern reaches; null for empty text or
     * text that is not such a date.
     */
    public static Date dateFomat(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern).parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /** The date as text in the pattern; empty for no date. */
    public static String formatDate(Date date, String pattern) {
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }
}
