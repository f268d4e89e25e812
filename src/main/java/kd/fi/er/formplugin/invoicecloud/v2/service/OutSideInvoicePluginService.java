/*
 * Handles the callbacks that follow invoice import, invoice edit and attachment deletion for
 * invoices taken from an outside collection dialog, mainly on the PC form. Each handler reads the
 * dialog's or event's return data and resolves serial numbers to InvoiceVO lists, either from an
 * embedded "isquery" JSON array or by querying InvoiceSwitchService's current implementation. It
 * then hands them to the plugin's executeProcess or editInvoice, which update the bill. After
 * invoices are applied, InvoicePluginUtils re-reads attachments so the bill's attachment binding
 * follows the new invoice set. The mobile edit and delete callbacks do nothing.
 */
package kd.fi.er.formplugin.invoicecloud.v2.service;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.QueryInvoiceDetailBO;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceSwitchService;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.AttachVo;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.utils.ThrowableHelper;
import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoicePlugin;
import kd.fi.er.formplugin.invoicecloud.v2.service.model.InvoiceEvent;
import kd.fi.er.formplugin.invoicecloud.v2.service.utils.InvoicePluginUtils;

import org.apache.commons.lang3.StringUtils;

public class OutSideInvoicePluginService implements InvoiceFormPluginService {


    private static final Log log = LogFactory.getLog(OutSideInvoicePluginService.class);




    @Override
    public void afterImportInvoicePC(AbstractImportInvoicePlugin plugin, InvoiceEvent event) {
        // The close event's return data is read as a string map with "state" and "msg" keys, or
        // null.
        ClosedCallBackEvent closedCallBackEvent = (ClosedCallBackEvent) event.getEvent();
        Object returnData = closedCallBackEvent.getReturnData();
        Map<String, String> returnMap = (Map<String, String>) returnData;
        // importInvoice returns at once on a null map, and attachments are fetched only for a
        // non-null one, so a null return changes nothing.
        importInvoice(returnMap,plugin);
        if(returnMap!=null){
            //获取附件并进行补单据、导入发票的附件绑定
            InvoicePluginUtils.getInvoiceAttachments(plugin);
        }
    }

    @Override
    public void afterEditInvoicePC(AbstractImportInvoicePlugin plugin, InvoiceEvent event) {
        ClosedCallBackEvent closedCallBackEvent = (ClosedCallBackEvent) event.getEvent();
        IFormView view = plugin.getView();
        Object returnData = closedCallBackEvent.getReturnData();
        Map<String, String> returnMap = (Map<String, String>) returnData;
        // The new serial number and the one it replaces come back in the same map; the old one is
        // needed to find the entry row the edit targets.
        String serialNo = returnMap.get("serialNo");
        String oldSerialNo = returnMap.get("oldSerialNo");
        if (StringUtils.isBlank(serialNo)) {
            view.showErrorNotification(ResManager.loadKDString("发票云返回数据结构有异常，请联系管理员。",
                    "AbstractImportInvoicePlugin_2", "fi-er-formplugin", new Object[0]));
            return;
        }
        if (StringUtils.isBlank(oldSerialNo)) {
            view.showErrorNotification(ResManager.loadKDString("修改的发票流水号为空，请联系管理员。",
                    "AbstractImportInvoicePlugin_3", "fi-er-formplugin", new Object[0]));
            return;
        }
        log.info("serialNo:" + serialNo + "; oldSerialNo:" + oldSerialNo);
        DynamicObjectCollection invoiceEntryDOs = view.getModel().getEntryEntity("invoiceentry");
        // Only the first entry row whose serialno exactly equals the old serial number is used;
        // with no match the edit stops before any remote query.
        Optional<DynamicObject> invoiceEntryOp =
                invoiceEntryDOs.stream().filter(invoice -> StringUtils.equals(invoice.getString("serialno"), oldSerialNo))
                        .findFirst();
        if (!invoiceEntryOp.isPresent()) {
            view.showErrorNotification(ResManager.loadKDString("根据修改前的流水号未查询到对应的发票分录。",
                    "AbstractImportInvoicePlugin_4", "fi-er-formplugin", new Object[0]));
            return;
        }
        try {
            // 根据流水号重新获取最新发票详情
            QueryInvoiceDetailBO queryInvoiceDetailBO = InvoicePluginUtils.buildQueryInvoiceDetailBO(plugin, serialNo);
            // The detail query goes through the plugin's after-select extension proxy, and only
            // the first returned invoice replaces the old entry; an empty result or any query
            // failure falls into the catch and shows the generic data-structure error instead of
            // propagating.
            List<InvoiceVO> invoiceVOs =
                    APIHelper.queryInvoiceDetailBySerialNo(queryInvoiceDetailBO, plugin.getAfterSelectInvoicePluginProxy());
            plugin.editInvoice(oldSerialNo, invoiceVOs.get(0));
        } catch (Exception e) {
            log.error(e);
            view.showErrorNotification(
                    ResManager.loadKDString("发票云返回数据结构有异常，请联系管理员。", "AbstractImportInvoicePlugin_2", "fi-er-formplugin", new Object[0]));
        }
        // Attachments are refreshed even when the detail query failed, but not after the three
        // validation returns above.
        InvoicePluginUtils.getInvoiceAttachments(plugin);
    }

    @Override
    public void afterDeleteAttachmentPC(AbstractImportInvoicePlugin plugin, InvoiceEvent event) {
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        // Only count type 0 queries the attachment list from the invoice service; every other
        // value yields an empty list.
        int countType = ErStdConfig.getInvoiceAttachmentCountType();
        List<AttachVo> attachVos;
        if (0 == countType) {
            // The attachment query is keyed by the triggering action id, the bill id and number,
            // the cost company's primary key and the entity type name.
            Map<String, Object> param = new HashMap<>();
            param.put("pluginName", plugin.getPluginName());
            param.put("fireKey", event.getActionId());
            param.put("billId", model.getDataEntity().getPkValue());
            param.put("billNo", model.getValue("billno"));
            param.put("invoiceOrgId", ErCommonUtils.getPk(plugin.getCostCompanyDO()));
            param.put("entityName", model.getDataEntityType().getName());
            attachVos = InvoiceSwitchService.getInstanceService().queryAttachments(model.getDataEntity(true), param);
        } else {
            //其他附件计算方式下不查询附件，重新获取的附件数为0。
            attachVos = new ArrayList<>(0);
        }
        InvoicePluginUtils.updateAttachments(plugin, view, true, attachVos);
    }

    @Override
    public void afterImportInvoiceMob(AbstractImportInvoicePlugin plugin, InvoiceEvent event) throws Exception {
        IFormView view = plugin.getView();
        // On mobile the event's return data is the raw message string, not a map; serial numbers
        // are parsed out of it.
        String msg = (String) event.getReturnData();
        String billNo = "";
        // billno is read only when the form has that property, so forms without it log with an
        // empty bill number.
        if (view.getModel().getProperty("billno") != null) {
            billNo = (String) view.getModel().getValue("billno");
        }
        String serialNosStr = InvoicePluginUtils.getOutSideInvoiceSerialNos(msg);
        if (!StringUtils.isBlank(serialNosStr)) {
            Map<String, String> queryInvoiceMap = plugin.getQueryInvoiceMap();
            List<InvoiceVO> invoiceVOs;
            // A cached result under "isquery" takes precedence over a remote lookup and is cleared
            // after use, so a later callback cannot reuse the same invoices.
            if (queryInvoiceMap != null && queryInvoiceMap.containsKey("isquery")) {
                invoiceVOs = JSONArray.parseArray(queryInvoiceMap.get("isquery"), InvoiceVO.class);
                plugin.getQueryInvoiceMap().clear();
            } else {
                // The raw message is logged against the bill number before querying, so the
                // collected serial numbers are recorded even if the query fails.
                InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.INVOICE_ORI_INFO, billNo,
                        ResManager.loadKDString("采集发票序列号", "ImportInvoice_4", "fi-er-formplugin", new Object[0]), msg);
                Map<String, Object> param = new HashMap<>();
                // StringUtils.split drops empty tokens, so "A,,B" gives [A, B]; duplicates are
                // kept, unlike the set built on the PC path.
                String[] split = StringUtils.split(serialNosStr, ",");
                param.put("serialNos", Arrays.asList(split));
                param.put("invoiceOrgId", ErCommonUtils.getPk(plugin.getCostCompanyDO()));
                param.put("pluginName", plugin.getPluginName());
                invoiceVOs = InvoiceSwitchService.getInstanceService().queryInvoicesBySerialNos(view.getModel().getDataEntity(true), param);
            }
            // A null or empty result skips processing without any message.
            if (!CollectionUtils.isEmpty(invoiceVOs)) {
                plugin.executeProcess(invoiceVOs);
            }
        }
        //获取附件并进行补单据、导入发票的附件绑定
        InvoicePluginUtils.getInvoiceAttachments(plugin, msg);
    }

    @Override
    public void afterEditInvoiceMob(AbstractImportInvoicePlugin plugin, InvoiceEvent event) {

    }

    @Override
    public void afterDeleteAttachmentMob(AbstractImportInvoicePlugin plugin, InvoiceEvent event) {

    }


    /**
     * State "0" means the selection succeeded and "msg" holds comma-separated serial numbers; any
     * other state shows "msg" as the error text.
     */
    private void importInvoice(Map<String, String> returnMap ,AbstractImportInvoicePlugin plugin) {
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        DynamicObject costCompanyDO = plugin.getCostCompanyDO();
        if (returnMap == null) {
            return;
        }
        if ("0".equals(returnMap.get("state"))) {
            // Only a dev environment with the PC simulator switch on takes the simulated path,
            // which skips the real query and logging.
            if (ErStdConfig.isDev() && ErStdConfig.getShowImportInvoiceDataSimulatorPC()) {
                // 开发环境下直接使用模拟数据
                InvoicePluginUtils.executeDevInvoice(returnMap, plugin);
                return;
            }
            String serialNosStr = returnMap.get("msg");
            serialNosStr = StringUtils.defaultIfBlank(serialNosStr, "");
            String[] serialNoArr = serialNosStr.split(",");
            // 过滤空流水号，未选中发票时集合为空
            Set<String> serialNos = Arrays.stream(serialNoArr).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
            try {
                if (serialNos != null && !serialNos.isEmpty()) {
                    String billNo = "";
                    IDataEntityProperty billNoProp = model.getProperty("billno");
                    if (billNoProp != null) {
                        billNo = (String) model.getValue("billno");
                    }
                    List<InvoiceVO> invoiceVOs;
                    // An "isquery" entry carries already-queried invoices as a JSON array, parsed
                    // straight into InvoiceVO objects without a remote call.
                    if (returnMap.containsKey("isquery")) {
                        invoiceVOs = JSONArray.parseArray(returnMap.get("isquery"), InvoiceVO.class);
                    } else {
                        // The whole return map is logged against the bill number before the query.
                        InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.INVOICE_ORI_INFO, billNo,
                                ResManager.loadKDString("采集发票序列号", "ImportInvoice_4",
                                        "fi-er-formplugin", new Object[0]), returnMap.toString());
                        Map<String, Object> param = new HashMap<>();
                        param.put("serialNos", serialNos);
                        param.put("invoiceOrgId", ErCommonUtils.getPk(costCompanyDO));
                        param.put("pluginName", plugin.getPluginName());
                        invoiceVOs = InvoiceSwitchService.getInstanceService().queryInvoicesBySerialNos(model.getDataEntity(true), param);
                    }
                    if (!CollectionUtils.isEmpty(invoiceVOs)) {
                        plugin.executeProcess(invoiceVOs);
                    }
                } else {
                    // 弹出提示“未选中发票”
                    view.showErrorNotification(ResManager.loadKDString("未选中发票", "AbstractImportInvoicePlugin_5",
                            "fi-er-formplugin", new Object[0]));
                }
            } catch (InvoiceCloudException e) {
                // Invoice cloud errors are shown to the user and logged without aborting; any
                // other exception is rethrown as a KDException carrying the full stack text.
                view.showErrorNotification(e.getMessage());
                log.error(e);
            } catch (Exception e) {
                throw new KDException(ThrowableHelper.toString(e));
            }
            // This log runs for every non-simulated state-0 return, including an empty selection
            // and a handled invoice cloud error.
            log.info("【发票导入】AWS接收到pc端选择导入的发票数据:" +
                    StringUtils.defaultIfBlank(serialNosStr, ""));
        } else {
            view.showErrorNotification(returnMap.get("msg"));
        }
    }

}
