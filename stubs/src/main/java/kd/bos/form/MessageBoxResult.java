// Stand-in for the host platform: the button a person pressed on a message box.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel, OK;

    /** The button's number as the client sends it. */
    public int getValue() {
        return ordinal();
    }
}
