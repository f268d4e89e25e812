/*
 * Carries the data for one billing-pool bill as mutable fields with getters and setters and no
 * checks. The ids and invoice fields stay null until set. The amount starts at BigDecimal.ZERO, so
 * a model whose amount is never set reads as zero rather than null, though calling the setter with
 * null still replaces it.
 */
package kd.fi.er.common.model.invoice.pool;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One billing-pool bill to create from an invoice: who collected it (user, department, company, cost company) and
 * the invoice (serial number, number, code, type, date, amount).
 */
public class PoolGenerateModel {

    /**
     * These ids are boxed Longs, so an id that was never set is null rather than 0.
     */
    private Long costCompanyId;
    private Long collectorId;
    private Long deptId;
    private Long companyId;
    private String serialNo;
    private String invoiceNo;
    private String invoiceCode;
    private String invoiceType;
    /**
     * The Date is held by reference: mutating the object passed to the setter, or the one the
     * getter returns, changes this model's date.
     */
    private Date invoiceDate;
    private BigDecimal amount = BigDecimal.ZERO;

    public Long getCostCompanyId() {
        return costCompanyId;
    }

    public void setCostCompanyId(Long costCompanyId) {
        this.costCompanyId = costCompanyId;
    }

    public Long getCollectorId() {
        return collectorId;
    }

    public void setCollectorId(Long collectorId) {
        this.collectorId = collectorId;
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

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }
}
