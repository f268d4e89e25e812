// Stand-in for the host platform: the conditions a list (or a lookup list) is opened with.
package kd.bos.list;

import kd.bos.orm.query.QFilter;
import kd.bos.entity.filter.FilterParameter;

public class ListFilterParameter extends FilterParameter {
    private String orderBy;

    public ListFilterParameter() {
    }

    /** A list opened with these conditions, sorted by the given order ("field asc", ...; none when null). */
    public ListFilterParameter(java.util.List<QFilter> filters, String orderBy) {
        if (filters != null) {
            getQFilters().addAll(filters);
        }
        this.orderBy = orderBy;
    }

    public String getOrderBy() {
        return orderBy;
    }

    /** Adds a condition the list's rows must meet. */
    public void setFilter(QFilter filter) {
        getQFilters().add(filter);
    }

    /** Replaces the conditions the list's rows must meet. */
    public void setQFilters(java.util.List<QFilter> filters) {
        getQFilters().clear();
        getQFilters().addAll(filters);
    }
}
