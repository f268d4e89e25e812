// Stand-in for the host platform: the save operation.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Save extends FormOperate {
    public Save() {
        super("save");
    }
}
