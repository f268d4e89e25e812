// Stand-in for the host platform: a column of a list's filter panel; its default value filters the list.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class FilterColumn {
    private final String fieldName;
    private Object defaultValue;
    private List<ComboItem> comboItems = new ArrayList<>();

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    private List<Object> defaultValues = new ArrayList<>();

    /** The values a multi-choice column starts with; the list shows the rows holding one of them. */
    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(Object[] values) {
        defaultValues = new ArrayList<>(java.util.Arrays.asList(values));
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** The items of a drop-down filter (the field's designed items when the panel is built). */
    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }
}
