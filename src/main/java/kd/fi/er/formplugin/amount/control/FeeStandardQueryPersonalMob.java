/*
 * Mobile form plugin that lists the current user's fee standards in the entryentity grid when a
 * new form is created. paintEntry fetches the standards and creates one row per standard in a
 * single batch. It then copies type, dimension, expense items and FeeStandardHelper's text
 * descriptions into each row.
 */
package kd.fi.er.formplugin.amount.control;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.amount.control.feestandard.FeeStandardHelper;

/**
 * 
 * 费用标准查询(个人) 移动端
 *
 */
public class FeeStandardQueryPersonalMob extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
    	this.paintEntry();
    }
    
    private void paintEntry() {
        List<DynamicObject> myFeeStandard = FeeStandardHelper.queryMyFeeStandard();
        if(!myFeeStandard.isEmpty()){
            this.getModel().beginInit();
            // The returned row indexes are used in order, so standard i always fills rowIndexs[i]
            // rather than assuming rows start at 0.
            int[] rowIndexs = this.getModel().batchCreateNewEntryRow("entryentity", myFeeStandard.size());
            for (int i = 0; i < myFeeStandard.size(); i++) {
                this.getModel().setValue("stardardtype", myFeeStandard.get(i).get("stardardtype"), rowIndexs[i]);
                this.getModel().setValue("dimension", myFeeStandard.get(i).get("dimension"), rowIndexs[i]);
                this.getModel().setValue("feestandstr", FeeStandardHelper.getDesc(myFeeStandard.get(i)), rowIndexs[i]);
                this.getModel().setValue("mulexpenseitem",myFeeStandard.get(i).get("mulexpenseitem"), rowIndexs[i]); 
                // The other-standard fields are set only when the flag is true; otherwise the row
                // keeps its defaults.
                if(myFeeStandard.get(i).getBoolean("otherstand")){
                    this.getModel().setValue("otherstand", true, rowIndexs[i]);
                    this.getModel().setValue("otherfeestandstr", FeeStandardHelper.getOtherDesc(myFeeStandard.get(i)),rowIndexs[i]);
                }
                // The reimbursement level fields are copied only when the form defines them.
                setModelPropertyIfExist("reimburselevel",myFeeStandard.get(i), rowIndexs[i]);
                setModelPropertyIfExist("reimburselevel_bill",myFeeStandard.get(i), rowIndexs[i]);
            }
            this.getModel().endInit(); 
            // The values are written between beginInit and endInit, and the grid is refreshed once
            // afterwards to show them.
            this.getView().updateView("entryentity");
        }else{
            // With no standards, no rows are created and datatag is set to 0.
            this.getModel().setValue("datatag", 0);
        }
    }
    
    /**
     * 设置模型的字段值
     *
     * @param propertyName 字段名称
     * @param feestand 数据实体
     * @param rowIndex 行号
     */
    private void setModelPropertyIfExist(String propertyName, DynamicObject feestand, int rowIndex) { 
    	// A null property means the form model has no such field, so nothing is written. Otherwise
    	// the value under the same name is read from the standard record.
    	if (this.getModel().getProperty(propertyName) != null) {
    		Object value = feestand.get(propertyName);
    		this.getModel().setValue(propertyName, value, rowIndex);
    	}
    }
}
