// Stand-in for the host platform: the "new" operation (a fresh record on the form).
package kd.bos.form.operate;

public class New extends FormOperate {
    public New() {
        super("new");
    }
}
