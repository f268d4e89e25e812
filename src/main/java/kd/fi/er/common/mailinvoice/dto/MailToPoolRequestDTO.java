package kd.fi.er.common.mailinvoice.dto;

import java.util.List;

/**
 * Mail records to turn into billing-pool bills, and the cost-bearing company the bills are for.
 */
public class MailToPoolRequestDTO {

    private List<Long> mailRecordIds;
    private Long costCompanyId;

    public List<Long> getMailRecordIds() {
        return mailRecordIds;
    }

    public void setMailRecordIds(List<Long> mailRecordIds) {
        this.mailRecordIds = mailRecordIds;
    }

    public Long getCostCompanyId() {
        return costCompanyId;
    }

    public void setCostCompanyId(Long costCompanyId) {
        this.costCompanyId = costCompanyId;
    }
}
