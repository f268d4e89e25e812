/*
 * Handles billing-pool invoice import on PC. Before opening, it checks that invoice cloud is
 * enabled for the current user's cost company and cancels if it is not. It then opens the invoice
 * cloud import page in popup mode for a fixed er_billingpool context. On callback, the invoiceData
 * array is converted into billing-pool models and saved as er_billingpool records, and each record
 * is opened in its own edit tab. The cost company is derived each time from new-bill defaults for
 * the current user.
 */
package kd.fi.er.formplugin.invoicecloud.v3.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.billingpool.service.InvoiceJsonArrayTransformService;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ImportInvoiceIframeUrlReqExtParam;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyView;
import kd.fi.er.business.invoicecloud.service.InvoiceService;
import kd.fi.er.business.invoicecloud.util.BillingPoolUtils;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.common.invoice.model.InvoiceCollectorBo;
import kd.fi.er.common.model.invoice.pool.PoolGenerateModel;
import kd.fi.er.formplugin.invoicecloud.v3.model.BeforeOpenFormEvent;
import kd.fi.er.formplugin.invoicecloud.v3.model.FireAction;

/**
 * 账单池从发票云引入 PC 端选择发票处理器。
 */
public class BillingPoolSelectInvoicePcHandler implements InvoiceSelectionHandler {

    private static final Log log = LogFactory.getLog(BillingPoolSelectInvoicePcHandler.class);

    private IFormView view;
    private final FireAction action;
    /**
     * This fixed id is sent to the import page as fireKey and returned as the callback id,
     * independent of the action's own id.
     */
    private static final String CALLBACK_ACTION_ID = "BillingPoolSelectInvoicePcHandler";

    public BillingPoolSelectInvoicePcHandler(FireAction action) {
        this.action = action;
    }

    @Override
    public void setView(IFormView view) {
        this.view = view;
    }

    @Override
    public IFormView getView() {
        return view;
    }

    @Override
    public String getCloseCallBackActionId() {
        return CALLBACK_ACTION_ID;
    }

    @Override
    public void beforeOpenInvoiceForm(BeforeOpenFormEvent event) {

        Long costCompanyId = getCostCompanyId();
        // A missing or 0 cost company only logs and returns without cancelling, so the import page
        // still opens.
        if (costCompanyId == null || costCompanyId == 0L) {
            log.info("账单池列表导入发票：无法获取费用承担公司，跳过校验");
            return;
        } else {
            // 如果未启用发票云，弹出提示且任务停止执行
            if (!KingdeeInvoiceCloudConfig.isEnabled(costCompanyId)) {
                // Showing the tip and cancelling makes the coordinator stop before
                // handleSelection.
                view.showTipNotification(ResManager.loadKDString(
                        "当前费用承担公司未启用发票云，请先启用。",
                        "EM-D-613600",
                        "fi-er-formplugin",
                        new Object[0]));
                event.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void handleSelection(FireAction action) {
        Long costCompanyId = getCostCompanyId();
        // The cost company is recomputed here; when the earlier check was skipped for a null or 0
        // id, that same value arrives again.
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(costCompanyId);

        ImportInvoiceIframeUrlReqExtParam param = new ImportInvoiceIframeUrlReqExtParam();

        // 接口参数
        param.setCurrentPluginClassName("kd.fi.er.formplugin.invoicecloud.v3.StandardSelectInvoiceListPlugin");
        // The fixed callback id is passed so the page's result can be matched back to this
        // handler.
        param.setFireKey(getCloseCallBackActionId());

        // 硬编码
        param.setEntityName("er_billingpool");
        param.setDataEntityName("er_billingpool");
        param.setBillId("0");
        param.setBillNo("");
        param.setSerialNo("");

        // 弹窗模式
        param.setOptMode("1");

        // Without a config, the tax number and invoice company stay unset and the page opens
        // anyway.
        if (config != null) {
            param.setTaxRegNum(config.getTaxRegnum());
            param.setInvoiceCompanyId(costCompanyId);
        }

        // The view is wrapped so the invoice service can show the page through it.
        InvoiceServiceProxyView proxyView = new InvoiceServiceProxyView(this.view);
        InvoiceService.getInstanceService().showImportInvoicePageInPC(proxyView, param);
    }

    @Override
    public void executeCloseCallBackAction(Object returnData) {

        // The raw data is logged before the null check, so a null callback is logged too.
        log.info("账单池列表导入发票回调数据: " + JSON.toJSONString(returnData));

        if (returnData == null) {
            return;
        }

        // The cast requires returnData to convert to a JSON object, not an array.
        JSONObject returnJson = (JSONObject) JSON.toJSON(returnData);
        JSONArray invoiceDataArray = returnJson.getJSONArray("invoiceData");

        // A null or empty invoiceData array ends the callback without saving anything.
        if (invoiceDataArray == null || invoiceDataArray.isEmpty()) {
            log.info("账单池列表导入发票：回调数据中无invoiceData");
            return;
        }

        // 准备转换所需的上下文信息
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // A fresh bill's defaults for the user supply the department (org), company and cost
        // company used to build the collector.
        Map<String, Object> billMap = CoreBaseBillServiceHelper.createNewData(userId);
        // 获取部门ID
        DynamicObject dept = (DynamicObject) billMap.get("org");
        // A missing org leaves the department id null.
        Long deptId = dept != null ? (Long) dept.getPkValue() : null;
        // 获取公司ID
        Long companyId = (Long) billMap.get("company");
        // 获取费用承担公司ID
        Long costCompanyId = (Long) billMap.get("costcompany");

        // 构建 InvoiceCollectorBo
        InvoiceCollectorBo collectorBo = new InvoiceCollectorBo(
                costCompanyId,
                userId,
                deptId,
                companyId
        );

        // 调用转换服务
        InvoiceJsonArrayTransformService transformService = new InvoiceJsonArrayTransformService(collectorBo);
        List<PoolGenerateModel> poolModels = transformService.transform(invoiceDataArray);

        // An empty conversion result stops before any save or form is opened.
        if (poolModels.isEmpty()) {
            log.info("账单池列表导入发票：转换后无有效账单池模型");
            return;
        }

        // 生成动态对象
        List<DynamicObject> dynamicObjects = BillingPoolUtils.generatePoolDynamicOb(poolModels);
        // 保存
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("er_billingpool");
        DynamicObject[] dynamicObjectArray = dynamicObjects.toArray(new DynamicObject[0]);
        // Reference fields are loaded against the er_billingpool type before saving.
        BusinessDataReader.loadRefence(dynamicObjectArray, entityType);
        // All records are saved in one call before any tab opens; each tab is then opened by the
        // pk its object carries.
        SaveServiceHelper.save(dynamicObjectArray);


        // 分别弹窗到每个账单
        for (DynamicObject dynamicObject : dynamicObjects) {
            // One edit tab is opened per saved record, e.g. three converted invoices open three
            // tabs.
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("er_billingpool");
            showParameter.setPkId(dynamicObject.getPkValue());
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.view.showForm(showParameter);
        }

    }

    /**
     * 获取当前用户的费用承担公司ID
     *
     * @return 费用承担公司ID，如果获取失败返回null
     */
    private Long getCostCompanyId() {
        // New-bill defaults are built only to read costcompany, which may be absent and then gives
        // null.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Map<String, Object> billMap = CoreBaseBillServiceHelper.createNewData(userId);
        return (Long) billMap.get("costcompany");
    }
}
