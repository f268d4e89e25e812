/*
 * Drives a test bill form that runs the invoice service against a target bill, either an existing
 * one or a newly added one. The "queryinvoice" button opens the target bill view, calls
 * queryInvoicesBySerialNos and stores the returned invoices as JSON in "invoicedata_tag", with a
 * 200-character preview in "invoicedata". The "serviceexe" button reads that JSON back and creates
 * the selected import plugin by reflection. It binds the plugin to a target view and runs its
 * process while a registered InvoiceProcessCallback collects the results for each service.
 * outputResult then writes those results into the "entryentity" rows and the "resulttext" field,
 * and each action closes the target view it opened.
 */
package kd.fi.er.formplugin.invoicecloud.v2.test;

import com.alibaba.fastjson.JSONArray;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.QueryInvoiceReqExtParam;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyDynamicObject;
import kd.fi.er.business.invoicecloud.service.InvoiceService;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.model.invoice.InvoiceProcessCallback;
import kd.fi.er.common.model.invoice.InvoiceProcessMessage;
import kd.fi.er.common.model.invoice.InvoiceProcessResult;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoicePlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 发票service联调表单插件
 * - 单据编号/单据ID 可选。填写时按该单据实例查询发票，不填写按新建单据查询发票
 * - 插件类名 必填。
 * - 执行按钮：根据查询结果构建发票对象集合 invoiceData，基于目标单据view+执行插件执行发票处理流程
 * - 根据执行结果，输出到结果大文本中，并输出到entryentity分录中
 */
public class InvoiceTestFormPlugin extends AbstractBillPlugIn implements ClickListener {

    private static final Log log = LogFactory.getLog(InvoiceTestFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // Only these two button keys are wired here, and click dispatches on the same keys, so a
        // new button needs both a listener here and a case in click.
        this.addClickListeners("serviceexe", "queryinvoice");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The cast holds because only the two buttons above are registered as click sources.
        Button source = (Button) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "serviceexe":
                this.exeService();
                break;
            case "queryinvoice":
                this.queryInvoice();
                break;
            // Any other key does nothing.
            default:
                break;
        }
    }

    /**
     * 查询发票：
     * 1. 校验输入参数（流水号集合、实体类型、插件）
     * 2. 根据单据编号/单据ID加载单据，否则新建单据
     * 3. 创建表单view
     * 4. 调用InvoiceService.queryInvoicesBySerialNos查询发票
     * 5. 将发票json数据存入名为"invoicedata_tag"的大文本框中
     */
    private void queryInvoice() {
        // 1. 获取页面输入
        String serialNosStr = (String) this.getModel().getValue("serialnos");
        String entityType = (String) this.getModel().getValue("entitytype");
        String billId = (String) this.getModel().getValue("billid");
        String billNo = (String) this.getModel().getValue("billno");
        // The query passes the class name of the plugin chosen in this field.
        DynamicObject pluginDO = (DynamicObject) this.getModel().getValue("plugin");

        // 2. 参数校验
        if (StringUtils.isBlank(serialNosStr)) {
            this.getView().showErrorNotification("serialnos is required");
            return;
        }
        if (StringUtils.isBlank(entityType)) {
            this.getView().showErrorNotification("entitytype is required");
            return;
        }
        if (pluginDO == null) {
            this.getView().showErrorNotification("plugin is required");
            return;
        }

        // 3. 解析流水号集合
        List<String> serialNos = Arrays.asList(serialNosStr.split(","));

        // 4. 实例化view并查询发票
        IFormView targetView = null;
        // dataEntity is assigned only inside the try, and every failing path there returns, so it
        // is always set when the second try runs.
        DynamicObject dataEntity;
        try {
            // 判断是否有单据：有则加载已有单据，否则新建单据
            boolean hasExistBill = StringUtils.isNotBlank(billId) || StringUtils.isNotBlank(billNo);
            // Either field selects an existing bill. parseBillId prefers billId, and a non-numeric
            // billId or an unknown billNo returns before any view is opened.
            if (hasExistBill) {
                Long billPkId = parseBillId(entityType, billId, billNo);
                if (billPkId == null) {
                    this.getView().showErrorNotification("bill not found");
                    return;
                }
                // 使用工具类创建表单view并获取model
                targetView = ErAIUtils.getView(entityType);
                ErAIUtils.getModel(targetView, billPkId);
                targetView.getActionResult();
            } else {
                // 创建新的表单view
                Long userId = Long.valueOf(RequestContext.get().getUserId());
                targetView = ErAIUtils.getAddView(entityType);
                // 触发注册监听事件
                FormViewPluginProxy pluginProxy = (FormViewPluginProxy) targetView.getService(FormViewPluginProxy.class);
                // The add view gets its plugin listeners registered explicitly through the proxy;
                // this step is skipped when the view has no proxy service.
                if (pluginProxy != null) {
                    pluginProxy.fireRegisterListener(new EventObject(targetView));
                }
                // 新增状态下申请人取当前用户
                IDataModel targetModel = targetView.getModel();
                // The applier is set to the current user only when the entity has that property,
                // so entity types without it still load.
                if (ErCommonUtils.hasProperties(targetModel, new String[]{"applier"})) {
                    targetModel.setValue("applier", userId);
                }
                targetView.getActionResult();
            }
            // 获取当前数据实体
            dataEntity = targetView.getModel().getDataEntity(true);
        } catch (Exception e) {
            // The partly built view is closed here because the finally of the second try is never
            // reached on this path.
            this.getView().showErrorNotification("create view failed: " + e.getMessage());
            log.error("create view failed", e);
            // 创建view失败时，释放资源并退出
            if (targetView != null) {
                targetView.close();
            }
            return;
        }
        try {
            // 5. 构建查询参数
            QueryInvoiceReqExtParam queryParam = new QueryInvoiceReqExtParam();
            queryParam.setSerialNos(serialNos);
            // The class name passed is the class chosen in the "plugin" field.
            queryParam.setCurrentPluginClassName(pluginDO.getString("classname"));
            queryParam.setInvoiceOrgId(ErCommonUtils.getPk(dataEntity.getDynamicObject("costcompany")));
            queryParam.setBillId(String.valueOf(ErCommonUtils.getPk(dataEntity)));
            // 6. 代理对象
            InvoiceServiceProxyDynamicObject proxyDO = new InvoiceServiceProxyDynamicObject(dataEntity);
            // 7. 调用发票查询接口
            List<InvoiceVO> invoiceVOs = InvoiceService.getInstanceService().queryInvoicesBySerialNos(proxyDO, queryParam);
            // 8. 将发票对象转换为json并存入大文本框
            String invoiceJson = invoiceVOs != null ? JSONArray.toJSONString(invoiceVOs) : "[]";
            // "invoicedata" keeps only the first 200 characters for display, while
            // "invoicedata_tag" keeps the full JSON that exeService reads back. For example, a
            // 350-character JSON shows characters 0 to 199. A null result is stored as "[]".
            this.getModel().setValue("invoicedata", invoiceJson.length() >= 200 ? invoiceJson.substring(0, 200) : invoiceJson);
            this.getModel().setValue("invoicedata_tag", invoiceJson);
            this.getView().updateView("invoicedata");
        } catch (Exception e) {
            this.getView().showErrorNotification("query invoice failed: " + e.getMessage());
            log.error("query invoice failed", e);
        } finally {
            // 9. 关闭view，释放资源
            if (targetView != null) {
                // The view is closed whether the query succeeds or fails.
                targetView.close();
            }
        }
    }

    /**
     * Replays the stored invoice JSON through the selected import plugin on a target bill view.
     * Results are gathered by a callback registered only for the duration of executeProcess. Any
     * exception text and the results for each service are then shown by outputResult.
     */
    private void exeService() {
        // 1. 获取页面输入
        String entityType = (String) this.getModel().getValue("entitytype");
        String billId = (String) this.getModel().getValue("billid");
        String billNo = (String) this.getModel().getValue("billno");
        // This reads the full JSON from "invoicedata_tag", not the truncated preview, so that
        // field must be filled first, normally by the query button.
        String invoiceData = (String) this.getModel().getValue("invoicedata_tag");
        DynamicObject pluginDO = (DynamicObject) this.getModel().getValue("plugin");

        // 2. 参数校验
        if (StringUtils.isBlank(entityType)) {
            this.getView().showErrorNotification("entitytype is required");
            return;
        }
        if (pluginDO == null) {
            this.getView().showErrorNotification("plugin is required");
            return;
        }
        if (StringUtils.isBlank(invoiceData)) {
            this.getView().showErrorNotification("invoicedata is required");
            return;
        }

        // 3. 实例化执行插件
        String pluginClassName = pluginDO.getString("classname");
        // The "classname" of the plugin record must name a subclass of AbstractImportInvoicePlugin
        // with an accessible no-argument constructor. Otherwise the catch, which also covers the
        // cast, reports the error and returns before any view is opened.
        Class<?> pluginClass;
        AbstractImportInvoicePlugin importPlugin;
        try {
            pluginClass = Class.forName(pluginClassName);
            importPlugin = (AbstractImportInvoicePlugin) pluginClass.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            this.getView().showErrorNotification("instantiate plugin failed: " + e.getMessage());
            log.error("instantiate plugin failed: " + pluginClassName, e);
            return;
        }

        // 4. 创建单据view
        IFormView targetView = null;
        try {
            // Unlike queryInvoice, the add view here gets no listener registration and no applier
            // default; the plugin is bound to the view afterwards through setViewNoModelListener.
            boolean hasExistBill = StringUtils.isNotBlank(billId) || StringUtils.isNotBlank(billNo);
            if (hasExistBill) {
                Long billPkId = parseBillId(entityType, billId, billNo);
                if (billPkId == null) {
                    this.getView().showErrorNotification("bill not found");
                    return;
                }
                // 使用工具类创建表单view并获取model
                targetView = ErAIUtils.getView(entityType);
                ErAIUtils.getModel(targetView, billPkId);
                targetView.getActionResult();
            } else {
                // 创建新的表单view
                targetView = ErAIUtils.getAddView(entityType);
            }
        } catch (Exception e) {
            this.getView().showErrorNotification("create view failed: " + e.getMessage());
            log.error("create view failed", e);
            if (targetView != null) {
                targetView.close();
            }
            return;
        }
        // 设置无模型监听
        importPlugin.setViewNoModelListener(targetView);

        // 5. 解析发票json
        List<InvoiceVO> invoiceVOs;
        try {
            // On a parse failure the view is closed here, because the finally below is not reached
            // on this path.
            invoiceVOs = JSONArray.parseArray(invoiceData, InvoiceVO.class);
        } catch (Exception e) {
            this.getView().showErrorNotification("parse invoicedata failed: " + e.getMessage());
            log.error("parse invoicedata failed", e);
            // 发票解析失败时，释放资源并退出
            if (targetView != null) {
                targetView.close();
            }
            return;
        }
        // 6. 注册发票回调
        InvoiceProcessCallback callback = new InvoiceProcessCallback();
        // resultBuilder first takes any exception text; outputResult then appends one section per
        // service after it.
        StringBuilder resultBuilder = new StringBuilder();
        // 7. 执行发票处理流程，同时将执行结果写入callback
        try {
            // The callback is registered before executeProcess so that results land in it. clear()
            // in the finally ends the registration even when the process throws.
            InvoiceProcessCallback.register(callback);
            importPlugin.executeProcess(invoiceVOs);
        } catch (Exception e) {
            // An exception does not stop output: the trace id and message are recorded, and any
            // results collected before the failure are still printed.
            String traceId = RequestContext.get().getTraceId();
            resultBuilder.append("traceId: ").append(traceId).append("\n")
                    .append("exception: ").append(e.getMessage()).append("\n");
            log.error("executeProcess failed, traceId=" + traceId, e);
        } finally {
            InvoiceProcessCallback.clear();
            // 8. 释放view资源
            if (targetView != null) {
                // The view is closed before the output step, since outputResult only writes to
                // this form.
                targetView.close();
            }
        }
        // 9. 处理执行结果
        Map<String, InvoiceProcessResult> invoiceResult = callback.getInvoiceResult();
        // 10. 输出执行结果
        this.outputResult(invoiceResult, resultBuilder);
    }

    /**
     * 输出执行结果到大文本框和entryentity分录中
     *
     * @param invoiceResult 服务执行结果
     * @param resultBuilder 日志变量
     */
    private void outputResult(Map<String, InvoiceProcessResult> invoiceResult, StringBuilder resultBuilder) {
        // 构建分录，每服务一行
        if (invoiceResult != null && !invoiceResult.isEmpty()) {
            // 先清空分录
            this.getModel().deleteEntryData("entryentity");
            // Old rows are deleted only when there are results. rowIndex follows the row just
            // added: with three results, the rows are 0, 1 and 2.
            int rowIndex = 0;
            for (Map.Entry<String, InvoiceProcessResult> entry : invoiceResult.entrySet()) {
                this.getModel().batchCreateNewEntryRow("entryentity", 1);
                InvoiceProcessResult result = entry.getValue();
                // The map key is used when the result carries no service name.
                String serviceName = result.getServiceName() != null ? result.getServiceName() : entry.getKey();
                this.getModel().setValue("service", serviceName, rowIndex);
                // "done" is set true for every result, whatever level its messages have.
                this.getModel().setValue("done", true, rowIndex);
                StringBuilder sr = new StringBuilder();
                // 遍历InvoiceProcessResult中的InvoiceProcessMessage集合
                List<InvoiceProcessMessage> messages = result.getProcessResult();
                for (InvoiceProcessMessage msg : messages) {
                    // Each message becomes a line such as "[error] text".
                    sr.append("[").append(msg.getLevel()).append("] ")
                            .append(msg.getMessage()).append("\n");
                }
                this.getModel().setValue("serviceresult", sr.toString(), rowIndex);
                resultBuilder.append("【").append(serviceName).append("】\n")
                        .append(sr).append("\n");  // 构建大文本
                rowIndex++;
            }
        } else if (resultBuilder.length() == 0) {
            // With no results, the entry rows are left as they were. resulttext shows the
            // exception text if there was one, otherwise this placeholder.
            resultBuilder.append("no service result output");
        }
        // 输出大文本
        this.getModel().setValue("resulttext", resultBuilder.toString());
        this.getView().updateView("entryentity");
        this.getView().updateView("resulttext");
    }

    /**
     * 根据单据编号或单据ID解析出单据主键
     *
     * @param entityType 实体类型
     * @param billId     单据ID
     * @param billNo     单据编号
     * @return 单据主键ID，解析失败返回null
     */
    private Long parseBillId(String entityType, String billId, String billNo) {
        // billId wins over billNo: billId "abc" with a valid billNo still returns null.
        if (StringUtils.isNotBlank(billId)) {
            try {
                return Long.parseLong(billId);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        if (StringUtils.isNotBlank(billNo)) {
            // The lookup selects only the id by billno within the given entity type, and the
            // id is read as a Long.
            DynamicObject bill = QueryServiceHelper.queryOne(entityType,
                    "id", new QFilter[]{new QFilter("billno", "=", billNo)});
            return bill != null ? bill.getLong("id") : null;
        }
        return null;
    }

}
