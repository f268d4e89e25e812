package kd.fi.er.common.invoice.model;

/**
 * Who collects invoices into the billing pool: the cost company, the collecting user, the user's department and
 * company.
 */
public class InvoiceCollectorBo {

    private final Long costCompanyId;
    private final Long userId;
    private final Long deptId;
    private final Long companyId;

    public InvoiceCollectorBo(Long costCompanyId, Long userId, Long deptId, Long companyId) {
        this.costCompanyId = costCompanyId;
        this.userId = userId;
        this.deptId = deptId;
        this.companyId = companyId;
    }

    public Long getCostCompanyId() {
        return costCompanyId;
    }

    public Long getUserId() {
        return userId;
    }

    public Long getDeptId() {
        return deptId;
    }

    public Long getCompanyId() {
        return companyId;
    }
}
