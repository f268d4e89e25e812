/*
 * Serializable value holder, filled either all at once by the four-argument constructor or field
 * by field through setters after the no-argument constructor. Nothing is checked or defaulted.
 */
package kd.fi.er.common.model;

import java.io.Serializable;

/**
 * A user's department and company after a change of applier, with the company the bill had before.
 */
public class UserCurrentDeptInfo implements Serializable {
    /**
     * Fixed version of the serialized form, checked by Java serialization when a serialized copy
     * is read back.
     */
    private static final long serialVersionUID = 1L;
    private Long userId;
    private Long deptId;
    private Long companyId;
    /**
     * Held beside companyId; nothing here checks whether the two differ.
     */
    private Long oldCompanyId;

    public UserCurrentDeptInfo() {
    }

    /**
     * Takes its values in the order user, department, company, old company. All four are Long, so
     * swapping the two company arguments still compiles without warning.
     */
    public UserCurrentDeptInfo(Long userId, Long deptId, Long companyId, Long oldCompanyId) {
        this.userId = userId;
        this.deptId = deptId;
        this.companyId = companyId;
        this.oldCompanyId = oldCompanyId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getDeptId() {
        return deptId;
    }

    public void setDeptId(Long deptId) {
        this.deptId = deptId;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public Long getOldCompanyId() {
        return oldCompanyId;
    }

    public void setOldCompanyId(Long oldCompanyId) {
        this.oldCompanyId = oldCompanyId;
    }
}
