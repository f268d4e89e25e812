// Stand-in for the host platform: the conditions a base data list adds for the data a person may see.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class FilterUtil {
    /** Only enabled rows ("enable" = "1") when showing used data, only approved ones ("status" = "C") when showing approved data. */
    public static List<QFilter> buildDataPermissionFilter(String entityName, boolean showUsed, boolean showApproved) {
        List<QFilter> filters = new ArrayList<>();
        if (showUsed) {
            filters.add(new QFilter("enable", "=", "1"));
        }
        if (showApproved) {
            filters.add(new QFilter("status", "=", "C"));
        }
        return filters;
    }
}
