package kd.fi.er.common.model.invoice;

/**
 * One message of a step of the invoice import: its level ("error", "warn", "info", ...) and its text.
 */
public class InvoiceProcessMessage {

    private String level;
    private String message;

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
