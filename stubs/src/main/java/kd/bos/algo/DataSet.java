// Stand-in for the host platform: the rows a query returned, read once in order.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

import host.Values;
import kd.bos.dataentity.entity.DynamicObject;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    @Override
    void close();

    /** A data set over rows the store answered. */
    static DataSet of(List<DynamicObject> rows) {
        Iterator<DynamicObject> it = rows.iterator();
        return new DataSet() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Row next() {
                DynamicObject obj = it.next();
                return new Row() {
                    @Override
                    public Object get(String field) {
                        return obj.get(field);
                    }

                    @Override
                    public String getString(String field) {
                        Object v = obj.get(field);
                        return v == null ? null : Values.show(v);
                    }

                    @Override
                    public Long getLong(String field) {
                        Object v = obj.get(field);
                        return v == null ? null : Values.toLong(v);
                    }
                };
            }

            @Override
            public Iterator<Row> iterator() {
                return this;
            }

            @Override
            public void close() {
            }
        };
    }
}
