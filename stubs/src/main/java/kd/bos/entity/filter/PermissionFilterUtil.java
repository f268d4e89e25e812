// Stand-in for the host platform: data permission filters. The special data permission of an entity is the
// run's system parameter "specialdataperm.<entity>" (a condition as text); without one there is none (null).
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class PermissionFilterUtil {
    public static QFilter getSpecialDataPermissionFilter(String appId, String entityName, String permItem,
                                                         ITimeService timeService, IUserService userService) {
        Object condition = SystemParamServiceHelper.getSystemParameter("specialdataperm." + entityName);
        return condition == null || condition.toString().trim().isEmpty() ? null : QFilter.of(condition.toString());
    }
}
