// Stand-in for the host platform: a mobile list's filter-and-sort panel is built; plugins may change its columns.
package kd.bos.form.events;

import java.util.List;

import kd.bos.filter.FilterColumn;

public class MobFilterSortInitArgs {
    private final List<FilterColumn> filterColumns;

    public MobFilterSortInitArgs(List<FilterColumn> filterColumns) {
        this.filterColumns = filterColumns;
    }

    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }

    /** The panel's column of a field; null when the panel has none. */
    public FilterColumn getFilterColumn(String fieldName) {
        for (FilterColumn column : filterColumns) {
            if (column.getFieldName().equals(fieldName)) {
                return column;
            }
        }
        return null;
    }
}
