package kd.fi.er.formplugin.daily.mobile.reimburse.listener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * Narrows a project lookup (bd_project) to the enabled projects a reimburser may charge: those
 * created by the company, and those the project cloud lets the user work on (the project teams of
 * the user in XK mode, the user's permitted projects otherwise).
 */
public class BeforeProjectF7SelectListener {

    public static void beforeProjectF7Select(BeforeF7SelectEvent event, Long companyId, Long userId) {
        event.addCustomQFilter(projectFilter(companyId, userId));
    }

    /** The same, limited to the projects of one business organization (mpmbizopreg). */
    public static void beforeProjectF7Select(BeforeF7SelectEvent event, Long companyId, Long userId, Long mpmbizopregID) {
        QFilter filter = projectFilter(companyId, userId);
        filter.and(new QFilter("mpmbizopreg", "=", mpmbizopregID));
        event.addCustomQFilter(filter);
    }

    private static QFilter projectFilter(Long companyId, Long userId) {
        QFilter filter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter scope = null;
        if (companyId != null && companyId > 0L) {
            scope = new QFilter("createorg", "=", companyId);
        }
        Collection<?> userProjects = userProjects(userId);
        if (!userProjects.isEmpty()) {
            QFilter byUser = new QFilter("id", "in", new ArrayList<>(userProjects));
            scope = scope == null ? byUser : scope.or(byUser);
        }
        return scope == null ? filter : filter.and(scope);
    }

    private static Collection<?> userProjects(Long userId) {
        if (userId == null || userId <= 0L) {
            return Collections.emptyList();
        }
        Object result = ErCommonUtils.isXkModeType()
                ? DispatchServiceHelper.invokeBizService("mpmc", "mpm", "MPMProjectTeamService",
                        "getProjectTeamProjectsByUserId", userId)
                : DispatchServiceHelper.invokeBizService("pmgt", "pmas", "ProjectService",
                        "getPermissionProjects", String.valueOf(userId));
        return result instanceof Collection ? (Collection<?>) result : Collections.emptyList();
    }
}
