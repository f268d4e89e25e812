// Stand-in for the host platform: one row of a query's data set.
package kd.bos.algo;

public interface Row {
    Object get(String field);

    String getString(String field);

    Long getLong(String field);

    default java.math.BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        return v == null ? null : host.Values.toDecimal(v);
    }
}
