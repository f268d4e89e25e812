/*
 * Adds new expense bills from a mobile home-page dialog and sends scanned invoices on to quick
 * reimbursement. A click on a block control looks the key up in the static controlMap, builds the
 * form to show and adds app-id and business-item parameters chosen by key. A click on the scan
 * block stores its key in the page cache, then opens either the floating invoice collection page
 * or the invoice-package import. The results come back through customEvent or closedCallBack,
 * which rebuild invoice and attachment lists and pass them, with the cached scan key, to
 * ShowInvoiceCloudPageUtil.openQuickReimList.
 */
package kd.fi.er.formplugin.daily.mobile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.daily.service.ErMainPageDailyService;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.invoicepackage.util.QuickReimUtil;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErOrgUtils;
import kd.fi.er.common.model.invoice.InvoiceAttachmentVo;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.xh.AttachData;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;
import kd.fi.er.model.FormModel;
import kd.fi.er.model.MainPageModel;

import org.apache.commons.lang3.StringUtils;

public class ErHomeAddNewDialogPlugin extends AbstractMobFormPlugin {
    /**
     * Shared logger for the information and error messages written by the two invoice return
     * handlers.
     */
    private static final Log log = LogFactory.getLog(AbstractMobFormPlugin.class);

    /**
     * Maps each clickable block key to the mobile form it opens; it is filled once in the static
     * block and shared by every instance. Several keys map to the same form and differ only in the
     * custom parameters that click adds.
     */
    protected static final Map<String, MainPageModel> controlMap = new HashMap<>();
    /**
     * Page-cache key under which click stores the scan block key, so the return handlers can read
     * it back later.
     */
    private static final String MSCAN_TYPE = "mscantype";

    static {
        // Every entry is built with the same third and fourth arguments; only the form id changes
        // from block to block.
        controlMap.put("mblock_dailyreimbill_add",
                new MainPageModel("er_dailyreimbursebill_mob", null, "6", false));
        controlMap.put("mblock_dailyloanbill_add",
                new MainPageModel("er_dailyloanbill_mob", null, "6", false));
        controlMap.put("mblock_dailyapplybill_add",
                new MainPageModel("er_dailyapplybill_mob", null, "6", false));
        controlMap.put("mblock_enapply_add",
                new MainPageModel("er_dailyapplybill_mob", null, "6", false));
        controlMap.put("mblock_meetapply_add",
                new MainPageModel("er_dailyapplybill_mob", null, "6", false));
        controlMap.put("mblock_publicreimburs_add",
                new MainPageModel("er_publicreimbursebill_mob", null, "6", false));
        controlMap.put("mblock_enpubreim_add",
                new MainPageModel("er_publicreimbursebill_mob", null, "6", false));
        controlMap.put("mblock_meetpubreim_add",
                new MainPageModel("er_publicreimbursebill_mob", null, "6", false));
        controlMap.put("mblock_reimctlapply_add",
                new MainPageModel("er_reimctlapplybill_mob", null, "6", false));
        controlMap.put("mblock_prepaybill_add",
                new MainPageModel("er_prepaybill_mob", null, "6", false));
        controlMap.put("mblock_dailyvehicle_add", new MainPageModel("er_dailyvehiclebill_mob",
                null, "6", false));
        controlMap.put("mblock_applyproject_add",
                new MainPageModel("er_applyprojectbill_mob", null, "6", false));//申请立项
        controlMap.put("mblock_mealbill_add",
                new MainPageModel("er_mealapplication_bill_mob", null, "6", false));//就餐申请单
        controlMap.put("mblock_contract_add",
                new MainPageModel("er_contractbill_mob", null, "6", false));//合同单

        /* 新增四个单据 */
        controlMap.put("mblock_enapplybill_add", new MainPageModel("er_dailyapplybill_mob", null, "6", false));
        // These four keys reuse the apply and reimburse forms; click tells them apart through the
        // entertainment_bill and meetting_bill parameters.
        controlMap.put("mblock_enreimbill_add", new MainPageModel("er_dailyreimbursebill_mob", null, "6", false));
        controlMap.put("mblock_meetapplybill_add", new MainPageModel("er_dailyapplybill_mob", null, "6", false));
        controlMap.put("mblock_meetreimbill_add", new MainPageModel("er_dailyreimbursebill_mob", null, "6", false));
        controlMap.put("mblock_asset_add", new MainPageModel("er_publicreimbursebill_mob", null, "6", false));

        /* 新增差旅行程申请单 */
        controlMap.put("mblock_add_domtravel", new MainPageModel("er_tripreimburse_cardgrid_mob", null, "6", false));    //新增国内出差申请
        // All four travel keys open the same card-grid form; click sets bizitem and enablestep per
        // key.
        controlMap.put("mblock_add_intltravel", new MainPageModel("er_tripreimburse_cardgrid_mob", null, "6", false));   //新增国际出差申请
        controlMap.put("mblock_add_autodomtravel", new MainPageModel("er_tripreimburse_cardgrid_mob", null, "6", false));    //新增国内出差自动申请
        controlMap.put("mblock_add_autointltravel", new MainPageModel("er_tripreimburse_cardgrid_mob", null, "6", false));
    }


    /**
     * Runs after data binding and only acts when ErAIUtils reports no AI license.
     */
    @Override
    public void afterBindData(EventObject e) {

        LicenseCheckResult checkResult = ErAIUtils.hasErAILicense();
        if(!checkResult.getHasLicense()){
            // Assumes the dialog contains a container named mblockmenuap; a null control here
            // would throw on the cast or on getItems.
            Container control = (Container) getView().getControl("mblockmenuap");
            List<Control> items = control.getItems();
            Set<String> hiddenKeySet = Sets.newHashSet(
                    "mblock_add_autointltravel", "mblock_add_autodomtravel");
            // Picks out only the two automatic travel blocks, so every other menu item stays
            // visible.
            List<Control> hiddenItems = items.stream().filter( item ->
                    hiddenKeySet.contains(item.getKey())).collect(Collectors.toList());
            control.setHiddenItems(hiddenItems);
            // The blocks are also set invisible on the view, in addition to being put in the
            // container's hidden list.
            getView().setVisible(false,"mblock_add_autointltravel", "mblock_add_autodomtravel");
        }
    }

    /**
     * 注册发票云回调
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Resolves the cost company through the daily service and registers the invoice-cloud
        // callback only when that company has an invoice-cloud configuration; with no
        // configuration it returns quietly.
        final ErMainPageDailyService service = (ErMainPageDailyService) this.getView().getService(ErMainPageDailyService.class);
        final Long costCompanyId = ErOrgUtils.getCostCompanyId(this, service);
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(costCompanyId);
        if (null == config) {
            return;
        }
        ShowInvoiceCloudPageUtil.registCheckback(this);
    }

    @Override
    public void registerListener(EventObject e) {
        // Registers a click listener for every key in controlMap, plus the separate scan block.
        Set<String> controlIdSet = controlMap.keySet();
        // The key set is turned into an array to fit the varargs parameter of addClickListeners.
        String[] controlIds = controlIdSet.toArray(new String[controlIdSet.size()]);
        this.addClickListeners(controlIds);
        this.addClickListeners("mscanquickreim");
    }

    @Override
    public void click(EventObject evt) {
        // Map keys open a form; the mscanquickreim key starts the invoice scan flow; any other key
        // does nothing.
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (controlMap.get(key) != null) {
            MainPageModel mainPageModel = controlMap.get(key);
            if (mainPageModel == null) {
                return;
            }
            FormModel formModel = new FormModel(mainPageModel.getFormId(), mainPageModel.getFormName(),
                    mainPageModel.getFormType(), mainPageModel.getCallBack());
            FormShowParameter formShowParameter = formModel.getFormShowParameter();
            // 立项单 和 合同单
            if ("mblock_applyproject_add".equals(key) || "mblock_contract_add".equals(key)) {
                // The check-right app id is put on the MainPageModel held in the static map, so it
                // stays there until a later click overwrites it.
                mainPageModel.getCustomParam().put("checkRightAppId", "cexp");
                // An app id the FormModel already set is kept; cexp or exp is only a fallback when
                // none is present.
                if (formShowParameter.getAppId() == null) {
                    formShowParameter.setAppId("cexp");
                }
            } else {
                mainPageModel.getCustomParam().put("checkRightAppId", "exp");
                if (formShowParameter.getAppId() == null) {
                    formShowParameter.setAppId("exp");
                }
            }
            // Each branch picks one business item; for example mblock_enpubreim_add sets both
            // reimbursetype and bizitem to entertainment.
            if ("mblock_enapply_add".equals(key) || "mblock_enpubreim_add".equals(key)) {
                formShowParameter.setCustomParam("reimbursetype", "entertainment");
                formShowParameter.setCustomParam("bizitem", "entertainment");
            } else if ("mblock_meetapply_add".equals(key) || "mblock_meetpubreim_add".equals(key)) {
                formShowParameter.setCustomParam("reimbursetype", "meetting");
                formShowParameter.setCustomParam("bizitem", "meetting");
            } else if ("mblock_enapplybill_add".equals(key) || "mblock_enreimbill_add".equals(key)) {
                formShowParameter.setCustomParam("reimbursetype", "entertainment_bill");
                formShowParameter.setCustomParam("bizitem", "entertainment_bill");
            } else if ("mblock_meetapplybill_add".equals(key) || "mblock_meetreimbill_add".equals(key)) {
                formShowParameter.setCustomParam("reimbursetype", "meetting_bill");
                formShowParameter.setCustomParam("bizitem", "meetting_bill");
            } else if ("mblock_asset_add".equals(key)) {
                formShowParameter.setCustomParam("reimbursetype", "asset");
                formShowParameter.setCustomParam("bizitem", "asset");
            } else if ("mblock_publicreimburs_add".equals(key) || "mblock_prepaybill_add".equals(key)) {
                // For public reimbursement and prepayment the app id comes from the licensed
                // modules. It starts as exp, and cexp wins when both modules are licensed, matched
                // without regard to case. With an empty or null set it stays exp.
                Set<String> licenseModules = LicenseServiceHelper.getLicenseModules();
                String appid = "exp";
                if (CollectionUtils.isNotEmpty(licenseModules)) {
                    if (licenseModules.stream().anyMatch( module -> "exp".equalsIgnoreCase(module) )) {
                        appid = "exp";
                    }
                    if (licenseModules.stream().anyMatch( module -> "cexp".equalsIgnoreCase(module) )) {
                        appid = "cexp";
                    }
                }
                mainPageModel.getCustomParam().put("checkRightAppId", appid);
                // Unlike the fallback above, this branch always overwrites the app id.
                formShowParameter.setAppId(appid);
                //新增差旅行程申请单
            } else if ("mblock_add_domtravel".equals(key) || "mblock_add_autodomtravel".equals(key)) {
                formShowParameter.setCustomParam("bizitem", "DomesticTravel");
                // The key's auto substring marks the automatic variant; for example,
                // mblock_add_autodomtravel gives isAuto true.
                boolean isAuto = key.contains("auto");
                // With isStep always true, enablestep is 1 for the manual travel blocks and 3 for
                // the automatic ones.
                int stepAndAutoResult = getStepAndAutoResult(true, isAuto);
                formShowParameter.setCustomParam("enablestep", stepAndAutoResult);
            } else if ("mblock_add_intltravel".equals(key) || "mblock_add_autointltravel".equals(key)) {
                formShowParameter.setCustomParam("bizitem", "InternationalTravel");
                boolean isAuto = key.contains("auto");
                int stepAndAutoResult = getStepAndAutoResult(true, isAuto);
                formShowParameter.setCustomParam("enablestep", stepAndAutoResult);
            }
            // Only the map branch shows a form; the scan branch opens its own pages below.
            this.getView().showForm(formShowParameter);
        } else if ("mscanquickreim".equalsIgnoreCase(key)) { //扫一扫报销
            final ErMainPageDailyService dailyService = (ErMainPageDailyService) this.getView().getService(ErMainPageDailyService.class);
            final Long costCompanyId = ErOrgUtils.getCostCompanyId(this, dailyService);
            // Without a cost company the scan does nothing, and nothing is written to the page
            // cache.
            if (null == costCompanyId) {
                return;
            }
            // The cache entry must be written before the invoice page opens, because both return
            // handlers read it back to pass to openQuickReimList.
            this.getPageCache().put(MSCAN_TYPE, key);
            boolean enableXhInvoice = KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud();
            // 进行发票夹跳转
            if (enableXhInvoice) {
                // The floating collection page is opened with action id
                // alreadyBackFromXHInvoiceCloud, which is the only action closedCallBack handles.
                ShowInvoiceCloudPageUtil.showCosmicInvoiceListOnMob(this, "rim_inv_collect_mobile", "alreadyBackFromXHInvoiceCloud", ShowType.Floating, costCompanyId);
            } else {
                ShowInvoiceCloudPageUtil.importInvoiceFromInvoicePackageInMob(this, costCompanyId, null);
            }

        }
    }

    /***
     * 金蝶发票云接收返回事件
     * @param e
     */
    @Override
    public void customEvent(CustomEventArgs e) {

        // Any exception while parsing or querying is caught below and shown as an error
        // notification that includes the exception text.
        try {
            String eventName = e.getEventName();
            String msg = e.getEventArgs();

            log.info("【发票夹】发票助手已关闭，触发: {},返回: {}", eventName, msg);
            // Only the alreadyBackFromInvoiceCloud event is handled, compared without regard to
            // case; other events are only logged.
            if (!"alreadyBackFromInvoiceCloud".equalsIgnoreCase(eventName)) {
                return;
            }
            JSONObject importInvoiceJson = JSON.parseObject(msg);
            // A payload without a version key is ignored with no message.
            if (!importInvoiceJson.containsKey("version")) {
                return;
            }
            String serialNoStr = importInvoiceJson.getString("serialNo");
            JSONObject option = importInvoiceJson.getJSONObject("option");
            JSONArray certificateList = option.getJSONArray("certificateList");
            // The error is shown only when both the serial number and the certificate list are
            // empty; either one alone is enough to continue.
            if (StringUtils.isEmpty(serialNoStr) && certificateList.isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("【发票夹】未接收到发票云传递的数据。",
                        "ImportInvoiceInMainPageMobPlugin_6", "fi-er-formplugin", new Object[0]));
                return;
            }
            final ErMainPageDailyService service = (ErMainPageDailyService) this.getView().getService(ErMainPageDailyService.class);
            final Long costCompanyId = ErOrgUtils.getCostCompanyId(this, service);
            // The configuration is looked up again for the current cost company, and the invoice
            // query needs it.
            InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(costCompanyId);
            if (null == config) {
                return;
            }
            // JSON格式转为InvoiceVO、InvoiceAttachmentVo
            List<InvoiceVO> invoiceVOS = QuickReimUtil.queryInvoice(serialNoStr, config, this);
            List<InvoiceAttachmentVo> attachmentVos = certificateList.toJavaList(InvoiceAttachmentVo.class);
            // As with the payload check above, the flow continues when either list is non-empty.
            if (kd.bos.entity.plugin.support.util.CollectionUtils.isEmpty(invoiceVOS)
                    && kd.bos.entity.plugin.support.util.CollectionUtils.isEmpty(attachmentVos)) {
                this.getView().showErrorNotification(ResManager.loadKDString("【发票夹】未接收到发票云传递的数据。",
                        "ImportInvoiceInMainPageMobPlugin_6", "fi-er-formplugin", new Object[0]));
                return;
            }

            // Holds the scan key stored by click; it is null if no scan was started from this
            // page's cache.
            final String mscanType = this.getPageCache().get(MSCAN_TYPE);
            ShowInvoiceCloudPageUtil.openQuickReimList(invoiceVOS, attachmentVos, mscanType, this);
        } catch (Exception ex) {
            // The message template is filled with the exception's string form.
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("【发票夹】customEvent异常：%s。",
                    "ImportInvoiceInMainPageMobPlugin_7", "fi-er-formplugin", new Object[0]), ex));
            log.error(ex);
        }

    }

    /**
     * 新集成发票管理返回接收返回事件(小蝶发票接收)
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {

        //获取小蝶返回的事件标识
        String actionId = closedCallBackEvent.getActionId();
        //获取小蝶返回的发票数据
        Object returnData = closedCallBackEvent.getReturnData();
        // Every closed callback is logged, including those for actions this method ignores.
        log.info("【一键报销】发票助手已关闭，触发:{},返回: {} ", actionId, returnData);

        // Only the return from the floating collection page opened by the scan click is handled.
        if (actionId != null && StringUtils.equals(actionId, "alreadyBackFromXHInvoiceCloud")) {
            // 解析小蝶发票签收数据
            String returnJsonStr = JSON.toJSONString(returnData);
            // 判断是不是json格式
            if (!isJsonStr(returnJsonStr) && StringUtils.contains(returnJsonStr, "cancel")) {
                this.getView().showTipNotification(ResManager.loadKDString("已退出一键报销。",
                        "ImportInvoiceInMainPageMobPlugin_5", "fi-er-formplugin", new Object[0]));
                return;
            }
            // Any other result is parsed as an object and is expected to carry invoiceData and
            // attachData arrays.
            JSONObject returnJsonOb = JSON.parseObject(returnJsonStr);
            if (returnJsonOb == null) {
                return;
            }
            final JSONArray invoiceDataJson = returnJsonOb.getJSONArray("invoiceData");
            final JSONArray attachDataJson = returnJsonOb.getJSONArray("attachData");
            //json格式转为invoiceVo
            final List<InvoiceVO> invoiceVOS = invoiceDataJson == null ? new ArrayList<>() : invoiceDataJson.toJavaList(InvoiceVO.class);
            //json格式转为attachData
            final List<AttachData> attachmentVos = attachDataJson == null ? new ArrayList<>() : attachDataJson.toJavaList(AttachData.class);
            // The error appears only when both the invoice list and the attachment list are empty.
            if (kd.bos.entity.plugin.support.util.CollectionUtils.isEmpty(invoiceVOS)
                    && kd.bos.entity.plugin.support.util.CollectionUtils.isEmpty(attachmentVos)) {
                this.getView().showErrorNotification(ResManager.loadKDString("【一键报销】未接收到发票云传递的数据。",
                        "ImportInvoiceInMainPageMobPlugin_2", "fi-er-formplugin", new Object[0]));
                return;
            }
            // The page-cache value written by click is passed on so openQuickReimList gets the
            // scan key.
            final String mscanType = this.getPageCache().get(MSCAN_TYPE);
            ShowInvoiceCloudPageUtil.openQuickReimList(invoiceVOS, attachmentVos, mscanType, this);
        }
    }

    /**
     * 是否是Json字符串
     *
     * @param returnData 返回值
     */
    private boolean isJsonStr(String returnData) {
        // Checks only the outer characters: a null or empty string is false, and a string that
        // starts with { and ends with } is true without being parsed.
        if (StringUtils.isEmpty(returnData)) {
            return false;
        }
        if (returnData.startsWith("{") && returnData.endsWith("}")) {
            return true;
        }
        return false;
    }


    /**
     * 获取区分申请单逻辑的值
     *
     * @param isStep 是否阶段申请
     * @param isAuto 是否自动申请
     */
    private int getStepAndAutoResult(boolean isStep, boolean isAuto) {
        // Packs two flags into one int: bit 0 for staged and bit 1 for automatic, so (true, false)
        // gives 1 and (true, true) gives 3.
        int stepAndAuto = 0;
        if (isStep) {
            stepAndAuto |= 0b0001;
        }
        if (isAuto) {
            stepAndAuto |= 0b0010;
        }
        return stepAndAuto;
    }

}
