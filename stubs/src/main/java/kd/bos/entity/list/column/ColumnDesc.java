// Stand-in for the host platform: a column of a list, by the field it shows.
package kd.bos.entity.list.column;

public class ColumnDesc {
    private final String fieldKey;

    public ColumnDesc(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getKey() {
        return fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
