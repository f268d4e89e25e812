// Stand-in for the host platform: the rows a query returned, read once in order.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

import host.Values;
import kd.bos.dataentity.entity.DynamicObject;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    @Override
    void close();

    /** The data set's columns. */
    default RowMeta getRowMeta() {
        throw new UnsupportedOperationException("getRowMeta");
    }

    /** The rows not read yet, as entities. */
    default List<DynamicObject> remainingRows() {
        throw new UnsupportedOperationException("remainingRows");
    }

    /** This data set's rows not read yet followed by the other's. */
    default DataSet union(DataSet other) {
        List<DynamicObject> all = new java.util.ArrayList<>(remainingRows());
        all.addAll(other.remainingRows());
        return of(all);
    }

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
            public RowMeta getRowMeta() {
                java.util.List<Field> fields = new java.util.ArrayList<>();
                if (!rows.isEmpty()) {
                    for (kd.bos.dataentity.metadata.IDataEntityProperty p : rows.get(0).getDynamicObjectType().getProperties()) {
                        fields.add(new Field(p.getName()));
                    }
                }
                return new RowMeta(fields.toArray(new Field[0]));
            }

            @Override
            public List<DynamicObject> remainingRows() {
                List<DynamicObject> left = new java.util.ArrayList<>();
                it.forEachRemaining(left::add);
                return left;
            }

            // Closing does nothing in this stub, since its rows are only an in-memory list, unlike
            // the platform's data set, whose close frees the resources behind the query.
            @Override
            public void close() {
            }
        };
    }
}
