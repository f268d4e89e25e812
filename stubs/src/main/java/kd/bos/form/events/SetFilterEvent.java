// Stand-in for the host platform: a list gathers the filters of its query.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<QFilter> qFilters;
    private String orderBy;

    public SetFilterEvent(Object source, List<QFilter> qFilters) {
        super(source);
        this.qFilters = qFilters == null ? new ArrayList<>() : qFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    private QFilter specialDataPermQFilter;

    /** The plugins' own conditions on the list's query (kept with its other conditions). */
    public List<QFilter> getCustomQFilters() {
        return qFilters;
    }

    /** The plugins' own conditions on the list's query, added to its other conditions. */
    public void setCustomQFilters(List<QFilter> filters) {
        qFilters.addAll(filters);
    }

    /** A plugin's own condition on the list's query. */
    public void addCustomQFilter(QFilter filter) {
        qFilters.add(filter);
    }

    /** The data-permission condition the list adds to its query; a plugin may clear it (null). */
    public QFilter getSpecialDataPermQFilter() {
        return specialDataPermQFilter;
    }

    public void setSpecialDataPermQFilter(QFilter specialDataPermQFilter) {
        this.specialDataPermQFilter = specialDataPermQFilter;
    }
}
