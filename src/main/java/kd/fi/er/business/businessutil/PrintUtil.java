package kd.fi.er.business.businessutil;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.FormOperate;

/**
 * Printing of expense bills.
 */
public class PrintUtil {

    /** A print preview prints the bill as it is on the form: the operation carries "isprintpreview" = "true". */
    public static void setPrintOpParamter(FormOperate operate) {
        OperateOption option = operate.getOption();
        if (option == null) {
            option = OperateOption.create();
            operate.setOption(option);
        }
        option.setVariableValue("isprintpreview", "true");
    }
}
