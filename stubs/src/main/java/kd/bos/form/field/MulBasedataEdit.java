// Stand-in for the host platform: a multi-select basedata field on a form, with its lookup (F7).
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
