// Stand-in for the host platform: the root design-time control of a form.
package kd.bos.metadata.form;

public class FormAp extends ControlAp<FormAp> {
}
