package kd.fi.er.business.invoicecloud.kingdee;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * A query of invoice details at the invoice cloud: the company the invoices were taken under, the recognition
 * batches (serial numbers, comma separated), the bill's key there and the view that asks.
 */
public class QueryInvoiceDetailBO {
    private Long companyId;
    private List<String> serialNos = new ArrayList<>();
    private String bxdKey;
    private IFormView view;

    /** The query for the company's invoices of the given serial numbers ("a,b"; blanks left out). */
    public static QueryInvoiceDetailBO buildQueryInvoiceDetailBO(DynamicObject company, String serialNosStr) {
        QueryInvoiceDetailBO bo = new QueryInvoiceDetailBO();
        bo.companyId = company == null ? null : (Long) ErCommonUtils.getPk(company);
        if (serialNosStr != null) {
            for (String serialNo : Arrays.asList(serialNosStr.split(","))) {
                if (!serialNo.trim().isEmpty()) {
                    bo.serialNos.add(serialNo.trim());
                }
            }
        }
        return bo;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public List<String> getSerialNos() {
        return serialNos;
    }

    public String getBxdKey() {
        return bxdKey;
    }

    public void setBxdKey(String bxdKey) {
        this.bxdKey = bxdKey;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }
}
