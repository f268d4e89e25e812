// Stand-in for the host platform: a person presses search on a list's filter panel with the chosen values.
package kd.bos.form.events;

import java.util.Map;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.orm.query.QFilter;

public class FilterContainerSearchClickArgs {
    private final Map<String, Object> values;
    private final FilterParameter filterParameter = new FilterParameter();

    /** Each chosen value becomes a condition "field = value" (a list of values: "field in values"). */
    public FilterContainerSearchClickArgs(Map<String, Object> values) {
        this.values = values;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            filterParameter.getQFilters().add(new QFilter(e.getKey(),
                    e.getValue() instanceof java.util.Collection ? "in" : "=", e.getValue()));
        }
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public Object getFilterValue(String fieldName) {
        return values.get(fieldName);
    }
}
