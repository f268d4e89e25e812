/*
 * Handles import, edit and attachment-deletion callbacks from a second invoice cloud dialog whose
 * PC responses arrive as fastjson JSONObjects. Imported data is parsed into a SimpleXhInvoiceVO
 * carrying invoices and attachments. The invoices go through the extension proxy's raw-JSON cache
 * hook and then the plugin's executeProcess, after which the attachments are saved. Edits read the
 * replacement serial number from the response and the replaced one from the page cache, then
 * re-query details through XhInvoiceServiceHelper. Deleting an attachment recomputes the
 * attachment list, leaving out invoices deleted only temporarily. The mobile callbacks do nothing.
 */
package kd.fi.er.formplugin.invoicecloud.v2.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.XhInvoiceServiceHelper;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceSwitchService;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.AttachVo;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.xh.QueryInvoiceDetailParam;
import kd.fi.er.common.model.invoice.xh.SimpleXhInvoiceVO;
import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoicePlugin;
import kd.fi.er.formplugin.invoicecloud.v2.service.model.InvoiceEvent;
import kd.fi.er.formplugin.invoicecloud.v2.service.utils.DeleteAttachmentByDeleteInvoiceUtil;
import kd.fi.er.formplugin.invoicecloud.v2.service.utils.InvoicePluginUtils;
import kd.sdk.fi.er.extpoint.invoicecloud.AfterSelectInvoice;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class XHInvoicePluginService implements InvoiceFormPluginService {


    private static final Log log = LogFactory.getLog(XHInvoicePluginService.class);

    @Override
    public void afterImportInvoicePC(AbstractImportInvoicePlugin plugin, InvoiceEvent event) {
        ClosedCallBackEvent closedCallBackEvent = (ClosedCallBackEvent) event.getEvent();
        Object returnData = closedCallBackEvent.getReturnData();
        // Any other return type, including null, ends the callback without touching the bill.
        if (!(returnData instanceof JSONObject)) {
            // 返回的非JSONObject数据不用处理
            return;
        }
        JSONObject importInvoiceReturnData = (JSONObject) returnData;
        // 发票回调
        String jsonString = importInvoiceReturnData.toJSONString();
        SimpleXhInvoiceVO simpleXhInvoiceVO = JSONObject.parseObject(jsonString, SimpleXhInvoiceVO.class);
        if (simpleXhInvoiceVO == null) {
            return;
        }
        List<InvoiceVO> invoiceData = simpleXhInvoiceVO.getInvoiceData();
        // When parsing leaves the invoice list null, the invoices are taken from the response's
        // "data" array instead; with neither present, nothing is processed or saved.
        if (invoiceData == null) {
            JSONArray data = importInvoiceReturnData.getJSONArray("data");
            if (data == null) {
                return;
            }
            List<InvoiceVO> invoiceVOS = data.toJavaList(InvoiceVO.class);
            simpleXhInvoiceVO.setInvoiceData(invoiceVOS);
        }
        //有发票数据 解析发票并进行处理
        if (!simpleXhInvoiceVO.getInvoiceData().isEmpty()){
            if (!handleInvoice(plugin, simpleXhInvoiceVO, jsonString)) {
                return;
            }
        }
        InvoicePluginUtils.saveAttachment(plugin,plugin.getView(), simpleXhInvoiceVO.getAttachData());
    }

    @Override
    public void afterEditInvoicePC(AbstractImportInvoicePlugin plugin, InvoiceEvent event) {
        ClosedCallBackEvent closedCallBackEvent = (ClosedCallBackEvent) event.getEvent();
        IFormView view = plugin.getView();
        Object returnData = closedCallBackEvent.getReturnData();
        JSONObject returnJson = (JSONObject) returnData;
        log.info("修改发票后，发票云返回的数据-：{}",returnJson.toJSONString());
        // The new serial number is read from data.data.serialNo in the response.
        String serialNo = returnJson.getJSONObject("data").getJSONObject("data").getString("serialNo");
        IPageCache cache = view.getPageCache();
        // The replaced serial number is taken from the page cache and removed at once, before any
        // validation, so it never carries over to a later edit even when this one fails.
        String oldSerialNo = cache.get("oldSerialNo");
        cache.remove("oldSerialNo");
        if (StringUtils.isBlank(serialNo)) {
            view.showErrorNotification(ResManager.loadKDString("发票云返回数据结构有异常，请联系管理员。",
                    "AbstractImportInvoicePlugin_2", "fi-er-formplugin", new Object[0]));
            return;
        }
        if(StringUtils.isBlank(oldSerialNo)){
            view.showErrorNotification(ResManager.loadKDString("修改的发票流水号为空，请联系管理员。",
                    "AbstractImportInvoicePlugin_3", "fi-er-formplugin", new Object[0]));
            return;
        }
        log.info("serialNo:"+serialNo+"; oldSerialNo:"+oldSerialNo);
        DynamicObjectCollection invoiceEntryDOs = view.getModel().getEntryEntity(
                "invoiceentry");
        // The first entry row whose serialno equals the cached old serial number must exist;
        // otherwise the edit stops with an error before any query.
        Optional<DynamicObject> invoiceEntryOp = invoiceEntryDOs.stream().filter( invoice -> StringUtils.equals(
                invoice.getString("serialno"), oldSerialNo)).findFirst();
        if(!invoiceEntryOp.isPresent()){
            view.showErrorNotification(ResManager.loadKDString("根据修改前的流水号未查询到对应的发票分录。",
                    "AbstractImportInvoicePlugin_4", "fi-er-formplugin", new Object[0]));
            return;
        }
        try {
            // 根据流水号重新获取最新发票详情
            QueryInvoiceDetailParam param = InvoiceUtils.buildQueryInvoiceDetailParam(plugin,
                    plugin.getCostCompanyDO(), Collections.singletonList(serialNo));
            if (param != null) {
                List<InvoiceVO> invoiceVOs =
                        XhInvoiceServiceHelper.queryInvoiceDetail(param, null);
                // Only the first returned invoice replaces the old entry; an empty result or a
                // query failure lands in the catch and shows the generic data-structure error.
                plugin.editInvoice(oldSerialNo, invoiceVOs.get(0));
            }
        }catch (Exception e){
            log.error(e);
            view.showErrorNotification(ResManager.loadKDString("发票云返回数据结构有异常，请联系管理员。",
                    "AbstractImportInvoicePlugin_2", "fi-er-formplugin", new Object[0]));
        }
    }

    @Override
    public void afterDeleteAttachmentPC(AbstractImportInvoicePlugin plugin, InvoiceEvent event) {
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        int countType = ErStdConfig.getInvoiceAttachmentCountType();
        List<AttachVo> attachVos;
        if (0 == countType) {
            Map<String, Object> param = new HashMap<>();
            param.put("pluginName", plugin.getPluginName());
            param.put("fireKey", event.getActionId());
            param.put("billId", model.getDataEntity().getPkValue());
            param.put("billNo", model.getValue("billno"));
            param.put("invoiceOrgId", ErCommonUtils.getPk(plugin.getCostCompanyDO()));
            param.put("entityName", model.getDataEntityType().getName());
            attachVos =
                    InvoiceSwitchService.getInstanceService().queryAttachments(model.getDataEntity(true), param);
            // Serial numbers of invoices deleted only temporarily on the extension view are
            // collected so their attachments drop out of the recomputed list; queried attachments
            // for serials A and B with B temporarily deleted leave only A's.
            Set tempDelete = DeleteAttachmentByDeleteInvoiceUtil.getTempDeleteSerialno(plugin.getExtView());
            log.info("临时删除的发票流水号： {}", tempDelete);
            attachVos.removeIf(m -> tempDelete.contains(m.getSerialNo()));
        } else {
            //其他附件计算方式下不查询附件，重新获取的附件数为0。
            attachVos = new ArrayList<>(0);
        }
        InvoicePluginUtils.updateAttachments(plugin, plugin.getView(), true, attachVos);
    }

    @Override
    public void afterImportInvoiceMob(AbstractImportInvoicePlugin plugin, InvoiceEvent event) {
    }

    @Override
    public void afterEditInvoiceMob(AbstractImportInvoicePlugin plugin, InvoiceEvent event) {


    }

    @Override
    public void afterDeleteAttachmentMob(AbstractImportInvoicePlugin plugin, InvoiceEvent event) {

    }

    /**
     * Returns true after processing a non-empty invoice list and false for a null or empty one,
     * which the import callback treats as a reason to skip saving attachments.
     */
    private boolean handleInvoice(AbstractImportInvoicePlugin plugin, SimpleXhInvoiceVO simpleXhInvoiceVO,
                                  String jsonString){
        List<InvoiceVO> queryInvoiceDetail = simpleXhInvoiceVO.getInvoiceData();
        if (CollectionUtils.isNotEmpty(queryInvoiceDetail)) {
            log.info("二开缓存发票云返回的发票json");
            // The raw response JSON is handed to the AfterSelectInvoice extension through the
            // plugin's proxy before executeProcess runs.
            plugin.getAfterSelectInvoicePluginProxy().callReplace(afterSelect -> {
                ((AfterSelectInvoice)afterSelect).cacheJsonFromInvoiceCloud(jsonString);
                return null;
            });
            log.info("end 二开缓存发票云返回的发票json");

            plugin.executeProcess(queryInvoiceDetail);
            return true;
        } else {
            return false;
        }
    }
}
