// Stand-in for the host platform: a form shown on a phone.
package kd.bos.form;

public interface IMobileView extends IFormView {
}
