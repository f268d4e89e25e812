// Stand-in for the host platform: one bill shown as a card in a relation graph, with the bills it leads to.
package kd.bos.workflow.api.model;

import java.util.ArrayList;
import java.util.List;

public class BillCard {
    private String billNo;
    private String businessKey;
    private String entityName;
    private String entityNumber;
    private final List<BillCard> targets = new ArrayList<>();

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<BillCard> getTargets() {
        return targets;
    }

    @Override
    public String toString() {
        return entityNumber + " " + billNo + (targets.isEmpty() ? "" : " -> " + targets);
    }
}
