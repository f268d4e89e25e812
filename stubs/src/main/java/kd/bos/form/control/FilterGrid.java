// Stand-in for the host platform: a filter grid where a person builds a condition over an entity's fields; the
// entity and the fields offered are recorded on the view.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.mvc.form.FormView;

public class FilterGrid extends Control {
    private String entityNumber;
    private final FilterGridState state = new FilterGridState();

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
        ((FormView) view).setControlState(key, "entity", entityNumber);
    }

    /** The fields offered, by name. */
    public void setFilterFieldKeys(List<String> fieldKeys) {
        ((FormView) view).setControlState(key, "fields", fieldKeys);
    }

    /** The fields offered, as filter columns ("fieldName", ...). */
    public void setFilterColumns(List<Map<String, Object>> columns) {
        List<Object> names = new ArrayList<>();
        for (Map<String, Object> column : columns) {
            names.add(column.get("fieldName"));
        }
        ((FormView) view).setControlState(key, "fields", names);
    }

    /** Shows a condition in the grid, as a person then finds it. */
    public void SetValue(FilterCondition condition) {
        state.setFilterCondition(condition);
    }

    public FilterGridState getFilterGridState() {
        return state;
    }
}
