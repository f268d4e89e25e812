package kd.fi.er.formplugin.invoicecloud.v2.clientInterface;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.model.invoice.xh.SimpleXhInvoiceVO;
import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoicePlugin;

/**
 * Marks an invoice import plugin of a mobile page (the invoice cloud's mobile pages open for it): the custom event
 * its page receives when the invoice cloud's page comes back, the opening of the invoice cloud's mobile import page
 * and the handling of the invoices it returns.
 */
public interface InvoiceMobClientInterface {

    /** The action id the invoice cloud's mobile import page closes under. */
    String IMPORT_INVOICE_IN_MOB = "IMPORT_INVOICE_IN_MOB";

    String getCustomeEventName();

    /**
     * Opens the invoice cloud's mobile page to pick invoices for the bill, started by the control of the given key
     * (kept as the import's click key), over the tapped page; it closes under IMPORT_INVOICE_IN_MOB with the picked
     * invoices. The company bearing the cost, its invoice cloud settings and their firm name must be there first.
     */
    default void importInvoiceMob(String clickKey) {
        AbstractImportInvoicePlugin plugin = (AbstractImportInvoicePlugin) this;
        IFormView view = plugin.getView();
        DynamicObject costCompany = plugin.getCostCompanyDO();
        if (costCompany == null) {
            view.showTipNotification(ResManager.loadKDString("费用承担公司为空，请先填写费用承担公司。", "ShowInvoiceCloudPageUtil_0", "fi-er-formplugin"));
            return;
        }
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(costCompany));
        if (config == null) {
            view.showTipNotification(ResManager.loadKDString("当前组织未启用发票云，请先启用。", "ShowInvoiceCloudPageUtil_2", "fi-er-formplugin"));
            return;
        }
        if (StringUtils.isBlank(config.getFirmname())) {
            view.showTipNotification(ResManager.loadKDString("当前费用承担公司的企业工商登记名称未填写，请联系管理员设置后再使用发票导入功能。", "ShowInvoiceCloudPageUtil_7", "fi-er-formplugin"));
            return;
        }
        plugin.setClickKey(clickKey);
        MobileFormShowParameter page = new MobileFormShowParameter();
        page.setFormId("er_invoicecloudpage_m");
        page.getOpenStyle().setShowType(ShowType.Floating);
        page.setCustomParam("actionType", "selectInvoice");
        page.setCustomParam("taxRegNum", config.getTaxRegnum());
        page.setCustomParam("invoiceOrgId", config.getInvoiceOrgId());
        page.setCustomParam("eventName", getCustomeEventName());
        page.setCloseCallBack(new CloseCallBack(plugin, IMPORT_INVOICE_IN_MOB));
        view.showForm(page);
    }

    /**
     * Imports the invoices the invoice cloud's mobile page returned onto the plugin's bill (the extensions are told
     * of the returned JSON first); false when it returned none.
     */
    default boolean handleXhInvoice(AbstractImportInvoicePlugin plugin, SimpleXhInvoiceVO simpleXhInvoiceVO, IDataModel model) {
        if (simpleXhInvoiceVO == null || simpleXhInvoiceVO.getInvoiceData() == null || simpleXhInvoiceVO.getInvoiceData().isEmpty()) {
            return false;
        }
        String json = com.alibaba.fastjson.JSON.toJSONString(simpleXhInvoiceVO);
        plugin.getAfterSelectInvoicePluginProxy().callReplace(afterSelect -> {
            afterSelect.cacheJsonFromInvoiceCloud(json);
            return null;
        });
        plugin.executeProcess(simpleXhInvoiceVO.getInvoiceData());
        return true;
    }
}
