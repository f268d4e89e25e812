/*
 * Drives the edit form of trip request and trip reimbursement bills, reacting to the form's
 * events: new, load, bind, copy, clicks, property changes, operations, added rows, closed dialogs
 * and closing. Lifecycle handlers set visibility flags and default the bill currency and payment
 * company (paycompany) from the company fields. Click handlers open either a modal trip-entry
 * editor for one row or a modal order viewer fed with bill and order numbers gathered from the
 * entries. When the applier-change dialog returns, the handler rewrites applier, organisation,
 * company, currency, amounts and accounts. The form's data model and page cache are the only state
 * shared between handlers, and extension plugins can veto the trip editor or wrap the
 * applier-change handling.
 */
package kd.fi.er.formplugin.web;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.er.business.bizinterface.common.account.IAccountInfoService;
import kd.fi.er.business.bizinterface.common.costorgusemode.ICostOrgService;
import kd.fi.er.business.bizinterface.common.reimburse.ITripBusinessService;
import kd.fi.er.business.bizinterface.common.reimburse.ITripReimburseBillService;
import kd.fi.er.business.bizinterface.dto.CheckResult;
import kd.fi.er.business.bizinterface.unique.tripreimbursebilln.INewTripReimburseBillService;
import kd.fi.er.business.ext.enums.ErExtcaseEnum;
import kd.fi.er.business.ext.helper.ErExtHelper;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.CreditLevelServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.servicehelper.TripReimburseServiceHelper;
import kd.fi.er.business.trip.dailybiz.TripNotReimbursedOrderUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.BillRelateUtils;
import kd.fi.er.business.utils.CalculateTripSumUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.TripBillTravelerUtils;
import kd.fi.er.business.utils.TripReimOpenTypeUtils;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.common.constant.ErTripReimburseBillConstant;
import kd.fi.er.common.model.UserCurrentDeptInfo;
import kd.fi.er.formplugin.daily.web.workflow.ErMobWorkFlowOtherViewEditUtils;
import kd.fi.er.model.FormModel;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.fi.er.extpoint.dailyreimbursebill.ISuperClosedCallBack;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 单据基础界面插件
 */
public class TripBaseBillEdit extends CoreBaseBillEdit implements RowClickEventListener, ICostOrgService,
        IAccountInfoService, ITripReimburseBillService, ITripBusinessService, INewTripReimburseBillService {

    /**
     * Logger that records the refetched base currency and the start of payment-company defaulting.
     */
    private static final Log log = LogFactory.getLog(TripBaseBillEdit.class);

    /**
     * Control keys registered for clicks in registerListener and matched in click or itemClick.
     * Keys that click's switch does not list reach its default branch and do nothing there.
     */
    public static final String UPDATE_TRIP_ENTRY = "updatetripentry";
    public static final String ADD_TRIP_LABEL1 = "addtriplabel1";
    public static final String ADD_TRIP_LABEL2 = "addtriplabel2";
    public static final String CARDENTRY_FLEXPANELAP3 = "cardentryflexpanelap3";
    public static final String BTN_RELATE = "bar_relate";

    /**
     * Form opened as a modal by the view-order toolbar item. Inside getReqbillnos a local variable
     * of the same name hides this field.
     */
    private static final String formId = "er_travel_up_order";
    /**
     * Toolbar item that itemClick handles. afterBindData hides it when
     * TripCommonUtil.getEnbleServer reports false.
     */
    private static final String BAR_VIEWORDER = "bar_vieworder";

    @Override
    @SdkDeprecated
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // A registered key only has an effect here if click or itemClick has a case for it, so a
        // new panel key must be added both here and in click's switch.
        this.addClickListeners(UPDATE_TRIP_ENTRY, ADD_TRIP_LABEL1, ADD_TRIP_LABEL2, BTN_RELATE, CARDENTRY_FLEXPANELAP3, BAR_VIEWORDER,
                "cardentryflexpanelap", "cardentrymulwayto", "cardentryflexpanelap128", "cardentryflexpanelap121",
                "cardentryflexpanelap4", "cardentryflexpanelap19", "cardentryflexpanelap1",
                "cardentryflexpanelap41", "cardentryflexpanelap6", "cardentryflexpanelap12", "cardentryflexpanelap13", "cardentryflexpanelap14");
        // Row clicks on the trip card entry come back to this plugin as the RowClickEventListener.
        // The instanceof check skips registration when the control is missing or is not a
        // CardEntry.
        Control tripEntry = this.getControl("tripentry");
        if (tripEntry instanceof CardEntry) {
            ((CardEntry) tripEntry).addRowClickListener(this);
        }
    }

    @Override
    @SdkDeprecated
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new bill gets its multi-destination and multi-traveler flags first, then a payment
        // company derived from the current cost company.
        CommonServiceHelper.setMulWayToVisible(this.getModel(), this.getView());
        CommonServiceHelper.setIsMulTravelers(this.getModel(), this.getView());
        this.setFundingOrg();
    }

    @Override
    @SdkDeprecated
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        // The currency can still be empty after binding. It is then refetched as the base currency
        // for the company and cost company pair, and the ids are logged.
        Object currencyDO = model.getValue("currency");
        if (currencyDO == null) {
            Long companyId = ErCommonUtils.getPk(model.getValue("company"));
            Long costCompanyId = ErCommonUtils.getPk(model.getValue("costcompany"));
            Long currencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(companyId, costCompanyId);
            log.info("再次获取本位币，companyId={}, costCompanyId={}, currencyId={}", companyId, costCompanyId, currencyId);
            model.setValue("currency", currencyId);
        }

        // 推单默认带出支付公司
        if (model.getDataEntity().getDataEntityState().isPushChanged() && this.isNeedToSetFundingOrg()) {
            Object paycompany = model.getValue("paycompany");
            if (paycompany == null) {
                this.setFundingOrg();
            }
        }

        Boolean haveEnbleServer = TripCommonUtil.getEnbleServer();
        if (!haveEnbleServer) {
            this.getView().setVisible(false, BAR_VIEWORDER);
        }

        // When the parent page is tra_apphome, the close callback is pointed at
        // TripAppHomeMainPagePlugin so that class handles the close. cacheFormShowParameter stores
        // the changed parameter, so the change lasts beyond this request.
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        if (parentView != null && "tra_apphome".equalsIgnoreCase(parentView.getEntityId())) {
            if (this.getView().getFormShowParameter() != null) {
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                CloseCallBack closeCallBack = formShowParameter.getCloseCallBack();
                if (closeCallBack != null) {
                    closeCallBack.setClassName("kd.fi.er.formplugin.web.TripAppHomeMainPagePlugin");
                    this.getView().cacheFormShowParameter();
                }
            }
        }
    }

    /**
     * Sets paycompany from CoreBaseBillServiceHelper.getDefaultPayCompany for the current cost
     * company. Called on new data, on binding a pushed bill with no payment company, and when
     * costcompany changes; it does nothing while costcompany is empty or when the subclass hook
     * returns false.
     */
    private void setFundingOrg() {
        IDataModel model = this.getModel();
        Object costCompany = model.getValue("costcompany");
        if (this.isNeedToSetFundingOrg() && costCompany != null) {
            log.info("开始设置支付公司");
            // 支持默认带出支付公司
            DynamicObject fundingCompany = CoreBaseBillServiceHelper.getDefaultPayCompany((DynamicObject) costCompany);
            this.getModel().setValue("paycompany", fundingCompany);
        }
    }

    /**
     * Subclass hook: returning false stops automatic payment-company defaulting at every call site
     * of setFundingOrg, including the check in afterBindData.
     */
    protected boolean isNeedToSetFundingOrg() {
        return true;
    }

    /**
     * Subclass override point; the base implementation returns null.
     */
    protected DynamicObject customerGetFundingOrg() {
        return null;
    }

    @Override
    @SdkDeprecated
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        IDataModel model = this.getModel();
        // A loaded bill also gets its payer name filled for edit state, besides the same
        // visibility flags that new and copied bills get.
        CommonServiceHelper.setMulWayToVisible(model, this.getView());
        CommonServiceHelper.setPayerNameInEditStatus(model);
        CommonServiceHelper.setIsMulTravelers(this.getModel(), this.getView());
    }

    @Override
    @SdkDeprecated
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        CommonServiceHelper.setMulWayToVisible(this.getModel(), this.getView());
        CommonServiceHelper.setIsMulTravelers(this.getModel(), this.getView());
    }

    @Override
    @SdkDeprecated
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.itemClick(evt);
        IFormView view = this.getView();
        String key = evt.getItemKey();
        switch (key) {
            case "pushdown":
                DynamicObject tripreqbillInfo = this.getModel().getDataEntity(true);
                // Company-level parameter read for the bill's company. When it equals 0 and
                // BillRelateUtils.existReimburse finds a related reimbursement, the push is
                // cancelled and the order check below is skipped.
                int reqbilltoreimbursecount = SystemParamterUtil.getloancheckparam(ErCommonUtils.getPk(tripreqbillInfo.getDynamicObject("company")),
                        "reqbilltoreimbursecount");
                if (reqbilltoreimbursecount == 0 && BillRelateUtils.existReimburse(tripreqbillInfo, this.getView())) {
                    evt.setCancel(true);
                    return;
                }
                // 存在未使用订单的提示时，取消下推并提示用户
                List<Object> reqBillList = new ArrayList<>();
                reqBillList.add(tripreqbillInfo);
                String warningStr = TripNotReimbursedOrderUtil.getNotUsedOrderWarningStrByReq(reqBillList);
                // A non-blank warning cancels the push and shows the warning as a tip. A blank or
                // null warning lets the push go on.
                if (StringUtils.isNotBlank(warningStr)) {
                    evt.setCancel(true);
                    view.showTipNotification(warningStr);
                    return;
                }
                break;
        }
    }

    @Override
    @SdkDeprecated
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // requireNonNull throws if the item key is null; for any key other than the view-order
        // item this handler adds nothing to the parent's handling.
        if (Objects.requireNonNull(key).equals(BAR_VIEWORDER)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(formId);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            Map<String, Object> customParam = showParameter.getCustomParams();
            // Filled by getReqbillnos as a side effect, mapping each order form id to its order
            // numbers. The map is put into the parameters by reference, so it already holds its
            // contents when showForm runs.
            Map<String, Set<String>> existOrderNumMap = new HashMap<>(16);
            String entityId = this.getView().getEntityId();
            customParam.put("billnos", getReqbillnos(entityId, existOrderNumMap));
            customParam.put("opttype", "view");
            customParam.put("entityId", entityId);
            customParam.put("existOrderNums", existOrderNumMap);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    @SdkDeprecated
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        String entityId = this.getView().getEntityId();
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        // Bill status is read once; it decides below whether a panel click opens the trip editor.
        String billStatus = dataEntity.getString("billstatus");
        switch (key) {
            case UPDATE_TRIP_ENTRY:
                // Edits the current trip row in editable mode.
                int tripEntryIndex = model.getEntryCurrentRowIndex("tripentry");
                this.openTripExpenseEntry(tripEntryIndex, true);
                break;
            case ADD_TRIP_LABEL1:
            case ADD_TRIP_LABEL2:
            case CARDENTRY_FLEXPANELAP3:
                // Row index -1 asks the trip editor for a new row, opened editable.
                this.openTripExpenseEntry(-1, true);
                break;
            case "cardentryflexpanelap12":
            case "cardentryflexpanelap13":
            case "cardentryflexpanelap14":
            case "cardentryflexpanelap":
            case "cardentrymulwayto":
            case "cardentryflexpanelap128":
            case "cardentryflexpanelap121":
            case "cardentryflexpanelap4":
            case "cardentryflexpanelap19":
            case "cardentryflexpanelap1":
            case "cardentryflexpanelap41":
            case "cardentryflexpanelap6":
                // 共享中心出差申请单及 A、D 状态的单据不以只读方式打开行程信息
                if (!"er_tripreqbill_ssc".equals(entityId)
                        && !"A".equals(billStatus)
                        && !"D".equals(billStatus)) {
                    int tripEntryIdx = model.getEntryCurrentRowIndex("tripentry");
                    this.openTripExpenseEntry(tripEntryIdx, false);

                }
                // On reimbursement bills the trip-sum label is refreshed for the current row
                // whether or not the editor opened.
                if (ErEntityTypeUtils.isTripReimburseBill(this.getView().getEntityId())) {
                    CalculateTripSumUtil.setTripSumLabel(this.getView(), this.getView().getModel().getEntryCurrentRowIndex("tripentry"));
                }
                break;
            default:
        }
    }

    /**
     * Collects the bill numbers passed to the order viewer. Reimbursement-type entities give the
     * applybillno values of their writeoffapply rows and also fill existOrderNumMap from the
     * nested expense rows. Request-type entities give their own bill number. Any other entity id,
     * or a null bill number, yields an empty set and leaves the map untouched.
     */
    private Set<String> getReqbillnos(String entityId, Map<String, Set<String>> existOrderNumMap) {
        Set<String> billnos = new HashSet<>();
        String billno = this.getModel().getDataEntity(true).getString("billno");
        if (null == billno) {
            return billnos;
        }
        // 传入的单据单号
        if (ErEntityTypeUtils.isTripReimburseBill(entityId)
                || "er_tripreimbill_grid".equals(entityId)
                || ErEntityTypeUtils.isCardGridTripReimburseBill(entityId)
                || "er_layout_tripreimburse".equals(entityId)) {
            // 报销单传上游申请单号以及行程明细中已有订单的订单号
            DynamicObjectCollection writeOffApplyEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("writeoffapply");
            DynamicObjectCollection tripEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
            // 放出差申请单号
            if (!CollectionUtils.isEmpty(writeOffApplyEntry)) {
                for (DynamicObject dynamicObject : writeOffApplyEntry) {
                    String reqBillno = dynamicObject.getString("applybillno");
                    // Only null and empty numbers are skipped; a whitespace-only number is still
                    // added.
                    if (null != reqBillno && !reqBillno.isEmpty()) {
                        billnos.add(reqBillno);
                    }
                }
            }
            // Without trip rows, only the request numbers are returned and the order map stays
            // empty.
            if (CollectionUtils.isEmpty(tripEntry)) {
                return billnos;
            }
            for (DynamicObject dynamicObject : tripEntry) {
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
                if (entryentity == null || entryentity.isEmpty()) {
                    continue;
                }
                for (DynamicObject entry : entryentity) {
                    String orderNum = entry.getString("ordernum");
                    // Local variable holding the row's order form id; it is the map key below and
                    // hides the static field of the same name.
                    String formId = entry.getString("orderformid");
                    // Order numbers that are blank or contain a comma are left out. For example,
                    // "X1" is recorded, while "X1,X2" is skipped whole.
                    if (!org.apache.commons.lang3.StringUtils.isBlank(orderNum) && !orderNum.contains(",")) {
                        Set<String> orderNumSet = new HashSet<>(4);
                        orderNumSet.add(orderNum);
                        // merge starts a set for a new form id or adds to the existing set. Two
                        // rows under one form id with numbers X1 and X2 end as {X1, X2}, and a
                        // null form id is a permitted HashMap key.
                        existOrderNumMap.merge(formId, orderNumSet, (v1, v2) -> {
                            v1.addAll(v2);
                            return v1;
                        });
                    }
                }
            }
        } else if (ErEntityTypeUtils.isTripReqBill(entityId)
                || "er_layout_tripreqbill".equals(entityId)
                || "er_tripreqbill_ssc".equals(entityId)) {
            // 传出差申请单单号
            billnos.add(billno);
        }
        return billnos;
    }

    /**
     * 打开行程信息
     *
     * @param tripEntryRowIndex tripEntryRowIndex
     */
    public void openTripExpenseEntry(int tripEntryRowIndex, boolean isEnable) {
        IDataModel model = this.getModel();
        String formName = model.getDataEntityType().getName();

        Map<String, Object> customParam = new HashMap<>();
        customParam.put("tripEntryRowIndex", tripEntryRowIndex);
        // Workflow view parameters are merged in first, so keys put afterwards replace any
        // workflow entries with the same name.
        ErMobWorkFlowOtherViewEditUtils.setWorkFlowParams(customParam, this.getView());
        // 设置行程可编辑状态
        customParam.put("isEnable", isEnable);
        customParam.put("formId", formName);
        // Subclass hook for extra parameters. The isSsc, isquerybudget, istravelers and ismulwayto
        // keys put after it replace any values it sets for those keys.
        this.preInitCustom(customParam, tripEntryRowIndex);
        // The entity id is lower-cased, so both shared-service entities are matched regardless of
        // case; isSsc is otherwise left absent rather than false.
        if ("er_tripreqbill_ssc".equals(this.getView().getEntityId().toLowerCase())
                || "er_tripreimbursebill_ssc".equals(this.getView().getEntityId().toLowerCase())) {
            customParam.put("isSsc", true);
        }

        customParam.put("isquerybudget", (Boolean) model.getValue("isquerybudget"));
        customParam.put("istravelers", model.getValue("istravelers"));
        customParam.put("ismulwayto", model.getValue("ismulwayto"));
        FormModel formModel = new FormModel(getTripEntryEditForm(), ResManager.loadKDString("行程信息", "TripBaseBillEdit_0", "fi-er-formplugin",
                new Object[0]), "1", true, customParam);
        formModel.setShowType(ShowType.Modal);
        Object[] parma = {this.getView(), this.getModel(), customParam};
        Boolean boo = Boolean.TRUE;
        // Extensions receive the view, the model and the parameter map. A non-null first result
        // decides whether the page opens, and an empty result list or a null first element keeps
        // the default of showing it.
        List<Object> result = ErExtHelper.invokeMutiParamsExpandPlugin(ErExtcaseEnum.ER_EXTCASE_SUPERBEFORESHOWFORM,
                new Object[]{TripBaseBillEdit.class, formName, Boolean.TRUE, parma});
        if (!result.isEmpty() && result.get(0) != null) {
            boo = (Boolean) result.get(0);
        }
        if (Boolean.TRUE.equals(boo)) {
            ShowPageUtils.showPage(formModel, this);
        }
    }

    // 行程编辑界面，子类可覆盖
    protected String getTripEntryEditForm() {
        return "er_tripentryedit";
    }

    /**
     * 初始化custom参数
     *
     * @param customParam
     */
    @SdkDeprecated
    protected void preInitCustom(Map<String, Object> customParam, int tripEntryRowIndex) {
    }

    /**
     * 计算汇率(弃用)
     * @param entryCurrency 分录币别
     */
    @Deprecated
    protected BigDecimal refreshExchangeRate(DynamicObject entryCurrency, String exchangeRateProp) {
        IDataModel model = this.getModel();
        BigDecimal exchangeRate = BigDecimal.ONE;
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        DynamicObject company = (DynamicObject) model.getValue("company");
        DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");
        if (entryCurrency != null && currency != null && company != null) {
            Long srcCurrencyId = (Long) entryCurrency.getPkValue();
            Long targetCurrencyId = (Long) currency.getPkValue();

            Map<String, Object> exchangeRateFromSysParams = CommonServiceHelper.getExchangeRateFromSysParams(company, costCompany, srcCurrencyId, targetCurrencyId, model);
            exchangeRate = ObjectUtils.defaultIfNull((BigDecimal) exchangeRateFromSysParams.get("exchangeRate"), BigDecimal.ONE);
        }
        return exchangeRate;
    }

    /**
     * 计算汇率
     */
    protected Map<String, Object> refreshExchangeRate(String exchangeRateProp, DynamicObject entryCurrency) {
        IDataModel model = this.getModel();
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        DynamicObject company = (DynamicObject) model.getValue("company");
        DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");
        if (entryCurrency != null && currency != null && company != null) {
            Long srcCurrencyId = (Long) entryCurrency.getPkValue();
            Long targetCurrencyId = (Long) currency.getPkValue();

            return CommonServiceHelper.getExchangeRateFromSysParams(company, costCompany, srcCurrencyId, targetCurrencyId, model);

        }
        return new HashMap<>();
    }

    /**
     * 计算汇率
     */
    protected Map<String, Object> refreshExchangeRate(String exchangeRateProp, DynamicObject entryCurrency, int index) {
        IDataModel model = this.getModel();
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        DynamicObject company = (DynamicObject) model.getValue("company");
        DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");
        if (entryCurrency != null && currency != null && company != null) {
            Long srcCurrencyId = (Long) entryCurrency.getPkValue();
            Long targetCurrencyId = (Long) currency.getPkValue();
            // 核算币汇率
            if (exchangeRateProp.equals("accexchangerate")) {
                return CommonServiceHelper.getExchangeRateFromSysParams(company, costCompany, srcCurrencyId, targetCurrencyId, model, model.getValue("bizdate"), 3);
            } else if (exchangeRateProp.equals("tripexchangerate")) {
                // 行程汇率
                DynamicObject curEntry = (DynamicObject) model.getDataEntity().getDynamicObjectCollection("tripentry").get(index);
                return CommonServiceHelper.getExchangeRateFromSysParams(company, costCompany, srcCurrencyId, targetCurrencyId,curEntry, model.getValue("bizdate"), 1);
            }
        }
        return new HashMap<>();
    }

    /**
     * 刷新申请金额标签
     *
     * @param amount amount
     */
    public void refreshEncashamountlabel(BigDecimal amount) {
        IDataModel model = getModel();
        if (ErEntityTypeUtils.isTripReimburseBill(this.getView().getEntityId())
                || "er_tripreimbursebill_ssc".equalsIgnoreCase(this.getView().getEntityId())) {
            // 出差报销：申请金额不含月结的费用明细金额
            BigDecimal entryAmountWithoutMonthlySettlementTotal = model.getDataEntity(true).getDynamicObjectCollection("tripentry").stream()
                    .flatMap(tripEntry -> tripEntry.getDynamicObjectCollection("entryentity").stream())
                    .filter(entryEntity -> !StringUtils.equalsIgnoreCase(entryEntity.getString("settlementtype"), ErTripReimburseBillConstant.SettlementType.MonthlySettlement.getValue()))
                    .map(entryEntity -> entryEntity.getBigDecimal("entryappamount")).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO);

            BigDecimal loanClearAmountTotal = BigDecimal.ZERO;
            // 扣除清借款金额
            if (model.getEntryRowCount("clearloanentry") > 0) {
                // Sums loanclearamount over the clear-loan rows. Continuing the example, 150
                // cleared gives an encash amount of 400 - 150 = 250; a negative result is not
                // clamped.
                loanClearAmountTotal = model.getDataEntity(true).getDynamicObjectCollection("clearloanentry").stream()
                        .map(clearLoanEntry -> clearLoanEntry.getBigDecimal("loanclearamount")).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO);
            }
            BigDecimal encashAmount = entryAmountWithoutMonthlySettlementTotal.subtract(loanClearAmountTotal);
            // The write is done inside beginInit and endInit, so it is an initialization of the
            // field rather than an ordinary edit.
            model.beginInit();
            model.setValue("encashamount", encashAmount);
            model.endInit();
            amount = encashAmount;
        }
        Label encashamountlabel = (Label) getControl("totalencashamountlabel");
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        // The current user's id from the request context selects the money format applied with the
        // bill currency.
        String amountStr = AmountFormatsUtil.formatMoneyByUser(Long.valueOf(Long.parseLong(RequestContext.get().getUserId())), currency, amount);
        encashamountlabel.setText(amountStr);
    }

    /**
     * 计算申请单金额（整个行程分录汇总）、报销单行程汇总金额等
     */
    @Deprecated
    public void refreshTripEntryAmount(
            DynamicObject tripEntry,
            String amountField,
            String tripAmountField,
            String oriTripAmountField) {
        IDataModel model = this.getModel();
        TripReimburseServiceHelper.updateTripEntryAmount(model);
    }

    /**
     * Disables accexchangerate in the row when the account currency equals the bill currency and
     * enables it otherwise. A missing account currency falls back to the bill currency, and when
     * both are missing both ids stay 0, so the field is locked in either case.
     */
    protected void isLockAccexchangeByAccCurrency(int rowIndex, DynamicObject accountCurrency) {
        IDataModel model = this.getModel();
        DynamicObject currencyObj = (DynamicObject) model.getValue("currency");
        Long currencyId = 0l;
        if (currencyObj != null) {
            currencyId = (Long) currencyObj.getPkValue();
        }

        if (accountCurrency == null) {
            accountCurrency = (DynamicObject) model.getValue("currency");
        }
        Long accountCurrencyId = 0l;
        if (accountCurrency != null) {
            accountCurrencyId = (Long) accountCurrency.getPkValue();
        }

        if (currencyId.equals(accountCurrencyId)) {
            this.getView().setEnable(false, rowIndex, "accexchangerate");
        } else {
            this.getView().setEnable(true, rowIndex, "accexchangerate");
        }
    }

    @Override
    @SdkDeprecated
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only the first entry of the change set is used, for both the new value and the row
        // index.
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();

        if (StringUtils.equalsIgnoreCase(propName, "accountcurrency")) {
            this.isLockAccexchangeByAccCurrency(rowIndex, (DynamicObject) newValue);
        }
        // 单据主体发生变化,附加人员赋默认值
        if (StringUtils.equalsIgnoreCase(propName, "applier") || StringUtils.equalsIgnoreCase(propName, "istravelers")) {
            TripBillTravelerUtils.initGetTravelerDefaultValue(this.getModel());
        }

        if (StringUtils.equals("company", propName) && newValue != null) {
            this.checkTripTypeByCompany(this.getView());
        }

        // A new, non-null cost company recomputes the payment company and then resets the
        // invoicing entity from its id. Clearing the cost company triggers neither.
        if (StringUtils.equals("costcompany", propName) && newValue != null) {
            // 重算支付公司
            this.setFundingOrg();
            // 公司变更,单据上开票主体赋默认值
            InvoiceUtils.changeAutoInvoice(this.getModel(), this.getView(), (Long) ((DynamicObject) newValue).getPkValue());
        }

        // Runs for every payer change, including a change to null, passing the changed row's
        // index.
        if (StringUtils.equals("payer", propName)) {
            // 收款人信息变化
            this.setAccountCurrencyByPayer(this.getView(), (DynamicObject) newValue, rowIndex);
        }
    }

    @Override
    @SdkDeprecated
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Save and submit are cancelled when checkOrgOnsubmit fails. A cancel that is already set
        // is never cleared, and copyTripBefore runs for every operation, cancelled or not.
        if (StringUtils.equalsIgnoreCase(operateKey, "save") || StringUtils.equalsIgnoreCase(operateKey, "submit")) {
            CheckResult checkResult = this.checkOrgOnsubmit(this.getModel().getDataEntity());
            if (!args.isCancel() && checkResult.isFail()) {
                args.setCancel(true);
            }
        }

        copyTripBefore(this.getView(), args);
    }

    @Override
    @SdkDeprecated
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        // Only new rows of accountentry get a default currency, while copyTripAfter runs for rows
        // added to any entry.
        if ("accountentry".equalsIgnoreCase(entryName)) {// 收款账户币别
            PayeeServiceHelper.defualtCurrencySetting(e, this.getModel(), this.getView());
        }
        copyTripAfter(this.getView(), e);
    }

    @Override
    @SdkDeprecated
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        IDataModel model = this.getView().getModel();
        // 更换申请人
        if ("er_changeapplier".equals(actionId)) {
            PluginProxy<ISuperClosedCallBack> pluginProxy = PluginProxy.create(null, ISuperClosedCallBack.class, "FI_ER_SUPERCLOSEDCALLBACK", null);
            AtomicBoolean b = new AtomicBoolean(true);
            pluginProxy.callReplace(plugin -> {
                b.set(plugin.beforeClosedCallBack(TripBaseBillEdit.class, "er_changeapplier", Boolean.TRUE, new Object[]{this.getView(), event.getReturnData()}));
                return null;
            });
            if (b.get() && event.getReturnData() != null) {
                // The returned map must carry deptId, consignorId, newtel and newCompanyId, and it
                // may carry newPositionStr.
                Map<?, ?> map = (Map<?, ?>) event.getReturnData();

                long deptId = Long.parseLong(map.get("deptId").toString());
                String userId = map.get("consignorId").toString();
                String newtel = map.get("newtel").toString();

                // 新旧申请人的开放类型不同时，返回父页面处理并关闭当前单据
                if (ErEntityTypeUtils.isTripReimburseBill(model.getDataEntityType().getName())) {
                    Long oldCompanyId = ErCommonUtils.getPk(getModel().getValue("company"));
                    if (!TripReimOpenTypeUtils.isSameType(this.getView(), Long.valueOf(userId), oldCompanyId, Long.valueOf(map.get("newCompanyId").toString()))) {
                        UserCurrentDeptInfo ucdi = new UserCurrentDeptInfo(Long.parseLong(userId), deptId, Long.parseLong(map.get("newCompanyId").toString()), oldCompanyId);
                        this.getView().returnDataToParent(ucdi);
                        this.getView().setReturnData(ucdi);
                        this.getView().sendFormAction(this.getView().getParentView());
                        this.getView().close();
                        return;
                    }
                }

                DynamicObject applier = (DynamicObject) model.getValue("applier");
                // The applier field must hold a value here; its id is compared with the returned
                // user id as strings.
                String applierId = applier.getPkValue().toString();

                IPageCache pageCache = this.getView().getService(IPageCache.class);
                // Applier, photo, phone and the cached consignorId change only when the user
                // differs. Position, company, org and cost department below are rewritten every
                // time.
                if (!applierId.equals(userId)) {
                    model.setValue("applier", Long.valueOf(userId));
                    DynamicObject newapplier = (DynamicObject) model.getValue("applier");
                    // 设置头像
                    String applierPicUrl = ErCommonUtils.getUserImageFullPath(Long.valueOf(userId));
                    Image applierPic = (Image) this.getControl("applierpic");
                    applierPic.setUrl(applierPicUrl);
                    // 设置手机号码
                    model.setValue("tel", newtel);
                    ((Label) getView().getControl("telv")).setText(newtel);
                    pageCache.put("consignorId", userId);
                }

                model.setValue("applierpositionstr", (String) map.get("newPositionStr"));
                ((Label) getView().getControl("applierpositionv")).setText((String) map.get("newPositionStr"));
                model.setValue("company", map.get("newCompanyId"));
                model.setValue("org", deptId);
                model.setValue("costdept", deptId);
                String shouwType = CommonServiceHelper.getBillCostOrgShowType(this.getView());
                // Show type "3" derives the header cost company from the department's accounting
                // org. Show type "2" instead sets the department and accounting org on the first
                // trip row only, and only when trip rows exist.
                if ("3".equals(shouwType)) {
                    Long costCompany = CoreBaseBillServiceHelper.getAccountOrgId(deptId);
                    model.setValue("costcompany", costCompany);
                } else if ("2".equals(shouwType) && this.getModel().getEntryRowCount("tripentry") > 0) {
                    model.setValue("entrycostdept", deptId, 0);
                    model.setValue("entrycostcompany", CoreBaseBillServiceHelper.getAccountOrgId(deptId), 0);
                }
                pageCache.put("newtel", newtel);

                CommonServiceHelper.setMulWayToVisible(this.getModel(), this.getView());
                CommonServiceHelper.setIsMulTravelers(this.getModel(), this.getView());

                // 单据附加人员按钮勾选，修改主申请人后的反选
                if (model.getValue("ismultravelers") != null && !(Boolean) model.getValue("ismultravelers")) {
                    model.setValue("istravelers", false);
                }

                // 根据company改变币别值
                Long currencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(model.getValue("company"), model.getValue("costcompany"));
                model.setValue("currency", currencyId);

                // Totals are recomputed first, then reimbursements refresh their paid amounts
                // according to the loan check type, and finally the encash label is redrawn.
                sumTirpEntryAmount();
                // 申请金额，实付金额
                if (ErEntityTypeUtils.isTripReimburseBill(this.getView().getEntityId())) {
                    // 报销
                    AmountChangeUtil.refreshPayAmount(this.getView(), this.getModel(), (String) this.getModel().getValue("loanchecktype"));
                }
                AmountChangeUtil.showPayAmountLable(model, (Label) getControl("totalencashamountlabel"), "encashamount");
                // 信用等级
                String creditlevelStr = CreditLevelServiceHelper.getCreditLevelByUserAndView(userId, this.getView());
                // An empty credit level hides the creditlevel control and leaves its text
                // unchanged.
                if (StringUtils.isEmpty(creditlevelStr)) {
                    this.getView().setVisible(false, "creditlevel");
                } else {
                    this.getView().setVisible(true, "creditlevel");
                    ((Label) this.getControl("creditlevel")).setText(creditlevelStr);
                }
                // 报销单申请人变更时删除冲销申请记录
                if (ErEntityTypeUtils.isTripReimburseBill(this.getView().getEntityId()) && !applierId.equals(userId)) {
                    this.deleteWriteOffApply(this.getModel(), Long.valueOf(userId));
                }

                String formId = (String) model.getValue("formid");
                // isloan is unboxed directly, so the field must hold a value.
                boolean isLoan = (Boolean) model.getValue("isloan");
                // 非出差申请单或需借款时
                if (!ErEntityTypeUtils.isTripReqBill(formId) || isLoan) {
                    // 对方账户重新设置
                    CoreBaseBillServiceHelper.changeAccountEntry(model, Long.valueOf(userId));
                }
            }

            pluginProxy.callReplace(plugin -> {
                plugin.afterClosedCallBack(TripBaseBillEdit.class, "er_changeapplier", Boolean.TRUE, new Object[]{this.getView(), event.getReturnData()});
                return null;
            });
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        if (e.getSource() instanceof BillView) {
            if (((BillView) e.getSource()).getReturnData() instanceof UserCurrentDeptInfo) {
                e.setCheckDataChange(false);
            }
        }
    }
}
