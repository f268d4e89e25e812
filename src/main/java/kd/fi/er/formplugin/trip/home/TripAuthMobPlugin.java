/*
 * Mobile form that asks the current user to authorise travel suppliers they have not yet granted.
 * Before binding, it writes one supplier per indexed card entry (entryentity0, entryentity1, …).
 * After binding, it hides the unused panels and keeps confirm disabled until a box is ticked. On
 * confirm, it saves one er_trip_usergrant record per ticked supplier inside a transaction, then
 * syncs those records on a background task. It may open a supplier login, and it returns a result
 * map to the parent. Finally it either closes or hands over to an overtime-order reminder.
 * Position i in flexpanelap, entryentity i, check i and servername i must stay aligned, because
 * every method walks them by the same index.
 */
package kd.fi.er.formplugin.trip.home;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.MobileFormPosition;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.trip.overtime.TripOrderBillOvertimeHelper;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.TripUserGrantUtils;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.trip.sso.util.TripSSOUtils;
import kd.fi.er.model.FormModel;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Each supplier lives in its own entry, and that entry has only one card row. Every method
 * therefore reads row 0 of entryentity i, together with the fields suffixed with the same index i.
 */
public class TripAuthMobPlugin extends AbstractFormPlugin implements RowClickEventListener {

    private static final Log logger = LogFactory.getLog(TripAuthMobPlugin.class);

    /**
     * The number of child controls in flexpanelap sets how many entries are probed, so a flex
     * panel with 4 items checks entryentity0 to entryentity3. Each grid found gets this plugin as
     * its row-click listener, which opens the grant description.
     */
    @Override
    public void registerListener(EventObject e) {
        IFormView view = this.getView();
        this.addClickListeners("confirm", "wait");
        Container flex = view.getControl("flexpanelap");
        List<Control> items = flex.getItems();
        int size = items.size();
        EntryGrid entryGrid;
        for (int i = 0; i < size; i++) {
            entryGrid = this.getControl("entryentity" + i);
            // An index with no matching grid control is skipped, so a panel layout with fewer
            // entries than items does not fail here.
            if (!ObjectUtils.isEmpty(entryGrid)) {
                entryGrid.addRowClickListener(this);
            }
        }
    }

    /**
     * Both confirm and wait end in the same tail: the return map goes to the parent, and then the
     * form closes or stays open depending on whether a supplier page was opened.
     */
    @Override
    public void click(EventObject evt) {
        Button btn = (Button) evt.getSource();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        // Becomes true once a supplier login or jump page has been opened. It decides whether the
        // overtime check runs and whether this form closes.
        boolean ifLogin = false;
        // On return the map holds server=DIDI or GAODE after a single grant for that supplier, or
        // result=notGrant when nothing was granted or wait was pressed. It stays empty when several
        // suppliers were granted.
        Map<String, Object> returnMap = Maps.newHashMapWithExpectedSize(8);
        try {
            // Any other button key (wait) skips granting entirely and reports notGrant.
            if(btn.getKey().equals("confirm")){
                Container flex = view.getControl("flexpanelap");
                List<Control> items = flex.getItems();
                if (CollectionUtils.isEmpty(items)) {
                    return;
                }
                // The panel count bounds the indices scanned, matching how registerListener and
                // afterBindData walk the entries.
                int tmpTotal = items.size();
                MainEntityType entityType = MetadataServiceHelper.getDataEntityType("er_trip_usergrant");
                List<DynamicObject> needDatas = Lists.newArrayListWithCapacity(16);
                DynamicObjectCollection entryentity;
                DynamicObject dynamicObject;
                DynamicObject waitAddDynamicObject;
                // 获取当前人工号
                String currentUserNo = TripUserGrantUtils.getCurrentUserNo();
                // Entries that have no row (for example, hidden panels never filled by showData)
                // are skipped.
                for (int i = 0; i < tmpTotal; i++) {
                    entryentity = model.getEntryEntity("entryentity" + i);
                    if (CollectionUtils.isEmpty(entryentity)) {
                        continue;
                    }
                    dynamicObject = entryentity.get(0);
                    boolean aBoolean = dynamicObject.getBoolean("check" + i);
                    // Only ticked rows that carry a supplier number become grant records. The
                    // supplier's first definition from getServers supplies grantcontent_tag; if
                    // getServers returns no rows, get(0) throws, the outer catch logs and shows it,
                    // and nothing is saved.
                    if (aBoolean && !StringUtils.isEmpty(dynamicObject.getString("servername" + i))) {
                        // 组装授权记录
                        RequestContext context = RequestContext.get();
                        waitAddDynamicObject =  new DynamicObject(entityType);
                        String serverName = dynamicObject.getString("servername" + i);
                        DynamicObjectCollection servers = TripUserGrantUtils.getServers(serverName);
                        waitAddDynamicObject.set("grantusername", context.getUserName());
                        waitAddDynamicObject.set("grantservers", serverName);
                        // The grant flag is stored as the string "1". The who/where/when fields
                        // come from the current request context and the current time.
                        waitAddDynamicObject.set("grant", "1");
                        waitAddDynamicObject.set("grantuserno", currentUserNo);
                        waitAddDynamicObject.set("grantcontent_tag", servers.get(0).getString("authroziedcontent_tag"));
                        waitAddDynamicObject.set("grantip", context.getLoginIP());
                        waitAddDynamicObject.set("granttime", new Date());
                        waitAddDynamicObject.set("grantmodel", context.getClient());
                        waitAddDynamicObject.set("grantuser", context.getCurrUserId());
                        needDatas.add(waitAddDynamicObject);
                    }
                }
                // When no ticked supplier was found, nothing is saved and the parent receives
                // result=notGrant.
                if (CollectionUtils.isNotEmpty(needDatas)) {
                    // 保存后同步
                    Object loginExternalPlatforms = formShowParameter.getCustomParam("loginExternalPlatforms");
                    // A save failure marks the transaction for rollback and is rethrown. It is
                    // then wrapped again and finally logged and shown by the method-level catch,
                    // so neither the sync nor the jump runs.
                    try(TXHandle tx = TX.required()){
                        try {
                            SaveServiceHelper.save(needDatas.toArray(new DynamicObject[0]));
                        } catch (Exception e1) {
                            tx.markRollback();
                            throw new RuntimeException(e1);
                        }
                    }catch(Exception e){
                        throw new RuntimeException(e);
                    }
                    // Sync starts only after the save block has completed without error, and it
                    // uses the same in-memory records. applyBillId is read from the show parameter
                    // when the task runs.
                    ThreadService.execute(new Runnable() {
                        @Override
                        public void run() {
                            TripUserGrantUtils.syncData(needDatas, loginExternalPlatforms, formShowParameter.getCustomParam("applyBillId"));
                        }
                    }, TaskType.ER_TRIP_TASK, RequestContext.get());
                    // 跳转滴滴系统
                    List<DynamicObject> didiServers = needDatas.stream().filter(dynamicObject1 ->
                            Supplier.DIDI.name().equals(dynamicObject1.getString("grantservers"))
                    ).collect(Collectors.toList());
                    // 跳转高德系统
                    List<DynamicObject> gaoDeServers = needDatas.stream().filter(dynamicObject1 ->
                            Supplier.GAODE.name().equals(dynamicObject1.getString("grantservers"))
                    ).collect(Collectors.toList());
                    // External logins are attempted only when the loginExternalPlatforms parameter
                    // is the string "true". If both DIDI and GAODE were granted, both the DIDI car
                    // URL and the GAODE field-mapping login are opened.
                    if (loginExternalPlatforms != null && "true".equals(loginExternalPlatforms.toString())) {
                        if (CollectionUtils.isNotEmpty(didiServers)) {
                            ifLogin = true;
                            Map<String, Object> paramMap = CommonServiceHelper.getUserMap(CommonServiceHelper.getCurrentUserID());
                            TripCommonUtil.openURL(Supplier.DIDI.name(), "car", paramMap, this.getView());
                        }
                        if (CollectionUtils.isNotEmpty(gaoDeServers)) {
                            ifLogin = true;
                            // 字段校验、密码弹框校验
                            TripCommonUtil.openFieldMappingLogin(this.getView(), "gaode_car", Supplier.GAODE.name());
                        }
                        // 如果一单授权一站服务商打开服务商 不显示
                        if (needDatas.size() == 1) {
                            // With exactly one grant, the form may continue straight to the
                            // supplier named by controlKey. Whether it does depends on the reserve
                            // control type of the company of the user's main (non part-time) job.
                            try {
                                // 打开授权后 继续跳转服务商
                                Object key = formShowParameter.getCustomParam("controlKey");
                                Long userId = RequestContext.get().getCurrUserId();
                                DynamicObject userInfo = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
                                // 获取用户主作业
                                Optional<DynamicObject> mainJobOp = userInfo.getDynamicObjectCollection("entryentity").stream().filter(row -> !row.getBoolean("ispartjob")).findFirst();
                                // Defaults to "0", which allows the jump, when the user has no
                                // main-job row. For example, a user whose only job rows are
                                // part-time is always allowed to continue.
                                String tripReverseControlType = "0";
                                // 根据配置控制是否打开
                                if (mainJobOp.isPresent()) {
                                    // The company is derived from the main job's department, and
                                    // the system parameter is read for that company.
                                    Long companyId = CoreBaseBillServiceHelper.initCompanyByDept(ErCommonUtils.getPk(mainJobOp.get().getDynamicObject("dpt")));
                                    tripReverseControlType = SystemParamterUtil.getTripReserveControlType(companyId);
                                }
                                // Type "1" allows the jump only if an enabled er_businesswhitelist
                                // row exists for this user; type "0" always allows it; any other
                                // value leaves it false.
                                boolean continueJump = Boolean.FALSE;
                                // 按个人跳转，看个人是否存在白名单 跳转服务商 0全部 1按个人
                                if ("1".equals(tripReverseControlType)) {
                                    continueJump = QueryServiceHelper.exists("er_businesswhitelist", new QFilter[]{new QFilter("user", "=", userId), new QFilter("enble", "=", Boolean.TRUE)});
                                } else if ("0".equals(tripReverseControlType)) {
                                    continueJump = Boolean.TRUE;
                                }
                                // A jump needs both a controlKey parameter and permission.
                                if (key != null && continueJump) {
                                    ifLogin = true;
                                    TripSSOUtils.commonLogin(key.toString(), this.getView());
                                }
                            } catch (Exception e) {
                                logger.error("授权后继续跳转服务商错误", e);
                                ifLogin = false;
                            }
                        }
                    }
                    // These keys are set whether or not an external login was attempted. With a
                    // single grant, grantservers can match only one supplier, so at most one of
                    // the two puts applies.
                    if(needDatas.size() == 1 && CollectionUtils.isNotEmpty(didiServers)){
                        returnMap.put("server", "DIDI");
                    }
                    if(needDatas.size() == 1 && CollectionUtils.isNotEmpty(gaoDeServers)){
                        returnMap.put("server", "GAODE");
                    }
                } else {
                    returnMap.put("result", "notGrant");
                }
            } else {
                returnMap.put("result", "notGrant");
            }
        } catch (Exception e) {
            // The form stays open, so nothing is returned and the user is told.
            logger.error("数据授权失败:", e);
            view.showErrorNotification(ResManager.loadKDString("数据授权失败。", "TripAuthMobPlugin_02", "fi-er-formplugin"));
            return;
        }
        Object aContinue = formShowParameter.getCustomParam("continue");
        // The data is both set as this view's return data and pushed to the parent immediately,
        // before this view closes.
        view.setReturnData(returnMap);
        view.returnDataToParent(returnMap);
        // When no supplier page was opened, the overtime check runs if the continue parameter is
        // absent or "true". The check is skipped when the parent form is er_aiinteract. The view
        // is then closed here as well.
        if (!ifLogin) {
            if (aContinue == null || "true".equals(aContinue.toString())) {
                String parentformID = "";
                // If there is no parent view, parentformID stays "", which is not er_aiinteract,
                // so the overtime check still runs.
                IFormView parentFormView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
                if (parentFormView != null) {
                    if (parentFormView.getFormShowParameter() != null) {
                        parentformID = parentFormView.getFormShowParameter().getFormId();
                    }
                }
                // 发起智能差旅不需要校验超期
                if (!"er_aiinteract".equals(parentformID)) {
                    // 继续特定操作
                    checkOvertimeOrderBill();
                }
            }
            view.close();
        } else {
            // When a supplier page was opened, this form stays open unless the caller passed
            // error="true".
            if (formShowParameter.getCustomParam("error") != null
                    && "true".equals(formShowParameter.getCustomParam("error").toString())) {
                view.close();
            }
        }
    }

    /**
     * Values must be written before binding so the entries render with their supplier numbers.
     */
    @Override
    public void beforeBindData(EventObject e) {
        showData();
    }

    /**
     * 动态加载
     */
    private void showData() {
        // Pulls the supplier list from the show parameter, keeps those not yet granted, and
        // applies the judgeTrial filter. It then writes a description label and the supplier
        // number under index i, which click and entryRowClick later read back from row 0 of
        // entryentity i.
        try {
            IDataModel model = this.getModel();
            IFormView view = this.getView();
            FormShowParameter formShowParameter = view.getFormShowParameter();
            String serverStr = TripUserGrantUtils.getViewParamServer(formShowParameter);
            // 查询没授权的数据
            DynamicObjectCollection enables = TripUserGrantUtils.getNotGrantServers(serverStr);
            List<DynamicObject> newEnables = TripUserGrantUtils.judgeTrial(enables);
            int size = newEnables.size();
            DynamicObject dynamicObject;
            int index = 0;
            for (int i = 0; i < size; i++) {
                dynamicObject = newEnables.get(i);
                model.setValue("content" + index,
                        ResManager.loadKDString("查看授权说明", "TripAuthMobPlugin_01", "fi-er-formplugin"));
                model.setValue("servername" + index, dynamicObject.getString("number"));
                index++;
            }
        } catch (Exception e) {
            // Errors are only logged; the form then opens with empty entries, which afterBindData
            // and click skip.
            logger.error("Mobile数据展示错误:", e);
        }
    }

    /**
     * 超期时继续操作
     */
    private void checkOvertimeOrderBill() {
        // Looks up the orders that should be reminded for the current user. If there are any, this
        // view is closed and the er_overtime_remind form opens modally at the bottom, with the
        // order count in a parameter. If there are none, the view simply closes.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        // 是否需要提醒联系人
        TripOrderBillOvertimeHelper helper = new TripOrderBillOvertimeHelper();
        List<DynamicObject> overtimeOrderBill = helper.getOrderToRemind(userId);
        if (!overtimeOrderBill.isEmpty()) {
            Map<String, Object> customParam = new HashMap<>();
            customParam.put("count", overtimeOrderBill.size());
            // 跳转超期提醒界面
            Map<String, Object> para = new HashMap<>();
            para.put("formId", "er_overtime_remind");
            MobileFormShowParameter showParameter = (MobileFormShowParameter) FormShowParameter
                    .createFormShowParameter(para);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setPosition(MobileFormPosition.Bottom);
            showParameter.setCustomParams(customParam);
            // The reminder is attached to this form's parent page, not to this form, since this
            // view is closed just before it is shown.
            IFormView parentView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
            if (parentView != null) {
                showParameter.setParentPageId(parentView.getPageId());
                showParameter.setParentFormId(parentView.getFormShowParameter().getFormId());
            }
            // The close callback names TripMainPagePlugin with action er_overtime_remind, the same
            // action id that closedCallBack below checks.
            CloseCallBack closeCallBack = new CloseCallBack("kd.fi.er.formplugin.mobile.TripMainPagePlugin",
                    "er_overtime_remind");
            showParameter.setCloseCallBack(closeCallBack);
            getView().close();
            getView().showForm(showParameter);
        } else {
            getView().close();
        }

    }

    /**
     * 超期提醒关闭回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Only the er_overtime_remind action is handled; it processes the reminder's return value
        // and then closes this view.
        String actionId = e.getActionId();
        if ("er_overtime_remind".equalsIgnoreCase(actionId)) {
            overtimeRemindClosedCallBack(e);
            getView().close();
        }
    }

    /**
     * A return value of "go" refreshes the parent's reimbursement labels and opens er_vieworder
     * with isRealTime and isOverdue both set to true. Any other value, or null, does nothing.
     */
    private void overtimeRemindClosedCallBack(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        if (returnData != null && "go".equals(returnData.toString())) {
            initNotReimburse();
            Map<String, Object> customParam = new HashMap<>();
            customParam.put("isRealTime", true);
            customParam.put("isOverdue", true);
            ShowPageUtils.showPage(
                    new FormModel("er_vieworder",
                            ResManager.loadKDString("查看订单", "TripMainPagePlugin_9", "fi-er-formplugin"), "5", false, customParam),
                    this);
        }
    }

    /**
     * 初始化待还款单据和预借款金额
     */
    protected void initNotReimburse() {
        // 待还款单据数,和预借款余额
        Map<String, Object> countMap = CommonServiceHelper
                .getNotReimburseCountUsedByEmPage(CommonServiceHelper.getCurrentUserID());
        // 待还款单据数
        int tripNotReimburseCount = (int) countMap.get("tripNotReimburseCount");
        // 预借款余额
        Long currentUserID = CommonServiceHelper.getCurrentUserID();
        // The outstanding trip advance for the same user, shown in the parent's
        // labelap_outstandingv.
        BigDecimal amount = CommonServiceHelper.getTripReimburseOutStandingAmount(currentUserID);
        Map<String, Object> userMap = CommonServiceHelper.getUserMap(currentUserID);
        // Both labels are looked up on the parent view. The count value in the map must be an
        // Integer, because it is cast to int before being written as text.
        Label labelap_watingv = getView().getParentView().getControl("labelap_watingv");
        Label labelap_outstandingv = getView().getParentView().getControl("labelap_outstandingv");
        DynamicObject currency = null;
        labelap_watingv.setText(tripNotReimburseCount + "");
        // The amount label is updated only when the user map has an org with a base currency.
        // Otherwise that label keeps its previous text, while the waiting count has already been
        // updated.
        if (userMap != null) {
            DynamicObject dept = (DynamicObject) userMap.get("org");
            if (dept != null) {
                currency = BaseCurrencyServiceHelper.getBaseCurrencyObject((Long) dept.getPkValue());
                if (currency != null) {
                    AmountFormatsUtil.setAmountLabel(labelap_outstandingv, currency, amount);
                }
            }
        }
    }

    /**
     * 初始化数据
     */
    @Override
    public void afterBindData(EventObject e) {
        // Recomputes the same supplier list as showData to learn how many panels are in use. For
        // example, 2 suppliers and 5 panels hides panels 2, 3 and 4 and disables confirm.
        try {
            String serverStr = TripUserGrantUtils.getViewParamServer(this.getView().getFormShowParameter());
            DynamicObjectCollection notGrantServers = TripUserGrantUtils.getNotGrantServers(serverStr);
            List<DynamicObject> newEnables = TripUserGrantUtils.judgeTrial(notGrantServers);
            // 动态加载服务商个数
            int size = newEnables.size();
            IFormView view = this.getView();
            Container flex = view.getControl("flexpanelap");
            List<Control> items = flex.getItems();
            if (CollectionUtils.isEmpty(items)) {
                return;
            }
            int tmpTotal = items.size();
            // When there are more suppliers than panels, the method returns before hiding panels
            // or disabling confirm, so confirm stays in its default state.
            if (size > tmpTotal) {
                return;
            }
            for (int i = size; i < items.size(); i++) {
                view.setVisible(false, items.get(i).getKey());
            }
            // Confirm starts disabled; propertyChanged enables it once any check box is ticked.
            view.setEnable(Boolean.FALSE, new String[]{"confirm"});
        } catch (Exception ex) {
            logger.error("初始化数据错误:", ex);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Reacts to every property whose name starts with "check". A null new value is ignored.
        try {
            String name = e.getProperty().getName();
            IFormView view = this.getView();
            IDataModel model = this.getModel();
            ChangeData[] changeSet = e.getChangeSet();
            if (name.startsWith("check")) {
                if (changeSet != null && changeSet.length != 0) {
                    Object newValue = changeSet[0].getNewValue();
                    if (newValue == null) {
                        return;
                    }
                    String s = newValue.toString();
                    // Ticking a box enables confirm at once, without scanning the others.
                    if ("true".equals(s)) {
                        view.setEnable(Boolean.TRUE, new String[]{"confirm"});
                        return;
                    }
                    // On unticking, every entry's row 0 is scanned. Confirm stays enabled only if
                    // some other check box is still ticked; for example, unticking check1 while
                    // check0 is ticked keeps it enabled.
                    boolean okVisible = Boolean.FALSE;
                    Container flex = view.getControl("flexpanelap");
                    List<Control> items = flex.getItems();
                    if (CollectionUtils.isEmpty(items)) {
                        return;
                    }
                    int size = items.size();
                    DynamicObjectCollection entryentity;
                    DynamicObject dynamicObject;
                    for (int i = 0; i < size; i++) {
                        entryentity = model.getEntryEntity("entryentity" + i);
                        if (CollectionUtils.isEmpty(entryentity)) {
                            continue;
                        }
                        dynamicObject = entryentity.get(0);
                        boolean grant = dynamicObject.getBoolean("check" + i);
                        if (grant) {
                            okVisible = Boolean.TRUE;
                            break;
                        }
                    }
                    view.setEnable(okVisible, new String[]{"confirm"});
                    return;
                }
            }
        } catch (Exception ex) {
            logger.error("属性改变错误:", ex);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Only card-entry rows open the grant description.
        Object source = evt.getSource();
        if (source instanceof CardEntry) {
            CardEntry cardEntry = (CardEntry) source;
            String entryKey = cardEntry.getEntryKey();
            // The field suffix is the last character of the entry key, so entryentity0 to
            // entryentity9 map to servername0 to servername9.
            String index = entryKey.substring(entryKey.length() - 1);
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryKey);
            if (CollectionUtils.isEmpty(entryEntity)) {
                return;
            }
            DynamicObject dynamicObject = entryEntity.get(0);
            // 服务商
            Object server = dynamicObject.getString("servername" + index);
            // A row with no supplier number opens nothing.
            if (server == null) {
                return;
            }
            // Opens er_trip_grantcontent_mb as a centred modal, passing the supplier number as the
            // server parameter.
            Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(8);
            paramMap.put("formId","er_trip_grantcontent_mb");
            MobileFormShowParameter showParameter = (MobileFormShowParameter) MobileFormShowParameter.createFormShowParameter(paramMap);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("server", server);
            Map<String, String> m = new HashMap<>(1);
            m.put("position", "center");
            showParameter.getOpenStyle().setCustParam(m);
            getView().showForm(showParameter);
        }
    }
}
