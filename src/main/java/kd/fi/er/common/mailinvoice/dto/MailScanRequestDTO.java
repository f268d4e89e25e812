package kd.fi.er.common.mailinvoice.dto;

/**
 * A mailbox scan: the mailbox configuration (er_email_config id), the sent-date bounds (either may be empty)
 * and whether to scan the whole range again instead of only the mails since the mailbox's last scan.
 */
public class MailScanRequestDTO {

    private String emailConfigId;
    private String dateFrom;
    private String dateTo;
    private boolean fullScan;

    public String getEmailConfigId() {
        return emailConfigId;
    }

    public void setEmailConfigId(String emailConfigId) {
        this.emailConfigId = emailConfigId;
    }

    public String getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(String dateFrom) {
        this.dateFrom = dateFrom;
    }

    public String getDateTo() {
        return dateTo;
    }

    public void setDateTo(String dateTo) {
        this.dateTo = dateTo;
    }

    public boolean isFullScan() {
        return fullScan;
    }

    public void setFullScan(boolean fullScan) {
        this.fullScan = fullScan;
    }
}
