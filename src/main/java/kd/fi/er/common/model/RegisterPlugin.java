package kd.fi.er.common.model;

/**
 * A plugin registered with an invoice package's operation: which import plugin it applies to (its class; empty for
 * any), whether it is enabled, and how it is called ("0" quick reimbursement, "1" the named method with the click
 * sign).
 */
public class RegisterPlugin {
    private String invoicePluginPath;
    private boolean pluginEnable;
    private String invokeType;
    private String invokeMethod;
    private String invoiceClickSign;

    public String getInvoicePluginPath() {
        return invoicePluginPath;
    }

    public void setInvoicePluginPath(String invoicePluginPath) {
        this.invoicePluginPath = invoicePluginPath;
    }

    public boolean isPluginEnable() {
        return pluginEnable;
    }

    public void setPluginEnable(boolean pluginEnable) {
        this.pluginEnable = pluginEnable;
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
}
