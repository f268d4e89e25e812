/*
 * Edits a trip reimbursement bill on mobile, where every expense entry sits under trip row 0.
 * Tapping an entry row, or picking an expense item from the selector, opens a second-level item
 * edit page. When that page returns, the plugin recalculates the row's approved, tax and currency
 * amounts and then the trip, head, payment and loan-clearing totals in a fixed order. The
 * record-pool button opens an expense record list, and the selected records are converted and
 * pushed into the bill. Extension plugins are called before every closed callback and can stop the
 * built-in handling.
 */
package kd.fi.er.formplugin.mobile;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.fi.er.business.ext.enums.ErExtcaseEnum;
import kd.fi.er.business.ext.helper.ErExtHelper;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.pool.ExpensePoolUtil;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.BotpDrawServiceUtil;
import kd.fi.er.business.utils.CalculateTripSumUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.model.ChangeField;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.daily.web.workflow.ErMobWorkFlowOtherViewEditUtils;
import kd.fi.er.formplugin.pool.botp.model.BotpDrawParam;
import kd.fi.er.formplugin.web.AbstractTripReimburseBillEditNew;
import kd.fi.er.model.FormModel;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

public class TripReimburseBillMobNew extends AbstractTripReimburseBillEditNew implements RowClickEventListener {

    private static final String BTN_ADDTRIPITEM = "btn_addtripitem";
    private static final String ER_TRIPITEM_EDIT_MB = "er_tripitem_edit_mb";
    private static final String LAB_ENTRY_DELETE = "lab_entry_delete";
    private static final String LAB_ENTRY_DONE = "lab_entry_done";
    private static final String TRIP = "lab_entry_done";
    /**
     * Callback action id of the expense item selector. closedCallBack compares it ignoring case to
     * start a new item edit.
     */
    private static final String TRIPEXPENSEACTIONID = "showEspenseItem";
    private static final String RECORDPOOLDRAW = "recordpooldraw";
    /**
     * Serves both as the form id of the expense record list and as its callback action id.
     */
    private static final String RECORDLIST = "er_trip_pool_list_card_mb";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Keys registered here are handled in click(). The entryentity grid also gets a row click
        // listener, so tapping a card row opens the item edit page through entryRowClick.
        this.addClickListeners(BTN_ADDTRIPITEM, LAB_ENTRY_DELETE, LAB_ENTRY_DONE, RECORDPOOLDRAW);
        //分录注册点击行事件
        AbstractGrid entryGrid = getView().getControl("entryentity");
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        // The base handler runs first, then the mobile-specific keys are handled.
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case BTN_ADDTRIPITEM:
                openTripExpneseF7SelectView();
                break;
            case LAB_ENTRY_DELETE:
                // editentry "1" puts the entry list into delete mode and "0" leaves it.
                // entryPageRule forces it back to "0" once no rows remain.
                this.getModel().setValue("editentry", "1");
                break;
            case LAB_ENTRY_DONE:
                this.getModel().setValue("editentry", "0");
                break;
            case RECORDPOOLDRAW:
                openSelectRecordList();
                break;
            default:
                break;
        }
    }

    protected void openTripExpneseF7SelectView() {
        Map<String, Object> mapCustomParam = Maps.newHashMapWithExpectedSize(1);
        // Requires a company value. Its primary key is used as a Long to filter the selectable
        // trip expense items.
        Long companyId = (Long) ((DynamicObject) getModel().getValue("company")).getPkValue();
        // The selector is opened with TRIPEXPENSEACTIONID, so its result arrives in the matching
        // closedCallBack branch.
        TripReimburseConsumcordPlugin.openTripExpneseF7SelectView(this, this.getView(), mapCustomParam, companyId, TRIPEXPENSEACTIONID);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        CardEntry source = (CardEntry) evt.getSource();
        // Only taps on entryentity rows open the edit page; other card entries are ignored.
        if ("entryentity".equals(source.getEntryKey())) {
            openSecondView(evt.getRow());
        }
    }

    protected void openSecondView(int rowIndex) {
        this.openSecondView(rowIndex, null);
    }

    /**
     * A row tap passes an existing row index and no item. A selection from the expense item
     * selector passes -1 with the chosen item id, so the edit page starts a new row.
     */
    protected void openSecondView(int rowIndex, Object tripExpenseItemId) {
        Map<String, Object> paramMap = new HashMap<>();
        Map<String, Object> param = new HashMap<>();
        param.put("index", rowIndex);
        param.put("tripexpenseitem", tripExpenseItemId);
        DynamicObject company = (DynamicObject) this.getModel().getValue("company");
        if (company != null) {
            param.put("company", company.getPkValue().toString());
        }
        // 如果单据用了审批流进来的非编辑模式，则二级页面添加参数用以判别。
        ErMobWorkFlowOtherViewEditUtils.setWorkFlowParams(param, this.getView());
        paramMap.put("formId", getTripitemEditForm());
        paramMap.put("formType", "5");
        //根据二级页面的viewstatus判断是否需要编辑
        ShowPageUtils.setFormStatusToCustomParam(param, this.getView());
        paramMap.put("customParam", param);
        // A callback is requested so that closedCallBack can recalculate amounts when the edit
        // page closes.
        paramMap.put("needCallBack", Boolean.TRUE);
        // Subclasses can change the show parameters through this hook just before the page is
        // shown.
        doParamMap(paramMap);
        ShowPageUtils.showPage(paramMap, this);
    }

    protected void doParamMap(Map<String, Object> paramMap) {

    }

    /**
     * Overridable edit form id. closedCallBack matches the returning action id with the same
     * method, so an override stays consistent on both sides.
     */
    protected String getTripitemEditForm() {
        return ER_TRIPITEM_EDIT_MB;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        Object[] parma = {this.getView(), event.getReturnData()};
        Boolean boo = Boolean.TRUE;
        // Extension plugins get the view and the return data first. A Boolean in the first result
        // decides whether the built-in branches run: with FALSE none of them run, while the
        // after-callback extension below is still called. When the result is empty or null, boo
        // stays TRUE.
        List<Object> result = ErExtHelper.invokeMutiParamsExpandPlugin(ErExtcaseEnum.ER_EXTCASE_BEFORECLOSEDCALLBACK, new Object[]{TripReimburseBillMobNew.class, event.getActionId(), Boolean.FALSE, parma});
        if (!result.isEmpty() && result.get(0) != null) {
            boo = (Boolean) result.get(0);
        }
        IDataModel model = this.getModel();
        if (getTripitemEditForm().equalsIgnoreCase(event.getActionId()) && boo) {
            Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
            Object index = returnData.get("index");
            // Row amounts are recalculated only for an Integer index. The trip-level recalculation
            // further down still runs for any return from the edit form.
            if (index instanceof Integer) {
                Integer rowIndex = (Integer) index;
                // Always works on trip row 0, which holds every expense entry on this mobile bill.
                Integer parentIndex = 0;
                Boolean itemFromInvoice = Boolean.FALSE;
                Boolean autoInvoice = (Boolean)model.getValue("automapinvoice");
                if (model.getProperty("itemfrom") != null) {
                    String itemFrom = (String) model.getValue("itemfrom", rowIndex, parentIndex);
                    itemFromInvoice = StringUtils.equals(itemFrom, ItemFrom.InvoiceCloud.getValue());
                }
                boolean allowEdit = SystemParamterUtil.isEnableItemAmountEdit(ErCommonUtils.getPk(model.getValue("company")));
                // The entered tax is kept unless auto-mapped invoices, an invoice-cloud item and a
                // company parameter forbidding edits all apply. Example: automapinvoice true,
                // itemfrom InvoiceCloud, parameter off gives false, so approve info is rebuilt by
                // updateTripApproveInfo instead of copying taxamount.
                boolean allowEditTax = !autoInvoice || !itemFromInvoice || allowEdit;
                BigDecimal oriEntryAmount = (BigDecimal) model.getValue("orientryamount", rowIndex, parentIndex);
                // The approved original amount is reset to the entered amount, then converted to
                // local currency using the row's exchange rate and quote type.
                model.setValue("orientryappamount", oriEntryAmount, rowIndex, parentIndex);
                AmountUtils.refreshCurrAmount(model, oriEntryAmount, "entryappamount", "exchangerate", "detailquotetype", rowIndex, parentIndex);
                if (allowEditTax) {
                    BigDecimal taxAmount = (BigDecimal) model.getValue("taxamount", rowIndex, parentIndex);
                    model.setValue("approvetax", taxAmount, rowIndex, parentIndex);
                } else {
                    AmountChangeUtil.updateTripApproveInfo(model, getView(), parentIndex, rowIndex, true);
                }
                //修改金额后重算相关金额
                AmountChangeUtil.updatePrice(model, getView(), "entryentity", "orientryappamount", rowIndex, parentIndex, "entrycurrency", ChangeField.ORIENTRYAPP_AMOUNT);
                AmountChangeUtil.updateInOutAmount(model, rowIndex, parentIndex, ChangeField.All);
                InvoiceOffsetUtils.refreshInvoiceOffsetAndOutAmount(getView(), rowIndex, parentIndex);
                AmountChangeUtil.updateTripEntryAndHeadAmount(getView(), model, parentIndex);
                AmountChangeUtil.refreshPayAmount(getView(), model, (String) model.getValue("loanchecktype"));
                CalculateTripSumUtil.calculateAppnotaxamount(getView(), 0);
            }
            TripReimburseFormPluginUtil.afterEditTrip(this, getModel());
            //计算行程分录以及头和应报销金额
            CalculateTripSumUtil.calculate(getModel().getDataEntity(true), null);
            // Each clearloanentry row's loanclearamount is repainted so the card shows values
            // changed by the recalculation above.
            int entryRowCount = model.getEntryRowCount("clearloanentry");
            for (int i = 0; i < entryRowCount; i++) {
                getView().updateView("loanclearamount", i);
            }
        } else if (TRIPEXPENSEACTIONID.equalsIgnoreCase(event.getActionId()) && boo) {
            ListSelectedRowCollection selectRows = (ListSelectedRowCollection) event.getReturnData();
            if (selectRows != null && selectRows.size() > 0) {
                // Only the first selected primary key is used, and index -1 tells the edit page to
                // create a new row.
                this.openSecondView(-1, selectRows.getPrimaryKeyValues()[0]);
            }

        } else if (RECORDLIST.equalsIgnoreCase(event.getActionId()) && boo) {
            Object returnObj = event.getReturnData();
            // The draw happens only when the list returns a BotpDrawParam. Payment and receive
            // amounts are refreshed even when the list was closed without one.
            if (returnObj instanceof BotpDrawParam) {
                BotpDrawParam bdp = (BotpDrawParam) returnObj;
                this.drawRecordToTripNew(bdp);
            }
            String loanType = (String) model.getValue("loanchecktype");
            AmountChangeUtil.refreshPayAmount(getView(), model, loanType);
            AmountChangeUtil.refreshReceiveAmount(getView(), model, (BigDecimal) model.getValue("encashamount"), loanType);
        }
        ErExtHelper.invokeMutiParamsExpandPlugin(ErExtcaseEnum.ER_EXTCASE_AFTERCLOSEDCALLBACK,
                new Object[]{TripReimburseBillMobNew.class, event.getActionId(), Boolean.FALSE, parma});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // The new value comes from the first change in the change set only.
        Object propValue = e.getChangeSet()[0].getNewValue();
        String loanType = (String) getModel().getValue("loanchecktype");
        // An empty loanchecktype is filled from the company before any branch runs, so the
        // branches below always see a value when a company is set.
        if (org.apache.commons.lang3.StringUtils.isEmpty(loanType)) {
            Long companyId = ErCommonUtils.getPk(getModel().getValue("company"));
            if (companyId != null) {
                loanType = (String) ErCommonUtils.getLoanCheckType(companyId);
                getModel().setValue("loanchecktype", loanType);
            }
        }
        if ("encashamount".equals(propName)) {
            AmountChangeUtil.refreshReceiveAmount(getView(), getModel(), (BigDecimal) (e.getChangeSet()[0].getNewValue()), (String) getModel().getValue("loanchecktype"));
            // notpayamount is kept equal to the new encashamount after the receive amount is
            // refreshed.
            getModel().setValue("notpayamount", (BigDecimal) propValue);
        } else if (org.apache.commons.lang3.StringUtils.equals(propName, "loanclearoriamount")) {
            IDataModel model = this.getModel();
            ChangeData[] valueSet = e.getChangeSet();
            int rowIndex = valueSet[0].getRowIndex();
            loanType = (String) model.getValue("loanchecktype");
            // Local clearing amounts are derived only when the loan check type is "1".
            if (org.apache.commons.lang3.StringUtils.equals("1", loanType)) {
                // The currency write happens inside beginInit/endInit. Because of that, the
                // loanclearamount cell is repainted explicitly afterwards.
                model.beginInit();
                AmountUtils.refreshCurrAmount(model, (BigDecimal) propValue, "loanclearamount", "loanexchangerate", "loanentryquotetype", rowIndex);
                model.endInit();
                getView().updateView("loanclearamount", rowIndex);
            }
        } else if (org.apache.commons.lang3.StringUtils.equals(propName, "taxamount")) {
            // A tax change recalculates that row's no-tax and deductible amounts, using both its
            // row and parent row index.
            refreshNotaxAmount(e.getChangeSet()[0].getRowIndex(), e.getChangeSet()[0].getParentRowIndex());
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        if ("entryentity".equals(e.getEntryProp().getName())) {
            // After an entry row is deleted, label visibility is refreshed, reimburse amounts on
            // trip row 0 are recalculated, and then trip and head sums are rebuilt.
            entryPageRule();
            AmountChangeUtil.recalcReimburseAmountField(getView(), getModel(), 0, Lists.newArrayList(0), false);
            TripReimburseFormPluginUtil.afterEditTrip(this, getModel());
            CalculateTripSumUtil.calculate(getModel().getDataEntity(true), null);
        }
    }



    protected void entryPageRule() {
        int index = this.getModel().getEntryRowCount("entryentity");
        //无分录时页面规则
        if (index == 0) {
            getModel().setValue("editentry", "0");
            getView().setVisible(Boolean.FALSE, LAB_ENTRY_DELETE, LAB_ENTRY_DONE);
        } else {
            getView().setVisible(Boolean.TRUE, LAB_ENTRY_DELETE, LAB_ENTRY_DONE);
        }
    }

    @Override
    protected String getBillTypeId() {
        return "994703198491204608";
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // On every data bind the payment-way visibility, entry labels and pool-pushed bill info
        // are refreshed, and the department and position labels are filled.
        CommonServiceHelper.setMulWayToVisible(this.getModel(), this.getView());
        entryPageRule();
        ExpensePoolUtil.afterPushRefreshBillInfo(this.getView());
        initDeptAndPostionLab();
    }
    private void initDeptAndPostionLab(){
        DynamicObject deptDO = (DynamicObject)this.getModel().getValue("org");
        if(deptDO != null){
            // Labels are set only when a value exists, so an empty org or position leaves the
            // label text unchanged.
            Label deptLab = (Label)this.getControl("lab_dept");
            deptLab.setText(deptDO.getString("name"));
        }
        ILocaleString position = (ILocaleString)this.getModel().getValue("applierpositionstr");
        if(position != null){
            Label positionLab = (Label)this.getControl("lab_position");
            positionLab.setText(position.getLocaleValue());
        }
    }

    private void refreshNotaxAmount(int rowIndex, int parentIndex) {
        IDataModel model = getModel();
        BigDecimal orientryAmount = (BigDecimal) model.getValue("orientryamount", rowIndex, parentIndex);
        BigDecimal taxAmount = (BigDecimal) model.getValue("taxamount", rowIndex, parentIndex);
        // The deductible tax is set from the raw taxamount before nulls are replaced with zero.
        refreshDeductibletax(model, taxAmount, rowIndex, parentIndex);
        orientryAmount = (BigDecimal) ObjectUtils.defaultIfNull(orientryAmount, BigDecimal.ZERO);
        taxAmount = (BigDecimal) ObjectUtils.defaultIfNull(taxAmount, BigDecimal.ZERO);
        // Null amounts count as zero. Example: orientryamount 106 and taxamount 6 give notaxamount
        // 100; a null tax gives 106.
        BigDecimal noTaxAmount = orientryAmount.subtract(taxAmount);
        model.setValue("notaxamount", noTaxAmount, rowIndex, parentIndex);
    }

    private void refreshDeductibletax(IDataModel dataModel, BigDecimal taxAmount, int index, int parentIndex) {
        // The tax counts as deductible only when offset is on. Example: taxamount 6 with offset
        // off gives deductibletax 0.
        if ((Boolean) dataModel.getValue("offset", index, parentIndex)) {
            dataModel.setValue("deductibletax", taxAmount, index, parentIndex);
        } else {
            dataModel.setValue("deductibletax", BigDecimal.ZERO, index, parentIndex);
        }
    }

    /**
     * 下推结果写回单据
     */
    private void drawRecordToTripNew(BotpDrawParam bdp) {
        String ruleId = "1321563225497779200";
        // Builds draw arguments from the selected expense record rows into a trip reimbursement
        // bill, using a fixed conversion rule id.
        DrawArgs drawArg = BotpDrawServiceUtil.buildDrawArgs("er_expense_recordbill", "er_tripreimbursebill",
                this.getView(), bdp.getSelectedRowsColl(), ruleId);
        drawArg.setAppId("18X6P1ZSXS44");
        ConvertOperationResult result = ConvertServiceHelper.draw(drawArg);
        List<DynamicObject> resultList = new ArrayList<>();
        // A failed conversion leaves resultList empty, so nothing is pushed, but the bill info and
        // the view are still refreshed.
        if (result.isSuccess()) {
            BotpDrawServiceUtil.dealResult(result, resultList, (BillEntityType) getModel().getDataEntityType());
        }
        for (DynamicObject bill : resultList) {
            ((IBillModel) this.getModel()).push(bill);
        }
        ExpensePoolUtil.afterDrawRefreshBillInfo(this.getView());
        this.getView().updateView();
    }

    private void openSelectRecordList() {
        BotpDrawParam bdp = new BotpDrawParam();
        bdp.setSourceEntityNumber("er_expense_recordbill");
        bdp.setTargetEntityNumber("er_tripreimbursebill");
        // 已引用的费用记录
        Set<Long> selectRecord = (Set<Long>) getModel().getDataEntity(true).getDynamicObjectCollection("tripentry").get(0).getDynamicObjectCollection("entryentity").stream().map(item -> item.getLong("wbsrcbillid")).collect(Collectors.toSet());
        bdp.setSrcSelectedRecordId(selectRecord);
        FormModel formModel = new FormModel(RECORDLIST, ResManager.loadKDString("选择费用记录", "TripReimburseBillMobNew_0", "fi-er-formplugin", new Object[0]), "5", true);
        FormShowParameter formShowParameter = formModel.getFormShowParameter();
        // Uses RECORDLIST as the callback action id, so the selection returns to closedCallBack's
        // record branch.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, RECORDLIST));
        formShowParameter.setCustomParam("botpDrawParam", bdp);
        formShowParameter.setCustomParam("checkRightAppId", "exp");
        // Passes the applicant and cost company primary keys so the list can be scoped to them.
        formShowParameter.setCustomParam("applicant", (ErCommonUtils.getPk(getModel().getValue("applier"))));
        formShowParameter.setCustomParam("costCompany", (ErCommonUtils.getPk(getModel().getValue("costcompany"))));
        getView().showForm(formShowParameter);
    }
}
