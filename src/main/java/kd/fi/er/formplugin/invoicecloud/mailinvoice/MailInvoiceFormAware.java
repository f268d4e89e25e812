/*
 * Gives form plugins one shared default method for new records. It fills an empty owner field with
 * the current user. It fills an empty company field with the company derived from that user's
 * department, falling back to the current org. Each step runs only if the form's entity type
 * declares that field, so forms lacking either field skip that step.
 */
package kd.fi.er.formplugin.invoicecloud.mailinvoice;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;

/**
 * <p>邮箱发票表单接口 —— 提供公共的 initNewData 方法，
 * 供表单 FormPlugin 实现。</p>
 *
 * <p>实现类只需声明 implements MailInvoiceFormAware，
 * 并在 afterCreateNewData 中调用 initNewData(getModel()) 即可。</p>
 */
public interface MailInvoiceFormAware {

    /**
     * 初始化新建表单的默认字段值。
     * 若表单含有 userid_id / company 字段，自动填充当前用户和所属公司。
     *
     * @param model 表单数据模型
     */
    default void initNewData(IDataModel model) {
        Long currentUserId = RequestContext.get().getCurrUserId();

        // Existence is checked on the entity type's properties, so setValue is never called for an
        // undeclared field.
        boolean hasUserIdField =
                model.getDataEntity().getDynamicObjectType().getProperty("userid_id") != null;

        if (hasUserIdField) {
            Object existingUserId = model.getValue("userid_id");
            // Null and a Long zero both count as empty. Any other existing value is kept.
            if (existingUserId == null || Long.valueOf(0L).equals(existingUserId)) {
                model.setValue("userid_id", currentUserId);
            }
        }

        boolean hasCompanyField =
                model.getDataEntity().getDynamicObjectType().getProperty("company") != null;

        if (hasCompanyField) {
            Object existingCompany = model.getValue("company");
            if (existingCompany == null || Long.valueOf(0L).equals(existingCompany)) {
                Map<String, Object> userMap = CommonServiceHelper.getUserMap(currentUserId);
                DynamicObject dept = (DynamicObject) userMap.get("org");
                Long companyId = null;
                if (dept != null) {
                    Long deptId = (Long) dept.getPkValue();
                    companyId = CoreBaseBillServiceHelper.initCompanyByDept(deptId);
                }
                // If the department gives no company, the current org id is used instead.
                if (companyId == null || companyId == 0L) {
                    companyId = RequestContext.get().getOrgId();
                }
                // When both sources give null or zero, the company is left unset rather than
                // written as zero.
                if (companyId != null && companyId != 0L) {
                    model.setValue("company", companyId);
                }
            }
        }
    }
}
