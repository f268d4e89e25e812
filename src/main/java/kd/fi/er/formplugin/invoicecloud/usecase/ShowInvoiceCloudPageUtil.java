/*
 * Opens invoice-cloud pages for expense forms on PC and mobile. Most entry points first resolve an
 * invoice organization or cost company and look up its InvoiceCloudCfgBO through
 * KingdeeInvoiceCloudConfig, showing a tip and stopping when it is missing. The work is then
 * handed to InvoiceSwitchService or InvoiceService as a parameter map or request object, or a
 * mobile form is opened. Some paths instead post an IFrameMessage to the client through the
 * "htmlap" HTML control. The only shared state is the logger and the static mapForDev payload,
 * which invokeClient adds a pageId to on every dev-mode call.
 */
package kd.fi.er.formplugin.invoicecloud.usecase;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.IFrameMessage;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Html;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.daily.service.ErMainPageDailyService;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ShowInvoiceUrlReqExtParam;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyView;
import kd.fi.er.business.invoicecloud.provider.param.req.ImportInvoiceIframeUrlReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ShowInvoiceUrlReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.IframeParam;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceSwitchService;
import kd.fi.er.business.invoicecloud.service.InvoiceService;
import kd.fi.er.business.invoicecloud.transf.bo.SelectedInvoiceInfoBO;
import kd.fi.er.business.servicehelper.InvoiceServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErOrgUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.common.model.invoice.InvoiceAttachmentVo;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.xh.AttachData;
import kd.fi.er.common.utils.Er;
import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoicePlugin;
import kd.fi.er.model.FormModel;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票云相关页面显示
 */
public class ShowInvoiceCloudPageUtil {
    private static Log logger = LogFactory.getLog(ShowInvoiceCloudPageUtil.class);
    /**
     * Payload sent to the client instead of real iframe parameters when ErStdConfig.isDev() is on.
     * Because invokeClient puts "pageId" into the map it receives, this shared static map keeps
     * the page id of the most recent dev-mode call.
     */
    protected static final Map<String, Object> mapForDev = new HashMap<>();

    static {
        mapForDev.put("dev", "true");
    }

    @Deprecated
    public static void selectInvoice_pc(AbstractFormPlugin formPlugin, IDataModel model) {

    }

    @Deprecated
    public static void selectInvoice_pc(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack) {

    }

    @Deprecated
    public static void showDeleteAttachPageInPC(AbstractFormPlugin formPlugin, IDataModel model,
                                                CloseCallBack callBack, ImportInvoiceIframeUrlReqParam importRequestParam) {

    }

    @Deprecated
    public static void showDeleteAttachPageInMob(AbstractFormPlugin formPlugin, IDataModel model,
                                                 CloseCallBack callBack, ImportInvoiceIframeUrlReqParam importRequestParam) {

    }

    /**
     * 显示导入发票界面
     * 适应于PC场景，不推荐使用，建议使用showSelectInvoicePage
     *
     * @param formPlugin
     * @param model
     * @param callBack
     * @param importRequestParam
     */
    @Deprecated
    @SdkDeprecated
    public static void showImportInvoicePageInPC(AbstractFormPlugin formPlugin, IDataModel model,
                                                 CloseCallBack callBack, ImportInvoiceIframeUrlReqParam importRequestParam) {
    }

    @Deprecated
    public static void selectInvoice_pc(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack, String taxRegNum) {

    }

    /**
     * Returns after only a log line when the serial number is blank, so the user sees nothing.
     * callBack must be non-null because its class name and action id are read here. They are
     * passed as "pluginName" and "fireKey" alongside the plugin instance itself.
     */
    public static void showEditInvoicePC(AbstractFormPlugin formPlugin, IDataModel model, String serialNo, CloseCallBack callBack) {
        if (StringUtils.isBlank(serialNo)) {
            logger.info("发票流水号为空，无法编辑发票");
            return;
        }
        Map param = new HashMap();
        param.put("serialNo", serialNo);
        param.put("plugin", formPlugin);
        param.put("pluginName", callBack.getClassName());
        param.put("fireKey", callBack.getActionId());

        InvoiceSwitchService.getInstanceService().showEditInvoicePageInPC(formPlugin.getView(), param);
    }

    /**
     * Resolves the organization whose invoice-cloud configuration applies. When the model has an
     * "invoiceorgname" property, that field's value is itself read as the name of another field
     * that holds the org. For example, a value of "costcompany" reads the costcompany field.
     * Otherwise costcompany is read directly. On a null org it shows an error notification and
     * returns null, and callers pass that null on unchanged.
     */
    private static Long getInvoiceOrgId(AbstractFormPlugin formPlugin, IDataModel model) {
        DynamicObject costCompanyDO = null;
        IDataEntityProperty invoiceOrgProp = model.getProperty("invoiceorgname");
        if (invoiceOrgProp != null) {
            // The cast to String treats the stored value as a field key. The cast to DynamicObject
            // requires the named field to hold a base-data object.
            costCompanyDO = (DynamicObject) model.getValue((String) model.getValue("invoiceorgname"));
        } else {
            costCompanyDO = (DynamicObject) model.getValue("costcompany");
        }
        if (costCompanyDO == null) {
            formPlugin.getView().showErrorNotification(ResManager.loadKDString("费用承担公司为空，请先填写费用承担公司。",
                "ShowInvoiceCloudPageUtil_0", "fi-er-formplugin"));
            return null;
        }
        return ErCommonUtils.getPk(costCompanyDO);
    }

    /**
     * Takes every serial number the model holds via InvoiceServiceHelper. Because getInvoiceOrgId
     * returns Long, overload resolution picks the Long variant, which adds optMode "0".
     */
    public static void viewInvoiceLst_pc(AbstractFormPlugin formPlugin, IDataModel model) {
        viewInvoiceLst_pc(formPlugin, model, getSerialNosFrom(model), getInvoiceOrgId(formPlugin, model));
    }

    public static void viewInvoiceLst_pc(AbstractFormPlugin formPlugin, IDataModel model, Collection<String> serialNos) {
        viewInvoiceLst_pc(formPlugin, model, serialNos, getInvoiceOrgId(formPlugin, model));
    }

    @Deprecated
    public static void viewPcInvocieListInModal(AbstractFormPlugin formPlugin, ShowInvoiceUrlReqParam showInvoiceParam) {

    }

    @Deprecated
    @SdkDeprecated
    public static void viewInvoiceLst_pc(AbstractFormPlugin formPlugin, IDataModel model, Collection<String> serialNos, String taxRegNum) {

    }

    private static List<String> getSerialNosFrom(IDataModel model) {
        return InvoiceServiceHelper.getAllSerialNos(model);
    }

    /**
     * Checks the configuration first so no list page is requested for an organization without
     * invoice cloud. Only then does it build the map that baseShowInvoiceList reads: isPc true,
     * the calling plugin's name, the serial numbers, the org id and optMode.
     */
    public static void viewInvoiceLst_pc(AbstractFormPlugin formPlugin, IDataModel model, Collection<String> serialNos, Long invoiceOrgId, String optMode) {

        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(invoiceOrgId);
        if (config == null) {
            formPlugin.getView().showTipNotification(ResManager.loadKDString("当前组织未启用发票云，请先启用。", "ShowInvoiceCloudPageUtil_2",
                "fi-er-formplugin"));
            logger.warn(invoiceOrgId + "组织的发票云配置为空");
            return;
        }
        Map<String, Object> param = new HashMap<>();
        param.put("isPc", true);
        param.put("pluginName", formPlugin.getPluginName());
        param.put("serialNos", serialNos);
        param.put("invoiceOrgId", invoiceOrgId);
        param.put("optMode", optMode);
        InvoiceSwitchService.getInstanceService().baseShowInvoiceList(formPlugin.getView(), param);
    }

    @SdkDeprecated
    public static void viewInvoiceLst_pc(AbstractFormPlugin formPlugin, IDataModel model, Collection<String> serialNos, Long invoiceOrgId) {
        viewInvoiceLst_pc(formPlugin, model, serialNos, invoiceOrgId, "0");
    }

    @Deprecated
    public static void viewInvoice_pc(AbstractFormPlugin formPlugin, IDataModel model, String invoiceKeys) {
        // Splits a comma-separated key string into a set, so duplicate keys collapse. Each key is
        // expected in the "code&number" form that fetchMergeSerialnos builds.
        Set<String> invoiceKeySet = new HashSet<>(Arrays.asList(invoiceKeys.split(",")));
        viewInvoice_pc(formPlugin, model, invoiceKeySet);
    }

    @Deprecated
    public static void viewInvoice_pc(AbstractFormPlugin formPlugin, IDataModel model, Set<String> invoiceKeySet) {

        String serialnos = fetchMergeSerialnos(model, invoiceKeySet);
        logger.info("点击发票超链接，serialno: " + serialnos);
        Long invoiceOrgId = getInvoiceOrgId(formPlugin, model);
        viewInvoiceLst_pc(formPlugin, model, getSerialNosFrom(model), invoiceOrgId);
    }


    @Deprecated
    public static void viewInvoice_pc(AbstractFormPlugin formPlugin, Collection<String> serialNos, String taxRegNum) {
        // Both guards return silently: an empty tax number or no serial numbers opens nothing and
        // shows no message.
        if (StringUtils.isEmpty(taxRegNum)) {
            return;
        }
        if (serialNos == null || serialNos.isEmpty()) {
            return;
        }
        String serialNosStr = StringUtils.join(serialNos, ",");
        logger.info("点击发票超链接，serialno: " + serialNosStr);

        Map<String, Object> customParam = new HashMap<>();
        customParam.put("actionType", "viewInvoice");
        customParam.put("taxRegNum", taxRegNum);
        customParam.put("onPC", true);
        // All serials are first joined into one string and then wrapped as a single-element JSON
        // array. For example, serials A and B become ["A,B"], not ["A","B"].
        customParam.put("serialNo", JSON.toJSONString(Lists.newArrayList(serialNosStr)));
        // The page er_invoicecloudpage_pc is opened as a 1225 by 600 window without a title. The
        // invoice context travels in customParam.
        FormModel formModel = new FormModel("er_invoicecloudpage_pc", "", "14", true, customParam);
        formModel.setWidth(1225);
        formModel.setHeight(600);
        formModel.setShowTitle(false);
        ShowPageUtils.showPage(formModel, formPlugin);
    }

    /**
     * Maps invoice keys to the merged serial numbers of the invoicemerge entry. It first indexes
     * every invoiceentry row by "code&number" to that row's serialno, pairing the split code and
     * number lists by position. The requested keys are then turned into entry serials, and unknown
     * keys become null in that set. Finally it collects serialno_merge from merge rows whose
     * keyserialno is in the set. It returns them comma-joined, or "" when nothing matches.
     */
    public static String fetchMergeSerialnos(IDataModel model, Set<String> invoiceKeySet) {
        String ret = "";
        // The " ...& ..." placeholder key is removed before lookup. This mutates the caller's set,
        // so that set must be modifiable.
        invoiceKeySet.remove(" ...& ...");
        DynamicObjectCollection invoiceEntries = model.getEntryEntity("invoiceentry");
        Map<String, String> map1 = new HashMap<>();
        for (DynamicObject invoiceEntry : invoiceEntries) {
            // The ", ..." suffix is stripped so the truncation marker does not become a code. For
            // example, "011,012, ..." with invoiceno "001,002, ..." yields keys "011&001" and
            // "012&002", both mapped to this row's serialno.
            String invoiceCodes = invoiceEntry.getString("invoicecode").replace(", ...", "");
            String invoiceNos = invoiceEntry.getString("invoiceno").replace(", ...", "");
            String serialNo = invoiceEntry.getString("serialno");
            String[] invoiceCodeArr = invoiceCodes.split(",");

            String[] invoiceNoArr = invoiceNos.split(",");

            int i = -1;
            // Each code is paired with the number at the same index. invoiceno must split into at
            // least as many parts as invoicecode, or the indexing throws
            // ArrayIndexOutOfBoundsException. A key repeated across rows keeps the last row's
            // serialno.
            for (String invoiceCode : invoiceCodeArr) {
                i++;
                map1.put(String.format("%s&%s", invoiceCode, invoiceNoArr[i]), serialNo);
            }
        }
        Set<String> keySerialNos = invoiceKeySet.stream().map(v -> map1.get(v)).collect(Collectors.toSet());


        DynamicObjectCollection invoicemerge = model.getEntryEntity("invoicemerge");

        Set<String> serialnoSet = invoicemerge.stream().filter(v -> keySerialNos.contains(v.getString("keyserialno"))).map(v -> v.getString("serialno_merge")).collect(Collectors.toSet());

        if (!serialnoSet.isEmpty()) {
            ret = Er.join(serialnoSet, ",");
        }
        return ret;
    }

    @Deprecated
    public static void showSelectInvoicePage_m(AbstractFormPlugin formPlugin, String taxRegNum, String bxdKey) {

    }


    public static void showSelectInvoicePage_m(AbstractFormPlugin formPlugin, String taxRegNum, String bxdKey,
                                               Long costCompanyId) {

    }

    /**
     * 发票云移动端单张和多张发票导入
     *
     * @param formPlugin
     * @param costCompanyId 记账主体ID
     * @param option
     */
    public static void importInvoiceFromInvoicePackageInMob(AbstractFormPlugin formPlugin, Long costCompanyId, Map<String, Object> option) {
        // In dev mode the static payload is sent straight to the client. This skips the
        // configuration check and the iframe-parameter request entirely.
        if (ErStdConfig.isDev()) {
            invokeClient(formPlugin, "openInvoiceCloudPage", mapForDev);
            return;
        }
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(costCompanyId);
        // Without a configuration, the org row is looked up only to put its number into the tip
        // text. The generic message is used when no org row exists.
        if (config == null) {
            DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id,number,name", new QFilter[] {new QFilter("id", "=", costCompanyId)});
            if (org == null) {
                formPlugin.getView().showTipNotification(ResManager.loadKDString("当前组织未启用发票云，请先启用。", "ShowInvoiceCloudPageUtil_2", "fi-er-formplugin"));
            } else {
                String orgNumber = org.getString("number");
                String orgName = org.getString("name");
                formPlugin.getView().showTipNotification(String.format(ResManager.loadKDString("当前组织（%1$s）未启用发票云，请先启用。", "ER-D-755055", "fi-er-formplugin"), orgNumber, orgName));
            }
            return;
        }
        IframeParam iframeParam;
        // A failure while building the iframe parameters is logged and shown as an error
        // notification, and nothing is posted.
        try {
            iframeParam = InvoiceSwitchService.getInstanceService().getImportInvoiceFromInvoicePackageIframeParam(formPlugin.getView(), costCompanyId,
                formPlugin.getPluginName());
        } catch (Exception e) {
            logger.error(e);
            formPlugin.getView().showErrorNotification(e.getMessage());
            return;
        }
        // A null result opens nothing and shows no message.
        if (iframeParam != null) {
            logger.info("【发票夹】iframeParam" + JSON.toJSONString(iframeParam));
            // The message is posted to the "htmlap" control's postMessage method with type
            // openInvoiceCloudPage, the iframe URL and the content serialized to JSON. The page
            // must therefore contain that control.
            IFormView view = formPlugin.getControl("htmlap").getView();
            IClientViewProxy proxy = view.getService(IClientViewProxy.class);
            IFrameMessage msg = new IFrameMessage("openInvoiceCloudPage", iframeParam.getUrl(), Er.objToJson(iframeParam.getContent()));
            proxy.invokeControlMethod("htmlap", "postMessage", new Object[] {msg});
        }
    }

    /**
     * 显示查看发票页面
     *
     * @param formPlugin
     * @param taxRegNum
     * @param serialnos  查看的流水号
     */
    @Deprecated
    public static void showViewInvoicePage_m(AbstractFormPlugin formPlugin, String taxRegNum, String serialnos) {

        IframeParam iframeParam;
        try {
            // Passes 0L as the org id, so the request is identified only by taxRegNum. The serial
            // numbers arrive already comma-joined.
            iframeParam = InvoiceSwitchService.getInstanceService().getWeChatMiniProgramShowInvoiceIframeParam(formPlugin.getView(), 0L, taxRegNum, serialnos);
        } catch (Exception e) {
            logger.error(e);
            formPlugin.getView().showErrorNotification(e.getMessage());
            return;
        }

        IFormView view = formPlugin.getControl("htmlap").getView();
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        IFrameMessage msg = new IFrameMessage("openInvoiceCloudPage", iframeParam.getUrl(), Er.objToJson(iframeParam.getContent()));
        proxy.invokeControlMethod("htmlap", "postMessage", new Object[] {msg});

    }


    /**
     * 显示查看发票页面
     *
     * @param formPlugin
     * @param invoiceCloudCfgBO
     * @param serialnos  查看的流水号
     */
    @SdkDeprecated
    public static void showViewInvoicePage_m(AbstractFormPlugin formPlugin, InvoiceCloudCfgBO invoiceCloudCfgBO,
                                             String serialnos) {

        IframeParam iframeParam;
        try {
            // Takes the org id and tax number from the configuration, so invoiceCloudCfgBO must be
            // non-null here.
            iframeParam = InvoiceSwitchService.getInstanceService().getWeChatMiniProgramShowInvoiceIframeParam(formPlugin.getView(), invoiceCloudCfgBO.getInvoiceOrgId(), invoiceCloudCfgBO.getTaxRegnum(), serialnos);
        } catch (Exception e) {
            logger.error(e);
            formPlugin.getView().showErrorNotification(e.getMessage());
            return;
        }

        IFormView view = formPlugin.getControl("htmlap").getView();
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        IFrameMessage msg = new IFrameMessage("openInvoiceCloudPage", iframeParam.getUrl(), Er.objToJson(iframeParam.getContent()));
        proxy.invokeControlMethod("htmlap", "postMessage", new Object[] {msg});
    }


    @Deprecated
    @SdkDeprecated
    public static void showInvoiceListInMiniProgram(AbstractFormPlugin formPlugin, String taxRegNum,
                                                    Set<String> serialNos) {
        // A null set, or one containing only blank serials, returns without any message.
        if (serialNos == null)
            return;

        Set<String> serialNosWithoutEmpty = serialNos.stream().filter(s -> StringUtils.isNotBlank(s)).collect(Collectors.toSet());

        if (serialNosWithoutEmpty.isEmpty())
            return;
        // The configuration switch decides the display. When the switch is on, the H5 mobile form
        // is opened with the set. Otherwise the comma-joined serials are posted to the htmlap
        // control.
        if (ErStdConfig.isShowInvoiceInH5()) {
            showInvoiceListInMobH5(formPlugin, taxRegNum, serialNosWithoutEmpty);
        } else {
            showViewInvoicePage_m(formPlugin, taxRegNum, StringUtils.join(serialNosWithoutEmpty, ","));
        }
    }

    /**
     * 移动端查看发票页面
     *
     * @param formPlugin
     * @param invoiceCloudCfgBO
     * @param serialNos
     * @deprecated
     */
    @Deprecated
    public static void showInvoiceListInMiniProgram(AbstractFormPlugin formPlugin, InvoiceCloudCfgBO invoiceCloudCfgBO,
                                                    Collection<String> serialNos) {
        showAllInvoiceList(formPlugin, invoiceCloudCfgBO, serialNos);
    }

    public static void showAllInvoiceListInMiniProgram(AbstractFormPlugin formPlugin, InvoiceCloudCfgBO invoiceCloudCfgBO,
                                                       Collection<String> serialNos) {
        showAllInvoiceList(formPlugin, invoiceCloudCfgBO, serialNos);
    }

    public static void showInvoiceListInMiniProgram(AbstractFormPlugin formPlugin, InvoiceCloudCfgBO invoiceCloudCfgBO,  Collection<String> serialNos, IDataModel headModel) {
        showInvoiceList(formPlugin, invoiceCloudCfgBO, serialNos,headModel);
    }

    /**
     * Both views are wrapped in InvoiceServiceProxyView before calling InvoiceService. The
     * missing-configuration tip goes to showFormView. serialNos is copied into a new ArrayList, so
     * it must be non-null.
     */
    public static void showInvoiceList(IFormView showFormView, IFormView dataView, InvoiceCloudCfgBO invoiceCloudCfgBO,  Collection<String> serialNos, boolean isPc) {
        if (invoiceCloudCfgBO == null) {
            showFormView.showTipNotification(ResManager.loadKDString("当前组织未启用发票云，请先启用。", "ShowInvoiceCloudPageUtil_2", "fi-er-formplugin"));
            return;
        }
        ShowInvoiceUrlReqExtParam showParam = new ShowInvoiceUrlReqExtParam();
        showParam.setPc(isPc);
        showParam.setOrgId(invoiceCloudCfgBO.getInvoiceOrgId());
        showParam.setSerialNos(new ArrayList(serialNos));
        InvoiceService.getInstanceService().baseShowInvoiceList(new InvoiceServiceProxyView(dataView), new InvoiceServiceProxyView(showFormView), showParam);
    }

    /**
     * 显示查看发票列表页面
     *
     * @param formPlugin
     * @param taxRegNum
     * @param billno
     */
    @Deprecated
    public static void showViewInvoiceLst_m(AbstractFormPlugin formPlugin, String taxRegNum, String billno) {
        // Builds a mini-program invocation whose user name, program type and base path come from
        // ErStdConfig. The client id is resolved from the tax number, and invokeClient then adds
        // the pageId and posts it.
        Map<String, Object> m = new HashMap<>();
        m.put("invoketype", "invokeMiniProgram");
        m.put("userName", ErStdConfig.get("invoicecloud.miniProg.userName"));
        m.put("miniprogramType", ErStdConfig.get("invoicecloud.miniProg.miniprogramType"));
        m.put("openType", "viewInvoice");

        String path = ErStdConfig.get("invoicecloud.miniProg.path_of_viewlst");
        String client_id = KingdeeInvoiceCloudConfig.getClientId(taxRegNum);
        String fmt = "%s&billNumber=%s&client_id=%s";
        // The bill number and client id are appended with '&', so the configured base path is
        // expected to already carry a query string. For example, "p?a=1", bill "BX01" and client
        // "c1" give "p?a=1&billNumber=BX01&client_id=c1".
        path = String.format(fmt, path, billno, client_id);

        m.put("path", path);

        invokeClient(formPlugin, "openInvoiceCloudPage", m);
    }


    /**
     * 显示查看发票列表页面
     *
     * @param formPlugin
     * @param invoiceCloudCfgBO
     * @param billno
     */
    public static void showViewInvoiceLst_m(AbstractFormPlugin formPlugin, InvoiceCloudCfgBO invoiceCloudCfgBO,
                                            String billno) {
        Map<String, Object> m = new HashMap<>();
        m.put("invoketype", "invokeMiniProgram");
        m.put("userName", ErStdConfig.get("invoicecloud.miniProg.userName"));
        m.put("miniprogramType", ErStdConfig.get("invoicecloud.miniProg.miniprogramType"));
        m.put("openType", "viewInvoice");

        String path = ErStdConfig.get("invoicecloud.miniProg.path_of_viewlst");
        // Same path construction as the tax-number variant, except the client id is taken from the
        // configuration object.
        String client_id = invoiceCloudCfgBO.getClientId();
        String fmt = "%s&billNumber=%s&client_id=%s";
        path = String.format(fmt, path, billno, client_id);

        m.put("path", path);

        invokeClient(formPlugin, "openInvoiceCloudPage", m);
    }

    /**
     * 调用移动端接口
     *
     * @param formPlugin
     * @param type
     * @param content
     */

    public static void invokeClient(AbstractFormPlugin formPlugin, String type, Map<String, Object> content) {
        // Posts a message of the given type to the "htmlap" control. The URL is the configured
        // checkback page, or "<client context path>invoicecloud/checkback.html" when none is
        // configured, with "?pageId=<current page id>" appended. The same pageId is also written
        // into the caller's content map, so that map must be modifiable.
        IFormView view = formPlugin.getControl("htmlap").getView();
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);

        String url = ErStdConfig.get("invoicecloud.checkback.html.url");
        if (StringUtils.isBlank(url))
            url = RequestContext.get().getClientFullContextPath() + "invoicecloud/checkback.html";

        String pageId = formPlugin.getView().getPageId();
        // '?' is appended unconditionally, so a configured URL must not already contain a query
        // string.
        url += "?pageId=" + pageId;
        content.put("pageId", pageId);

        IFrameMessage msg = new IFrameMessage(type, url, Er.objToJson(content));
        proxy.invokeControlMethod("htmlap", "postMessage", new Object[] {msg});
    }

    /**
     * h5方式回调加载html
     * @param formPlugin
     */
    @SdkDeprecated
    public static void registCheckback(AbstractFormPlugin formPlugin) {
        // Loads the checkback page into a hidden iframe inside htmlap. It builds the same URL and
        // pageId as invokeClient, so the hidden page and later messages refer to the same page. It
        // does nothing when the form has no htmlap control.
        Html htmlap = formPlugin.getControl("htmlap");
        if (htmlap != null) {
            String url = ErStdConfig.get("invoicecloud.checkback.html.url");
            if (StringUtils.isBlank(url))
                url = RequestContext.get().getClientFullContextPath() + "invoicecloud/checkback.html";

            String pageId = formPlugin.getView().getPageId();
            url += "?pageId=" + pageId;
            String htmlContent = "<iframe id='checkback' name='checkback' style='display:none' src='" + url + "' ></iframe>";
            htmlap.setConent(htmlContent);
        }
    }


    @Deprecated
    public static void showInvoiceListInMobH5(AbstractFormPlugin formPlugin, String taxRegNum, Set<String> serialNos) {
        IframeParam iframeParam;
        try {
            // Passes 0L as the org id, so the request is identified only by taxRegNum. On failure
            // the error is shown and logged and no form opens.
            iframeParam = InvoiceSwitchService.getInstanceService().getH5ShowInvoiceIframeParam(formPlugin.getView(), 0L, taxRegNum, serialNos);
        } catch (Exception e) {
            formPlugin.getView().showErrorNotification(e.getMessage());
            logger.error(e);
            return;
        }
        // Opens the mobile form er_invoicecloudpage_m. The only custom parameter passed to it is
        // the iframe URL.
        Map<String, Object> params = new HashMap<>();
        params.put("formId", "er_invoicecloudpage_m");
        Map<String, Object> customMap = new HashMap<>();
        customMap.put("url", iframeParam.getUrl());
        params.put("customParam", customMap);

        ShowPageUtils.showMobileForm(params, formPlugin);
    }

    public static void showInvoiceListInMobH5(AbstractFormPlugin formPlugin, InvoiceCloudCfgBO invoiceCloudCfgBO,
                                              Set<String> serialNos) {
        IframeParam iframeParam;
        try {
            // Same flow as the tax-number variant, except the org id and tax number come from the
            // configuration object, so it must be non-null.
            iframeParam = InvoiceSwitchService.getInstanceService().getH5ShowInvoiceIframeParam(formPlugin.getView(), invoiceCloudCfgBO.getInvoiceOrgId(), invoiceCloudCfgBO.getTaxRegnum(), serialNos);
        } catch (Exception e) {
            formPlugin.getView().showErrorNotification(e.getMessage());
            logger.error(e);
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("formId", "er_invoicecloudpage_m");
        Map<String, Object> customMap = new HashMap<>();
        customMap.put("url", iframeParam.getUrl());
        params.put("customParam", customMap);

        ShowPageUtils.showMobileForm(params, formPlugin);
    }


    /**
     * 移动端显示发票夹中全部发票holder
     *
     * @param formPlugin
     * @param taxRegNum
     * @param serialNos
     */
    @Deprecated
    public static void showAllInvoiceList(AbstractFormPlugin formPlugin, String taxRegNum, Set<String> serialNos) {
        // A null set is treated as empty. Blank serials are filtered out for the mini-program
        // branch.
        if (serialNos == null) {
            serialNos = Sets.newHashSet();
        }

        Set<String> serialNosWithoutEmpty = serialNos.stream().filter(s -> StringUtils.isNotBlank(s)).collect(Collectors.toSet());

        if (ErStdConfig.isShowInvoiceInH5()) {
            // The H5 branch resolves the configuration from the tax number and hands the serials
            // over as a list.
            showAllInvoiceListInMobH5(formPlugin, KingdeeInvoiceCloudConfig.getConfig(taxRegNum),
                    Lists.newArrayList(serialNos));
        } else {
            showViewInvoicePage_m(formPlugin, taxRegNum, StringUtils.join(serialNosWithoutEmpty, ","));
        }
    }

    public static void showAllInvoiceList(AbstractFormPlugin formPlugin, InvoiceCloudCfgBO invoiceCloudCfgBO,
                                          Collection<String> serialNos) {
        // The mobile counterpart of the PC list. It sends isPc false, the serials and the
        // configuration's org id, without a plugin name or optMode.
        IFormView view = formPlugin.getView();
        if (invoiceCloudCfgBO == null) {
            formPlugin.getView().showTipNotification(ResManager.loadKDString("当前组织未启用发票云，请先启用。", "ShowInvoiceCloudPageUtil_2",
                    "fi-er-formplugin"));
            return;
        }
        Map<String, Object> param = new HashMap<>();
        param.put("isPc", false);
        param.put("serialNos", serialNos);
        param.put("invoiceOrgId", invoiceCloudCfgBO.getInvoiceOrgId());
        InvoiceSwitchService.getInstanceService().baseShowInvoiceList(view, param);
    }

    /**
     * Builds the same request as showAllInvoiceList, sending the serials and the configuration's
     * org id with isPc false.
     */
    public static void showInvoiceList(AbstractFormPlugin formPlugin, InvoiceCloudCfgBO invoiceCloudCfgBO,
                                       Collection<String> serialNos, IDataModel headModel) {
        IFormView view = formPlugin.getView();
        if (invoiceCloudCfgBO == null) {
            formPlugin.getView().showTipNotification(ResManager.loadKDString("当前组织未启用发票云，请先启用。", "ShowInvoiceCloudPageUtil_2",
                    "fi-er-formplugin"));
            return;
        }
        Map<String, Object> param = new HashMap<>();
        param.put("isPc", false);
        param.put("serialNos", serialNos);
        param.put("invoiceOrgId", invoiceCloudCfgBO.getInvoiceOrgId());
        InvoiceSwitchService.getInstanceService().baseShowInvoiceList(view, param);
    }


    /**
     * 打开发票夹
     *
     * @param formPlugin
     * @param invoiceCloudCfgBO
     * @param serialNos
     */
    private static void showAllInvoiceListInMobH5(AbstractFormPlugin formPlugin,
                                                  InvoiceCloudCfgBO invoiceCloudCfgBO, List<String> serialNos) {
        IframeParam iframeParam;
        try {
            // Builds the iframe parameters from the configuration object itself rather than from
            // an org id and tax number. On failure the error is shown and logged and the method
            // returns before opening the form.
            iframeParam = InvoiceSwitchService.getInstanceService().getH5ShowAllInvoiceIframeParam(formPlugin.getView(),
                    invoiceCloudCfgBO, serialNos);
        } catch (Exception e) {
            logger.error(e);
            formPlugin.getView().showErrorNotification(e.getMessage());
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("formId", "er_invoicecloudpage_m");
        Map<String, Object> customMap = new HashMap<>();
        customMap.put("url", iframeParam.getUrl());
        params.put("customParam", customMap);
        ShowPageUtils.showMobileForm(params, formPlugin);

    }

    /**
     * 移动端打开票夹
     *
     * @param formPlugin
     * @param formId
     * @param actionId
     * @param showType
     * @param costCompanyId
     */
    public static void showCosmicInvoiceListOnMob(AbstractFormPlugin formPlugin, String formId, String actionId,
                                                    ShowType showType, Long costCompanyId) {
        // Opens the given invoice-box form for quick reimbursement. The close callback carries
        // actionId back to formPlugin. The organization check mirrors
        // importInvoiceFromInvoicePackageInMob.
        IFormView view = formPlugin.getView();

        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(costCompanyId);
        if (config == null) {
            DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id,number,name", new QFilter[] {new QFilter("id", "=", costCompanyId)});
            if (org == null) {
                formPlugin.getView().showTipNotification(ResManager.loadKDString("当前组织未启用发票云，请先启用。", "ShowInvoiceCloudPageUtil_2", "fi-er-formplugin"));
            } else {
                String orgNumber = org.getString("number");
                String orgName = org.getString("name");
                formPlugin.getView().showTipNotification(String.format(ResManager.loadKDString("当前组织（%1$s）未启用发票云，请先启用。", "ER-D-755055", "fi-er-formplugin"), orgName));
            }
            return;
        }
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(showType);
        param.setFormId(formId);
        // 设置回调
        param.setCloseCallBack(new CloseCallBack(formPlugin, actionId));
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("entityId", "quickReim");
        customParams.put("billType", "quickReim");
        // No real bill exists at this point, so a placeholder bill number and id are generated for
        // each call. The number is "QR-" plus a random UUID, and the id is a prefix plus the
        // current milliseconds.
        String billno = "QR-" + UUID.randomUUID();
        String billId = "QucikReimId-" + System.currentTimeMillis();
        //通用动态单据ID和单据号
        customParams.put("billNo", billno);
        customParams.put("billId", billId);
        customParams.put("orgId", costCompanyId);
        // Company information is sent as a one-element list holding the configured tax number and
        // firm name.
        List<Map> companyInfo = new ArrayList<>(16);
        Map<String, Object> companyInfoMap = new HashMap<>();
        companyInfoMap.put("taxNo", config.getTaxRegnum());
        companyInfoMap.put("name", config.getFirmname());
        companyInfo.add(companyInfoMap);
        customParams.put("companyInfo ", companyInfo);
        customParams.put("needUpload", true);
        customParams.put("invoiceBox", "1");

        param.setCustomParams(customParams);
        logger.info("【一键报销】打开票夹，参数customParams为：{}", customParams);
        view.showForm(param);
    }

    /**
     * 一键报销
     *
     * @param invoiceVos
     */
    public static void openQuickReimList(List<InvoiceVO> invoiceVos, List attachmentVos, String mscanType, AbstractFormPlugin plugin) {
        // Resolves the cost company through ErOrgUtils with the page's ErMainPageDailyService. It
        // returns silently when there is no cost company or no invoice-cloud configuration for it.
        Long costCompanyId = ErOrgUtils.getCostCompanyId(plugin, plugin.getView().getService(ErMainPageDailyService.class));
        if (costCompanyId == null) {
            return;
        }
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(costCompanyId);
        if (config == null) {
            return;
        }
        SelectedInvoiceInfoBO selectedInvoiceInfoBO = new SelectedInvoiceInfoBO();
        selectedInvoiceInfoBO.setInvoiceVOs(invoiceVos);
        // The attachment list's type is decided by its first element. InvoiceAttachmentVo elements
        // go to setAttachmentVOs and AttachData elements go to setAttachData. Any other element
        // type is not attached.
        if(attachmentVos != null && !CollectionUtils.isEmpty(attachmentVos)){
            if(attachmentVos.get(0) instanceof InvoiceAttachmentVo){
                selectedInvoiceInfoBO.setAttachmentVOs(attachmentVos);
            } else if(attachmentVos.get(0) instanceof AttachData){
                selectedInvoiceInfoBO.setAttachData(attachmentVos);
            }
        }
        // The whole selection travels to the quick-reimbursement form as one JSON string.
        String invoiceJson = JSON.toJSONString(selectedInvoiceInfoBO);
        // 打开一键报销界面
        showQuickReimburseListOnMob(plugin, costCompanyId, invoiceJson, mscanType);
    }

    /**
     * 打开一键报销
     *
     * @param formPlugin
     * @param costCompanyId
     * @param invoiceJson
     * @param mscanType
     */
    public static void showQuickReimburseListOnMob(AbstractFormPlugin formPlugin, Long costCompanyId, String invoiceJson, String mscanType) {
        // Opens er_quickreimmob as a floating form in the "exp" app. It passes the invoice JSON,
        // the cost company and the scan type. On close, formPlugin receives the action id
        // IMPORT_INVOICE_IN_MOB.
        MobileFormShowParameter formShowParameter = new MobileFormShowParameter();
        formShowParameter.setFormId("er_quickreimmob");
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("selectedInvoiceInfoBo", invoiceJson);
        paramMap.put("costcompany", costCompanyId);
        paramMap.put("mscantype", mscanType);
        formShowParameter.setCustomParams(paramMap);
        formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        formShowParameter.setCaption(ResManager.loadKDString("一键报销", "ShowInvoiceCloudPageUtil_1", "fi-er-formplugin"));
        formShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, "IMPORT_INVOICE_IN_MOB"));
        formShowParameter.setAppId("exp");
        formPlugin.getView().showForm(formShowParameter);
    }

    public static void showSelectInvoicePage(AbstractImportInvoicePlugin plugin) {
        // Defaults to an empty serial number and, through the next overload, optMode "0".
        showSelectInvoicePage(plugin, "");
    }

    public static void showSelectInvoicePage(AbstractImportInvoicePlugin plugin, String serialNo) {
        showSelectInvoicePage(plugin, serialNo, "0");
    }

    /**
     * @param plugin
     * @param serialNo
     * @param optMode
     */
    public static void showSelectInvoicePage(AbstractImportInvoicePlugin plugin, String serialNo, String optMode) {
        // Reads the view and cost company from the import plugin. It checks, in order, the cost
        // company, its invoice-cloud configuration and the configured firm name. Each failure
        // shows its own tip and stops before the import page opens.
        IFormView view = plugin.getExtView();
        logger.info(String.format("showSelectedInvoicePage method input parameter serialNo is : %s", serialNo));
        DynamicObject costCompany = plugin.getCostCompanyDO();
        if (costCompany == null) {
            view.showTipNotification(ResManager.loadKDString("费用承担公司为空，请先填写费用承担公司。", "ShowInvoiceCloudPageUtil_0", "fi-er-formplugin"));
            return;
        }
        // The primary key is cast to Long, so the cost company's pk must be a Long.
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig((Long) costCompany.getPkValue());
        if (config == null) {
            view.showTipNotification(ResManager.loadKDString("当前组织未启用发票云，请先启用。", "ShowInvoiceCloudPageUtil_2", "fi-er-formplugin"));
            return;
        }
        String firmName = config.getFirmname();
        if (StringUtils.isBlank(firmName)) {
            view.showTipNotification(ResManager.loadKDString("当前费用承担公司的企业工商登记名称未填写，请联系管理员设置后再使用发票导入功能。", "ShowInvoiceCloudPageUtil_7", "fi-er-formplugin"));
            return;
        }
        InvoiceSwitchService.getInstanceService().showImportInvoicePageInPC(plugin, view, config, serialNo, optMode);
    }
}
