/*
 * Drives a travel request bill whose trip rows (tripentry) each hold nested expense rows
 * (entryentity). registerListener attaches F7 filters and click listeners. New data and added rows
 * get defaults. propertyChanged keeps derived fields in step: trip days from the row dates,
 * from/fromadm and to/toadm mirrored, entryamount from the original amount and the rate, and the
 * header amount from the expense rows. Deleting trip rows, cancelling the whole trip and opening
 * the trip editor each have guards or a two-pass confirm, and closedCallBack merges the edited
 * trips back with extension hooks around it.
 */
package kd.fi.er.formplugin.bill;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.botp.Push;
import kd.bos.servicehelper.DBServiceHelper;
import kd.fi.er.business.bizinterface.common.tripreq.api.ITripReqBillService;
import kd.fi.er.business.bizinterface.common.user.IUserInfoService;
import kd.fi.er.business.bizinterface.unique.tripreimbursebilln.INewTripReimburseBillStdandService;
import kd.fi.er.business.businessutil.CardFlexUtil;
import kd.fi.er.business.businessutil.GrayReleaseUtil;
import kd.fi.er.business.businessutil.TripReimburseUtil;
import kd.fi.er.business.businessutil.TripReqInterUtil;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.budget.BudgetCommonUtil;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostCompanyF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostDeptF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeExpenseItemF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeProjectF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.TripBeforeCostCenterF7SelectListener;
import kd.fi.er.formplugin.daily.web.util.TempCheckExpenseItemUtils;
import kd.fi.er.model.FormModel;
import kd.sdk.fi.er.extpoint.dailyreimbursebill.ISuperClosedCallBack;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * @description 差旅申请单公共代码插件
 */
public final class TripReqInterCommonFormPlugin extends AbstractBillPlugIn implements HyperLinkClickListener,
        RowClickEventListener, ITripReqBillService, IUserInfoService, INewTripReimburseBillStdandService,
        EntryGridBindDataListener {

    /**
     * Runs once per form instance, after the base registration, so every listener below exists
     * before the user can open an F7 or click a control.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        IFormView view = this.getView();
        // getControl returns null when the layout has no tripentry grid, so the row-click
        // registration is skipped rather than failing.
        AbstractGrid abstractGrid = this.getControl("tripentry");
        if (abstractGrid != null) {
            // 行单击事件
            abstractGrid.addRowClickListener(this);
        }
        // Passes this plugin together with the view, so the applier handling can call back into
        // the plugin.
        beforeShowApplier(view, this);
        // 费用项目普通F7
        BasedataEdit tripExpenseItemF7 = this.getControl("tripexpenseitem");
        // The expense-item listener is built with the form's entity id and the entrycostdept key.
        // No null check is made here, so the form must contain a tripexpenseitem control.
        tripExpenseItemF7
                .addBeforeF7SelectListener(new BeforeExpenseItemF7SelectListener(view, view.getEntityId(),
                        "entrycostdept"));
        // Both traveler fields, the multi-select one and the row-level one, get the same F7 filter
        // set-up.
        getF7FilterInfo(view, "multitravelers");
        getF7FilterInfo(view, "travelers");
        /** F7的行内过滤条件 */
        costDeptF7Filter(view);
        /** 成本公司F7 */
        costCompanyF7Filter(view);
        /** 成本中心F7 */
        costCenterF7Filter(view);
        /** 费用项目F7 */
        expenseitemF7Filter(view);
        /** 项目F7 */
        projectItemF7Filter(view);
        // 注册点击事件
        this.addClickListeners("canceltrip","recovertrip", "tripeditlabelap");
        // Registers the before-F7 handling for the fromadm and toadm fields through the shared
        // utility.
        TripReimburseUtil.registerFromAndToadmBeforeF7(this.getView());
    }

    /**
     * Fires whenever an entry grid rebinds its rows, so the abstract shown for the cards is
     * rebuilt from the rows now bound.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        setFlexAbstract(this.getView());
    }

    /**
     * The order matters: trip rows are initialised first, then the companions are derived from the
     * applier and copied onto the rows, before the writebillmode and currency defaults are
     * applied.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        initTripEntryInfo(view);
        setMultiTravelers(view);
        setTripEntryTravelers(view);
        setBizItem(view, view.getModel().getValue("triptype"));
        // 按公司取差旅出差计划的填单模式
        String writebillmode = SystemParamterUtil.getTripReqbillInterMode(ErCommonUtils.getPk(getModel().getValue("company")));
        getModel().setValue("writebillmode", writebillmode);
        initTripReq(this.getView());
        // With multi-currency off, only trip rows whose tripcurrency is still empty take the
        // header currency; a row that already has one keeps it. A header currency change, in
        // contrast, overwrites every row.
        if (!Boolean.TRUE.equals(model.getValue("iscurrency"))) {
            Object currency = ErCommonUtils.getPk(model.getValue("currency"));
            DynamicObjectCollection tripEntries = ((DynamicObjectCollection) model.getEntryEntity("tripentry"));
            if (tripEntries != null) {
                for (int i = 0; i < tripEntries.size(); i++) {
                    if (model.getValue("tripcurrency", i) == null) {
                        model.setValue("tripcurrency", currency, i);
                    }
                }
            }
        }
    }

    /**
     * Refreshes the display after every data bind: credit level, card abstracts, labels, required
     * fields, minimum trip date, trip date and place, card visibility and city list.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        setUserCreditLevel(view);
        setFlexAbstract(view);
        setTripLabel(view);
        setTripEntryMustInput(view);
        setTripDateRangeMin(view);
        CardFlexUtil.setShowAbstract(this.getView());
        buildTripDateAndPlace(this.getView());
        setTripCardVisible(this.getView());
        buildTripCityListData(this.getView());
        // When biztype holds "3", the tbmain toolbar is hidden.
        if ("3".equals(getModel().getValue("biztype"))) {
            this.getView().setVisible(false, new String[]{"tbmain"});
        }
    }

    /**
     * 单据体行单击事件
     *
     * @param evt
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Only tripentry reacts to a row click, and only the abstract of the clicked row is
        // rebuilt.
        AbstractGrid abstractGrid = (EntryGrid) evt.getSource();
        String key = abstractGrid.getEntryKey();
        switch (key) {
            case "tripentry":
                setFlexAbstract(this.getView(), evt.getRow());
                break;
        }
    }

    /**
     * Handles both levels of the grid. New trip rows inherit header values and get a fresh id. New
     * expense rows get defaults under the trip row that currently has focus.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        switch (entryName) {
            case "tripentry":
                // 同行出差人
                DynamicObjectCollection multitravelers = (DynamicObjectCollection) model.getValue("multitravelers");
                Object[] pks = null;
                if (multitravelers != null && multitravelers.size() > 0) {
                    pks = multitravelers.stream().map(a -> a.get("fbasedataid_id")).collect(Collectors.toList()).toArray(new Object[0]);
                }
                for (RowDataEntity r : e.getRowDataEntities()) {
                    // The three cost fields are copied from the header between beginInit and
                    // endInit, so the writes go in without the usual change handling (such as the
                    // entrycostdept handler). updateView is then needed to show them.
                    model.beginInit();
                    model.setValue("entrycostdept", model.getValue("costdept"), r.getRowIndex());
                    model.setValue("std_entrycostcenter", model.getValue("std_costcenter"), r.getRowIndex());
                    model.setValue("entrycostcompany", model.getValue("costcompany"), r.getRowIndex());
                    model.endInit();
                    view.updateView("entrycostdept", r.getRowIndex());
                    view.updateView("std_entrycostcenter", r.getRowIndex());
                    view.updateView("entrycostcompany", r.getRowIndex());
                    // One long id is taken from the database id generator for the row's entity
                    // alias. This gives the new row a primary key at once, before any save.
                    long[] id = DBServiceHelper.genLongIds(r.getDataEntity().getDataEntityType().getAlias(), 1);
                    r.getDataEntity().set("id", id[0]);
                    setTripEntryDefaultValue(view, r.getRowIndex());
                    // With multi-currency off, a new trip row always takes the header currency.
                    if (!Boolean.TRUE.equals(model.getValue("iscurrency"))) {
                        model.setValue("tripcurrency", model.getValue("currency"), r.getRowIndex());
                    }
                    // A trip row can arrive with child expense rows already present. Each one gets
                    // defaults, with i as the child index and the new trip row as the parent.
                    DynamicObjectCollection entrys = ((DynamicObjectCollection) r.getDataEntity().getDynamicObjectCollection("entryentity"));
                    for (int i = 0; i < entrys.size(); i++) {
                        setExpenseEntryDefaultValue(view, i, r.getRowIndex());
                    }
                    setTripEntryTravelers(model, pks, r.getRowIndex());
                }
                // The budget display is refreshed once, after all added trip rows are filled.
                BudgetCommonUtil.setBudgetShow(this.getView(), this.getPageCache());
                break;
            case "entryentity":
                // 费用明细
                RowDataEntity[] rowDataEntities = e.getRowDataEntities();
                for (RowDataEntity rowDataEntity : rowDataEntities) {
                    // 给申请明细单带初值
                    setExpenseEntryDefaultValue(view, rowDataEntity.getRowIndex(),
                            model.getEntryCurrentRowIndex("tripentry"));
                }
                break;
        }
    }

    /**
     * After any row deletion, the header amount is recomputed from all remaining expense rows.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        String entryName = e.getEntryProp().getName();
        switch (entryName) {
            case "tripentry":
                // 出差明细
                if (model.getEntryRowCount(entryName) == 0) {
                    model.batchCreateNewEntryRow(entryName, 1);
                }
                BudgetCommonUtil.setBudgetShow(this.getView(), this.getPageCache());
                // AmountUtils.getEntryAmount reads entryamount from the expense rows under
                // tripentry, and its result overwrites the header amount.
                BigDecimal amount = AmountUtils.getEntryAmount(model, "tripentry", "entryentity",
                        "entryamount");
                model.setValue("amount", amount);
                break;
            case "entryentity":
                // 费用明细
                amount = AmountUtils.getEntryAmount(model, "tripentry", "entryentity",
                        "entryamount");
                model.setValue("amount", amount);
                break;
        }
    }

    /**
     * Same handling as afterDeleteRow for whole-entry deletion, but without refreshing the budget
     * display.
     */
    @Override
    public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
        super.afterDeleteEntry(e);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        String entryName = e.getEntryProp().getName();
        switch (entryName) {
            case "tripentry":
                // 出差明细
                if (model.getEntryRowCount(entryName) == 0) {
                    model.batchCreateNewEntryRow(entryName, 1);
                }
                BigDecimal amount = AmountUtils.getEntryAmount(model, "tripentry", "entryentity",
                        "entryamount");
                model.setValue("amount", amount);
                break;
            case "entryentity":
                // 费用明细
                amount = AmountUtils.getEntryAmount(model, "tripentry", "entryentity",
                        "entryamount");
                model.setValue("amount", amount);
                break;
        }
    }

    /**
     * Only the first element of the change set is read. Its row and parent row indexes locate the
     * changed cell: the trip row for trip fields, and the expense row plus its trip row for
     * expense fields.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String propName = e.getProperty().getName();
        e.getChangeSet();
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        int rowIndex = changeData.getRowIndex();
        int parentIndex = changeData.getParentRowIndex();
        switch (propName) {
            // Changing either date recomputes tripday for that row from both dates through
            // CommonServiceHelper.calcDays; the enddate case mirrors this one.
            case "startdate":
                Date startDate = (Date) newValue;
                Date endDate = (Date) model.getValue("enddate", rowIndex);
                Long tripDays = CommonServiceHelper.calcDays(startDate, endDate);
                model.setValue("tripday", tripDays, rowIndex);
                setFlexAbstract(view, rowIndex);
                break;
            case "enddate":
                endDate = (Date) newValue;
                startDate = (Date) model.getValue("startdate", rowIndex);
                tripDays = CommonServiceHelper.calcDays(startDate, endDate);
                model.setValue("tripday", tripDays, rowIndex);
                setFlexAbstract(view, rowIndex);
                break;
            // from and fromadm are kept equal: a change to either writes the same value into the
            // other. The to and toadm pair works the same way.
            case "from":
                setFlexAbstract(view, rowIndex);
                this.getModel().setValue("fromadm", newValue, rowIndex);
                break;
            case "to":
                setFlexAbstract(view, rowIndex);
                this.getModel().setValue("toadm", newValue, rowIndex);
                // Only the destination triggers tripToChange, with the new destination object and
                // the row.
                tripToChange(view, (DynamicObject) newValue, rowIndex);
                break;
            case "fromadm":
                this.getModel().setValue("from", newValue, rowIndex);
                break;
            case "toadm":
                this.getModel().setValue("to", newValue, rowIndex);
                break;
            // A change in the companion list is pushed into the traveler field of every trip row.
            case "multitravelers":
                setTripEntryTravelers(view);
                break;
            // 出差明细
            case "orientryamount":
                // 出差明细，原币
                String quoteType = model.getProperty("detailquotetype") == null ? "0"
                        : (String) ObjectUtils.defaultIfNull(model.getValue("detailquotetype", rowIndex, parentIndex),
                        "0");
                BigDecimal orientryamount = (BigDecimal) newValue;
                // An empty row rate counts as 1. Rounding uses the precision of the header
                // currency, so with rate 1 the local amount equals the original amount.
                BigDecimal exchangeRate2 = (BigDecimal) ObjectUtils
                        .defaultIfNull(model.getValue("exchangerate", rowIndex, parentIndex), BigDecimal.ONE);
                int currencyPrecision = AmountUtils.getCurrencyPrecision(model, "currency");
                BigDecimal entryamount = AmountUtils.getCurrencyAmount(orientryamount, exchangeRate2, currencyPrecision,
                        quoteType);
                // Writing entryamount triggers the entryamount case, which recomputes the header
                // amount, so one edit updates all three levels.
                model.setValue("entryamount", entryamount, rowIndex, parentIndex);
                break;
            case "entrycurrency":
                // The currency cannot be left empty: a cleared value is put back from the old
                // value's pk.
                if (newValue == null) {
                    model.setValue("entrycurrency", ErCommonUtils.getPk(oldValue), rowIndex, parentIndex);
                }
                setExchangeRate(view, rowIndex, parentIndex);
                // 改变币别引起的汇率改变，重新计算本位币字段值
                BigDecimal origiAmount = (BigDecimal) model.getValue("orientryamount", rowIndex, parentIndex);
                model.setValue("orientryamount", BigDecimal.ZERO, rowIndex, parentIndex);
                model.setValue("orientryamount", origiAmount, rowIndex, parentIndex);
                break;
            case "exchangerate":
                // 修改单据体汇率，无论如何都要改变本位币值
                quoteType = model.getProperty("detailquotetype") == null ? "0"
                        : (String) ObjectUtils.defaultIfNull(model.getValue("detailquotetype", rowIndex, parentIndex),
                        "0");
                // An edited rate always recomputes entryamount. An empty rate counts as 1, and the
                // original amount is unchanged.
                BigDecimal exchangeRate = (BigDecimal) ObjectUtils.defaultIfNull(newValue, BigDecimal.ONE);
                origiAmount = (BigDecimal) model.getValue("orientryamount", rowIndex, parentIndex);
                currencyPrecision = AmountUtils.getCurrencyPrecision(model, "currency");
                entryamount = AmountUtils.getCurrencyAmount(origiAmount, exchangeRate, currencyPrecision, quoteType);
                model.setValue("entryamount", entryamount, rowIndex, parentIndex);
                break;
            // 多币别控制，关闭多币别时处理
            case "iscurrency":
                // Only switching multi-currency off has an effect here; switching it on leaves the
                // rows as they are.
                Boolean isCurrency = (Boolean) newValue;
                if (Boolean.FALSE.equals(isCurrency)) {
                    closeMultiCurrency(view);
                }
                break;
            case "currency":
                // With multi-currency off, a header currency change overwrites tripcurrency on
                // every trip row, even rows that already had a value.
                if (!Boolean.TRUE.equals(model.getValue("iscurrency"))) {
                    Object currency = ErCommonUtils.getPk(newValue);
                    DynamicObjectCollection tripEntries = ((DynamicObjectCollection) model
                            .getEntryEntity("tripentry"));
                    if (tripEntries != null) {
                        for (int i = 0; i < tripEntries.size(); i++) {
                            model.setValue("tripcurrency", currency, i);
                        }
                    }
                }
                break;
            case "applier":
                // A new applier re-derives the companion list from the applier.
                this.setMultiTravelers(view);
                break;
            case "vehicle":
                // The vehicle is copied into vehicles only when getVihicleFromStdConfig returns
                // true.
                if (getVihicleFromStdConfig()) {
                    model.setValue("vehicles", newValue, rowIndex);
                }
                break;
            case "entrycostdept":
                // A cleared cost department is restored from the old value's pk. Only a real new
                // value goes through entryCostDeptChange. The expense-item check runs in both
                // branches with the new value.
                if (newValue == null) {
                    model.setValue("entrycostdept", ((DynamicObject) oldValue).getPkValue(), rowIndex);
                } else {
                    this.entryCostDeptChange(view, (DynamicObject) newValue, rowIndex);
                }
                TempCheckExpenseItemUtils.checkExpenseItemTrip((DynamicObject) newValue, model, view, rowIndex);
                break;
            case "entrycostcompany":
                // 成本公司不允许录入为空，恢复为原来的成本公司
                if (newValue == null) {
                    model.setValue("entrycostcompany", ((DynamicObject) oldValue).getPkValue(), rowIndex);
                    return;
                } else {
                    entryCostCompanyChange(view, rowIndex, (DynamicObject) newValue);

                    ErCostCenterUtil.entryCostCompanyChange(view);
                }
                break;
            case "bizitem":
                // A business item change clears the expense item on every expense row of every
                // trip row. clearExpenseItem takes the child index first and the parent index
                // second.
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
            case "triptype":
                // A change of trip type re-derives the business item from the new type.
                setBizItem(view, newValue);
                break;
            case "entryamount":
                // This is the end of the amount chain: any entryamount change rewrites the header
                // amount.
                BigDecimal amount = AmountUtils.getEntryAmount(model, "tripentry", "entryentity",
                        "entryamount");
                model.setValue("amount", amount);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // The action id selects what returned: the applier chooser, or the trip editor opened from
        // the tripeditlabelap click.
        String actionId = event.getActionId();
        switch (actionId) {
            case "er_changeapplier":
                this.chooseApplierCloseCallBack(this.getView(), this, event);
                break;
            case "er_intertripreq_trip":
                // 获取客开的类
                PluginProxy<ISuperClosedCallBack> pluginProxy = PluginProxy.create(null,
                        ISuperClosedCallBack.class, "FI_ER_SUPERCLOSEDCALLBACK", null);
                AtomicBoolean b = new AtomicBoolean(true);
                pluginProxy.callReplace(callback -> {
                    b.set(callback.beforeClosedCallBack(this.getClass(), "er_intertripreq_trip", Boolean.TRUE, new Object[]{this.getView(), event.getReturnData()}));
                    return null;
                });
                if (!b.get()) {
                    break;
                }
                // The return data is cast to a collection of trips and merged into the bill. The
                // date/place summary, city list and card visibility are rebuilt only after the
                // merge, because they read the merged rows.
                DynamicObjectCollection curTrips = (DynamicObjectCollection) event.getReturnData();
                this.simTripCallback(this.getView(), curTrips);
                buildTripDateAndPlace(this.getView());
                buildTripCityListData(this.getView());
                setTripCardVisible(this.getView());
                // 将两个参数 getView和 event.getReturnData()传过去
                pluginProxy.callReplace(callback -> {
                    callback.afterClosedCallBack(this.getClass(), "er_intertripreq_trip", Boolean.TRUE, new Object[]{this.getView(), event.getReturnData()});
                    return null;
                });
                break;
            default:
                break;
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
    }

    /**
     * 所有工具栏操作点击前事件
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Handles whole-trip cancellation and refreshes plan days before save and submit.
        super.beforeDoOperation(args);
        IFormView view = this.getView();
        Object source = args.getSource();
        Push push = null;
        if (source instanceof Push) {
            push = (Push) source;
        }
        // The operation key selects the branch; the push reference is not used by any branch.
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "alltripcancel":
                // 行程已存在下游单据，则不允许整单行程取消
                Object pk = view.getModel().getDataEntity().getPkValue();
                String validateDown = TripReqInterUtil.existDownBill(view.getModel().getDataEntityType().getName(), (pk instanceof Long) ? (Long) pk : 0);
                if (StringUtils.isNotEmpty(validateDown)) {
                    throw new KDBizException(validateDown);
                }

                // 未带确认标识时，先弹出确认框
                if (!operate.getOption().containsVariable("firstSubmit")) {
                    getView().showConfirm(
                            ResManager.loadKDString("整单行程将全部取消，确定取消吗？",
                                    "EM-C-784852", "fi-er-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                            new ConfirmCallBackListener("alltripcancel", this));
                    args.setCancel(true);
                }
                break;
            case "save":
            case "submit":
                // Plan days are refreshed before both save and submit, so the stored values match
                // the current rows.
                refreshPlanDays(getView());
                break;
        }
    }

    // 其他操作触发后的事件
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Submit only refreshes the trip grid and returns, and collapsetrip only collapses the
        // cards. Every other operation rebuilds the abstracts. Because of the early submit return,
        // only save reaches the city-list rebuild.
        FormOperate operate = (FormOperate) afterDoOperationEventArgs.getSource();
        String key = operate.getOperateKey();
        if ("submit".equals(key)) {
            this.getView().updateView("tripentry");
            return;
        }
        // 精简查看
        if ("collapsetrip".equals(key)) {
            CardFlexUtil.setCollapse(this.getView(), true);
            return;
        }
        setFlexAbstract(this.getView());
        if(Arrays.asList("save", "submit").contains(key)){
            buildTripCityListData(this.getView());
        }
    }

    /**
     * 成本中心F7过滤监听
     */
    protected void costCenterF7Filter(IFormView view) {
        // The listener is created even when std_entrycostcenter is missing, but it is attached
        // only when the control exists.
        TripBeforeCostCenterF7SelectListener beforeCostCenterF7SelectListener = new TripBeforeCostCenterF7SelectListener(
                view);
        BasedataEdit entryCostCenterF7 = (BasedataEdit) view.getControl("std_entrycostcenter");
        if (entryCostCenterF7 != null) {
            entryCostCenterF7.addBeforeF7SelectListener(beforeCostCenterF7SelectListener);
        }
    }

    /**
     * 成本部门F7过滤监听
     */
    protected void costDeptF7Filter(IFormView view) {
        // Reads the control and model from this plugin, not from the view argument; both refer to
        // the same form.
        BasedataEdit entrycostDeptF7 = (BasedataEdit) this.getControl("entrycostdept");
        if (entrycostDeptF7 != null) {
            BeforeCostDeptF7SelectListener beforeCostDeptF7SelectListener = new BeforeCostDeptF7SelectListener(
                    this.getModel());
            entrycostDeptF7.addBeforeF7SelectListener(beforeCostDeptF7SelectListener);
        }
    }

    /**
     * 成本公司F7过滤监听
     */
    protected void costCompanyF7Filter(IFormView view) {
        // The cost department and company are read once, when listeners are registered, and their
        // pks are fixed into the listener. If the department is empty at that moment, no listener
        // is attached.
        IDataModel dataModel = view.getModel();
        BasedataEdit costCompanyF7 = (BasedataEdit) view.getControl("entrycostcompany");
        Object costDept = dataModel.getValue("entrycostdept");
        Object company = dataModel.getValue("company");
        if (costCompanyF7 != null && costDept != null) {
            BeforeCostCompanyF7SelectListener beforeCostCompanyF7SelectListener = new BeforeCostCompanyF7SelectListener(
                    ErCommonUtils.getPk(costDept), ErCommonUtils.getPk(company));
            costCompanyF7.addBeforeF7SelectListener(beforeCostCompanyF7SelectListener);
        }
    }

    /**
     * 项目F7监听，项目F7根据人员权限控制
     * @param view
     */
    protected void projectItemF7Filter(IFormView view) {
        // 项目F7根据申请人权限引用范围
        BasedataEdit projectEdit = (BasedataEdit) view.getControl("std_project");
        if (projectEdit != null) {
            projectEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                Long userId = ErCommonUtils.getPk(getModel().getValue("applier"));
                Long companyId = ErCommonUtils.getPk(getModel().getValue("company"));
                BeforeProjectF7SelectListener.beforeProjectF7Select(beforeF7SelectEvent, companyId, userId);
            });
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Toolbar items switch the trip cards between collapsed and fully expanded.
        String key = evt.getItemKey();
        switch (key) {
            // 单据体收起查看
            case "collapsetrip":
                CardFlexUtil.setCollapse(this.getView(), true);
                break;
            // 单据体展开查看
            case "showalltrip":
                CardFlexUtil.setCollapse(this.getView(), false);
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            // 取消出差
            case "canceltrip":
                // The same tripCancel call serves both buttons: true cancels the trip and false
                // recovers it.
                tripCancel(this.getView(), true);
                break;
            // 恢复出差
            case "recovertrip":
                tripCancel(this.getView(), false);
                break;
            case "tripeditlabelap":
                // Before the trip editor opens, every trip row whose pk is null or 0 gets a new
                // id, assigned in row order. Example: three rows where only the second has id 0
                // produce one generated id, placed on the second row.
                DynamicObjectCollection sourceTrips = getModel().getEntryEntity("tripentry");
                // 为没有ID的行程补齐ID
                if (sourceTrips.size() > 0) {
                    List nullIds = sourceTrips.stream()
                            .filter(m -> m.getPkValue() == null || Long.valueOf(0).equals(m.getPkValue()))
                            .collect(Collectors.toList());
                    long[] ids = DBServiceHelper.genLongIds(sourceTrips.get(0).getDataEntityType().getAlias(),
                            nullIds.size());
                    int idIndex = 0;
                    for (int i = 0; i < sourceTrips.size(); i++) {
                        DynamicObject trip = sourceTrips.get(i);
                        if (trip.getPkValue() == null || Long.valueOf(0).equals(trip.getPkValue())) {
                            trip.set("id", ids[idIndex++]);
                        }
                    }
                }
                // The page opened here comes back through closedCallBack under the action id
                // er_intertripreq_trip.
                FormModel formModel = new FormModel("er_intertripreq_trip", null,
                        "14", true);
                ShowPageUtils.showPage(formModel, this);
                break;
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // Only deletions in tripentry are checked, and the check reads every row being deleted.
        super.beforeDeleteRow(e);
        IDataModel model = this.getModel();
        String entryName = e.getEntryProp().getName();
        switch (entryName) {
            // 出差明细
            case "tripentry":
                // sourcetripid links a row to an earlier trip. A null or non-positive value marks
                // a row added in the current change.
                Long sourceEntryId = null;
                for (int row : e.getRowIndexs()) {
                    Long rowSourceId = (Long) getModel().getValue("sourcetripid", row);
                    if (rowSourceId != null && rowSourceId > 0) {
                        sourceEntryId = rowSourceId;
                    }
                }
                // 已审批行程进行了变更增行，则行程行不允许删除
                if (TripReqInterUtil.matchTripReqBiztype(getModel().getDataEntity(), "2")
                        && sourceEntryId != null && sourceEntryId > 0) {
                    e.setCancel(true);
                    getView().showMessage(ResManager.loadKDString("本次变更新增行程才能删除，已审批行程请在审批通过状态下取消。",
                            "EM-W-414761", "fi-er-formplugin", new Object[0]));
                }
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only a Yes answer to the alltripcancel dialog re-runs the operation. Any value of
        // firstSubmit works, since beforeDoOperation checks only that the variable is present.
        if ("alltripcancel".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                OperateOption operateOption = OperateOption.create();
                // 标识为确定之后调用的弹窗
                operateOption.setVariableValue("firstSubmit","false");
                getView().invokeOperation("alltripcancel", operateOption);
            }
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        // 按公司取差旅出差计划的填单模式
        Long companyId = ErCommonUtils.getPk(getModel().getValue("company"));
        if (companyId != null && companyId != 0) {
            getModel().setValue("writebillmode", SystemParamterUtil.getTripReqbillInterMode(companyId));
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // GrayReleaseUtil.checkGray receives the open event before the form is shown.
        GrayReleaseUtil.checkGray(e);
    }
}
