package kd.fi.er.formplugin.invoicecloud.unified;

/**
 * One enabled import plugin of an invoice import configuration (er_invoicepginfo's plugin entry): the class, its
 * version ("0" v2 plugin, "1" v3 write service), how it is invoked ("0" import, "1" a named process method) and for
 * which bill, client and business item.
 */
public class ImportConfigEntry {

    private String pluginClassName;
    private String version;
    private String invokeType;
    private String invokeMethod;
    private String invoiceClickSign;
    private String entityId;
    private String clientType;
    private Long bizItemId;
    private boolean enabled;

    public String getPluginClassName() {
        return pluginClassName;
    }

    public void setPluginClassName(String pluginClassName) {
        this.pluginClassName = pluginClassName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getInvokeType() {
        return invokeType;
    }

    public void setInvokeType(String invokeType) {
        this.invokeType = invokeType;
    }

    public String getInvokeMethod() {
        return invokeMethod;
    }

    public void setInvokeMethod(String invokeMethod) {
        this.invokeMethod = invokeMethod;
    }

    public String getInvoiceClickSign() {
        return invoiceClickSign;
    }

    public void setInvoiceClickSign(String invoiceClickSign) {
        this.invoiceClickSign = invoiceClickSign;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public void setBizItemId(Long bizItemId) {
        this.bizItemId = bizItemId;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
