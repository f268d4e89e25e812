package kd.fi.er.formplugin.invoicecloud.v3.writer;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

/**
 * 表单数据访问接口，封装 View 层面（IFormView）的简单 getModel 操作。
 * 不处理业务逻辑，不碰 InvoiceContext，只提供从 View 上取数据的方法。
 */
public interface BillDataProvider {

    /**
     * 获取扩展 View。
     *
     * @param view 表单视图或子视图
     * @return 扩展视图
     */
    IFormView getExtView(IFormView view);

    /**
     * 获取成本承担公司。
     *
     * @param view 表单视图
     * @return 成本承担公司 DynamicObject
     */
    DynamicObject getCostCompany(IFormView view);

    /**
     * 获取公司。
     *
     * @param view 表单视图
     * @return 公司 DynamicObject
     */
    DynamicObject getCompany(IFormView view);

    /**
     * 获取当前页面已录入发票的流水号集合。
     *
     * @param view 表单视图
     * @return 流水号集合
     */
    Set<String> getCurrentPageInvoiceSerialNos(IFormView view);

    /**
     * 获取选中的报销单明细。
     *
     * @param view 表单视图
     * @return 选中明细列表
     */
    List<DynamicObject> getSelectedItems(IFormView view);

    /**
     * 是否使用费用发生日期。
     *
     * @return 是否使用
     */
    boolean isUseExpenseDate();

    /**
     * 组织是否抵扣。
     *
     * @param view 表单视图
     * @return 组织是否抵扣
     */
    boolean isOrgOffset(IFormView view);

    /**
     * 是否导入不抵扣联金额。
     *
     * @param view 表单视图
     * @return 不抵扣联金额是否导入
     */
    boolean isNonOffsetImportTaxAmount(IFormView view);

    /**
     * 获取发票币别。
     *
     * @param view 表单视图
     * @return 发票币别ID
     */
    Long getInvoiceCurrency(IFormView view);
}
