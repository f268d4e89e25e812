/*
 * Holds a mail provider's receiving settings in a plain mutable bean. Each field is read and
 * written through its own getter and setter, with no checks and no defaults, so every field stays
 * null until it is set.
 */
package kd.fi.er.common.mailinvoice;

/**
 * A mail provider's receiving settings: its type and name, IMAP server and port, and how it signs in.
 */
public class EmailProviderConfig {

    private String providerType;
    private String providerName;
    private String imapServer;
    /**
     * This is a boxed Integer, so a port that was never set is null rather than zero, and a caller
     * that unboxes it must check first.
     */
    private Integer imapPort;
    /**
     * Free text; no set of allowed sign-in kinds is enforced here.
     */
    private String authType;

    public String getProviderType() {
        return providerType;
    }

    public void setProviderType(String providerType) {
        this.providerType = providerType;
    }

    public String getProviderName() {
        return providerName;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public String getImapServer() {
        return imapServer;
    }

    public void setImapServer(String imapServer) {
        this.imapServer = imapServer;
    }

    public Integer getImapPort() {
        return imapPort;
    }

    public void setImapPort(Integer imapPort) {
        this.imapPort = imapPort;
    }

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }
}
