package kd.fi.er.common.builder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

/**
 * Builds a sort of several keys: the first key added sorts first, the next ones break its ties. With no key the
 * list keeps its order.
 */
public class SortBuilder<T> {

    private final List<Comparator<T>> comparators = new ArrayList<>();

    /**
     * Adds a sort key.
     *
     * @param key       the value to sort by
     * @param ascending true for ascending, false for descending
     * @param nullsLast true to put rows without a value last, false to put them first
     */
    public <U extends Comparable<? super U>> SortBuilder<T> by(Function<? super T, ? extends U> key, boolean ascending, boolean nullsLast) {
        Comparator<U> order = ascending ? Comparator.<U>naturalOrder() : Comparator.<U>reverseOrder();
        Comparator<U> withNulls = nullsLast ? Comparator.nullsLast(order) : Comparator.nullsFirst(order);
        comparators.add((a, b) -> withNulls.compare(key.apply(a), key.apply(b)));
        return this;
    }

    /** Sorts the list in place by the keys added (a stable sort). */
    public void sort(List<T> list) {
        if (comparators.isEmpty()) {
            return;
        }
        Comparator<T> all = comparators.get(0);
        for (int i = 1; i < comparators.size(); i++) {
            all = all.thenComparing(comparators.get(i));
        }
        list.sort(all);
    }
}
