package kd.fi.er.business.trip.context.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The trip expense items of each company (by company id) and the order business types they take; gives the expense
 * item of a group of orders.
 */
public class TripItems {

    private final Map<Long, List<TripItemDataObject>> orgTripItems;

    public TripItems(Map<Long, List<TripItemDataObject>> orgTripItems) {
        this.orgTripItems = orgTripItems;
    }

    /**
     * The expense item for orders of the key's business type in the key's company: the first of the company's items
     * taking that type. Where the company has items for station orders (existStationItem, items marked
     * "tripstation"), station orders take such an item and other orders one that is not; where it has items of
     * daily control (existDailyCtrlItem, control type "ctrltype" "4"), orders grouped by day take such an item and
     * other orders one that is not. When no item fits a preference, the preference is dropped. Null when the company
     * has no item for the type.
     */
    public DynamicObject get(TripItemDataKey key, boolean existStationItem, boolean existDailyCtrlItem,
                             boolean tripStation, boolean byDate) {
        List<TripItemDataObject> items = orgTripItems.get(key.getCompanyId());
        if (items == null || key.getOperationType() == null) {
            return null;
        }
        List<DynamicObject> candidates = items.stream().filter(i -> i.getOperationTypes().contains(key.getOperationType()))
                .map(TripItemDataObject::getTripItem).collect(Collectors.toList());
        if (existStationItem) {
            candidates = prefer(candidates, item -> isStation(item) == tripStation);
        }
        if (existDailyCtrlItem) {
            candidates = prefer(candidates, item -> isDailyCtrl(item) == byDate);
        }
        return candidates.isEmpty() ? null : candidates.get(0);
    }

    static boolean isStation(DynamicObject item) {
        return item.getDataEntityType().getProperty("tripstation") != null && item.getBoolean("tripstation");
    }

    static boolean isDailyCtrl(DynamicObject item) {
        return "4".equals(item.getString("ctrltype"));
    }

    private static List<DynamicObject> prefer(List<DynamicObject> items, java.util.function.Predicate<DynamicObject> test) {
        List<DynamicObject> preferred = new ArrayList<>();
        for (DynamicObject item : items) {
            if (test.test(item)) {
                preferred.add(item);
            }
        }
        return preferred.isEmpty() ? items : preferred;
    }
}
