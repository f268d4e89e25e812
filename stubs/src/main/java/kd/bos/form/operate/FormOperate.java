// Stand-in for the host platform: an operation about to run on a form.
package kd.bos.form.operate;

public class FormOperate {
    private final String operateKey;

    public FormOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    private kd.bos.dataentity.OperateOption option = kd.bos.dataentity.OperateOption.create();

    /** The options the operation was invoked with. */
    public kd.bos.dataentity.OperateOption getOption() {
        return option;
    }

    public void setOption(kd.bos.dataentity.OperateOption option) {
        this.option = option;
    }
}
