package kd.fi.er.common.model.invoice.xh;

import java.util.List;

/**
 * A query of invoice details at the Xh invoice cloud: the company, the serial numbers and the bill's key there.
 */
public class QueryInvoiceDetailParam {
    private Long companyId;
    private List<String> serialNos;
    private String billNo;

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public List<String> getSerialNos() {
        return serialNos;
    }

    public void setSerialNos(List<String> serialNos) {
        this.serialNos = serialNos;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
