// Stand-in for the host platform: the filter values a list's controls (filter panel) hold, by field.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters {
    private final Map<String, List<Object>> filters = new LinkedHashMap<>();

    /** The values chosen for the field; null when it is not filtered. */
    public List<Object> getFilter(String fieldName) {
        return filters.get(fieldName);
    }

    public void setFilter(String fieldName, Object value) {
        filters.computeIfAbsent(fieldName, k -> new ArrayList<>()).add(value);
    }
}
