/*
 * Holds one invoice as plain mutable fields, each with a getter and a setter and no checks. Every
 * field, the amounts included, stays null until it is set. InvoiceEntryBO starts its amounts at
 * zero, but here callers must handle a null total or tax.
 */
package kd.fi.er.common.model.invoice;

import java.math.BigDecimal;

/**
 * One invoice as the invoice cloud gives it: the recognition batch (serial number) it came in, its number, code,
 * type and total amount.
 */
public class InvoiceVO {
    private String serialNo;
    private String invoiceNo;
    private String invoiceCode;
    private String invoiceType;
    /**
     * No scale or rounding is applied: the setter keeps the BigDecimal it gets, null included.
     */
    private BigDecimal totalAmount;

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

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    /**
     * Kept apart from totalAmount and not derived from it; the two are set each on its own.
     */
    private BigDecimal taxAmount;
    /**
     * A java.util.Date is mutable and is stored and returned by reference, so a caller that
     * changes the returned object or the one it passed in also changes this invoice's date.
     */
    private java.util.Date invoiceDate;
    /**
     * The names are kept exactly as given, with no trimming or checks.
     */
    private String passengerName;
    private String buyerName;
    private String salerName;
    private String invoicingPartyName;

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public java.util.Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(java.util.Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    /** The traveller a transport invoice is made out to. */
    public String getPassengerName() {
        return passengerName;
    }

    public void setPassengerName(String passengerName) {
        this.passengerName = passengerName;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getSalerName() {
        return salerName;
    }

    public void setSalerName(String salerName) {
        this.salerName = salerName;
    }

    public String getInvoicingPartyName() {
        return invoicingPartyName;
    }

    public void setInvoicingPartyName(String invoicingPartyName) {
        this.invoicingPartyName = invoicingPartyName;
    }

    private Long currencyId;

    /** The currency of a proforma invoice (tax invoices are in the bill's invoice currency). */
    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    /**
     * Stays null when the setter is never called, which is how an invoice with no pool bill reads.
     */
    private Long billingPoolId;

    /** The billing-pool bill the invoice was picked from, if any. */
    public Long getBillingPoolId() {
        return billingPoolId;
    }

    public void setBillingPoolId(Long billingPoolId) {
        this.billingPoolId = billingPoolId;
    }
}
