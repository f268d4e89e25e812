package kd.fi.er.business.invoicecloud.provider.ext.param.req;

import java.util.ArrayList;
import java.util.List;

/**
 * A request for the invoice cloud's invoice list page: PC or mobile, the organization the invoices are kept under
 * and the recognition batches (serial numbers) to list.
 */
public class ShowInvoiceUrlReqExtParam {
    private boolean pc;
    private Long orgId;
    private List<String> serialNos = new ArrayList<>();

    public boolean isPc() {
        return pc;
    }

    public void setPc(boolean pc) {
        this.pc = pc;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public List<String> getSerialNos() {
        return serialNos;
    }

    public void setSerialNos(List<String> serialNos) {
        this.serialNos = serialNos;
    }
}
