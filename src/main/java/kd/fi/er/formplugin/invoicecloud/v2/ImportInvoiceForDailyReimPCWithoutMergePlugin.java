/*
 * Adapts the shared non-merging reimbursement import plugin to the daily reimbursement bill. It
 * takes the tax number from the cost-bearing company and uses the expense date. It reads the
 * company straight from the "company" field and opens the invoice panel whenever an invoice row is
 * added.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.container.AdvContainer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.formplugin.invoicecloud.v2.pubreim.AbstractImportInvoiceForReimWithoutMerge;

import org.apache.commons.lang3.StringUtils;

public class ImportInvoiceForDailyReimPCWithoutMergePlugin extends AbstractImportInvoiceForReimWithoutMerge{

    private static final Log log = LogFactory.getLog(ImportInvoiceForDailyReimPCWithoutMergePlugin.class);
    /**
     * 获取费用承担公司的税号
     */
    @Override
    public String getTaxRegNum(){
        // An empty cost-bearing company gives an empty tax number instead of an error, and a log
        // line records the case; otherwise the number is looked up by the company's primary key.
        DynamicObject costCompanyDO = (DynamicObject) this.getModel().getValue("costcompany");
        if (costCompanyDO == null){
            log.info("当前单据费用承担公司为空");
            return "";
        }
        String taxRegNum = KingdeeInvoiceCloudConfig.getTaxRegNum((Long) costCompanyDO.getPkValue());
        return taxRegNum;
    }


    /**
     * 使用费用日期
     */
    @Override
    protected boolean isUseExpenseDate() {
        return true;
    }

    @Override
    protected DynamicObject getCompany(DynamicObject dataEntity) {
        // 直接读取公司字段
        return dataEntity.getDynamicObject("company");
    }



    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Only rows added to "invoiceentry" expand the container; additions to any other entry
        // leave the panel as it is.
        String name = e.getEntryProp().getName();
        if(StringUtils.equals(name, "invoiceentry")){
            // 发票分录添加行时，展开发票信息的平铺面板
            AdvContainer invoiceHeadAdvCtn = (AdvContainer) getControl("invoice_entry_container");
            invoiceHeadAdvCtn.setCollapse(false);
        }
    }


}
