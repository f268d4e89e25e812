package kd.fi.er.business.ext.enums;

/**
 * The extension points of the expense app, by the name extensions register under.
 */
public enum ErExtcaseEnum {
    /** Before a bill form opens one of its pages; an extension may veto it (false). */
    ER_EXTCASE_SUPERBEFORESHOWFORM("FI_ER_SUPERBEFORESHOWFORM"),
    /** Before a bill handles a page it opened closing; an extension may stop the standard handling (false). */
    ER_EXTCASE_BEFORECLOSEDCALLBACK("FI_ER_BEFORECLOSEDCALLBACK"),
    /** After a bill handled a page it opened closing. */
    ER_EXTCASE_AFTERCLOSEDCALLBACK("FI_ER_AFTERCLOSEDCALLBACK");

    private final String extensionPoint;

    ErExtcaseEnum(String extensionPoint) {
        this.extensionPoint = extensionPoint;
    }

    public String getExtensionPoint() {
        return extensionPoint;
    }
}
