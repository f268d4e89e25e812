// Stand-in for the host platform: the value a filter compares with when it looks for empty fields.
package kd.bos.orm.query;

public final class QEmptyValue {
    public static final QEmptyValue value = new QEmptyValue();

    private QEmptyValue() {
    }

    @Override
    public String toString() {
        return "";
    }
}
