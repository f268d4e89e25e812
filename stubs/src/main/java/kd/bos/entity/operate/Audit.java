// Stand-in for the host platform: the audit operation.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Audit extends FormOperate {
    public Audit() {
        super("audit");
    }
}
