/*
 * Mobile import plugin for public reimbursement bills. After the inherited post-import update, it
 * refreshes contract-related values: contact info, then contract write-off, then per-row current
 * write-off amounts for partial write-off, and finally the write-off view.
 */
package kd.fi.er.formplugin.invoicecloud.v2.pubreim;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.common.field.writeoffmoney.PublicContractWriteOffFields;
import kd.fi.er.formplugin.invoicecloud.v2.ImportInvoiceForDailyReimMobPlugin;

/**
 * @Description 对公报销单导入发票
 */
public class ImportInvoiceForPubReimMobPlugin extends ImportInvoiceForDailyReimMobPlugin {
    private static final Log log = LogFactory.getLog(ImportInvoiceForPubReimMobPlugin.class);

    @Override
    protected void loadAfterProcessUpdateData(InvoiceContext context) {
        // The inherited update runs first, so the contract recalculation sees the imported invoice
        // data.
        super.loadAfterProcessUpdateData(context);
        log.info("----走进对公报销单移动端导入发票后，刷新关联合同分录相关值方法----");
        IDataModel model = getModel();
        PublicBillUtil.setExpContactInfo(model, getView());
        // 执行合同冲销处理
        PublicBillUtil.writeOffContract(model, PublicContractWriteOffFields.getInstance());
        //如果是部分合同冲销
        String writeOffType = (String) model.getValue("writeofftype");
        // Rows are refreshed only when "writeofftype" is "1" and the contract entry has at least
        // one row. Any other type, or an empty entry, skips straight to the view update.
        if ("1".equals(writeOffType) && model.getEntryRowCount("contractentry") > 0) {
            //如果是部分合同
            DynamicObjectCollection contracts = model.getEntryEntity("contractentry");
            for (int i = 0; i < contracts.size(); i++) {
                // Each row's own "contractwriteoff" amount is passed with its index. For example,
                // row 0 holding 100 refreshes row 0 from 100.
                PublicBillUtil.refreshContractCurrWriteAmount(model, ((DynamicObject) contracts.get(i)).getBigDecimal("contractwriteoff"), i);

            }
        }
        // The view is updated last, after all model values have been recomputed.
        PublicBillUtil.updateContractWriteoffView(model, getView());
    }
}
