package kd.fi.er.formplugin.pool.botp.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

/**
 * What a draw from the expense record pool carries between the bill and the record list: source and target
 * entities, the records the bill already holds (not offered again) and the rows picked in the list.
 */
public class BotpDrawParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String sourceEntityNumber;
    private String targetEntityNumber;
    private Set<Long> srcSelectedRecordId = new HashSet<>();
    private ListSelectedRowCollection selectedRowsColl = new ListSelectedRowCollection();

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }

    public Set<Long> getSrcSelectedRecordId() {
        return srcSelectedRecordId;
    }

    public void setSrcSelectedRecordId(Set<Long> srcSelectedRecordId) {
        this.srcSelectedRecordId = srcSelectedRecordId;
    }

    public ListSelectedRowCollection getSelectedRowsColl() {
        return selectedRowsColl;
    }

    public void setSelectedRowsColl(ListSelectedRowCollection selectedRowsColl) {
        this.selectedRowsColl = selectedRowsColl;
    }

    @Override
    public String toString() {
        return "BotpDrawParam{" + sourceEntityNumber + " -> " + targetEntityNumber + ", held " + srcSelectedRecordId
                + ", picked " + selectedRowsColl.size() + "}";
    }
}
