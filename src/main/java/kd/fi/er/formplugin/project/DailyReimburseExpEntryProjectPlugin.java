/*
 * Adapts the entry project plugin to the reimbursement expense detail. The filter user is the
 * reimburser of the F7 row, falling back to the header applier. Project lookups are filtered only
 * in XK mode, where a positive mpmbizopreg id from the comrule entry narrows them further.
 */
package kd.fi.er.formplugin.project;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IMobileView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeProjectF7SelectListener;

/**
 * 费用明细的项目字段设置插件
 * 
 */
public class DailyReimburseExpEntryProjectPlugin extends ExpenseEntryProjectPlugin {
	@Override
	protected String getFilterUserPropertyName() {
		// Read per row because isFilterUserFromEntry returns TRUE.
		return  "reimburser";
	}
	
	@Override
	protected Boolean isFilterUserFromEntry(){
		return  Boolean.TRUE;
	}

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Adds the comrule project control as an F7 target in XK mode, after whatever the
        // superclass registers.
        if (ErCommonUtils.isXkModeType()) {
            BasedataEdit projectEdit = (BasedataEdit) this.getView().getControl("std_project_comrule");
            if (null != projectEdit) {
                projectEdit.addBeforeF7SelectListener(this);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Outside XK mode this override applies no filter at all to the lookup.
        if (ErCommonUtils.isXkModeType()) {
            Long userId = getFilterUserID(beforeF7SelectEvent.getRow());
            Long companyId = getCompanyID();
            if (companyId == null || companyId.compareTo(0L) <= 0) {
                companyId = CommonServiceHelper.getCompanyIdByUserId(userId);
            }
            // A positive id from the comrule entry uses the four-argument overload; null (field
            // absent) or 0 keeps only the company and user filter.
            Long mpmbizopregID = getMpmbizopregID();
            if (mpmbizopregID != null && mpmbizopregID.compareTo(0L) > 0) {
                BeforeProjectF7SelectListener.beforeProjectF7Select(beforeF7SelectEvent, companyId, userId, mpmbizopregID);
            } else {
                BeforeProjectF7SelectListener.beforeProjectF7Select(beforeF7SelectEvent, companyId, userId);
            }
        }
    }

    @Override
    protected Long getMpmbizopregID() {
        if (this.getView().getControl(getEntryMpmbizopregName()) == null) return null; // 表单没有该字段时返回null，走正常逻辑
        DynamicObject entrympmbizopreg = null; // 商业机构
        boolean isPc = !(getView() instanceof IMobileView); //  是否为PC端
        if (isPc) {
            // Reads the current row of expenseentryentity_rule and its entrympmbizopreg_comrule
            // field, while the presence check above still uses getEntryMpmbizopregName().
            int rowIndex = getModel().getEntryCurrentRowIndex("expenseentryentity_rule"); //行
            entrympmbizopreg = (DynamicObject) getModel().getValue("entrympmbizopreg_comrule", rowIndex);
        }
        if (entrympmbizopreg != null)
            return (Long) entrympmbizopreg.getPkValue();
        return 0L;
    }
}
