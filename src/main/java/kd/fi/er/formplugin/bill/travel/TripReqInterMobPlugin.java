/*
 * Runs the mobile entry form of a trip request bill. It registers F7 selection listeners on header
 * and entry fields and fills defaults when a new bill is created. It reacts to field changes by
 * mirroring paired fields, recomputing days and amounts, and pushing header and trip-row values
 * into child trip views whose page ids are listed in the page cache under "div2Index". The form is
 * shown in two steps switched by setBasicOrTrip, and "bar_next" checks the required basic fields
 * before the trip step opens. Adding or deleting trip rows reseeds route, traveler and
 * cost-organisation defaults and recomputes the header amount, while a once-per-thread client
 * callback rebuilds the trip custom control after bulk edits.
 */
package kd.fi.er.formplugin.bill.travel;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.events.LocateEvent;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MobLocation;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IMobFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.fi.er.business.bizinterface.common.costorgusemode.ICostOrgService;
import kd.fi.er.business.bizinterface.common.costorgusemode.ITripCostOrgService;
import kd.fi.er.business.bizinterface.common.reimburse.ITripBusinessService;
import kd.fi.er.business.bizinterface.common.tripreq.ITripReqMobService;
import kd.fi.er.business.bizinterface.common.tripreq.api.ITripReqBillService;
import kd.fi.er.business.bizinterface.common.user.IUserInfoService;
import kd.fi.er.business.bizinterface.unique.tripreimbursebilln.INewTripReimburseBillStdandService;
import kd.fi.er.business.businessutil.ShowMobSubViewUtil;
import kd.fi.er.business.businessutil.TripReqInterUtil;
import kd.fi.er.business.businessutil.UserCustomControlUtil;
import kd.fi.er.business.pub.ProfitcenterUtils;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.DailyBillServiceHelper;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostCenterF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostCompanyF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostDeptF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeExpenseItemF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeProjectF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.TripBeforeCostCenterF7SelectListener;
import kd.fi.er.formplugin.daily.web.util.TempCheckExpenseItemUtils;
import kd.fi.er.formplugin.util.DataCopyUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description : 行程预定申请单移动插件
 */
public final class TripReqInterMobPlugin extends AbstractBillPlugIn implements IMobFormPlugin, IUserInfoService, ICostOrgService, ITripCostOrgService, ITripBusinessService, ITripReqBillService, RowClickEventListener, ITripReqMobService, INewTripReimburseBillStdandService {
    private static final Log logger = LogFactory.getLog(TripReqInterMobPlugin.class);
    // 初始化行程
    private static final String INIT_TRIPENTRY = "initTripEntry";
    private static final String REFRESH_TRIPENTRY = "refreshTripEntry";


    /**
     * Wires every control listener once per view. Each control is null-checked because a mobile
     * layout may omit it, and a missing control simply gets no listener.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These keys are dispatched in click(): the step buttons, save and submit, the overview
        // panel, and the single and batch add-trip buttons.
        this.addClickListeners("bar_next", "pre", "bar_save", "submit", "gailanflexpanelap", "initaddtripbuttonflex", "addtripbuttonflex", "initbatchbuttonflex", "batchbuttonflex", "batchbuttonflex1");

        AbstractGrid abstractGrid = (AbstractGrid) getControl("tripentry");
        // The plugin itself is the row click listener, which it can be because it implements
        // RowClickEventListener.
        Optional.ofNullable(abstractGrid).ifPresent(grid -> grid.addRowClickListener(this));

        // 申请人字段添加开窗监听事件
        BasedataEdit applier = (BasedataEdit) this.getControl("applier");
        if (applier != null) {
            applier.addBeforeF7SelectListener((BeforeF7SelectEvent beforeF7SelectEvent) -> {
                // Cancelling the standard F7 stops the plain list from opening. The custom
                // org-user picker is shown instead, and its result comes back through
                // closedCallBack under the action "er_applier_choose_applier".
                beforeF7SelectEvent.setCancel(true);
                Long orgId = ErCommonUtils.getPk(getModel().getValue("org"));
                // A missing org is passed as 0L so the builder always receives a number, while
                // company and the current applier are passed as they are.
                orgId = orgId == null ? 0L : orgId;
                FormShowParameter formShowParameter = UserCustomControlUtil.buildOrgUserFormShowParameter(
                    ErCommonUtils.getPk(getModel().getValue("company")),
                    false, Collections.singletonList(ErCommonUtils.getPk(getModel().getValue("applier"))),
                    orgId,
                    new CloseCallBack("kd.fi.er.formplugin.bill.travel.TripReqInterMobPlugin", "er_applier_choose_applier"));
                getView().showForm(formShowParameter);
            });
        }

        // 多出差人添加开窗监听事件
        BasedataEdit multitravelers = (BasedataEdit) this.getControl("multitravelers");
        if (multitravelers != null) {
            multitravelers.addBeforeF7SelectListener((BeforeF7SelectEvent beforeF7SelectEvent) -> {
                // Replaces the standard picker with a multi-select user picker whose result
                // returns under "er_applier_choose_multitravelers".
                beforeF7SelectEvent.setCancel(true);
                DynamicObjectCollection multitravel = (DynamicObjectCollection) getModel().getValue("multitravelers");
                List pks = null;
                if (multitravel != null && multitravel.size() > 0) {
                    // In this multi-basedata collection each row keeps the selected user's id in
                    // "fbasedataid_id". These ids preselect the current travelers, and pks stays
                    // null when there are none.
                    pks = multitravel.stream().map(traveler -> traveler.get("fbasedataid_id")).collect(Collectors.toList());
                }

                FormShowParameter formShowParameter = UserCustomControlUtil.buildUserFormShowParameter(getView(),
                    ErCommonUtils.getPk(getModel().getValue("company")),
                    ErCommonUtils.getPk(getModel().getValue("org")), true, pks,
                    new CloseCallBack("kd.fi.er.formplugin.bill.travel.TripReqInterMobPlugin", "er_applier_choose_multitravelers"));
                getView().showForm(formShowParameter);
            });

        }

        // 部门公司开窗限制 + 成本中心
        setCostDeptAndCostCompanyFilter(this.getView());
        BasedataEdit costCenterF7 = (BasedataEdit) this.getControl("std_costcenter");
        // The header cost center uses the general listener, while the trip-row cost center further
        // down uses TripBeforeCostCenterF7SelectListener.
        BeforeCostCenterF7SelectListener beforeCostCenterF7SelectListener = new BeforeCostCenterF7SelectListener(getView());
        if (costCenterF7 != null) {
            costCenterF7.addBeforeF7SelectListener(beforeCostCenterF7SelectListener);
        }
        // 出差类型字段添加开窗监听事件
        BasedataEdit triptype = (BasedataEdit) this.getControl("triptype");
        if (triptype != null) {
            // The standard F7 still opens, but with the mobile trip-type list form and in modal
            // style.
            triptype.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                FormShowParameter showParameter = beforeF7SelectEvent.getFormShowParameter();
                showParameter.setFormId("er_triptype_moblist");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
            });
        }

        /*
          行程明细分录部分设置字段过滤
         */
        // 行程明细分录成本公司、部门过滤
        setEntryCostDeptAndCostCompanyFilter(this.getView());

        // 成本中心过滤
        TripBeforeCostCenterF7SelectListener tripEntrybeforeCostCenterF7SelectListener = new TripBeforeCostCenterF7SelectListener(getView());
        BasedataEdit entryCostCenterF7 = (BasedataEdit) this.getView().getControl("std_entrycostcenter");
        if (entryCostCenterF7 != null) {
            entryCostCenterF7.addBeforeF7SelectListener(tripEntrybeforeCostCenterF7SelectListener);
        }

        /*
          项目过滤
         */
        BasedataEdit projectEdit = (BasedataEdit) this.getView().getControl("std_project");
        if (null != projectEdit) {
            // Applier and company are read when the picker opens rather than at registration, so
            // the project filter follows later edits of either field.
            projectEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                Long userId = ErCommonUtils.getPk(getModel().getValue("applier"));
                Long companyId = ErCommonUtils.getPk(getModel().getValue("company"));
                BeforeProjectF7SelectListener.beforeProjectF7Select(beforeF7SelectEvent, companyId, userId);
            });
        }

        /*
          费用明细分录费用项目过滤
         */
         BasedataEdit tripExpenseItemF7 = (BasedataEdit) this.getControl("tripexpenseitem");
        Optional.ofNullable(tripExpenseItemF7).ifPresent(control -> {
            // The expense item listener is tied to the form's entity id and to the trip row's
            // "entrycostdept" field.
            BeforeExpenseItemF7SelectListener beforeExpenseItemF7SelectListener = new BeforeExpenseItemF7SelectListener(getView(), getView().getEntityId(),"entrycostdept");
            control.addBeforeF7SelectListener(beforeExpenseItemF7SelectListener);
        });
    }

    /**
     * Fills a new bill. Order matters: the applier and cost center are set before the cost org
     * check, and at least one trip row must exist before trip info, travelers and business item
     * are written into it.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 移动端场景下，单据来源默认为：手机端，不可修改。
        getModel().setValue("writebillmode", "2");
        // 默认申请人和申请人部门
        setUserInfo(this.getView(), RequestContext.get().getCurrUserId());
        // 默认带出成本中心
        ErCostCenterUtil.initHeadCostCenter(this.getView(),false);
        // 检查用户所在组织是否存在成本承担公司和成本承担部门，如果不存在则进行提醒。
        ErCostCenterUtil.checkCostOrg(this, "1");
        Object currency = getModel().getValue("currency");
        // A company with no currency means no base currency is configured, so the user is only
        // warned and creation continues.
        if (getModel().getValue("company") != null && currency == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请联系管理员设置本位币。", "CoreBaseBillEdit_2", "fi-er-formplugin"));
        }

        DataCopyUtils.setOriginValue(getView());
        // Guarantees a first trip row so that initTripEntryInfo and setTripEntryTravelers have a
        // row to fill.
        if (getModel().getEntryRowCount("tripentry") == 0) {
            getModel().createNewEntryRow("tripentry");
        }
        initTripEntryInfo(getView());
        setMultiTravelers(getView());
        // 行程明细分录多出差人默认和出差人相同
        setTripEntryTravelers(this.getView());
        setBizItem(getView(), this.getView().getModel().getValue("triptype"));

        initTripReq(getView());
    }

    /**
     * Prepares the view after data is bound. It always opens on the basic step (step 0), whether
     * the bill is new or existing.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        setBasicOrTrip(true);
        setTopStep(this.getView(), this.getModel().getDataEntity(true), 0);
        setOrgMustInput(this.getView());
        DateRangeEdit tirpdate = (DateRangeEdit) this.getControl("tirpdate");
        // The header range "tirpdate" is made optional because the per-row mobile dates
        // startdatemob and enddatemob are the required inputs on this form.
        Optional.ofNullable(tirpdate).ifPresent(dateEdit -> dateEdit.setMustInput(false));
        // 不管是编辑态还是非编辑态，都根据当前的费用承担公司设置是否必录
        DynamicObject company = (DynamicObject) model.getValue("company");
        if (company != null) {
            // Stored as a string; afterDeleteRow compares it with "2" and "3" after removing
            // commas, and the same show type decides which cost fields sendDataToTripFromBillHead
            // forwards.
            int showType = ErCommonUtils.getExpenseAssumeShowTypes((Long) company.getPkValue());
            model.setValue("expensesassumeshowtypes", String.valueOf(showType));
            // The cost org use mode is read later in propertyChanged, where mode "0" turns off
            // entry cost center handling.
            this.getModel().setValue("costorgusemode", ErCommonUtils.getCostOrgUseMode((Long) company.getPkValue()));
        }
        CoreBaseBillServiceHelper.setValueVhc(model);
        CommonServiceHelper.setMulWayToVisible(this.getModel(), this.getView());
        this.setTripTitle(this.getView());
        setMobTripDateRangeMin(getView());

        // Copies each row's stored dates into the mobile date fields shown on screen. The
        // "startdatemob" and "enddatemob" cases in propertyChanged carry edits back the other way.
        DynamicObjectCollection tripentry = model.getEntryEntity("tripentry");
        for (int i = 0; i < tripentry.size(); i++) {
            model.setValue("startdatemob",tripentry.get(i).get("startdate"), i);
            model.setValue("enddatemob",tripentry.get(i).get("enddate"), i);
        }
        DateEdit startdatemob = (DateEdit)this.getControl("startdatemob");
        Optional.ofNullable(startdatemob).ifPresent(dateEdit -> {
            dateEdit.setMustInput(true);
            // Marks startdatemob as the start of the date pair that enddatemob closes.
            dateEdit.setIsStartDate(true);
        });

        DateEdit enddatemob = (DateEdit)this.getControl("enddatemob");
        Optional.ofNullable(enddatemob).ifPresent(dateEdit -> {
            dateEdit.setMustInput(true);
        });

        // 判断行程明细有无数据，处理添加行程按钮的显隐
        setAddTripBtnVisible();
        IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        // Asks the client for its location. The answer arrives in locate(), which caches the city
        // id used as the first trip row's default departure city.
        clientViewProxy.addAction("getLocation");

        // 绑定数据后重置数据变更标记
        model.setDataChanged(false);
        if (model.getProperty("head_profitcenter") != null) {
            ProfitcenterUtils.showProfitcenter(getView(), model, Boolean.FALSE);
        }
        CoreBaseBillServiceHelper.setFromStatus(this);
    }

    /**
     * Handles field changes. First it forwards the value to child trip views, then it runs
     * per-field logic. Several cases undo a clear by writing the old value back.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change entry is read; rowIndex is the trip row, or the expense row
        // together with parentIndex, and -1 means a header field.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        int rowIndex = changeData.getRowIndex();// -1 是表头，>=0 是分录
        int parentIndex = changeData.getParentRowIndex();

        // 属性发生变更时，同步到行程子页面
        this.sendDataToTripFromBillHead(propName, newValue, rowIndex);


        switch (propName) {
            case "triptype":
                this.setBizItem(view, newValue);
                break;
            case "multitravelers":
                setTripEntryTravelers(view);
                break;
            case "iscurrency":
                //是否多币种发生改变，不填默认关闭多币种
                Boolean isCurrency = (Boolean) newValue;
                if (Boolean.FALSE.equals(isCurrency)) {
                    //关闭多币种，行上的币别需要重置成和本币一致。
                    closeMultiCurrency(view);
                }
                break;
            case "currency":
                //本位币发生改变，返回设置成功后，行上币别回到默认
                closeMultiCurrency(view);
                break;
            case "applier":// 申请人
                setMultiTravelers(view);
                break;
            // A new business item makes earlier expense items stale. For every trip row i, each
            // expense row j is cleared through clearExpenseItem(view, j, i).
            case "bizitem": {
                // 业务小项重新选择后，事件中单据体的费用项目清空
                DynamicObjectCollection tripentrys = model.getEntryEntity("tripentry");
                if (tripentrys != null && tripentrys.size() > 0) {
                    for (int i = 0; i < tripentrys.size(); i++) {
                        DynamicObject tripentry = tripentrys.get(i);
                        DynamicObjectCollection expenseEntrys = tripentry.getDynamicObjectCollection("entryentity");
                        if (expenseEntrys != null && expenseEntrys.size() > 0) {
                            for (int j = 0; j < expenseEntrys.size(); j++) {
                                clearExpenseItem(view, j, i);
                            }
                        }
                    }
                }
                break;
            }
            case "company":
                checkTripTypeByCompany(this.getView());
                break;
            case "costcompany":
                // The cost company can't be emptied. The old value is written back and none of the
                // currency or cost center handling runs.
                if (newValue == null) {
                    this.getModel().setValue(propName, valueSet[0].getOldValue());
                    break;
                }
                // Schedules one rebuild of the trip control for this request, because cost company
                // changes may alter what the trip rows show.
                addClientCallback();
                // 处理币别相关
                DailyBillServiceHelper.refreshCurrency(this.getView(), valueSet);
                // 处理成本中心相关
                ErCostCenterUtil.headCostCompanyChange((DynamicObject) newValue, this.getView());
                cotsCompanyChange(this.getView(), (DynamicObject) newValue);

                break;
            case "costdept":
                if (newValue == null) {
                    //成本部门不允许置空
                    getModel().setValue("costdept", ErCommonUtils.getPk(valueSet[0].getOldValue()));
                    break;
                }
                costDeptChange(this.getView(), (DynamicObject) newValue);
                break;
            // Edits to the mobile date fields go to the stored dates, whose case then recalculates
            // tripday and the title for the same row.
            case "startdatemob":
                getModel().setValue("startdate", newValue, rowIndex);
                break;
            case "enddatemob":
                getModel().setValue("enddate", newValue, rowIndex);
                break;
            case "startdate":
            case "enddate": {
                Date startDate = (Date) model.getValue("startdate", rowIndex);
                Date endDate = (Date) model.getValue("enddate", rowIndex);
                // Both dates are read from the same row, so changing either end recomputes the
                // row's day count.
                Long tripDays = CommonServiceHelper.calcDays(startDate, endDate);
                model.setValue("tripday", tripDays, rowIndex);

                this.setTripTitle(this.getView());
                break;
            }
            // from/fromadm and to/toadm mirror each other, so the same city is kept whichever of
            // the two fields the user edits.
            case "from":
                getModel().setValue("fromadm", newValue, rowIndex);
                break;
            case "to":
                getModel().setValue("toadm", newValue, rowIndex);

                //根据to, 设置表头可选的币别
                tripToChange(view, (DynamicObject) newValue, rowIndex);
                break;
            case "fromadm":
                getModel().setValue("from", newValue, rowIndex);
                break;
            case "toadm":
                getModel().setValue("to", newValue, rowIndex);
                break;
            case "vehicles":
                CoreBaseBillServiceHelper.setValueVhc(model);
                break;
            // A cleared cost department is restored from oldValue. The expense item check runs in
            // both branches, with the value from the change.
            case "entrycostdept": // 成本部门
                if (newValue == null) {
                    model.setValue("entrycostdept", ((DynamicObject) oldValue).getPkValue(), rowIndex);
                } else {
                    entryCostDeptChange(view, (DynamicObject) newValue, rowIndex);
                }
                TempCheckExpenseItemUtils.checkExpenseItemTrip((DynamicObject) newValue, this.getModel(), this.getView(), rowIndex);
                break;
            case "entrycostcompany": // 成本公司
                if (newValue == null) {
                    model.setValue("entrycostcompany", ((DynamicObject) oldValue).getPkValue(), rowIndex);
                    break;
                }
                entryCostCompanyChange(view, rowIndex, (DynamicObject) newValue);
                // 处理成本中心相关
                ErCostCenterUtil.entryCostCompanyChange(view);
                break;
            case "std_entrycostcenter": // 成本中心
                // Nothing happens when the cost center is cleared or when the header company's
                // cost org use mode is "0".
                if (newValue == null || "0".equals(ErCommonUtils.getCostOrgUseMode(ErCommonUtils.getPk(getModel().getValue("company"))))) {
                    break;
                }
                ErCostCenterUtil.costEntryCenterChangeForPC(getView(), newValue, rowIndex);
                break;
            case "orientryamount":
                //原币金额修改
                String quoteType = model.getProperty("detailquotetype") == null ?
                        "0" : (String) ObjectUtils.defaultIfNull(model.getValue("detailquotetype", rowIndex, parentIndex), "0");
                BigDecimal orientryamount = (BigDecimal) newValue;
                // The rate comes from the changed row, and an empty rate is treated as 1. The amount is
                // rounded to the header currency's precision.
                BigDecimal exchangeRate = (BigDecimal) ObjectUtils.defaultIfNull(model.getValue("exchangerate", rowIndex, parentIndex), BigDecimal.ONE);
                int currencyPrecision = AmountUtils.getCurrencyPrecision(model, "currency");
                BigDecimal entryamount = AmountUtils.getCurrencyAmount(orientryamount, exchangeRate, currencyPrecision, quoteType);
                model.setValue("entryamount", entryamount, rowIndex, parentIndex);
                break;
            case "entrycurrency":
                if (newValue == null) {
                    model.setValue("entrycurrency", ErCommonUtils.getPk(oldValue), rowIndex, parentIndex);
                }
                // The exchange rate is refreshed for the new entry currency before the amount is
                // recomputed.
                setExchangeRate(view, rowIndex, parentIndex);
                //原币金额修改
                orientryamount = (BigDecimal) model.getValue("orientryamount", rowIndex, parentIndex);
                // Writing zero first makes the second write a real change. The "orientryamount"
                // case then runs again and recomputes entryamount with the new rate.
                model.setValue("orientryamount", BigDecimal.ZERO, rowIndex, parentIndex);
                model.setValue("orientryamount", orientryamount, rowIndex, parentIndex);
                break;
            case "exchangerate":
                quoteType = model.getProperty("detailquotetype") == null ?
                        "0" : (String) ObjectUtils.defaultIfNull(model.getValue("detailquotetype", rowIndex, parentIndex), "0");
                // Recomputes the local amount for the row addressed by this change. The rate here
                // is the new value, or 1 when it was cleared.
                exchangeRate = (BigDecimal) ObjectUtils.defaultIfNull(newValue, BigDecimal.ONE);
                orientryamount = (BigDecimal) model.getValue("orientryamount", rowIndex, parentIndex);
                currencyPrecision = AmountUtils.getCurrencyPrecision(model, "currency");
                entryamount = AmountUtils.getCurrencyAmount(orientryamount, exchangeRate, currencyPrecision, quoteType);
                model.setValue("entryamount", entryamount, rowIndex, parentIndex);
                break;
            case "entryamount":
                // Any change to an expense row amount rebuilds the header total.
                updateAmount();
                break;

            default:
                break;
        }
    }

    /**
     * Handles results of the pickers opened from this form, told apart by the action id that each
     * one was given.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        switch (actionId) {
            // 申请人选人回调
            case "er_applier_choose_applier":
                // 做兼容性处理
                JSONArray jsonArray = (JSONArray) event.getReturnData();
                // A null result means the picker was closed without a choice, and nothing changes.
                if (jsonArray == null) {
                    return;
                }
                // Only the first selected user is used as the applier.
                JSONObject userOrg = (JSONObject) jsonArray.get(0);
                ListSelectedRowCollection collection = new ListSelectedRowCollection();
                ListSelectedRow selectedRow = new ListSelectedRow();
                collection.add(selectedRow);
                selectedRow.setPrimaryKeyValue(userOrg.getLong("id"));
                // 前端传递的dptId是部门id，需要转成用户部门分录id
                DynamicObject user = CommonServiceHelper.getUser(userOrg.getLong("id"));
                DynamicObjectCollection deptEntrys = user.getDynamicObjectCollection("entryentity");
                DynamicObject dpt = deptEntrys.stream().filter(dept -> userOrg.getLong("dptId").equals(ErCommonUtils.getPk(dept.get("dpt")))).findAny().orElse(null);
                selectedRow.setEntryPrimaryKeyValue(dpt == null ? null : dpt.getPkValue());
                // Wraps the choice as a list selection so the applier handler can be reused for
                // the mobile picker.
                chooseApplierCloseCallBack(this.getView(), this, new ClosedCallBackEvent(event.getSource(), event.getActionId(), collection));
                break;
            //多出差人回调
            case "er_applier_choose_multitravelers":
                JSONArray travels = (JSONArray) event.getReturnData();
                if (travels == null) {
                    return;
                }
                // userIds is never null after toArray. An empty selection therefore clears the
                // field through the length check.
                Long[] userIds = travels.stream().map(item -> ((JSONObject) item).getLong("id")).collect(Collectors.toList()).toArray(new Long[0]);
                getModel().setValue("multitravelers", userIds == null || userIds.length == 0 ? null : userIds);
                break;
            case "er_trip_multicitychoose":
                // 批量结果的返回值是个集合
                List<Map<String, String>> list = (List<Map<String, String>>) event.getReturnData();
                // The result is an ordered list of stops, and each pair of neighbouring stops
                // becomes one trip row. For stops A, B and C the rows are A→B and B→C, and the
                // message reports 2. A single stop adds nothing.
                if (list != null && list.size() > 1) {
                    // Scheduled before the rows are added, so the trip control is rebuilt once for
                    // the whole batch.
                    addClientCallback();
                    int newRow;
                    // 构建行程起始数据
                    for (int i = 1; i < list.size(); i++) {
                        // Adding a row runs afterAddRow, which seeds the row from the previous
                        // trip. The explicit city and date values written next replace those
                        // defaults.
                        newRow = getModel().createNewEntryRow("tripentry");
                        //设置出发地
                        getModel().setValue("from", list.get(i-1).get("city"), newRow);
                        //设置出发日期
                        getModel().setValue("startdatemob", list.get(i-1).get("date"), newRow);
                        //设置目的地
                        getModel().setValue("to", list.get(i).get("city"), newRow);
                        //设置结束日期
                        getModel().setValue("enddatemob", list.get(i).get("date"), newRow);
                    }
                    String message = String.format(ResManager.loadKDString("已添加%1$s条行程。", "ER-P-124831", "fi-er-formplugin"), list.size() - 1);
                    getView().showMessage(message);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Both save and submit refresh the planned days first. Submit also collects cost-org mismatch
     * messages, and any text in them cancels the operation and is shown as an error.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            case "save":
                //刷新明细的计划天数
                refreshPlanDays(this.getView());
                break;
            case "submit":
                //刷新明细的计划天数
                refreshPlanDays(this.getView());
                //检查成本部门是否在成本公司下
                StringBuilder sb = checkCostOrgBeforeSubmit(this.getView(),"tripentry");
                if (sb.length() > 0) {
                    String msg = sb.substring(0, sb.length());
                    args.setCancel(true);
                    this.getView().showErrorNotification(msg);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only a successful submit leaves the form and opens the list page on the mobile client.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        FormOperate operate = (FormOperate) afterDoOperationEventArgs.getSource();
        String key = operate.getOperateKey();
        switch (key) {
            case "submit":
                // 提交单据后在移动端跳转至列表页
                if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                    ShowMobSubViewUtil.showListAfterSubmit(getView(), "18XD+/5EDN8X", this);
                }
            default:
                break;
        }
    }

    /**
     * Dispatches button clicks for the step navigation, the overview panel and the trip add
     * buttons.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            //行程申请基本信息下一步
            case "bar_next":
                // Checks six header fields. A field missing from the entity type is skipped, and a
                // null value, a blank string or an empty collection counts as unfilled. The
                // display names are quoted and joined with "、" in one tip.
                List<String> nullFields = new ArrayList<>(5);
                DataEntityPropertyCollection propertys = getModel().getDataEntityType().getProperties();
                DynamicObject bill = getModel().getDataEntity();
                for (String field : Arrays.asList("company", "triptype", "applier", "bizitem", "multitravelers", "description")) {
                    IDataEntityProperty property = propertys.get(field);
                    Object val = property == null ? null : property.getValue(bill);
                    if (property != null && (val == null || StringUtils.isBlank(val.toString()) || (
                            val instanceof DynamicObjectCollection && ((DynamicObjectCollection) val).size() == 0))) {
                        nullFields.add("\"" + property.getDisplayName().getLocaleValue() + "\"");
                    }
                }
                if (nullFields.size() > 0) {
                    String message = String.format(ResManager.loadKDString("请按要求填写%1$s。", "TripReqInterTripSimInfoFormPlugin_0", "fi-er-formplugin"),
                            String.join("、", nullFields));
                    this.getView().showTipNotification(message);
                    return;
                }

                // Moves to the trip step (index 1) only when every checked field is filled; "pre"
                // goes back to step 0 without any check.
                this.setBasicOrTrip(false);
                this.setTopStep(this.getView(), getModel().getDataEntity(true), 1);
                break;
            case "pre":
                this.setBasicOrTrip(true);
                this.setTopStep(this.getView(), getModel().getDataEntity(true), 0);
                break;
            case "gailanflexpanelap":
                setTripOverview(this.getView());
                break;
            case "initaddtripbuttonflex":
            case "addtripbuttonflex":
                // Runs the "newtripentry" operation, which adds a row and so passes through
                // afterAddRow defaults.
                this.getView().invokeOperation("newtripentry");
                break;
            case "initbatchbuttonflex":
            case "batchbuttonflex":
            case "batchbuttonflex1":
                // 批量选择出发与目的地
                MobileFormShowParameter formShowParameter = new MobileFormShowParameter();
                formShowParameter.setFormId("er_trip_multicitychoose");
                Long cityId = null;
                String cityName = null;

                // 目的地可能没有，取第一个已填写的目的地
                for (int i = 0; i < this.getModel().getEntryRowCount("tripentry"); i++) {
                    DynamicObject city = (DynamicObject) this.getModel().getValue("to", i);
                    if (Optional.ofNullable(city).isPresent()) {
                        cityName = city.getString("name");
                        cityId = ErCommonUtils.getPk(city);
                        break;
                    }
                }
                //获取城市编码
                formShowParameter.setCustomParam("cityId", cityId == null ? "" : String.valueOf(cityId));
                //获取城市名称
                formShowParameter.setCustomParam("cityName", cityName == null ? "" : cityName);
                DynamicObjectCollection tripEntry = this.getModel().getEntryEntity("tripentry");
                //获取最后行程record
                if (tripEntry != null && tripEntry.size() > 0) {
                    // The last row's mobile end date is offered as the starting date of the batch
                    // picker.
                    DynamicObject trip = tripEntry.get(tripEntry.size() - 1);
                    formShowParameter.setCustomParam("date", trip.get("enddatemob"));
                }
                formShowParameter.setCustomParam("tripdateselectrange", ErCommonUtils.getTripDateSelectRange(ErCommonUtils.getPk(this.getModel().getValue("company"))));
                formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
                // The form id doubles as the callback action id, which is how closedCallBack
                // matches "er_trip_multicitychoose".
                formShowParameter.setCloseCallBack(new CloseCallBack(this, formShowParameter.getFormId()));
                getView().showForm(formShowParameter);
                break;
            default:
                break;
        }
    }

    /**
     * Source mode is forced after the copy handling, so a copied bill always gets the mobile
     * source value.
     */
    @Override
    public void afterCopyData(EventObject e) {
        DataCopyUtils.handleData(getModel(), this.getView());
        // 移动端场景下，单据来源默认为：手机端，不可修改。
        getModel().setValue("writebillmode", "2");
    }

    /**
     * Fills defaults for new rows. A trip row gets the header's cost organisation, a new id,
     * traveler and expense defaults, and a route chained from the previous row. An expense row
     * gets only expense defaults.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        switch (entryName) {
            case "tripentry": // 新增行程明细行
                setTripTitle(this.getView());
                // The header traveler ids are collected once and applied to every new trip row in
                // this event.
                DynamicObjectCollection multitravelers = (DynamicObjectCollection) getModel().getValue("multitravelers");
                Object[] pks = null;
                if (multitravelers != null && multitravelers.size() > 0) {
                    pks = multitravelers.stream().map(traveler -> traveler.get("fbasedataid_id")).collect(Collectors.toList()).toArray(new Object[0]);
                }

                for (RowDataEntity rowData : e.getRowDataEntities()) {
                    // 初始化期间赋值，不触发值改变事件
                    model.beginInit();
                    // 行程分录成本部门带出表头成本部门
                    model.setValue("entrycostdept", this.getModel().getValue("costdept"), rowData.getRowIndex());
                    model.setValue("std_entrycostcenter", this.getModel().getValue("std_costcenter"), rowData.getRowIndex());
                    model.setValue("entrycostcompany", this.getModel().getValue("costcompany"), rowData.getRowIndex());
                    model.endInit();
                    // 更新界面字段
                    view.updateView("entrycostdept", rowData.getRowIndex());
                    view.updateView("std_entrycostcenter", rowData.getRowIndex());
                    view.updateView("entrycostcompany", rowData.getRowIndex());
                    // 为新行生成分录id
                    long[] ids = DBServiceHelper.genLongIds(rowData.getDataEntity().getDataEntityType().getAlias(), 1);
                    rowData.getDataEntity().set("id", ids[0]);

                    setTripEntryDefaultValue(view, rowData.getRowIndex());

                    DynamicObjectCollection entrys = rowData.getDataEntity().getDynamicObjectCollection("entryentity");

                    // Expense rows that already exist under the new trip row get their defaults as
                    // well.
                    for (int i = 0; i < entrys.size(); i++) {
                        setExpenseEntryDefaultValue(view, i, rowData.getRowIndex());
                    }

                    // 设置多出差人默认为头部的出差人
                    setTripEntryTravelers(model, pks, rowData.getRowIndex());
                }
                DynamicObjectCollection trip = getModel().getEntryEntity("tripentry");
                int tripenytryCount = trip.size();
                // 根据前一行程目的地作为默认城市，前一行程的结束时间默认作为新行程的出发时间
                if (trip.size() > 1) {
                    DynamicObject lastTrip = trip.get(tripenytryCount - 2);
                    Object lastCity = lastTrip.get("to_Id");
                    Object nextStartDate = lastTrip.get("enddate");

                    if (lastCity != null) {
                        model.setValue("from", lastCity, tripenytryCount - 1);
                        model.setValue("fromadm", lastCity, tripenytryCount - 1);
                    }

                    if (nextStartDate != null) {
                        model.setValue("startdatemob", nextStartDate, tripenytryCount - 1);
                    }

                } else if (trip.size() == 1) {
                    // For the only row, the departure defaults to the city cached by locate(),
                    // when one was received.
                    String cityId = getPageCache().get("mobLocation");
                    if (StringUtils.isNotBlank(cityId)) {
                        model.setValue("from", Long.parseLong(cityId), 0);
                    }
                }

                // 判断行程明细有无数据，处理添加行程按钮的显隐
                setAddTripBtnVisible();
                break;
            case "entryentity":// 行程明细中的费用明细分录
                // 新增分录设置默认值
                for (RowDataEntity rowData : e.getRowDataEntities()) {
                    setExpenseEntryDefaultValue(view, rowData.getRowIndex(), rowData.getParentRowIndex());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Keeps totals and header cost settings consistent after rows are removed.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        IFormView view = this.getView();
        String entryName = e.getEntryProp().getName();
        switch (entryName) {
            case "entryentity":// 费用明细分录
                updateAmount();
                break;
            case "tripentry": // 行程明细分录
                setTripTitle(this.getView());
                // 判断行程明细有无数据，处理添加行程按钮的显隐
                setAddTripBtnVisible();
                updateAmount();

                // 行程明细分录有变化，判断是否需要把行程明细的行程中的成本部门成本公司置为头上的成本部门成本公司
                int[] rowIndexs = e.getRowIndexs();

                // Nothing is left to realign once the last trip row is gone.
                int count = this.getModel().getEntryRowCount("tripentry");
                if (count == 0) {
                    return;
                }
                for (int row : rowIndexs) {
                    // Only the loss of row 0 matters. The new first row's cost department, and for
                    // show type "2" its company, are copied to the header. Commas are stripped
                    // first, so "2," compares as "2".
                    if (row == 0) {

                        Object entrycostcompany = this.getModel().getValue("entrycostcompany", 0);
                        Object costDept = this.getModel().getValue("entrycostdept", 0);
                        if (costDept != null) {
                            String showType = (String) this.getModel().getValue("expensesassumeshowtypes");
                            showType = StringUtils.isBlank(showType) ? showType : showType.replaceAll(",", "");
                            if (entrycostcompany != null && StringUtils.equalsAny(showType, "2", "3")) { // 成本部门
                                // The cost department is written in init mode so its change
                                // handler doesn't run, while the cost company is set normally so
                                // that its currency and cost center handling runs.
                                this.getModel().beginInit();
                                this.getModel().setValue("costdept", costDept);
                                this.getModel().endInit();
                                this.getView().updateView("costdept");
                            }
                            if (entrycostcompany != null && StringUtils.equalsAny(showType, "2")) { // 成本公司
                                this.getModel().setValue("costcompany", entrycostcompany);
                            }
                        }
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        IDataModel model = getModel();
        String entryName = e.getEntryProp().getName();
        switch (entryName) {
            case "tripentry":
                // 判断当前单据是否是出差变更/改签申请单，行程是否是原始行程，原始行程不可删除
                Long sourceEntryId = null;
                for (int delRow : e.getRowIndexs()) {
                    Long delSourceId = (Long) model.getValue("sourcetripid", delRow);
                    if (delSourceId != null && delSourceId > 0) {
                        sourceEntryId = delSourceId;
                        break;
                    }
                }
                // For business type "2", a row carrying a positive "sourcetripid" belongs to the
                // earlier trip and can't be deleted.
                if (TripReqInterUtil.matchTripReqBiztype(getModel().getDataEntity(), "2")
                        && sourceEntryId != null && sourceEntryId > 0) {
                    e.setCancel(true);
                    getView().showMessage(ResManager.loadKDString("本次变更新增行程才能删除，已审批行程请在审批通过状态下取消。","EM-W-414761","fi-er-formplugin"));
                }
            default:
                break;

        }
    }

    public void uploadFile(EventObject eventObject) {

    }

    /**
     * Caches the located city id for new trip rows; null locations and blank ids are ignored.
     */
    public void locate(LocateEvent e) {
        MobLocation location = e.getMobLocation();
        if (location != null && kd.bos.dataentity.utils.StringUtils.isNotBlank(location.getCityId())) {
            logger.info("定位城市： {}", location.getCityId());
            if (StringUtils.isNotEmpty(location.getCityId())) {
                getPageCache().put("mobLocation", location.getCityId());
            }
        }
    }

    /**
     * These four fields are set by code as mirrors of the mobile fields. Clearing their changed
     * flags by property ordinal keeps closing the form from reporting unsaved changes.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        DataEntityPropertyCollection properties = getModel().getDataEntityType().getProperties();
        DataEntityState dataEntityState = getModel().getDataEntity().getDataEntityState();
        for (String propKey : Arrays.asList(new String[]{"startdate", "enddate", "fromadm", "toadm"})) {
            IDataEntityProperty property = properties.get(propKey);
            if (property != null) {
                // 这四个字段关闭时不视为数据改变，避免关闭时提示数据改变
                dataEntityState.setBizChanged(property.getOrdinal(), false);
            }
        }
    }

    /**
     * description: 设置成本部门及成本公司字段的过滤条件
     *
     * @param view 视图
     */
    private void setCostDeptAndCostCompanyFilter(IFormView view) {
        // Registers the department filter always. The company filter is registered only when a
        // company and a cost department are already set at registration time.
        IDataModel model = view.getModel();
        // 部门字段写入过滤条件
        BasedataEdit costDeptF7 = (BasedataEdit) view.getControl("costdept");
        if (costDeptF7 != null) {
            BeforeCostDeptF7SelectListener beforeCostDeptF7SelectListener = new BeforeCostDeptF7SelectListener(model);
            costDeptF7.addBeforeF7SelectListener(beforeCostDeptF7SelectListener);
        }

        // 成本公司字段写入过滤条件
        BasedataEdit costCompanyF7 = (BasedataEdit) view.getControl("costcompany");
        Object costDept = model.getValue("costdept");
        Object company = model.getValue("company");

        // 申请单归集关联了成本部门，如果配置了成本部门和成本公司解绑，并且在费用承担公司设置中需要填写成本部门和成本公司的情况下，成本部门不需要过滤成本公司，
        // 因为成本部门和成本公司不存在继承关系。
        if (company != null) {
            int showType = ErCommonUtils.getExpenseAssumeShowTypes(ErCommonUtils.getPk(model.getValue("company")));

            // "Unbinding" applies when the standard config "Costcompany Unbinding" is "2" and show
            // type is 1. The department then doesn't limit the company, so no filter is added.
            boolean isNotRelated = "2".equals(ErStdConfig.get("Costcompany Unbinding")) && showType == 1;
            if (!isNotRelated && costCompanyF7 != null && costDept != null) {
                // 直接按照部门过滤
                BeforeCostCompanyF7SelectListener beforeCostCompanyF7SelectListener = new BeforeCostCompanyF7SelectListener(ErCommonUtils.getPk(costDept), ErCommonUtils.getPk(company));
                costCompanyF7.addBeforeF7SelectListener(beforeCostCompanyF7SelectListener);
            }
        }
    }

    /**
     * description: 设置行程费用分录成本部门及成本公司字段的过滤条件
     *
     * @param view 视图
     */
    private void setEntryCostDeptAndCostCompanyFilter(IFormView view) {
        // Same setup as the header filters but for the trip row fields, without the unbinding
        // check.
        IDataModel model = view.getModel();
        // 成本部门字段写入过滤条件
        BasedataEdit entrycostDeptF7 = (BasedataEdit) view.getControl("entrycostdept");
        if (entrycostDeptF7 != null) {
            BeforeCostDeptF7SelectListener beforeCostDeptF7SelectListener = new BeforeCostDeptF7SelectListener(view.getModel());
            entrycostDeptF7.addBeforeF7SelectListener(beforeCostDeptF7SelectListener);
        }

        BasedataEdit entryCostCompanyF7 = (BasedataEdit) view.getControl("entrycostcompany");
        Object company = model.getValue("company");
        Object entryCostDept = model.getValue("entrycostdept");

        if (entryCostCompanyF7 != null && entryCostDept != null) {
            BeforeCostCompanyF7SelectListener beforeCostCompanyF7SelectListener = new BeforeCostCompanyF7SelectListener(ErCommonUtils.getPk(entryCostDept), ErCommonUtils.getPk(company));
            entryCostCompanyF7.addBeforeF7SelectListener(beforeCostCompanyF7SelectListener);
        }
        if (entryCostCompanyF7 != null) {
            // Added on every registration, even when no cost department exists, so the cost
            // company list is always single-select.
            entryCostCompanyF7.addBeforeF7SelectListener(event -> {
                if (event.getFormShowParameter() instanceof ListShowParameter) {
                    ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
                    formShowParameter.setMultiSelect(false);// 是否支持多选
                }
            });
        }
    }

    /**
     * true shows the basic panel with save and next, and false shows the trip panels with previous
     * and submit; the two groups are never visible together.
     */
    private void setBasicOrTrip(boolean basic) {
        // basic or trip
        this.getView().setVisible(basic, "basicflex", "bar_save", "bar_next");
        this.getView().setVisible(!basic, "tripflex", "tripflex1", "gaiyaoflex", "pre", "submit");
    }

    /**
     * With no trip rows the initial button and empty-state panel are shown; otherwise the regular
     * trip button bar is shown.
     */
    private void setAddTripBtnVisible() {
        // 判断行程明细有无数据，处理添加行程按钮的显隐
        int size = getModel().getEntryRowCount("tripentry");
        if (size == 0) {
            this.getView().setVisible(true, "inittripbtnflexpanelap", "zanwushujuflexpanelap");
            this.getView().setVisible(false, "tripbtnflexpanelap");
        } else {
            this.getView().setVisible(false, "inittripbtnflexpanelap", "zanwushujuflexpanelap");
            this.getView().setVisible(true, "tripbtnflexpanelap");
        }
    }

    /**
     * The ThreadCache flag is set for this thread, so several changes within one request schedule
     * a single client callback.
     */
    private void addClientCallback() {
        if (!ThreadCache.exists(INIT_TRIPENTRY)) {
            // 初始化行程等前端组件，同一线程内只添加一次
            this.getView().addClientCallBack(INIT_TRIPENTRY);
            ThreadCache.put(INIT_TRIPENTRY, 1);
        }
    }

    /**
     * On the trip rebuild callback, every child trip view named in "div2Index" is closed, then
     * form actions are sent for them, and finally the control is re-initialised.
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        if (INIT_TRIPENTRY.equals(e.getName())) {
            String json = this.getPageCache().get("div2Index");
            // With no cached child list there are no child views to close, and the control is
            // still re-initialised.
            if (!org.apache.commons.lang.StringUtils.isEmpty(json)) {
                List<String> div2Index = JSONObject.parseObject(json, List.class);
                for (int i = 0; i < div2Index.size(); i++) {
                    String divID2 = div2Index.get(i);
                    IFormView targetView = this.getView().getView(this.getPageCache().get(divID2));
                    if (targetView != null) {
                        // A failure on one child view is logged so that the remaining views are
                        // still handled.
                        try {
                            logger.info("关闭子页面： {}", targetView.getPageId());
                            targetView.close();
                        } catch (Exception ex) {
                            logger.error(ex.getMessage(), ex);
                        }
                    }
                }
                for (int i = 0; i < div2Index.size(); i++) {
                    String divID2 = div2Index.get(i);
                    IFormView targetView = this.getView().getView(this.getPageCache().get(divID2));
                    if (targetView != null) {
                        try {
                            this.getView().sendFormAction(targetView);
                        } catch (Exception ex) {
                            logger.error(ex.getMessage(), ex);
                        }
                    }
                }
            }

            initTripEntry();
        }
    }

    /**
     * description: init trip entry.
     */
    private void initTripEntry() {
        // Sends the trip row count to the custom control "customcontrolap".
        CustomControl customControl = (CustomControl) this.getControl("customcontrolap");
        Map<String, Object> data = Maps.newHashMapWithExpectedSize(4);

        int tripentrySize = this.getView().getModel().getEntryEntity("tripentry").size();
        data.put("tripEntryCount", tripentrySize);
        // The timestamp makes every payload differ, even when the row count has not changed.
        data.put("random", System.currentTimeMillis());
        logger.info("初始化行程：{}", tripentrySize);
        customControl.setData(data);
    }


    /**
     * Forwards a changed value to child trip views. Header fields go to every child, and trip-row
     * fields go only to the child cached for that row.
     */
    private void sendDataToTripFromBillHead(String property, Object val, int rowIndex) {
        // 这些是表头的字段
        List<String> headFields = Arrays.asList( new String[]{"triptype", "multitravelers", "iscurrency",
                "currency", "applier", "bizitem", "company", "costcompany", "costdept"});
        // 这些是行程明细的字段
        List<String> tripFields = Arrays.asList( new String[]{"vehicles", "entrycostdept", "entrycostcompany",
                "std_entrycostcenter"});
        // Any other field is not forwarded.
        if (!headFields.contains(property) && !tripFields.contains(property)) {
            return;
        }
        String json = this.getPageCache().get("div2Index");

        // No child views have been registered yet, so there is nothing to update.
        if (org.apache.commons.lang.StringUtils.isEmpty(json)) {
            return;
        }

        if ("costdept".equals(property)) { // 成本部门
            int showType = ErCommonUtils.getExpenseAssumeShowTypes(ErCommonUtils.getPk(getModel().getValue("company")));
            // With show types 2 and 3 the cost department is kept per trip row, so the header
            // value is not forced onto children; show type 2 does the same for the cost company.
            if (showType == 3 || showType == 2) {
                return;
            }
        } else if ("costcompany".equals(property)) { // 成本公司
            int showType = ErCommonUtils.getExpenseAssumeShowTypes(ErCommonUtils.getPk(getModel().getValue("company")));
            if (showType == 2) {
                return;
            }
        }

        List<String> div2Index = JSONObject.parseObject(json, List.class);

        if (headFields.contains(property)) {
            for (int i = 0; i < div2Index.size(); i++) {
                String divID2 = div2Index.get(i);
                IFormView targetView = this.getView().getView(this.getPageCache().get(divID2));
                if (targetView != null) {
                    IDataModel tripModel = targetView.getModel();
                    tripModel.setValue(property, val);
                    // Header values are written to each child and refreshed at row 0 of its view.
                    targetView.updateView(property, 0);
                    this.getView().sendFormAction(targetView);
                }
            }
        } else {
            // The child list is indexed by trip row, so rowIndex picks the matching child view.
            String divID2 = div2Index.get(rowIndex);
            IFormView targetView = this.getView().getView(this.getPageCache().get(divID2));
            if (targetView == null) {
                return;
            }

            IDataModel tripModel = targetView.getModel();
            tripModel.setValue(property, val);
            // 子页面行程分录没数据时不刷新界面
            DynamicObjectCollection trips = tripModel.getDataEntity(true).getDynamicObjectCollection("tripentry");
            // A child with no trip rows gets the value in its model, but its view is not
            // refreshed.
            if (trips == null || trips.size() == 0) {
                return;
            }
            targetView.updateView(property, 0);
            this.getView().sendFormAction(targetView);
        }
    }

    /**
     * description: 更新金额
     */
    private void updateAmount() {
        // The header amount is the sum of "entryamount" over the expense rows of all trip rows, as
        // computed by AmountUtils.
        BigDecimal amount = AmountUtils.getEntryAmount(getModel(), "tripentry", "entryentity", "entryamount");
        getModel().setValue("amount", amount);
    }
}
