package kd.fi.er.business.ext.enums;

/**
 * The extension points of the expense app, by the name extensions register under.
 */
public enum ErExtcaseEnum {
    /** Before a bill form opens one of its pages; an extension may veto it (false). */
    ER_EXTCASE_SUPERBEFORESHOWFORM("FI_ER_SUPERBEFORESHOWFORM");

    private final String extensionPoint;

    ErExtcaseEnum(String extensionPoint) {
        this.extensionPoint = extensionPoint;
    }

    public String getExtensionPoint() {
        return extensionPoint;
    }
}
