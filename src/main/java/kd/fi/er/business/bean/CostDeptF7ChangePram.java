package kd.fi.er.business.bean;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * What decides an expense's cost company when its cost department changes: whether the department
 * changed, the new department, the row's current cost company and the bill's company.
 */
public class CostDeptF7ChangePram {
    private final Boolean changed;
    private final DynamicObject costDept;
    private final DynamicObject costCompany;
    private final DynamicObject company;

    public CostDeptF7ChangePram(Boolean changed, DynamicObject costDept, DynamicObject costCompany, DynamicObject company) {
        this.changed = changed;
        this.costDept = costDept;
        this.costCompany = costCompany;
        this.company = company;
    }

    public Boolean getChanged() {
        return changed;
    }

    public DynamicObject getCostDept() {
        return costDept;
    }

    public DynamicObject getCostCompany() {
        return costCompany;
    }

    public DynamicObject getCompany() {
        return company;
    }
}
