/*
 * Backs a mobile assistant page whose chat front end is the custom control "er_gpt", which
 * receives every server reply through setData as a method name plus data. afterBindData sends the
 * first payload, a "wsConfig" with socket URL, licence, user, company, payment-code server and
 * page settings. After that, customEvent hands each named front-end event to a handler: AI chat
 * through DispatchServiceHelper, workbench and to-do lists, trip-supplier logins and booking
 * pages, and quick reimbursement through the invoice cloud. The handlers share state through
 * page-cache keys ("sessionId", "assistantId", "attachmentFiles", "mscantype") and through "er"
 * AppCache entries keyed by the session id, which beforeClosed removes. A session id must be
 * cached by newChat or queryHistoryDetail before chat, stopStream or a pushed message can reach
 * the right session.
 */
package kd.fi.er.formplugin.ai;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.dto.Assistant;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.bos.bill.MobileFormPosition;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.MobileListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.ai.agent.CallAgentService;
import kd.fi.er.business.ai.common.AgentNumberEnum;
import kd.fi.er.business.ai.trd.dingtalk.DingTalkJsApiAuth;
import kd.fi.er.business.ai.trd.wework.WeWorkJsApiAuth;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.invoicepackage.util.QuickReimUtil;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.trip.overtime.TripOrderBillOvertimeHelper;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.TripUserGrantUtils;
import kd.fi.er.business.workbenches.WorkBenchesMyBillUtil;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.common.enums.MyBillQueryTypeEnum;
import kd.fi.er.common.model.invoice.InvoiceAttachmentVo;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.xh.AttachData;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;
import kd.fi.er.formplugin.mobile.TripReqSelectPlugin;
import kd.fi.er.formplugin.trip.sso.util.TripSSOUtils;
import kd.fi.er.model.FormModel;

import org.apache.commons.lang3.StringUtils;

/**
 * ai差旅报账助手mobile页面插件
 *
 */
public class ErAIInteractionPlugin extends AbstractMobFormPlugin {
    private final static Log logger = LogFactory.getLog(ErAIInteractionPlugin.class);


    /**
     * Entity that holds saved chat sessions; reNameHistory finds a row by its "number", which
     * stores the session id.
     */
    private static final String CHATHISTORY = "er_chat_history";
    /**
     * Expiry value passed to AppCache.put for the "ErAI" + sessionId and "ErAILocation" +
     * sessionId entries; beforeClosed also removes both entries when the page closes.
     */
    private final static int TIMEOUT = 36000;
    /**
     * A key in this array, or in any of the dtg, ali, qicheng, fj, meiya, tripbiz or cx arrays
     * below, makes openMobileTripPage hand off to handleBookingBillEvent instead of its own
     * per-supplier branches.
     */
    protected static final String[] tripControlIds = new String[]{"corp_domair", "corp_hotel", "corp_car", "corp_train",
            "corp_home", "travelnoone_domair", "travelnoone_hotel", "travelnoone_train", "travelnoone_car",
            "travelnoone_home", "corp_starai"};
    /**
     * Used in handleBookingBillEvent: for these keys, exactly one open trip request is opened
     * directly and only two or more show the selection form, while any other key shows the
     * selection form once one request exists.
     */
    protected static final String[] travelnooneKeys = new String[]{"travelnoone_domair", "travelnoone_hotel",
            "travelnoone_train", "travelnoone_car", "travelnoone_meal", "travelnoone_home"};
    protected static final String[] didiControlIds = new String[]{"didi_car", "didi_carlabelap", "didi_list",
            "didi_listabelap", "didi_home"};
    protected static final String[] beeControlIds = new String[]{"bee_domair", "bee_intair", "bee_car", "bee_train",
            "bee_list"};
    protected static final String[] corpControlIds = new String[]{"corp_home", "corp_domair", "corp_hotel", "corp_car",
            "corp_train", "corp_list", "corp_home", "corp_starai"};
    /**
     * Checked in openMobileTripPage, next to tripControlIds and the other group arrays, to decide
     * whether a key goes to handleBookingBillEvent.
     */
    protected static final String[] dtgControlIds = new String[]{"dtg_home", "dtg_plane_in", "dtg_plane_out",
            "dtg_hotel_in", "dtg_hotel_out", "dtg_car", "dtg_train", "dtg_list"};
    protected static final String[] aliControlIds = new String[]{"ali_home", "ali_plane", "ali_hotel", "ali_car",
            "ali_train", "ali_list"};
    protected static final String[] qControlIds = new String[]{"qicheng_home", "qicheng_domair", "qicheng_intair",
            "qicheng_domhotel", "qicheng_train", "qicheng_car", "qicheng_domairorder"};
    protected static final String[] meiyaControlIds = new String[]{"meiya_home", "meiya_plane", "meiya_hotel",
            "meiya_train", "meiya_list"};
    protected static final String[] mtControlIds = new String[]{"mt_dinner"};
    protected static final String[] fjControlIds = new String[]{"fj_home", "fj_domair", "fj_domhotel", "fj_train",
            "fj_car"};

    protected static final String[] tripBizControlIds = new String[]{"tripbiz_home", "tripbiz_domair", "tripbiz_hotel",
            "tripbiz_train",
            "tripbiz_list"};

    protected static final String[] cxControlIds = new String[]{"cx_home", "cx_plane_in", "cx_plane_out", "cx_hotel_in",
            "cx_hotel_out", "cx_car", "cx_train"};
    /**
     * In handleBookingBillEvent a key in this set never reaches the trip-request branch and goes
     * straight to TripSSOUtils.commonLogin. None of these keys can match the earlier car branch,
     * because "dtg_car" and "ali_car" are excluded there by their prefixes. The set is wrapped
     * unmodifiable, so callers cannot change it at run time.
     */
    protected static final Set<String> DIRECT_JUMP_CONTROLS = Collections.unmodifiableSet(
            Arrays.stream(new String[]{
                            "travelnoone_home", "corp_home", "didi_home",
                            "dtg_home", "dtg_car", "dtg_list",
                            "ali_home", "ali_car", "ali_list",
                            "qicheng_home", "qicheng_domairorder",
                            "meiya_list", "meiya_home","tripbiz_home", "tripbiz_list","cx_home", "corp_starai"
                    })
                    .collect(Collectors.toSet())
    );

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Runs before the form opens and can veto it, so the check happens before any data binding
        // or AI call.
        super.preOpenForm(e);

        // 获取当前用户id
        long currUserId = RequestContext.get().getCurrUserId();

        // An id of 0 means no logged-in user id is available; the phone check is then skipped and
        // the form opens.
        if (currUserId != 0) {
            // Only the phone field is read. When no bos_user row matches, user is null and the
            // form still opens.
            DynamicObject user = QueryServiceHelper.queryOne("bos_user", "phone", new QFilter[]{new QFilter("id", "=", currUserId)});
            if (user != null) {
                // A null, empty or whitespace-only phone cancels opening and shows the localized
                // cancel message to the user.
                if (StringUtils.isBlank(user.getString("phone"))) {
                    // 由于《生成式人工智能服务管理暂行办法》规定，大模型接入需要实名，请联系管理员维护您的手机号后再使用。
                    e.setCancel(true);
                    e.setCancelMessage(ResManager.loadKDString("由于《生成式人工智能服务管理暂行办法》规定，大模型接入需要实名，请联系管理员维护您的手机号后再使用。"
                            , "ER-D-315483", "fi-er-formplugin"));
                }
            }
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        //注册发票回调事件
        Map<String, Object> userMap = CommonServiceHelper.getUserMap(RequestContext.get().getCurrUserId());
        // getPk turns the user's "org" value into its primary key. A user with no org gets null
        // here and skips the callback registration completely.
        Long deptId = ErCommonUtils.getPk(userMap.get("org"));
        if (deptId == null) {
            return;
        }
        // getAccountOrgId with FALSE resolves the department to its accounting organisation, which
        // is the key for the invoice-cloud configuration.
        Long costCompanyId = CoreBaseBillServiceHelper.getAccountOrgId(deptId, Boolean.FALSE);
        if (costCompanyId == null) {
            return;
        }
        //是否启用发票云
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(costCompanyId);
        // A callback is registered only when the company has an invoice-cloud configuration.
        // afterBindData registers the same callback again without this check.
        if (config != null) {
            ShowInvoiceCloudPageUtil.registCheckback(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {

        // er_gpt is the custom control that receives every payload; the front end reads "method"
        // to tell which kind of data arrived.
        CustomControl er_gpt = (CustomControl) this.getControl("er_gpt");

        Map<String, Object> wsParams = new HashMap<>(6);
        Map<String, Object> data = new HashMap<>(6);
        String webUrl = UrlService.getDomainContextUrlByTenantCode(RequestContext.get().getTenantCode());
        data.put("url", getWebSocketURL(webUrl));
        //获取隐私协议签署状态
        Boolean agree = getGaiPrivacy();
        // agree is the privacy-agreement state; it is false when the privacy service call failed.
        data.put("agree", agree);
        data.put("username", RequestContext.get().getUserName());
        // putAll merges the payment-code keys (pageType, needEmployeeActive, appId, enterpriseId)
        // flat into data, next to the other fields, not under their own key.
        Map<String, Object> server = getQYMServer();
        data.putAll(server);

        //注册发票回调事件
        ShowInvoiceCloudPageUtil.registCheckback(this);

        // The three helpers each add their own keys to data: "dingding" when a config exists, the
        // licence and view keys, and the user, department and company keys.
        jsAPIAuth(data);

        licenseInfo(data);

        userInfo(data);

        // 获取页面配置参数
        Map<String, Object> pageConfig = ErAIUtils.getPageConfig();
        // The page title is the form's configured caption in the current locale. If either the
        // form config or its caption is null, a localized default title is used.
        String name = getView().getFormShowParameter().getFormConfig() != null && getView().getFormShowParameter().getFormConfig().getCaption() != null ? getView().getFormShowParameter().getFormConfig().getCaption().getLocaleValue() : ResManager.loadKDString("差旅报账助手", "ER-P-418383", "fi-er-formplugin");
        // The unchecked cast assumes ErAIUtils.getPageConfig returns an "i18n" entry that is a
        // mutable map, because two title keys are written into it before it is put back.
        Map<String, Object> I18nMap = (Map<String, Object>) pageConfig.get("i18n");
        I18nMap.put("webTitle", name);
        I18nMap.put("quickTitle", ResManager.loadKDString("随身口令，你来说我照办","ER-P-185347", "fi-er-formplugin"));
        pageConfig.put("i18n", I18nMap);
        data.put("pageConfig", pageConfig);
        // A "queryHistory" custom parameter, such as a session id passed by the opener, is
        // forwarded so the front end can open that history. A blank value is left out.
        String sessionId = (String) this.getView().getFormShowParameter().getCustomParam("queryHistory");
        if(StringUtils.isNotBlank(sessionId)){
            data.put("queryHistory",sessionId);
        }
        wsParams.put("method", "wsConfig");
        wsParams.put("data", data);
        // This single setData call delivers the whole configuration, wrapped as
        // {"method":"wsConfig","data":{...}}.
        er_gpt.setData(wsParams);
    }

    private static void userInfo(Map<String, Object> data) {
        //获取当前头像
        Long userId = CommonServiceHelper.getCurrentUserID();
        // A null current user id gives an empty avatar instead of a lookup.
        data.put("avatar", userId != null ? ErCommonUtils.getUserImageFullPath(userId) : "");
        Map<String, Object> userInfoMap = CommonServiceHelper.getUserMap(userId);
        // The department is the localized name of the user's "org" object. It is "" when the user
        // map is null or empty, has no org, or the org has no name.
        data.put("department", userInfoMap != null && userInfoMap.size() > 0 && userInfoMap.get("org") != null && ((DynamicObject) userInfoMap.get("org")).getLocaleString("name") != null ? ((DynamicObject) userInfoMap.get("org")).getLocaleString("name").getLocaleValue() : "");

        //获取当前公司
        String companyName = "";
        if (userInfoMap != null && userInfoMap.size() > 0 && userInfoMap.get("org") != null) {
            // initCompanyByDept maps the org's primary key to a company id. Both null and 0 leave
            // companyName as "", so no bos_org query runs.
            Long companyId = CoreBaseBillServiceHelper.initCompanyByDept((Long) ((DynamicObject) userInfoMap.get("org")).getPkValue());
            if (companyId != null && companyId.longValue() != 0) {
                DynamicObject companyObj = QueryServiceHelper.queryOne("bos_org", "id,name", new QFilter[]{new QFilter("id", "=", companyId)});
                companyName = companyObj != null ? companyObj.getString("name") : "";
            }
        }
        data.put("company", companyName);
        // These two values are item ids the front end sends back in "itemclick"; itemClickEvent
        // matches them to open the payee list and the entrust-reimbursement list.
        data.put("labelapEntrustreimburse", "labelapEntrustreimburse");
        data.put("labelapBank", "labelapBank");
    }

    private static void licenseInfo(Map<String, Object> data) {
        // 判断是否有License
        boolean hasLicense;
        // Requests whose client context path contains "localhost" count as licensed, so the
        // licence service is not called for them.
        if (RequestContext.get().getClientFullContextPath().contains("localhost")) {
            hasLicense = true;
        } else {
            LicenseCheckResult result = ErAIUtils.hasErAILicense();
            hasLicense = result.getHasLicense();
        }
        // The licence result is sent both as chatPermission and as the input for choosing the
        // initial view below.
        data.put("chatPermission", hasLicense);

        // 判断是否工作台可见
        if (hasLicense) {
            // 工作台可见
            if ("2".equals(ErStdConfig.get("er.workbenchesVisible"))) {
                // 默认助手界面
                data.put("workbenchesVisible", 4);
            } else {
                // 默认工作台界面
                data.put("workbenchesVisible", 1);
                data.put("defaultView", "workbench");
            }
        } else {
            // 工作台不可见
            data.put("workbenchesVisible", 4);
        }
    }

    private static void jsAPIAuth(Map<String, Object> data) {
        //dingding jsapi sign auth
        try {
            // The DingTalk JS-API sign config is added only when it is non-null. An IOException is
            // logged, and the payload then has no "dingding" key.
            Map<String, String> config = DingTalkJsApiAuth.getConfig();
            if (config != null) {
                data.put("dingding", config);
            }
        } catch (IOException ex) {
            logger.error("DingTalkJsApiAuth", ex);
        }
    }

    private Map<String, Object> getQYMServer() {
        Map<String, Object> serverMap = new HashMap<>();
        // Loads the enabled er_biz_info record for the ALIQIYEMA supplier, read through the cache.
        // pageType and needEmployeeActive are set even when no record exists.
        QFilter qFilter = new QFilter("number", "=", Supplier.ALIQIYEMA.getValue());
        qFilter.and("enable", "=", "1");
        DynamicObject server = BusinessDataServiceHelper.loadSingleFromCache("er_biz_info", new QFilter[]{qFilter});
        serverMap.put("pageType", "payment-code");
        serverMap.put("needEmployeeActive", true);
        if (null != server) {
            // appId comes from the record's reservedfield3 column.
            serverMap.put("appId", server.getString("reservedfield3"));
            boolean isMultiCompanyId = server.getBoolean("multicompanyid");
            // In multi-company mode the enterprise id depends on the current user's accounting
            // organisation; otherwise it is the single "orationid" value stored on the record.
            if (isMultiCompanyId) {
                DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache("bos_user", new QFilter[]{new QFilter("id", "=", RequestContext.get().getCurrUserId())});
                if (null != user) {
                    Long deptId = 0L;
                    DynamicObjectCollection userEntrys = user.getDynamicObjectCollection("entryentity");
                    if (null != userEntrys) {
                        // The first entry that is not a part-time job and has a department
                        // decides. With no such entry deptId stays 0 and is still passed to
                        // getAccountOrgId.
                        for (DynamicObject userEntry : userEntrys) {
                            DynamicObject dept = userEntry.getDynamicObject("dpt");
                            boolean isPartjob = userEntry.getBoolean("ispartjob");
                            if (!isPartjob && null != dept) {
                                deptId = dept.getLong("id");
                                break;
                            }
                        }
                        // The true argument differs from the FALSE used in afterCreateNewData and
                        // openQuickReim; this accounting org is compared with each company row on
                        // the record.
                        Long accountOrgId = CoreBaseBillServiceHelper.getAccountOrgId(deptId, true);
                        DynamicObjectCollection companyinfoentity = server.getDynamicObjectCollection("companyinfoentity");
                        for (DynamicObject entry : companyinfoentity) {
                            DynamicObject accountorg = entry.getDynamicObject("accountorg");
                            // The first company row whose accountorg primary key equals the user's
                            // accounting org supplies enterpriseId, and the method returns at
                            // once. With no match, the map is returned without enterpriseId.
                            if (Objects.equals(ErCommonUtils.getPk(accountorg), accountOrgId)) {
                                serverMap.put("enterpriseId", ErCommonUtils.getPk(entry.getDynamicObject("accountorg")));
                                return serverMap;
                            }
                        }
                    }
                }
            } else {
                serverMap.put("enterpriseId", server.getString("orationid"));
            }
        }
        return serverMap;
    }

    /**
     * 获取隐私协议签署状态
     *
     * @return boolean
     */
    private Boolean getGaiPrivacy() {
        // Starts as false so that any exception from the privacy service leaves the user counted
        // as not agreed.
        Boolean agree = false;
        try {
            // Calls the "ai"/"gai" GaiPrivacyService.isUserAgree service for the current request's
            // user; the result is cast straight to Boolean.
            agree = (Boolean) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPrivacyService", "isUserAgree");
        } catch (Exception e) {
            logger.error("GaiPrivacyService", e);
        }
        return agree;
    }

    public String getWebSocketURL(String webUrl){
        if(webUrl.startsWith("https")){
            return webUrl.replace("https://","wss://")+"/msgwatch/";
        }else if(webUrl.startsWith("http")){
            return webUrl.replace("http://","ws://")+"/msgwatch/";
        }
        return webUrl;
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        // Events from every control reach this method. Only key "er_gpt" is dispatched to
        // invokeCustomEvent, and a null key would throw here because equals is called on it.
        String key = e.getKey();
        String eventArgs = e.getEventArgs();
        String eventName = e.getEventName();
        if (key.equals("er_gpt")) {
            try {
                // Any exception from a handler, including a failed JSON parse of eventArgs, is
                // logged and shown to the user as an error notification. It does not propagate to
                // the framework.
                invokeCustomEvent(eventName, eventArgs);
            } catch (Exception exception) {
                logger.error(exception);
                this.getView().showErrorNotification(exception.getMessage());
            }
        }

        // This check is independent of the control key. It matches the event name
        // case-insensitively and runs quick reimbursement for the current user with the raw
        // eventArgs.
        if ("alreadyBackFromInvoiceCloud".equalsIgnoreCase(eventName)) {
            logger.info("【一键报销】发票助手已关闭，触发: {}, 返回:{}", eventName, eventArgs);
            this.processAWSReimLogic(eventName, eventArgs, RequestContext.get().getCurrUserId());
        }
    }


    private void invokeCustomEvent(String eventName, String eventArgs) {
        // A switch on a null eventName throws NullPointerException, which customEvent catches.
        // Unknown names and "showBillForm" do nothing.
        switch (eventName) {
            case "newChat":
                //开始一个新的对话
                newChat();
                break;
            case "chat":
                //和AI对话
                chatWithAI(JSON.parseObject(eventArgs));
                break;
            case "stopStream":
                //停止流式输出
                stopStream(JSON.parseObject(eventArgs));
                break;
            case "queryHistory":
                //查询历史会话
                ErAIUtils.queryHistory(RequestContext.get().getCurrUserId(), this.getView(), JSON.parseObject(eventArgs));
                break;
            case "deleteHistory":
                //删除历史对话
                ErAIUtils.deleteHistory(JSON.parseObject(eventArgs), this.getView());
                break;
            case "reNameHistory":
                //重命名历史对话
                reNameHistory(JSON.parseObject(eventArgs));
                break;
            case "chatHistory":
                //保存历史对话内容
                ErAIUtils.chatHistory(JSON.parseObject(eventArgs));
                break;
            case "feedback":
                ErAIUtils.feedback(JSON.parseObject(eventArgs));
                break;
            case "queryHistoryDetail":
                //查询历史对话详情
                String sessionId = JSON.parseObject(eventArgs).getString("id");
                ErAIUtils.queryHistoryDetail(JSON.parseObject(eventArgs), this.getView(), RequestContext.get().getCurrUserId());
                //新增对 SessionID 的缓存
                this.getPageCache().put("sessionId", sessionId);
                break;
            case "question":
                // 问题咨询
                ErAIUtils.question(JSON.parseObject(eventArgs), this.getView());
                //对接云之家
                YZJInvoke("question", JSON.parseObject(eventArgs));
                break;
            case "location":
                setLocation(JSON.parseObject(eventArgs));
                break;
            case "confirmBooking":
                confirmBooking(JSON.parseObject(eventArgs));
                break;
            case "signPrivacyAgreement":
                signPrivacyAgreement(JSON.parseObject(eventArgs));
                break;
            case "confirmCheckbox":
                confirmCheckbox(JSON.parseObject(eventArgs));
                break;
            case "savePersonalPreferences":
                String preferences = JSON.parseObject(eventArgs).getString("data");
                ErAIUtils.savePersonalPreferences(RequestContext.get().getCurrUserId(), preferences);
                break;
            case "queryPersonalPreferences":
                ErAIUtils.setErgptData("queryPersonalPreferences", ErAIUtils.queryPersonalPreferences(RequestContext.get().getCurrUserId()), this.getView());
                break;
            case "workbench":
                // Workbench data is sent before the robot authorisation check. If the check
                // throws, the error is only logged, and the data already sent stays on the page.
                ErAIUtils.setErgptData("workbench", ErAIUtils.workbench(RequestContext.get().getCurrUserId()), this.getView());
                //检查用户是否已经授权机器人
                try {
                    TripUserGrantUtils.checkServerAuth(this.getView(), "", false);
                } catch (Exception e) {
                    logger.error("workbench error", e);
                }
                break;
            case "saveWorkbench":
                //保存工作台
                ErAIUtils.saveWorkbench(RequestContext.get().getCurrUserId(), JSON.parseObject(eventArgs));
                ErAIUtils.setErgptData("saveWorkbench", JSON.parseObject(eventArgs), this.getView());
                break;
            case "itemclick":
                //点击条目跳转页面
                itemClickEvent(RequestContext.get().getCurrUserId(), JSON.parseObject(eventArgs));
                break;
            case "todoCard":
                //待办卡片列表
                Long start = System.currentTimeMillis();
                JSONObject data = WorkBenchesMyBillUtil.getMyBillCard(this.getView(), RequestContext.get().getCurrUserId());
                logger.info("卡片列表耗时: {}", (System.currentTimeMillis() - start));
                ErAIUtils.setErgptData("todoCard", data, this.getView());
                break;
            case "getBillProcessSubmit":
                //单据提交(明细按流程)
                getBillProcessSubmit(JSON.parseObject(eventArgs));
                break;
            case "todoOption":
                //待办筛选条件
                JSONObject p = JSONObject.parseObject(eventArgs);
                String status = StringUtils.isBlank(p.getString("status")) ? "1" : p.getString("status");
                Map<String, Object> map = WorkBenchesMyBillUtil.getMyBillFilterStaticResource(status);
                ErAIUtils.setErgptData("todoOption", map, this.getView());
                break;
            case "todoList":
                //待办分页列表
                JSONObject params = JSONObject.parseObject(eventArgs);
                String status1 = params.getString("status");
                start = System.currentTimeMillis();
                Map<String, Object> result = null;
                // Only "1" selects UNDOLIST; any other status, null included, selects DOINGLIST.
                // The "total" entry is removed before the page data is sent to the front end.
                if ("1".equals(status1)) {
                    result = WorkBenchesMyBillUtil.getMyBillList(this.getView(), RequestContext.get().getCurrUserId(), params.toString(), MyBillQueryTypeEnum.UNDOLIST, true);
                } else {
                    result = WorkBenchesMyBillUtil.getMyBillList(this.getView(), RequestContext.get().getCurrUserId(), params.toString(), MyBillQueryTypeEnum.DOINGLIST, true);
                }
                result.remove("total");
                logger.info("分页耗时: {}", (System.currentTimeMillis() - start));
                ErAIUtils.setErgptData(eventName, result, this.getView());
                break;
            case "todoReim":
                //待办报销
                JSONArray paramArray = JSON.parseArray(eventArgs);
                todoReimEvent(paramArray, RequestContext.get().getCurrUserId());
                break;
            case "todoCommit":
                //待办卡片提交
                JSONArray billParam = JSON.parseArray(eventArgs);
                Map<String, String> option = new HashMap<>(2);
                // This first call passes an empty option. When confirmation is needed,
                // confirmCallBack repeats the operation with ignorewarn set to "true" after the
                // user answers Yes.
                WorkBenchesMyBillUtil.operateMyBill(eventName, this.getView(), billParam, option, this);
                break;
            case "todoDelete":
                //待办卡片删除
                JSONArray billParam1 = JSON.parseArray(eventArgs);
                Map<String, String> option1 = new HashMap<>(2);
                WorkBenchesMyBillUtil.operateMyBill(eventName, this.getView(), billParam1, option1, this);
                break;
            case "savePersonalsetting":
                //保存个人设置
                JSONObject param = JSON.parseObject(eventArgs);
                ErAIUtils.savePersonalsetting(RequestContext.get().getCurrUserId(), param);
                ErAIUtils.setErgptData("savePersonalsetting", param, this.getView());
                break;
            case "getWxwork":
                //获取企业微信配置
                JSONObject url = JSON.parseObject(eventArgs);
                // A null parse result, from empty args, skips the lookup. The WeWork JS-API config
                // is built for the "url" the page sent and is sent only when non-null; an
                // IOException is logged.
                if (url != null) {
                    try {
                        JSONObject weWorkConfig = WeWorkJsApiAuth.getConfig(url.getString("url"));
                        if (weWorkConfig != null) {
                            ErAIUtils.setErgptData("getWxwork", weWorkConfig, this.getView());
                        }
                    } catch (IOException ex) {
                        logger.error("WeWorkJsApiAuth", ex);
                    }
                }
                break;
            case "overdue":
                //逾期费用
                ErAIUtils.setErgptData("overdue", ErAIUtils.getOverDueList(RequestContext.get().getCurrUserId()), this.getView());
                break;
            case "todo":
                //待办信息
                ErAIUtils.setErgptData("todo", ErAIUtils.getTodoList(this.getView(), RequestContext.get().getCurrUserId()), this.getView());
                break;
            case "showBillForm":
                //显示单据
                break;
            default:
                break;
        }
    }

    /**
     * 单据提交(明细按流程)
     *
     * @param params
     */
    private void getBillProcessSubmit(JSONObject params) {
        // message collects all user-facing text; it is pushed to the chat session once, at the
        // end, whatever the outcome.
        StringBuilder message = new StringBuilder();

        JSONArray checkboxValue = params.getJSONArray("checkboxValue");
        // A missing or empty selection skips the submit and pushes the localized "please tick
        // bills" text instead.
        if (checkboxValue != null && checkboxValue.size() > 0) {
            String entity = "";
            Long[] ids = new Long[checkboxValue.size()];
            Map<Long, String> id2Billno = new HashMap<>(checkboxValue.size() + 1);

            for (int i = 0; i < checkboxValue.size(); i++) {
                // Each item is read as a map of strings with entity, id and billno. The entity is
                // overwritten on every pass, so the last item's entity is used to submit all ids
                // together.
                Map<String, String> checkboxItem = (Map<String, String>) checkboxValue.get(i);
                //{"entity":"er_daily_travel","billno":"S250220042","id":"1758980579298189312"}
                entity = checkboxItem.get("entity");
                String idStr = checkboxItem.get("id");
                String billno = checkboxItem.get("billno");
                // A non-numeric id throws NumberFormatException. customEvent then shows the error,
                // and nothing is submitted.
                long id = Long.parseLong(idStr);
                id2Billno.put(id, billno);
                ids[i] = id;
            }

            OperateOption option = OperateOption.create();
            // All ids are submitted in one "submit" operation with default options; success is
            // judged on the whole batch.
            OperationResult result = OperationServiceHelper.executeOperate("submit", entity, ids, option);
            if (result.isSuccess()) {
                // On full success the message names the form by its runtime metadata name in the
                // current locale, or "" when the name is null.
                String id = MetadataDao.getIdByNumber(entity, MetaCategory.Form);
                FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
                LocaleString name = formMeta.getName();
                String showName = name == null ? "" : name.getLocaleValue();
                //您的%s已提交成功。
                message.append(String.format(ResManager.loadKDString("您的%s已提交成功。",
                        "EM-P-350132", "fi-er-formplugin"), showName));
            } else {
                // On partial failure the succeeded primary keys are mapped back to bill numbers.
                // Example: ids 11→"S1" and 12→"S2" with only 12 succeeding gives "S2" in the
                // message.
                if (!result.getSuccessPkIds().isEmpty()) {
                    //提交成功
                    List<Object> successIds = result.getSuccessPkIds();
                    String[] successNo = new String[successIds.size()];
                    for (int i = 0; i < successIds.size(); i++) {
                        successNo[i] = id2Billno.get(Long.parseLong(successIds.get(i).toString()));
                    }
                    //单据%s提交成功。
                    message.append(String.format(ResManager.loadKDString("单据%s提交成功。",
                            "EM-P-186405", "fi-er-formplugin"), String.join(",", successNo)));
                }
                // Error and validation messages follow on a new line only when a success line came
                // first. The messages are appended back to back with no separator.
                if (!result.getAllErrorOrValidateInfo().isEmpty()) {
                    //失败信息
                    if (message.length() > 0) {
                        message.append("\n");
                    }
                    //失败信息如下：
                    message.append(ResManager.loadKDString("失败信息如下：",
                            "EM-P-107065", "fi-er-formplugin"));
                    result.getAllErrorOrValidateInfo().forEach(iOperateInfo -> {
                        message.append(iOperateInfo.getMessage());
                    });
                }
            }
        } else {
            // 请勾选需要提交的单据。
            message.append(ResManager.loadKDString("请勾选需要提交的单据。",
                    "EM-P-355161", "fi-er-formplugin"));
        }

        // 下发消息
        ErAIUtils.sendMsgToErAssistantBySessionId(getChatSessionId(), "append", message.toString(), new JSONObject());
    }


    private void YZJInvoke(String eventName, JSONObject params) {
        // Works only for pages opened with custom param Source "YZJ" and a non-blank YZJCacheKey,
        // and only when eventName equals the "ai.h5.yzj.Timing" config value.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object source = customParams.get("Source");
        Object cacheKeyObj = customParams.get("YZJCacheKey");
        String timing = ErStdConfig.get("ai.h5.yzj.Timing");
        //对接云之家,将历史对话发送给用户
        if ("YZJ".equals(source) && null != cacheKeyObj && StringUtils.isNotBlank(cacheKeyObj.toString()) && eventName.equals(timing)) {
            //发送数据前等一段时间,保证受控事件刷新
            try {
                // The delay is in milliseconds (Thread.sleep), with a default of 20. A non-numeric
                // "ai.h5.yzj.delay" throws NumberFormatException, and an interrupt is rethrown as
                // RuntimeException.
                int millis = 20;
                String delay = ErStdConfig.get("ai.h5.yzj.delay");
                if (delay != null) {
                    millis = Integer.parseInt(delay);
                }
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            String YZJCacheKey = cacheKeyObj.toString();
            // The conversation text stored under "ErAI" + YZJCacheKey replaces params.input, so
            // chatWithAI below sends that text instead of the user's input.
            String input = (String) AppCache.get("er").get("ErAI" + YZJCacheKey, String.class);
            logger.info(" YZJ sessionHistory:" + input);
            params.put("input", input);
            // "ErAI" + sessionId is the entry newChat stores, holding this page's id. It is used
            // as the target for a {"status":"create"} message sent before the chat call.
            String identifyType = (String) AppCache.get("er").get("ErAI" + getChatSessionId(), String.class);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("status", "create");
            MsgSendFactory.getSender().send(identifyType, jsonObject.toJSONString());
            chatWithAI(params);
        }
    }

    private void signPrivacyAgreement(JSONObject params) {
        Boolean agree = true;
        try {
            // true is kept only when getBoolean throws on a value it cannot convert. A missing
            // "agree" key passes whatever getBoolean returns for it.
            agree = params.getBoolean("agree");
        } catch (Exception e) {
            logger.error("agree", e);
        }
        // Records the user's choice against the fixed "USER_PRIVACY_POLICY" agreement type in the
        // gai privacy service.
        DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPrivacyService", "signPrivacyAgreement", "USER_PRIVACY_POLICY", agree);
    }

    private void setLocation(JSONObject params) {
        // The city is cached per chat session, so a null session id gives the key
        // "ErAILocationnull".
        String sessionId = this.getChatSessionId();
        String city = params.getString("city");

        logger.error("location city is {}", city);
        // An empty or null city sends nothing back to the page, so the front end gets no weather
        // reply.
        if (StringUtils.isNotEmpty(city)) {
            AppCache.get("er").put("ErAILocation" + sessionId, city, TIMEOUT);

            //对接云之家，存储自定义信息
            YZJInvoke("location", params);

            //根据城市获取地区码
            DynamicObjectCollection bdAdmindivision = QueryServiceHelper.query("bd_admindivision", "id,name,areacode", new QFilter[]{
                    new QFilter("name", "like", "%" + city + "%"),
                    new QFilter("iscity", "=", Boolean.TRUE)});
            // Default area code, used when no city-level bd_admindivision row name contains the
            // city or none has an area code.
            String districid = "440300";
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");//设置日期格式
            String startDateStr = df.format(new Date());
            if (bdAdmindivision != null && bdAdmindivision.size() > 0) {
                for (int i = 0; i < bdAdmindivision.size(); i++) {
                    // The first matching row with a non-blank area code wins. Four listed codes
                    // are raised by 100; for example "110000" is parsed and becomes "110100".
                    if (!StringUtils.isBlank(bdAdmindivision.get(i).getString("areacode"))) {
                        districid = bdAdmindivision.get(i).getString("areacode");
                        if ("310000".equals(districid) || "500000".equals(districid) || "120000".equals(districid) || "110000".equals(districid)) {
                            //直辖市改用下一级地区码
                            districid = String.valueOf(Integer.parseInt(districid) + 100);
                        }
                        break;
                    }
                }
            }

            Map<String, Object> data = new HashMap<>(1);
            // Builds today's weather (yyyy-MM-dd from the server clock) for the chosen area code
            // and sends it with status "success".
            data.put("weather", ErAIUtils.buildWeatherJsonObject(startDateStr, districid, "all", false, null));
            data.put("status", "success");
            ErAIUtils.setErgptData("location", data, this.getView());
        }
    }

    private void reNameHistory(JSONObject params) {
        String sessionId = params.getString("id");
        String name = params.getString("name");
        // Nothing is saved when the id is blank, no history row has that number, or the new name
        // is blank.
        if (!StringUtils.isBlank(sessionId)) {
            DynamicObject chatBill = BusinessDataServiceHelper.loadSingle(CHATHISTORY, "id,number,name", new QFilter[]{new QFilter("number", "=", sessionId)});
            if (chatBill != null && !StringUtils.isBlank(name)) {
                //历史记录标题长度为 30
                chatBill.set("name", name.length() > 30 ? name.substring(0, 30) : name);
                SaveServiceHelper.save(new DynamicObject[]{chatBill});
            }
        }
    }

    private void stopStream(JSONObject params) {
        JSONObject chatParams = new JSONObject();
        // The session comes from the page cache and the task from the front end; both are needed
        // to stop that one streamed answer.
        chatParams.put("sessionId", getChatSessionId());
        chatParams.put("taskId", params.getString("taskId"));
        try {
            // A failure is logged and shown as a tip, and the page stays usable.
            DispatchServiceHelper.invokeBizService("ai", "gai", "GaiService", "stopChat", chatParams.toJSONString());
        } catch (Exception e) {
            this.getView().showTipNotification(ResManager.loadKDString("助手调用错误。", "ER-P-500256", "fi-er-formplugin"));
            logger.error("ErAI-chat", e);
        }
    }

    private void chatWithAI(JSONObject params) {
        JSONObject chatParams = new JSONObject();
        chatParams.put("sessionId", getChatSessionId());
        JSONObject messageJson = new JSONObject();
        // query takes the raw "input" value; skillId and skillType start empty and are filled only
        // when prompt routing picks a skill.
        messageJson.put("query", params.get("input"));
        messageJson.put("skillId", "");
        messageJson.put("skillType", "");
        // messageJson is stored by reference, so every later put on messageJson (inputParams,
        // query, skillId, skillType) is still serialized by chatParams.toJSONString() at call
        // time.
        chatParams.put("message", messageJson);

        RefObject<JSONArray> refObject = new RefObject<>();
        //保存历史会话
        ErAIUtils.addChatHistoryBill(params, this.getView(), refObject);
        JSONArray files = refObject.getValue();
        JSONObject inputPar = new JSONObject();
        messageJson.put("inputParams", inputPar);
        if (files != null && files.size() > 0) {
            // files is passed as a JSON string, or as "" when there are none.
            inputPar.put("files", files.toJSONString());
        } else {
            inputPar.put("files", "");
        }

        //检查prompt是否配置，配置走prompt 否则走gpt
        String promptId = ErStdConfig.get("control_promptId");
        // With no "control_promptId" config, every message goes straight to GaiService.chat with
        // empty skill fields.
        if (StringUtils.isEmpty(promptId)) {
            try {
                DispatchServiceHelper.invokeBizService("ai", "gai", "GaiService", "chat", chatParams.toJSONString());
            } catch (Exception e) {
                this.getView().showTipNotification(ResManager.loadKDString("助手调用错误。", "ER-P-500256", "fi-er-formplugin"));
                logger.error("ErAI-chat", e);
            }
        } else {
            // A pending "_ASK_USER" entry in the flow cache means a running skill asked the user a
            // question, so the reply goes straight to chat and is not routed again.
            String askUserCallbackMsgStr = FlowCacheData.getCache(getChatSessionId(), getChatSessionId() + "_ASK_USER");
            if (kd.bos.util.StringUtils.isNotEmpty(askUserCallbackMsgStr)) {
                try {
                    DispatchServiceHelper.invokeBizService("ai", "gai", "GaiService", "chat", chatParams.toJSONString());
                } catch (Exception e) {
                    this.getView().showTipNotification(ResManager.loadKDString("助手调用错误。", "ER-P-500256", "fi-er-formplugin"));
                    logger.error("ErAI-chat", e);
                }
            } else {

                if (files != null && files.size() > 0) {
                    // Files are kept in the page cache until a skill is chosen, because the routed
                    // call below may replace inputParams.
                    getPageCache().put("attachmentFiles", files.toJSONString());
                    JSONObject inputParams = (JSONObject) messageJson.get("inputParams");
                    if (StringUtils.isEmpty(askUserCallbackMsgStr)) {
                        // classifyFiles writes "classifyFiles" into inputParams when
                        // classification ran. The query then gets the result appended: "pay this"
                        // becomes "pay this.classifyFiles:[...]", and a null query becomes
                        // ".classifyFiles:[...]".
                        classifyFiles(files, messageJson);
                        //历史会话拼上文件分类的识别结果
                        if (inputParams.containsKey("classifyFiles")) {
                            String query = StringUtils.isEmpty(messageJson.getString("query")) ? "" : messageJson.getString("query");
                            messageJson.put("query", query + ".classifyFiles:" + inputParams.getString("classifyFiles"));
                        }
                    }
                }

                //技能的名字 + 技能的服务描述
                Assistant assistant = getAssistant(Long.parseLong(getAssistantId()));
                List<Skill> skillList = getSkillList(getAssistantId());
                List<Map<String, String>> skillMapList = new ArrayList<>(skillList.size());
                for (Skill sk : skillList) {
                    Map<String, String> skillMap = new HashMap<>();
                    skillMap.put("ID", sk.getId());
                    skillMap.put("DESCRIPTION", sk.getServiceDes());
                    skillMapList.add(skillMap);
                }
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Map<String, String> paraMap = new HashMap<>();
                if (assistant != null) {
                    // NAME is filled only when the assistant record exists.
                    paraMap.put("NAME", assistant.getName());
                }
                paraMap.put("SKILL_LIST", JSON.toJSONString(skillMapList));
                //调prompt
                Map<String, Object> apiResult = ErAIUtils.syncCallUseHistoryMsgGaiPromptService(getChatSessionId(), Long.valueOf(promptId), messageJson.getString("query"), paraMap);
                if ((Boolean) apiResult.getOrDefault("status", false)) {
                    Object data = apiResult.get("data");
                    if (data instanceof Map) {
                        String llmValue = (String) ((Map<String, Object>) data).getOrDefault("llmValue", "");
                        //清理大模型输出
                        String value = ErAIUtils.cleanPromptOutput(llmValue);
                        if (llmValue.contains("</think>")) {
                            int end = llmValue.indexOf("</think>");
                            llmValue = llmValue.substring(0, end).trim();
                        } else {
                            llmValue = "";
                        }
                        JSONObject json = JSONObject.parseObject(value);

                        // JSON with no "id" means no skill was chosen, so the prefix plus "tip" is
                        // appended to the chat as a request for more details.
                        if (!json.containsKey("id")) {
                            //让用户输入 更多信息
                            llmValue = llmValue + json.getString("tip");
                            ErAIUtils.sendMsgToErAssistantBySessionId(getChatSessionId(), "append", llmValue, new JSONObject());

                        } else {
                            // Cached files are read and removed in one step, so they are used for
                            // only one routed call.
                            String attachmentFiles = getPageCache().get("attachmentFiles");
                            getPageCache().remove("attachmentFiles");
                            try {
                                // When the model returned classifyResult and files were cached,
                                // inputParams is replaced by a new object with the same file
                                // string under "files" and "attachmentFiles". Any earlier
                                // "classifyFiles" value is therefore dropped.
                                if (json.containsKey("classifyResult") && StringUtils.isNotEmpty(attachmentFiles)) {
                                    JSONObject inputParams = new JSONObject();
                                    messageJson.put("inputParams", inputParams);
                                    JSONArray classifyResult = json.getJSONArray("classifyResult");
                                    Object invoiceTemplateName = ErStdConfig.get("invoiceTemplateName");
                                    inputParams.put("files", attachmentFiles);
                                    inputParams.put("attachmentFiles", attachmentFiles);
                                }
                                messageJson.put("skillId", json.get("id"));
                                // The skill type comes from the skill whose id matches. If the
                                // model returned an id that is not in the list, get() throws
                                // NoSuchElementException; the catch logs it, shows a tip, and chat
                                // is not called.
                                messageJson.put("skillType", skillList.stream().filter(m -> m.getId().equals(json.getString("id"))).findAny().get().getType().name());
                                //发送执行
                                DispatchServiceHelper.invokeBizService("ai", "gai", "GaiService", "chat", chatParams.toJSONString());
                            } catch (Exception e) {
                                this.getView().showTipNotification(ResManager.loadKDString("助手调用错误。", "ER-P-500256", "fi-er-formplugin"));
                                logger.error("ErAI-chat", e);
                            }
                        }
                    }
                }
            }
        }
    }

    private void newChat() {
        JSONObject chatParams = new JSONObject();
        // getAssistantId can return null when no assistant is configured, and that null is then
        // sent as the assistantId.
        chatParams.put("assistantId", getAssistantId());
        chatParams.put("callbackInfo", getCallbackInfo());

        String result = "";
        try {
            // The catch only rethrows, so a service failure reaches customEvent and is shown as an
            // error notification.
            result = (String) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiService", "newSession", chatParams.toJSONString());
        } catch (Exception e) {
            throw e;
        }

        JSONObject resultJson = JSON.parseObject(result);
        // Only errorCode "0" counts as success. A null or unparsable result, or any other code,
        // logs and shows a tip-style error.
        if (resultJson != null && "0".equals(resultJson.getString("errorCode"))) {
            JSONObject data = resultJson.getJSONObject("data");
            String sessionId = data.getString("sessionId");
            // 新增对 SessionID 的缓存
            this.getPageCache().put("sessionId", sessionId);
            // 用于存储会话标识，集成云之家使用
            AppCache.get("er").put("ErAI" + sessionId, this.getView().getPageId(), TIMEOUT);
            Map<String, Object> reData = new HashMap<>(2);
            reData.put("sessionId", sessionId);

            Map<String, Object> wsParams = new HashMap<>(6);
            wsParams.put("method", "newChat");
            wsParams.put("data", reData);
            CustomControl er_gpt = (CustomControl) this.getControl("er_gpt");
            // Tells the front end the new session id through a "newChat" payload on er_gpt.
            er_gpt.setData(wsParams);
        } else {
            logger.error("ErAI-newSession error:" + (resultJson != null ? resultJson.getString("errorCode") : ""));
            this.getView().showErrorNotification(ResManager.loadKDString("助手调用错误。", "ER-P-500256", "fi-er-formplugin"));
        }
    }

    private void confirmBooking(JSONObject params) {
        //预订 到 差旅预订历史单据
        String schemaId = params.getString("schemaId");

        //顺便 写一下历史对话
        RefObject<JSONArray> refObject = new RefObject<>();
        Map<String, Object> chatmap = new HashMap<>();
        // The history turn is saved under the front end's session "id" with a localized confirm
        // word as its input.
        String sessionid = (String) params.getOrDefault("id", "");
        chatmap.put("id", sessionid);
        chatmap.put("input", ResManager.loadKDString("确定", "", "fi-er-business"));
        ErAIUtils.addChatHistoryBill(chatmap, this.getView(), refObject);
        //更新系统方案预定情况
        DynamicObject recommendplan = BusinessDataServiceHelper.loadSingle(Long.parseLong(schemaId), "er_agent_recommendplan");
        DynamicObjectCollection entryentity = recommendplan.getDynamicObjectCollection("entryentity");
        Set<String> agentnumbers = new HashSet<>(8);
        Set<String> exsitagentnumbers = new HashSet<>(8);
        Set<String> recomAgentnumbers = new HashSet<>(8);
        // "suggest" is always called. Each entry whose number is known to AgentNumberEnum, is not
        // booked, has status "1" and has a non-empty agentvalue_tag adds its enum's book agent
        // number; its own number goes into recomAgentnumbers.
        agentnumbers.add("suggest");
        for (DynamicObject dynamicObject : entryentity) {
            String bookagentnumber = "";
            String agentnumber = dynamicObject.getString("agentnumber");
            exsitagentnumbers.add(agentnumber);
            String agentvalue_tag = dynamicObject.getString("agentvalue_tag");
            String entrystatus = dynamicObject.getString("entrystatus");
            boolean fisbook = dynamicObject.getBoolean("isbook");
            AgentNumberEnum agentNumberEnum = AgentNumberEnum.getAgentNumberEnum(agentnumber);
            // Entries whose number is not in AgentNumberEnum are still recorded as existing but
            // contribute no booking agent.
            if (null == agentNumberEnum) {
                continue;
            }
            if (!fisbook && entrystatus.equals("1") && !StringUtils.isEmpty(agentvalue_tag)) {
                bookagentnumber = agentNumberEnum.getBook();
            }
            if (!bookagentnumber.isEmpty()) {
                agentnumbers.add(bookagentnumber);
                recomAgentnumbers.add(agentnumber);
            }
        }

        for (String agentnumber : agentnumbers) {
            // Only agent numbers with no row yet get a new row. Example: two existing rows A and
            // B, where A qualifies with book number C, append rows "suggest" (seq 3) and C (seq
            // 4), both with status "0".
            if (exsitagentnumbers.contains(agentnumber)) {
                continue;
            }
            DynamicObject entry = entryentity.addNew();
            entry.set("seq", entryentity.size());
            entry.set("agentnumber", agentnumber);
            entry.set("entrystatus", "0");
        }
        // The plan is saved inside a required transaction. A save failure marks rollback, and the
        // rethrown exception is wrapped again by the outer catch.
        try (TXHandle txHandle = TX.required()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{recommendplan});
            } catch (Exception e) {
                txHandle.markRollback();
                throw new RuntimeException(e);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        String tripinfo = recommendplan.getString("tripinfo");
        Map<String, Object> callParams = new HashMap<>(4);
        callParams.put("scheme", recommendplan);
        callParams.put("tripinfo", tripinfo);
        callParams.put("billid", recommendplan.get("billid"));
        callParams.put("confirmBooking", true);
        callParams.put("recomAgentnumbers", recomAgentnumbers);
        // All agent numbers in the set are called, including ones that already had rows, with the
        // saved plan, its trip info, the bill id and the recommended numbers.
        CallAgentService.callAgent(agentnumbers.toArray(new String[0]), callParams);

    }

    private void confirmCheckbox(JSONObject params) {
        JSONArray checkboxValue = params.getJSONArray("checkboxValue");
        // The ticked values become the chat input as a JSON array string; a missing array sends
        // nothing.
        if (checkboxValue != null) {
            params.put("input", checkboxValue.toJSONString());
            chatWithAI(params);
        }
    }

    private JSONObject getCallbackInfo() {
        // Fixed routing values sent with newSession: cloud "fi", app "er", service
        // "ErAIGaiService", method "callBack".
        JSONObject callbackInfo = new JSONObject();
        callbackInfo.put("cloudId", "fi");
        callbackInfo.put("appId", "er");
        callbackInfo.put("serviceName", "ErAIGaiService");
        callbackInfo.put("methodName", "callBack");
        return callbackInfo;
    }

    private String getAssistantId() {
        // The id is looked up once per page and then read from the page cache.
        if (getPageCache().get("assistantId") == null) {
            String aiAssistantNumber = ErStdConfig.get("ai.h5.assistant");
            if (StringUtils.isEmpty(aiAssistantNumber)) {
                // With no "ai.h5.assistant" config, a tip is shown and null is returned. Nothing
                // is cached, so the next call checks the config again.
                this.getView().showTipNotification(ResManager.loadKDString("助手编号未配置。", "ER-P-224538", "fi-er-formplugin"));
                return null;
            } else {
                DynamicObject assistant = BusinessDataServiceHelper.loadSingle("gai_gpt_assistant_config", "id", new QFilter[]{
                        new QFilter("number", "=", aiAssistantNumber)});
                // The loadSingle result is used without a null check, so a configured number with
                // no gai_gpt_assistant_config row throws here.
                getPageCache().put("assistantId", assistant.getString("id"));
            }
        }
        return getPageCache().get("assistantId");
    }

    /**
     * 获取历史对话id
     *
     * @return
     */
    private String getChatSessionId() {
        // Null until newChat or queryHistoryDetail caches a session id for this page.
        return this.getView().getPageCache().get("sessionId");
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        //移除缓存
        AppCache.get("er").remove("ErAI" + getChatSessionId());
        AppCache.get("er").remove("ErAILocation" + getChatSessionId());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // This id is the callback that openQuickReim passes when it opens the invoice list page in
        // the floating window.
        if (actionId != null && StringUtils.equals(actionId, "alreadyBackFromXHInvoiceCloud")) {
            logger.info("【一键报销】发票助手已关闭，触发:{},返回: {} ", actionId, returnData);
            String returnJsonStr = JSON.toJSONString(returnData);
            // The return data is re-serialized to text first. Text not wrapped in braces that
            // contains "cancel", such as a plain string "cancel", counts as the user leaving quick
            // reimbursement.
            if (!isJsonStr(returnJsonStr) && StringUtils.contains(returnJsonStr, "cancel")) {
                this.getView().showTipNotification(ResManager.loadKDString("已退出一键报销。", "ImportInvoiceInMainPageMobPlugin_5", "fi-er-formplugin"));
                return;
            }
            JSONObject returnJsonOb = JSON.parseObject(returnJsonStr);
            if (returnJsonOb == null) {
                return;
            }

            JSONArray invoiceDataJson = returnJsonOb.getJSONArray("invoiceData");
            JSONArray attachDataJson = returnJsonOb.getJSONArray("attachData");

            // Missing arrays become empty lists; only when both lists are empty is the "no data
            // received" error shown.
            List<InvoiceVO> invoiceVOS = invoiceDataJson == null ? new ArrayList<>() : invoiceDataJson.toJavaList(InvoiceVO.class);
            List<AttachData> attachmentVos = attachDataJson == null ? new ArrayList<>() : attachDataJson.toJavaList(AttachData.class);

            if (CollectionUtils.isEmpty(invoiceVOS) && CollectionUtils.isEmpty(attachmentVos)) {
                this.getView().showErrorNotification(ResManager.loadKDString("【一键报销】未接收到发票云传递的数据。", "ImportInvoiceInMainPageMobPlugin_2", "fi-er-formplugin"));
                return;
            }
            // The scan type was cached by openQuickReim before the list page opened, and it is
            // passed on to the reimbursement list.
            String mscanType = this.getPageCache().get("mscantype");
            //使用云报接口打开报销单
            ShowInvoiceCloudPageUtil.openQuickReimList(invoiceVOS, attachmentVos, mscanType, this);
        } else if ("er_overtime_remind".equals(actionId)) {
            // "er_overtime_remind" is the callback id that checkOvertimeOrderBill sets on its
            // reminder form.
            overtimeRemindClosedCallBack(closedCallBackEvent);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        if (Arrays.asList("todoCommit", "todoDelete").contains(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                JSONArray billParam = JSON.parseArray(messageBoxClosedEvent.getCustomVaule());
                Map<String, String> option = new HashMap<>(2);
                option.put("ignorewarn", "true");
                WorkBenchesMyBillUtil.operateMyBill(messageBoxClosedEvent.getCallBackId(), this.getView(), billParam, option, this);
            }
        }
    }


    /**
     * 识别文件是发票还是附件
     *
     * @param files       上下文文件列表
     * @param messageJson 消息体
     */
    private void classifyFiles(JSONArray files, JSONObject messageJson) {


        //本地联调
        if (RequestContext.get().getClientFullContextPath().contains("localhost")) {
            // On localhost a fixed two-item sample (one invoice, one other) is used. It is still
            // overwritten when the "classifyFiles" config is on and the service call succeeds.
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("imageName", "invoice.png");
            jsonObject.put("templateName", "invoice");
            jsonArray.add(jsonObject);
            JSONObject other = new JSONObject();
            other.put("imageName", "attachment.png");
            other.put("templateName", "other");
            jsonArray.add(other);
            JSONObject inputParams = (JSONObject) messageJson.get("inputParams");
            inputParams.put("classifyFiles", jsonArray.toJSONString());
        }

        // The classification service runs only when the "classifyFiles" config is true, and its
        // result is used only when "success" is true; the data array is sent as a JSON string.
        boolean classifyFiles = ErStdConfig.getBoolean("classifyFiles");
        if (classifyFiles) {
            Map<String, Object> map = ErAIUtils.queryClassifyResult(files);
            if ((Boolean) map.get("success")) {
                JSONArray jsonArray = (JSONArray) map.get("data");
                JSONObject inputParams = (JSONObject) messageJson.get("inputParams");
                inputParams.put("classifyFiles", jsonArray.toJSONString());
            }
        }
    }


    /**
     * 根据id获取ai助手详情
     *
     * @param assId
     * @return
     */
    private static Assistant getAssistant(long assId) {
        // Several columns are selected but only the name is copied into the Assistant. Null is
        // returned when no record has that id.
        String querySql = "id,number,picture,name,introduce,prompt,persona,type,enable,openingspeech";

        DynamicObject[] objs = BusinessDataServiceHelper.load("gai_gpt_assistant_config", querySql, new QFilter[]{new QFilter("id", "=", assId)});
        if (objs == null || objs.length == 0) {
            return null;
        } else {
            DynamicObject obj = objs[0];
            Assistant assistant = new Assistant();
            assistant.setName((String) obj.getString("name"));

            return assistant;
        }
    }

    /**
     * 通过助手Id获取技能
     *
     * @param assistantId queryConditions
     * @return 技能集合
     */
    private static List<Skill> getSkillList(String assistantId) {
        // Long.valueOf throws on a null or non-numeric assistant id, so a missing assistant config
        // stops skill routing in chatWithAI.
        QFilter[] qFilters = new QFilter[]{new QFilter("assistant", "=", Long.valueOf(assistantId))};
        String selectProperties = "id,skillid,skilltype,skillservicedesc,order";
        // Skills are read through the cache and sorted by their "order" field.
        Map<Object, DynamicObject> doMap = BusinessDataServiceHelper.loadFromCache("gai_skill", selectProperties, qFilters, "order");
        Collection<DynamicObject> dynamicObjects = doMap.values();
        List<Skill> skillList = new ArrayList<>(dynamicObjects.size());
        for (DynamicObject d : dynamicObjects) {
            long skillId = d.getLong("skillid");
            String skillServiceDesc = d.getString("skillservicedesc");
            Skill skill = new Skill();
            skill.setId(String.valueOf(skillId));
            skill.setServiceDes(skillServiceDesc);
            String skillType = d.getString("skilltype");
            // Only the exact text "AGENT" makes an agent skill; any other value, null included,
            // becomes PROCESS.
            if (Skill.Type.AGENT.name().equals(skillType)) {
                skill.setType(Skill.Type.AGENT);
            } else {
                skill.setType(Skill.Type.PROCESS);
            }
            skillList.add(skill);
        }

        return skillList;
    }

    private boolean isJsonStr(String returnData) {
        // Counts only text that starts with "{" and ends with "}" as JSON. For example "{\"a\":1}"
        // is true, while "[1]" and "\"cancel\"" are false.
        if (StringUtils.isEmpty(returnData)) {
            return false;
        }
        if (returnData.startsWith("{") && returnData.endsWith("}")) {
            return true;
        }
        return false;
    }

    /**
     * 随身口令用于启动外部扫单
     */
    public void openQuickReim(Long userId) {
        //移动端打开首页的时候就注册了回调了

        Map<String, Object> userMap = CommonServiceHelper.getUserMap(userId);
        // The same department and accounting-org checks as processAWSReimLogic apply; each missing
        // value shows an error and stops before any page opens.
        Long deptId = ErCommonUtils.getPk(userMap.get("org"));
        if (deptId == null) {
            //当前用户的部门不能为空
            logger.info("当前用户：" + userId);
            this.getView().showErrorNotification(ResManager.loadKDString("当前用户的部门不能为空。", "ErOrgUtils_0", "fi-er-business"));
            return;
        }
        Long costCompanyId = CoreBaseBillServiceHelper.getAccountOrgId(deptId, Boolean.FALSE);
        logger.info("当前用户{}, 详细的用户信息：{}, 获取的费用承担公司：{}", userId, userMap, costCompanyId);
        if (costCompanyId == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前用户的费用承担公司不能为空。", "ErOrgUtils_1", "fi-er-business"));
            return;
        }

        // Cached before opening so that closedCallBack and processAWSReimLogic can pass the scan
        // type "mscanquickreim" on.
        this.getPageCache().put("mscantype", "mscanquickreim");
        //这里是手机端
        boolean enableXhInvoice = KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud();
        // With the XH invoice cloud enabled, the mobile collection list opens floating and reports
        // back through "alreadyBackFromXHInvoiceCloud"; otherwise the invoice-package import page
        // is used.
        if (enableXhInvoice) {
            //移动端使用新的列表页面
            ShowInvoiceCloudPageUtil.showCosmicInvoiceListOnMob(this, "rim_inv_collect_mobile", "alreadyBackFromXHInvoiceCloud", ShowType.Floating, costCompanyId);
        } else {
            ShowInvoiceCloudPageUtil.importInvoiceFromInvoicePackageInMob(this, costCompanyId, null);
        }
    }

    /**
     * item条目点击事件
     *
     * @param userId
     * @param params
     */
    protected void itemClickEvent(Long userId, JSONObject params) {
        final String id = params.getString("id");
        logger.info("id {}", id);
        if (StringUtils.isBlank(id)) {
            return;
        }
        // The first five ids are fixed front-end ids; any other id is read as a numeric
        // er_workbench_setting primary key.
        if ("labelapBank".equals(id)) {
            MobileListShowParameter mobileListShowParameter = ErAIUtils.showMobileList("er_payeer", "er_payertemplate", "exp", true);
            this.getView().showForm(mobileListShowParameter);
        } else if ("labelapEntrustreimburse".equals(id)) {
            MobileListShowParameter mobileListShowParameter = ErAIUtils.showMobileList("er_entrustreimburse", "", "exp", true);
            this.getView().showForm(mobileListShowParameter);
        } else if (Arrays.asList("undoList", "doingList", "todo1").contains(id)) {
            Map<String, String> map = new HashMap<>(4);
            map.put("type", "visibleTodo");
            map.put("status", "doingList".equals(id) ? "2" : "1");
            ErAIUtils.setErgptData("itemclick", map, this.getView());
        } else if ("tripOverdue".equals(id)) {
            Map customParam = new HashMap();
            customParam.put("isRealTime", true);
            customParam.put("isOverdue", true);
            ShowPageUtils.showPage(new FormModel("er_vieworder", ResManager.loadKDString("查看订单", "TripMainPagePlugin_9", "fi-er-formplugin"), "5", false, customParam), this);
        } else if ("loanOverdue".equals(id)) {
            MobileListShowParameter mobileListShowParameter = ErAIUtils.showMobileList("er_overdue_loanbill", "bos_moblist", "exp", true);
            this.getView().showForm(mobileListShowParameter);
        } else {
            // Long.valueOf throws on a non-numeric id. Only menus of type "2" are handled, and
            // suppliers not listed below do nothing.
            DynamicObject menu = BusinessDataServiceHelper.loadSingleFromCache("er_workbench_setting", "id,number,name,status,enable,menugroup,menugroupname,menutype,menuorder,formid,billtypename,opentype,operationtype,parameter,ismobile,url,color,icon,isvisible,supplier,appnum,appnumname", new QFilter[]{new QFilter("id", "=", Long.valueOf(id))});
            if (menu != null && "2".equals(menu.getString("menutype"))) {
                String supplier = menu.getString("supplier");
                String operationtype = menu.getString("operationtype");
                switch (supplier) {
                    case "mscanquickreim":
                        openQuickReim(userId);
                        break;
                    case "CHAILVYIHAO":
                    case "XIECHENG":
                    case "TONGCHENG":
                    case "ALI":
                    case "QICHENG":
                    case "MEIYA":
                    case "MEITUAN_NEW":
                    case "FANJIA":
                    case "DIDI":
                    case "GAODE":
                    case "TripBiz":
                    case "CHENGXI":
                        //使用单点登录方式
                        if (StringUtils.isBlank(operationtype) && TripSSOUtils.SERVER_AND_CONTROLKEY_MAP.containsKey(supplier)) {
                            if ("DIDI".equals(supplier)) {
                                TripSSOUtils.didiLogin(TripSSOUtils.SERVER_AND_CONTROLKEY_MAP.get(supplier), this.getView());
                            } else if ("GAODE".equals(supplier)){
                                TripCommonUtil.openFieldMappingLogin(this.getView(), TripSSOUtils.SERVER_AND_CONTROLKEY_MAP.get(supplier), supplier);
                            }else {
                                TripSSOUtils.commonLogin(TripSSOUtils.SERVER_AND_CONTROLKEY_MAP.get(supplier), this.getView());
                            }
                        } else {
                            //按操作类型打开差旅页面
                            openTripLoginEvent(userId, supplier, operationtype);
                        }
                        break;
                }
            }
        }
    }


    public void openTripLoginEvent(Long userId, String supplier, String operationtype) {
        // A blank control key for this supplier and operation type does nothing.
        String key = ErAIUtils.getControlKey(supplier, operationtype);
        logger.info("supplier {}, operationtype {},key {}", supplier, operationtype, key);
        if (!StringUtils.isBlank(key)) {
            //校验机票和酒店信息
            boolean isCancel = TripCommonUtil.validateBizInfo(key, this.getView());
            if (isCancel) {
                return;
            }
            String server = "";
            DynamicObjectCollection servers = null;
            // The listed keys skip the grant lookup and open directly. For all other keys the
            // supplier's servers are loaded, and a grant reminder page opens when judgeIsOpenPage
            // says so.
            if (!Lists.newArrayList(new String[]{"travelnoone_list", "travelnoone_guide", "didi_list", "corp_list", "dtg_home", "dtg_list", "ali_list", "qicheng_domairorder", "meiya_list"}).contains(key)) {
                servers = TripUserGrantUtils.getServers(supplier);
                server = supplier;
            }
            if (CollectionUtils.isNotEmpty(servers)) {
                boolean grant = TripUserGrantUtils.judgeIsOpenPage(servers);
                if (grant) {
                    TripUserGrantUtils.openRemindPage(Boolean.TRUE, this.getView(), Boolean.FALSE, server, this, "true", key);
                } else {
                    openMobileTripPage(userId, key, supplier);
                }
            } else {
                openMobileTripPage(userId, key, supplier);
            }
        }
    }


    protected void openMobileTripPage(Long userId, String key, String supplier) {
        Map<String, Object> customParam = new HashMap();
        customParam.put("isPC", false);
        // A key in any of the booking arrays goes to handleBookingBillEvent; the branches below
        // run only for the remaining keys, checked in order.
        if (Arrays.asList(tripControlIds).contains(key) || Arrays.asList(dtgControlIds).contains(key) ||
                Arrays.asList(aliControlIds).contains(key) || Arrays.asList(qControlIds).contains(key) ||
                Arrays.asList(fjControlIds).contains(key) || Arrays.asList(meiyaControlIds).contains(key)
                || Arrays.asList(tripBizControlIds).contains(key) || Arrays.asList(cxControlIds).contains(key)) {
            handleBookingBillEvent(key, supplier);
        } else {
            if ("bee_list".equalsIgnoreCase(key)) {
                QFilter[] qFilters = new QFilter[]{new QFilter("id", "=", userId)};
                DynamicObject userObject = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "id,number", qFilters);
                // The user's employee number is passed to the external-system form together with a
                // fixed invoke class and business type.
                customParam.put("employeeNumber", userObject.getString("number"));
                customParam.put("externalInvokeClass", "kd.fi.er.business.externalsystem.BeeToCInvoke");
                customParam.put("businessType", "domairorder");
                this.showPage(new FormModel("er_externalsystem", ResManager.loadKDString("查看订单", "TripBusinessMobileEdit_16", "fi-er-formplugin"), "5", false, customParam));
            } else if ("corp_list".equalsIgnoreCase(key)) {
                Map<String, Object> params = new HashMap();
                params.put("InitPage", "MyOrder");
                params.put("employeeNumber", UserServiceHelper.getUserInfoByID(userId).get("number"));
                params.put("view", this.getView());
                params.put("isPC", false);
                params.put("tohtml", "logindetail.html");
                // corp_list logs in through the CTripService trip service and lands on its order
                // list page.
                ITripService tripService = TripServiceFactory.getTripService("CTripService");
                tripService.login(params);
            } else if (key.contains("travelnoone")) {
                Map<String, String> travelnooneMap = new HashMap();
                travelnooneMap.put("travelnoone_list", "orderlist");
                travelnooneMap.put("travelnoone_car", "car");
                travelnooneMap.put("travelnoone_meal", "meal");
                travelnooneMap.put("travelnoone_guide", "guide");

                List<Map<String, Object>> bills = TripReqSelectPlugin.getData(Supplier.CHAILVYIHAO.name());
                // With no open request bill, travelnoone_car opens the request-creation form. Any
                // other key opens the mapped URL segment, and keys missing from the map open
                // nothing.
                if ((bills == null || bills.isEmpty()) && "travelnoone_car".equals(key)) {
                    Map<String, Object> paramMap = new HashMap();
                    paramMap.put("showType", ShowType.Modal);
                    paramMap.put("needCallBack", true);
                    paramMap.put("formId", "er_tripreq_create");
                    ShowPageUtils.showMobileForm(paramMap, this);
                } else {
                    for (Map.Entry<String, String> entry : travelnooneMap.entrySet()) {
                        String travelnooneKey = entry.getKey();
                        String travelnooneValue = entry.getValue();
                        if (travelnooneKey.equals(key)) {
                            customParam.put("employeeNumber", UserServiceHelper.getUserInfoByID(Long.parseLong(RequestContext.get().getUserId())).get("number"));
                            TripCommonUtil.openURL(Supplier.CHAILVYIHAO.name(), travelnooneValue, customParam, this.getView());
                        }
                    }
                }
            } else if (key.contains("didi")) {
                // Checked after the travelnoone branch, so a key containing both words never
                // reaches DIDI login.
                TripSSOUtils.didiLogin(key, this.getView());
            } else if (key.startsWith("mt_")) {
                Map<String, Object> params = new HashMap();
                // The current user's number is passed as both employeeNumber and staffNum,
                // alongside the name.
                QFilter[] qFilters = new QFilter[]{new QFilter("id", "=", CommonServiceHelper.getCurrentUserID())};
                DynamicObject userObject = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "number,name", qFilters);
                params.put("employeeNumber", userObject.getString("number"));
                params.put("key", key);
                params.put("isPC", false);
                params.put("staffNum", userObject.getString("number"));
                params.put("staffName", userObject.getString("name"));
                params.put("view", this.getView());
                TripCommonUtil.openTripPage(this.getView(), params);
            } else if (key.startsWith("gaode_")) {
                TripCommonUtil.openFieldMappingLogin(this.getView(), key, Supplier.GAODE.name());
            }
        }
    }

    protected void showPage(FormModel formModel) {
        // A null model does nothing, and an empty form id shows a placeholder message.
        if (formModel == null) {
            return;
        }
        String formId = formModel.getFormId();
        if (StringUtils.isEmpty(formId)) {
            this.getView().showMessage(ResManager.loadKDString("敬请期待", "TripBusinessMobileEdit_17", "fi-er-formplugin"));
        } else {
            ShowPageUtils.showPage(formModel, this);
        }
    }

    protected void handleBookingBillEvent(String key, String supplier) {
        Map<String, Object> paramMap = new HashMap();
        paramMap.put("showType", ShowType.Modal);
        Map<String, Object> customParam = new HashMap();
        customParam.put("key", key);
        paramMap.put("customParam", customParam);
        // Car keys from suppliers not excluded here (for example "corp_car" or "travelnoone_car")
        // show a vehicle-type selection when the supplier has enabled vehicle settings; otherwise
        // the car URL opens directly.
        if (key.contains("_car") && !key.contains("dtg") && !key.contains("ali") && !key.contains("qicheng_") &&
                !key.contains("fj_") && !key.contains("mt_") && !key.contains("meiya")) {
            QFilter qA = new QFilter("enable", "=", "1");
            QFilter qB = new QFilter("server", "=", supplier);
            Map<Object, DynamicObject> dynamices = BusinessDataServiceHelper.loadFromCache("er_trip_vehicle_setting",
                    "id,number,name,vehicletype", new QFilter[]{qA, qB}, "number");
            if (null != dynamices && !dynamices.isEmpty()) {
                paramMap.put("needCallBack", true);
                paramMap.put("formId", "er_trip_cartype_sel");
                customParam.put("number", supplier);
                ShowPageUtils.showMobileForm(paramMap, this);
            } else {
                Map<String, Object> travelnoCustomParam = new HashMap();
                travelnoCustomParam.put("isPC", false);
                travelnoCustomParam.put("employeeNumber", UserServiceHelper.getUserInfoByID(Long.parseLong(RequestContext.get().getUserId())).get("number"));
                TripCommonUtil.openURL(supplier, "car", travelnoCustomParam, this.getView());
            }
        } else if (!DIRECT_JUMP_CONTROLS.contains(key) && (!key.startsWith("corp_") && !key.startsWith("travelnoone_")
                && !key.startsWith("dtg_") && !key.startsWith("ali_") && !key.startsWith("qicheng_")
                && !key.startsWith("fj_") && !key.startsWith("meiya_") && !key.startsWith("tripbiz_")
                && !key.startsWith("cx_") || key.endsWith("_meal") || ErAIUtils.isNeedTripReqBill())) {
            // Reached for keys without a listed prefix, for "_meal" keys, or when
            // ErAIUtils.isNeedTripReqBill() is true. Example: "travelnoone_hotel" comes here only
            // in that last case and otherwise falls to commonLogin.
            List<Map<String, Object>> bills = TripReqSelectPlugin.getData(supplier);
            if (bills != null && (!Arrays.asList(travelnooneKeys).contains(key) && !bills.isEmpty() || Arrays.asList(travelnooneKeys).contains(key) && bills.size() > 1)) {
                paramMap.put("needCallBack", true);
                paramMap.put("formId", "er_tripreq_sel");
                customParam.put("bills", bills);
                ShowPageUtils.showMobileForm(paramMap, this);
            } else if (bills != null && Arrays.asList(travelnooneKeys).contains(key) && bills.size() == 1) {
                Map<String, Object> paraMap = TripCommonUtil.getBusinessSectionInfo((String) bills.get(0).get("formid"), Long.parseLong(bills.get(0).get("id").toString()));
                Map<String, String> travelnooneMap = new HashMap();
                travelnooneMap.put("travelnoone_domair", "domair");
                travelnooneMap.put("travelnoone_hotel", "hotel");
                travelnooneMap.put("travelnoone_train", "train");
                travelnooneMap.put("travelnoone_car", "car");
                travelnooneMap.put("travelnoone_meal", "meal");
                Map<String, Object> travelnoCustomParam = new HashMap();
                travelnoCustomParam.put("isPC", false);
                travelnoCustomParam.put("employeeNumber", UserServiceHelper.getUserInfoByID(Long.parseLong(RequestContext.get().getUserId())).get("number"));
                travelnoCustomParam.putAll(paraMap);
                TripCommonUtil.openURL(Supplier.CHAILVYIHAO.name(), (String) travelnooneMap.get(key), travelnoCustomParam, this.getView());
            } else if (bills == null || bills.isEmpty()) {
                paramMap.put("needCallBack", true);
                paramMap.put("formId", "er_tripreq_create");
                ShowPageUtils.showMobileForm(paramMap, this);
            }
        } else {
            TripSSOUtils.commonLogin(key, this.getView());
        }
    }

    /**
     * 一键报销回调处理
     *
     * @param eventName
     * @param msg
     */
    protected void processAWSReimLogic(String eventName, String msg, Long userId) {
        try {
            //先处理发票，得到发票和附件列表
            JSONObject importInvoiceJson = JSON.parseObject(msg);
            //旧数据直接返回
            if (!importInvoiceJson.containsKey("version")) {
                return;
            }
            String serialNoStr = importInvoiceJson.getString("serialNo");
            JSONObject option = importInvoiceJson.getJSONObject("option");
            JSONArray certificateList = option.getJSONArray("certificateList");

            // Stops only when both the serial number and the certificate list are empty; either
            // one alone is enough to continue.
            if (StringUtils.isEmpty(serialNoStr) && certificateList.isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("【一键报销】未接收到发票云传递的数据。", "ImportInvoiceInMainPageMobPlugin_2", "fi-er-formplugin"));
                return;
            }

            //使用当前传过来的登录用户
            Map<String, Object> userMap = CommonServiceHelper.getUserMap(userId);
            Long deptId = ErCommonUtils.getPk(userMap.get("org"));
            if (deptId == null) {
                //当前用户的部门不能为空
                logger.info("当前用户：" + userId);
                this.getView().showErrorNotification(ResManager.loadKDString("当前用户的部门不能为空。", "ErOrgUtils_0", "fi-er-business"));
                return;
            }
            Long costCompanyId = CoreBaseBillServiceHelper.getAccountOrgId(deptId, Boolean.FALSE);
            logger.info("当前用户{}, 详细的用户信息：{}, 获取的费用承担公司：{}", userId, userMap, costCompanyId);
            if (costCompanyId == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前用户的费用承担公司不能为空。", "ErOrgUtils_1", "fi-er-business"));
                return;
            }

            // Without an invoice-cloud configuration for the company the method only logs and
            // returns, and the user sees nothing.
            InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(costCompanyId);
            if (config == null) {
                logger.info("config is null");
                return;
            }
            // Invoices are fetched by serial number, and certificates become the attachment list;
            // at least one non-empty list opens the reimbursement list.
            List<InvoiceVO> invoiceVOS = QuickReimUtil.queryInvoice(serialNoStr, config, this.getView());

            List<InvoiceAttachmentVo> attachmentVos = certificateList.toJavaList(InvoiceAttachmentVo.class);
            if (!CollectionUtils.isEmpty(invoiceVOS) || !CollectionUtils.isEmpty(attachmentVos)) {
                String mscanType = this.getPageCache().get("mscantype");
                //使用云报接口打开报销单
                ShowInvoiceCloudPageUtil.openQuickReimList(invoiceVOS, attachmentVos, mscanType, this);

            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("【一键报销】未接收到发票云传递的数据。", "ImportInvoiceInMainPageMobPlugin_2", "fi-er-formplugin"));
            }
        } catch (Exception ex) {
            // Any exception is shown with its text inserted into the localized message, then
            // logged.
            this.getView().showErrorNotification(
                    String.format(ResManager.loadKDString("“一键报销”customEvent异常：%s。", "ImportInvoiceInMainPageMobPlugin_3", "fi-er-formplugin")
                            , ex));
            logger.error(ex);
        }

    }

    /**
     * 待办报销逻辑
     *
     * @param jsonArray
     * @param userId
     */
    protected void todoReimEvent(JSONArray jsonArray, Long userId) {
        if (jsonArray != null && !jsonArray.isEmpty()) {
            // A progress loader covers the check below, and both outcomes hide it again.
            this.getView().showProgressLoading(new LocaleString(ResManager.loadKDString("加载中", "TTripLoginInvoke_1", "fi-er-business")), 100);
            String errorMsg = "";

            // The first item's formType sets the source type for every selected bill. Each "id"
            // must be numeric, or parsing throws.
            String srcbilltype = jsonArray.getJSONObject(0).getString("formType");
            Map<Long, String> billIdNoMap = new HashMap<>(jsonArray.size());
            List<Long> srcBillIds = new ArrayList<>(jsonArray.size());
            for (int i = 0; i < jsonArray.size(); i++) {
                billIdNoMap.put(Long.parseLong(jsonArray.getJSONObject(i).getString("id")), jsonArray.getJSONObject(i).getString("formNo"));
                srcBillIds.add(Long.parseLong(jsonArray.getJSONObject(i).getString("id")));
            }
            switch (srcbilltype) {
                case "er_tripreqbill":
                case "er_tripreqbill_loan":
                    // Both trip-request variants are checked against the plain trip-request type.
                    // Types without a case, such as "er_tripreqbill_inter", leave errorMsg empty
                    // and go straight to the push.
                    errorMsg = ErAIUtils.checkToDoReimLogic("er_tripreqbill", "er_tripreimbursebill", billIdNoMap);
                    break;
                case "er_dailyapplybill":
                    errorMsg = ErAIUtils.checkToDoReimLogic(srcbilltype, "er_dailyreimbursebill", billIdNoMap);
                    break;
                case "er_dailyloanbill":
                    errorMsg = ErAIUtils.checkToDoReimLogic(srcbilltype, "er_dailyreimbursebill", billIdNoMap);
                    break;
                case "er_applyprojectbill":
                    errorMsg = ErAIUtils.checkToDoReimLogic(srcbilltype, "er_publicreimbursebill", billIdNoMap);
                    break;
                case "er_contractbill":
                    errorMsg = ErAIUtils.checkToDoReimLogic(srcbilltype, "er_publicreimbursebill", billIdNoMap);
                    break;
            }
            // A non-empty message from the check stops the action before any reimbursement page
            // opens.
            if (!StringUtils.isEmpty(errorMsg)) {
                this.getView().showErrorNotification(errorMsg);
                this.getView().hideLoading();
                return;
            } else {
                this.getView().hideLoading();
            }

            switch (srcbilltype) {
                case "er_tripreqbill":
                case "er_tripreqbill_loan":
                    // Pushes the selected source bills into the matching reimbursement view;
                    // source types with no case open nothing.
                    ErAIUtils.pushReimView(srcBillIds, "er_tripreqbill", "er_tripreimbursebill", this.getView());
                    break;
                case "er_dailyapplybill":
                    ErAIUtils.pushReimView(srcBillIds, srcbilltype, "er_dailyreimbursebill", this.getView());
                    break;
                case "er_dailyloanbill":
                    ErAIUtils.pushReimView(srcBillIds, srcbilltype, "er_dailyreimbursebill", this.getView());
                    break;
                case "er_applyprojectbill":
                    ErAIUtils.pushReimView(srcBillIds, srcbilltype, "er_publicreimbursebill", this.getView());
                    break;
                case "er_contractbill":
                    ErAIUtils.pushReimView(srcBillIds, srcbilltype, "er_publicreimbursebill", this.getView());
                    break;
                case "er_tripreqbill_inter":
                    ErAIUtils.pushReimView(srcBillIds, srcbilltype, "er_tripreimburse_cardgrid", this.getView());
                    break;
            }

        } else {
            logger.info("jsonArray is empty");
            // A null or empty selection is logged and reported as a request error.
            this.getView().showErrorNotification(ResManager.loadKDString("请求连接出现异常。", "ErrorHandle_9", "fi-er-business"));
        }
    }

    /**
     * 查询行程订单过期提醒
     *
     * @param userId
     */
    protected void checkOvertimeOrderBill(Long userId) {
        TripOrderBillOvertimeHelper helper = new TripOrderBillOvertimeHelper();
        // Does nothing when the user has no orders to remind about; otherwise the order count is
        // passed to the reminder form.
        List<DynamicObject> overtimeOrderBill = helper.getOrderToRemind(userId);
        if (!overtimeOrderBill.isEmpty()) {
            Map customParam = new HashMap();
            customParam.put("count", overtimeOrderBill.size());
            Map<String, Object> para = new HashMap<>();
            para.put("formId", "er_overtime_remind");
            // The reminder opens as a bottom-positioned modal, and its close callback id
            // "er_overtime_remind" routes the result to overtimeRemindClosedCallBack.
            MobileFormShowParameter showParameter = (MobileFormShowParameter) FormShowParameter.createFormShowParameter(para);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setPosition(MobileFormPosition.Bottom);
            showParameter.setCustomParams(customParam);
            CloseCallBack closeCallBack = new CloseCallBack(this, "er_overtime_remind");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }
    }

    protected void overtimeRemindClosedCallBack(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        // Only the return value "go" opens the order view, with the same real-time and overdue
        // flags as the "tripOverdue" item.
        if (returnData != null && "go".equals(returnData.toString())) {

            Map customParam = new HashMap();
            customParam.put("isRealTime", true);
            customParam.put("isOverdue", true);
            ShowPageUtils.showPage(new FormModel("er_vieworder", ResManager.loadKDString("查看订单", "TripMainPagePlugin_9", "fi-er-formplugin"), "5", false, customParam), this);
        }
    }

}
