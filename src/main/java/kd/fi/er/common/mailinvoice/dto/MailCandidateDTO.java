/*
 * Carries one mail found by a scan in a plain mutable bean. It is filled through setters and read
 * back through getters without any checks, so each field is null until it is set.
 */
package kd.fi.er.common.mailinvoice.dto;

import java.util.Date;
import java.util.List;

/**
 * A mail found by a scan that may carry invoices: its stored record, subject, sender, date and invoice files.
 */
public class MailCandidateDTO {

    /**
     * Boxed id that stays null until a record id is set.
     */
    private Long mailRecordId;
    /**
     * Kept apart from mailRecordId; nothing here ties the two together or checks either one.
     */
    private String messageId;
    private String subject;
    private String from;
    /**
     * Stored by reference, so later changes to the passed Date show through getDate.
     */
    private Date date;
    /**
     * Stored as given and not copied, so later changes to the caller's list show through
     * getFileNames.
     */
    private List<String> fileNames;

    public Long getMailRecordId() {
        return mailRecordId;
    }

    public void setMailRecordId(Long mailRecordId) {
        this.mailRecordId = mailRecordId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public List<String> getFileNames() {
        return fileNames;
    }

    public void setFileNames(List<String> fileNames) {
        this.fileNames = fileNames;
    }
}
