// Stand-in for the host platform: the kinds of confirmation box.
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
