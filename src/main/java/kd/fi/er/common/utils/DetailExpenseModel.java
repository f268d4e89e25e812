package kd.fi.er.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One expense detail row of a trip reimbursement: the row of the trip's "entryentity" sub-entry, its index and the
 * index of the trip row ("tripentry") it sits under.
 */
public class DetailExpenseModel {

    private final DynamicObject detailEntity;
    private final int rowIndex;
    private final int parentRowIndex;

    public DetailExpenseModel(DynamicObject detailEntity, int rowIndex, int parentRowIndex) {
        this.detailEntity = detailEntity;
        this.rowIndex = rowIndex;
        this.parentRowIndex = parentRowIndex;
    }

    public DynamicObject getDynamicObject() {
        return detailEntity;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getParentRowIndex() {
        return parentRowIndex;
    }

    @Override
    public String toString() {
        return "detail " + parentRowIndex + "/" + rowIndex + (detailEntity == null ? "" : " #" + detailEntity.getPkValue());
    }
}
