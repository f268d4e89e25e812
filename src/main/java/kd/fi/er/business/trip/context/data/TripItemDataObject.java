package kd.fi.er.business.trip.context.data;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/** A trip expense item with the order business types it takes (its "operationtype", split at commas). */
public class TripItemDataObject {

    private final Set<String> operationTypes;
    private final DynamicObject tripItem;

    public TripItemDataObject(Set<String> operationTypes, DynamicObject tripItem) {
        this.operationTypes = operationTypes;
        this.tripItem = tripItem;
    }

    public Set<String> getOperationTypes() {
        return operationTypes;
    }

    public DynamicObject getTripItem() {
        return tripItem;
    }
}
