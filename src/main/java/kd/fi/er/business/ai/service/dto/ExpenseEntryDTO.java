package kd.fi.er.business.ai.service.dto;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One expense row of a bill as the AI reimbursement assistant shows it: its expense item, amount and date, and the
 * goods, type and number of the first invoice related to it.
 */
public class ExpenseEntryDTO {
    private String expenseItemName;
    private String goodsName;
    private String invoiceType;
    private String invoiceNo;
    private BigDecimal amount;
    private Date happenDate;

    public String getExpenseItemName() {
        return expenseItemName;
    }

    public void setExpenseItemName(String expenseItemName) {
        this.expenseItemName = expenseItemName;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public Date getHappenDate() {
        return happenDate;
    }

    public void setHappenDate(Date happenDate) {
        this.happenDate = happenDate;
    }
}
