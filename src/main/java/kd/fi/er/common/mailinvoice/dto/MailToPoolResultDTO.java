/*
 * Holds the result for one file in a plain mutable bean, set field by field and read back
 * unchanged. Nothing here keeps the success flag, the error message and the pool bill fields
 * consistent with each other.
 */
package kd.fi.er.common.mailinvoice.dto;

/**
 * The outcome for one invoice file of a mail record: the billing-pool bill made, or why none was.
 */
public class MailToPoolResultDTO {

    private Long mailRecordId;
    private String fileName;
    /**
     * A primitive, so it reads false until set; it is not derived from billingPoolId or errorMsg.
     */
    private boolean success;
    /**
     * Null until set; setting success to true does not clear it.
     */
    private String errorMsg;
    /**
     * Boxed, so it is null until a pool bill id is set.
     */
    private Long billingPoolId;
    private String billingPoolNo;

    public Long getMailRecordId() {
        return mailRecordId;
    }

    public void setMailRecordId(Long mailRecordId) {
        this.mailRecordId = mailRecordId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public Long getBillingPoolId() {
        return billingPoolId;
    }

    public void setBillingPoolId(Long billingPoolId) {
        this.billingPoolId = billingPoolId;
    }

    public String getBillingPoolNo() {
        return billingPoolNo;
    }

    public void setBillingPoolNo(String billingPoolNo) {
        this.billingPoolNo = billingPoolNo;
    }
}
