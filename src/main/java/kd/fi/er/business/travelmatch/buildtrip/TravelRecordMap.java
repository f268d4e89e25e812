package kd.fi.er.business.travelmatch.buildtrip;

import java.util.ArrayList;
import java.util.List;

import kd.fi.er.business.travelmatch.model.TravelRecord;

/**
 * How the AI's trips differ from the trips entered by hand: pairs [AI trip, manual trip] that name the same trip
 * differently, AI trips to add, and manual trips the AI does not have.
 */
public class TravelRecordMap {
    private List<TravelRecord[]> updateRecord = new ArrayList<>();
    private List<TravelRecord> addNewRecord = new ArrayList<>();
    private List<TravelRecord> deleteRecord = new ArrayList<>();

    public List<TravelRecord[]> getUpdateRecord() {
        return updateRecord;
    }

    public void setUpdateRecord(List<TravelRecord[]> updateRecord) {
        this.updateRecord = updateRecord;
    }

    public List<TravelRecord> getAddNewRecord() {
        return addNewRecord;
    }

    public void setAddNewRecord(List<TravelRecord> addNewRecord) {
        this.addNewRecord = addNewRecord;
    }

    public List<TravelRecord> getDeleteRecord() {
        return deleteRecord;
    }

    public void setDeleteRecord(List<TravelRecord> deleteRecord) {
        this.deleteRecord = deleteRecord;
    }
}
