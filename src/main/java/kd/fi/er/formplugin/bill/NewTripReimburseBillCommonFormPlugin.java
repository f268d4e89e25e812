/*
 * Runs the edit form of a reimbursement bill that has trip, account, loan-clearing and write-off
 * entries. It answers the form's lifecycle events: listener registration, new data, load, bind and
 * copy. It also answers row adds, row deletes, field edits, operations and toolbar clicks. Most
 * work goes to inherited helpers and static service helpers, which reset dependent fields, clear
 * loan rows and recompute the head amounts from the entry amounts. All state is shared through the
 * data model and the view's page cache. A change of applier takes two steps: closedCallBack
 * compares base currencies, and either applies the user at once or asks for confirmation;
 * confirmCallBack then rebuilds the selection from the ids carried in the message box.
 */
package kd.fi.er.formplugin.bill;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.fi.er.business.bizinterface.common.account.IAccountInfoService;
import kd.fi.er.business.bizinterface.common.account.ITripReimburseAccountService;
import kd.fi.er.business.bizinterface.common.billingpool.IBillingPoolService;
import kd.fi.er.business.bizinterface.common.costorgusemode.ICostOrgService;
import kd.fi.er.business.bizinterface.common.costorgusemode.ITripCostOrgService;
import kd.fi.er.business.bizinterface.common.reimburse.IReimburseService;
import kd.fi.er.business.bizinterface.common.reimburse.ITripBusinessService;
import kd.fi.er.business.bizinterface.common.reimburse.ITripReimburseBillService;
import kd.fi.er.business.bizinterface.common.user.IUserInfoService;
import kd.fi.er.business.bizinterface.common.writeoffmoney.IClearLoanService;
import kd.fi.er.business.bizinterface.dto.CheckResult;
import kd.fi.er.business.businessutil.CardFlexUtil;
import kd.fi.er.business.businessutil.PrintUtil;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.DailyBillServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.AttachmentCountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;
import kd.fi.er.business.utils.TripBillTravelerUtils;
import kd.fi.er.business.utils.UnRepaymentAmountUtil;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.formplugin.daily.web.ReceiveEntryPlugin;
import kd.fi.er.formplugin.daily.web.util.TempCheckExpenseItemUtils;
import kd.fi.er.formplugin.util.DataCopyUtils;
import kd.fi.er.formplugin.util.FormOperateUtil;
import kd.fi.er.formplugin.util.OffsetUtils;

import org.apache.commons.lang.StringUtils;

/**
 * The class declares none of the unqualified helpers it calls, such as setUserInfo or
 * deleteLoanEntryByParam, so they resolve to members inherited from AbstractBillPlugIn or the
 * implemented interfaces.
 */
public final class NewTripReimburseBillCommonFormPlugin extends AbstractBillPlugIn
    implements HyperLinkClickListener, ITripReimburseAccountService, ITripReimburseBillService,
        ICostOrgService, IAccountInfoService, IReimburseService, IUserInfoService,
        IClearLoanService, ITripCostOrgService, IBillingPoolService, ITripBusinessService {

  /**
   * 初始化
   * 
   * @param e
   */
  @Override
  public void registerListener(EventObject e) {
    // The base registration runs first, then the helpers configure the account and org pickers and
    // the applier selection on the same view before any data is shown.
    super.registerListener(e);
    setAccountFieldF7(getView());
    setAccountFieldMultiSelect(getView());
    setOrgMultiSelect(getView());
    beforeShowApplier(getView(), this);
  }

  /**
   * 新建单据时赋默认值
   * 
   * @param e
   */
  @Override
  public void afterCreateNewData(EventObject e) {
    // Defaults are seeded from the user of the current request. Here setFundingOrg gets false,
    // while afterBindData passes true for some statuses. The cost-org use mode is applied last,
    // after the other defaults are in the model.
    setUserInfo(getView(), RequestContext.get().getCurrUserId());
    initCostCenter(getView());
    setFundingOrg(getView(), false);
    CoreBaseBillServiceHelper.setBillCostOrgUseMode(getModel());
  }

  /**
   * 加载数据后设置收款金额的可编辑性
   * 
   * @param e
   */

  @Override
  public void afterLoadData(EventObject e) {

    enableOrireceiveAmount(getView());
  }

  @Override
  public void afterBindData(EventObject e) {
    // The status read here is used only to decide whether the funding org is re-applied with the
    // true flag, which happens for statuses A and D alone.
    String billStatus = (String) getModel().getValue("billstatus");
    setLoanCheckType(this.getView());
    if (ErBillStatusEnum.A.toString().equals(billStatus) || ErBillStatusEnum.D.toString().equals(billStatus)) {
      setFundingOrg(this.getView(), true);
    }
    setOrgMustInput(this.getView());
    collapseClearLoanFlex(this.getView());
    CommonServiceHelper.getDeductibleTaxShowType(this.getModel(), this.getView());

    // The copy handling runs only when the triggering operation is a copy and the status field
    // equals A, ignoring case. Entries are cleared only after DataCopyUtils has processed the
    // copied data.
    if (FormOperateUtil.isCopyOperate(e)
        && StringUtils.equalsIgnoreCase((String) this.getModel().getValue("billstatus"), "A")) {
      DataCopyUtils.handleData(this.getModel(), this.getView());
      clearEntryAfterCopyData(getModel());
    }
    initAccountEntry(getView());
    PayeeServiceHelper.viewStorageLimits(getView());
    CoreBaseBillServiceHelper.setFromStatus(this);
    setInvoicenoExt(getView());
    CoreBaseBillServiceHelper.setValueVhc(getModel());
    setExpenseAssumeShowTypes(getModel());
    setUserCreditLevel(getView());
    enableAlterCostOrgInfo(getModel());
    CoreBaseBillServiceHelper.setBillCostOrgUseMode(this.getModel());
    // The total label takes its text from the encashamount field. It is refreshed again whenever
    // encashamount changes in propertyChanged.
    AmountChangeUtil.showPayAmountLable(this.getModel(),
        (Label) this.getControl("totalencashamountlabel"), "encashamount");
    CardFlexUtil.setShowAbstract(this.getView());
    setVisibleofAccountFields(this.getView());
  }

  @Override
  public void afterCopyData(EventObject e) {
    // Account entry rows are post-processed for the copied bill, and the payee limit info is
    // cleared from the model, so the copy does not keep the source bill's limit info.
    DataCopyUtils.processAccountEntryafterCopyBill(this.getModel(), this.getView());
    PayeeServiceHelper.clearLimitInfo(getModel());
  }

  @Override
  public void afterAddRow(AfterAddRowEventArgs e) {
    // Only new accountentry rows get default values. Rows added to any other entry fall through
    // the switch untouched.
    super.afterAddRow(e);
    String entryName = e.getEntryProp().getName();
    IDataModel model = this.getModel();
    switch (entryName) {
      case "accountentry":
        // 新增行的时候 设置默认值
        setDefaultValue(this.getView(), e);
        break;
      case "entryentity":
        break;
      default:
        break;
    }

  }

  /**
   * 删除行前调用的方法 其中，clearloanentry 行删除前校验是否允许删除，writeoffapply 行删除时同步处理核销申请
   * 
   * @param e
   */
  @Override
  public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
    String name = e.getEntryProp().getName();
    switch (name) {
      case "tripentry":
        break;
      case "clearloanentry":
        // Deleting loan-clearing rows first goes through the helper's check on whether deletion is
        // allowed.
        checkDeleteLoanEntry(this.getView());
        break;
      case "writeoffapply":
        // The page-cache flag is written before the write-off helper runs. The cache lives for the
        // life of this view, so the flag stays set for any later reader of the key.
        this.getView().getPageCache().put("allowdeleteinvoice", "true");
        CommonServiceHelper.tripReimburseDelWriteOffApply(this.getModel(), this.getView(), e.getRowIndexs());
        break;
      case "entryentity":
        break;
      default:
        break;

    }

  }

  /**
   * 删除行后调用的方法 分别是 1、tripentry 行删除后 刷新冲借款分录和应付金额 2、accountentry
   * 行删除后 处理收款金额差额 3、clearloanentry 行删除后 重新汇总冲借款金额并刷新应付金额
   * 
   * @param e
   */
  @SuppressWarnings("incomplete-switch")
  @Override
  public void afterDeleteRow(AfterDeleteRowEventArgs e) {
    // The base handler runs first. Each case then recomputes the amounts that depend on the entry
    // that just lost rows.
    super.afterDeleteRow(e);
    IDataModel model = this.getModel();
    String entryName = e.getEntryProp().getName();
    switch (entryName) {
      case "tripentry":
        // After trip rows are removed, the loan-clearing rows are recomputed before the payable
        // amount is refreshed, both with the current loan check type.
        AmountChangeUtil.loanClearEntryChange(getView(), model, this.getLoanCheckType(model));
        AmountChangeUtil.refreshPayAmount(getView(), model, this.getLoanCheckType(model));
        break;
      case "accountentry":
        // Recomputes the receive-amount difference across the remaining account rows, using their
        // original amount, exchange rate and currency fields.
        AmountChangeUtil.handleDiiff(this.getModel(), "accountentry", "receiveamount",
            "orireceiveamount", "accexchangerate","currency");
        break;
      case "clearloanentry":
        String loanType;
        loanType = (String) this.getModel().getValue("loanchecktype");
        AmountChangeUtil.loanClearEntryChange(getView(), this.getModel(), loanType);
        // The remaining loanclearamount values are summed into checkloanamount. For example, rows
        // of 300 and 200 give 500. The total is written before refreshPayAmount runs, so anything
        // it reads from the model sees the new total.
        BigDecimal totalClearLoanAmount = AmountUtils.getEntryAmount(this.getModel(), "clearloanentry", "loanclearamount");
        this.getModel().setValue("checkloanamount", totalClearLoanAmount);
        //应付金额和报销总金额
        AmountChangeUtil.refreshPayAmount(getView(), this.getModel(), (String) this.getModel().getValue("loanchecktype"));
        break;
    }
  }

  /**
   * 字段值变化处理
   * 
   * @param e
   */
  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    // Row index, parent row index, old value and new value are all taken from the first change
    // only. Cases that need more use valueSet.
    IDataModel model = this.getModel();
    IFormView view = this.getView();
    String propName = e.getProperty().getName();
    ChangeData[] valueSet = e.getChangeSet();
    ChangeData changeData = e.getChangeSet()[0];
    Object newValue = changeData.getNewValue();
    Object oldValue = changeData.getOldValue();
    int rowIndex = changeData.getRowIndex();
    int parentIndex = changeData.getParentRowIndex();
    switch (propName) {
      case "accountcurrency":
        accontCurrencyChange(view, e);
        setVisibleofAccountFields(this.getView());
        break;
      case "accexchangerate":
        // After a row's exchange rate or original amount is recomputed, the head unpaid amount is
        // summed again from the account rows.
        AmountChangeUtil.accExchangeRateChange(newValue, rowIndex, model, this.getView());
        refreshHeadNotPayAmount(model);
        break;
      case "orireceiveamount":
        AmountChangeUtil.orireceiveamountChange(newValue, rowIndex, model);
        refreshHeadNotPayAmount(model);
        break;
      case "encashamount":
        Object checkType = this.getModel().getValue("loanchecktype");
        // A missing loan check type is treated as 1 when the receive amounts are refreshed.
        String strCheckType = (checkType == null) ? "1" : checkType.toString();
        AmountChangeUtil.refreshReceiveAmount(this.getView(), model, (BigDecimal) newValue, strCheckType);        
        AmountChangeUtil.showPayAmountLable(model,
            (Label) this.getControl("totalencashamountlabel"), "encashamount");
        // Both head totals are rebuilt from the account rows after the receive amounts change. For
        // example, accnotpayamount rows of 100 and 50 set notpayamount to 150.
        BigDecimal totalNotPayAmount = AmountUtils.getEntryAmount(model, "accountentry", "accnotpayamount");
        BigDecimal totalPayedAmount = AmountUtils.getEntryAmount(model, "accountentry", "accpayedamount");
        model.setValue("notpayamount", totalNotPayAmount);
        model.setValue("payamount", totalPayedAmount);
        break;
      case "entrycurrency":
        setDetailExchangeRateByCurrency(view, propName, changeData);
        break;
      case "payer":
        setAccountInfoByPayer(view, (DynamicObject) newValue, rowIndex);
        break;
      case "applier":
        // Clearing the applier changes nothing; the rest of the case runs only for a new user.
        if (newValue == null) {
          break;
        }
        // A new applier removes loan rows of types 0 and 1 and the write-off applications, using
        // the new user's pk. Traveler defaults, account rows and credit level are then rebuilt for
        // that user.
        deleteLoanEntryByParam(this.getView(), Arrays.asList("0", "1"));
        deleteWriteOffApply(this.getModel(), ErCommonUtils.getPk(newValue));
        TripBillTravelerUtils.initGetTravelerDefaultValue(getModel());
        CoreBaseBillServiceHelper.changeAccountEntry(this.getModel(), ErCommonUtils.getPk(newValue));
        setUserCreditLevel(this.getView());
        break;
      case "org":
        // An org change removes only loan rows of type 2. The company derived from the new
        // department is passed to resetTraveler before it is written to the company field.
        deleteLoanEntryByParam(this.getView(), Collections.singletonList("2"));
        Long newCompanyId = CoreBaseBillServiceHelper.initCompanyByDept(ErCommonUtils.getPk(newValue));
        resetTraveler(this.getModel(), newCompanyId);
        model.setValue("company", newCompanyId);
        break;
      case "company":
        checkTripTypeByCompany(view);
        CommonServiceHelper.setMulWayToVisible(this.getModel(), this.getView());
        DailyBillServiceHelper.refreshCurrency(view, valueSet);
        CoreBaseBillServiceHelper.setBillCostOrgUseMode(model);
        CommonServiceHelper.getDeductibleTaxShowType(this.getModel(), this.getView());
        setLoanCheckType(this.getView());
        enableAlterCostOrgInfo(getModel());
        // Trip items are checked against both the old and the new company. The org must-input rule
        // is applied after everything else that depends on the company.
        delTripItemByExpenseItem(model, oldValue, (DynamicObject) newValue);
        // 公司变化时，更新组织必填
        setOrgMustInput(this.getView());
        break;
      case "costdept":
        costDeptChange(view, (DynamicObject) newValue);
        break;
      case "costcompany":
        // The cost company cannot be emptied: a null is replaced by the previous value and no
        // further work is done.
        if (newValue == null) {
          this.getModel().setValue(propName, valueSet[0].getOldValue());
          break;
        }
        deleteLoanEntryByParam(this.getView(), Collections.singletonList("1"));
        setFundingOrg(this.getView(), false);
        DailyBillServiceHelper.refreshCurrency(view, valueSet);
        ErCostCenterUtil.headCostCompanyChange((DynamicObject) newValue, this.getView());
        cotsCompanyChange(this.getView(), (DynamicObject) newValue);
        break;
      case "entrycostdept":
        entryCostDeptChange(this.getModel(), (DynamicObject) newValue, rowIndex);
        // The head cost department view is refreshed, because entryCostDeptChange gets the model
        // and the row change can affect the head field shown.
        this.getView().updateView("costdept");
        setEntryCostCompany(this.getView(), (DynamicObject) newValue, rowIndex);
        TempCheckExpenseItemUtils.checkExpenseItemTrip((DynamicObject) newValue, this.getModel(), this.getView(), rowIndex);
        break;
      case "entrycostcompany":
        entryCostCompany(this.getModel(), (DynamicObject) newValue, rowIndex);
        ErCostCenterUtil.entryCostCompanyChange(this.getView());
        break;
      case "tripexpenseitem":
      case "headexpenseitem":
        setDiscription(view);
        break;
      case "istravelers":
        // Travelers are reset to defaults only when the flag is explicitly set to false. Null or
        // true leaves them as they are.
        if (newValue != null && (boolean) newValue == false) {
          TripBillTravelerUtils.initGetTravelerDefaultValue(getModel());
        }
        break;
      case "iscurrency":
        // 是否非本位币
        setCurrencyNoCurrency(view, (Boolean) newValue);
        setAccountCurrencyByIsCurrency(view);
        setVisibleofAccountFields(this.getView());
        break;
      case "payeraccount":
        ReceiveEntryPlugin.refreshPayerAcount(model, rowIndex, newValue);
        break;
      case "vehicles":
        CoreBaseBillServiceHelper.refreshVehicleRelateEntry(this.getModel(), (String) newValue, rowIndex);
        CoreBaseBillServiceHelper.setValueVhc(this.getModel());
        break;
      case "std_costcenter":
        // Only a non-null value that is a leaf cost center is pushed down to the trip rows; other
        // values are ignored.
        if (newValue != null && ErCostCenterUtil.isLeafCostCenter(newValue)) {
          ErCostCenterUtil.costCenterChangeForTrip(view, newValue);
        }
        break;
      case "std_entrycostcenter":
        ErCostCenterUtil.costEntryCenterChangeForTripPC(view, newValue, rowIndex);
        break;
      case "travelcostcenter":
        ErCostCenterUtil.travelEntryCostCenterChangeForPC(view, newValue, rowIndex, parentIndex);
        break;
      case "itemreasonfortransferout":
        // Both invoice reason cases pass the edited row and its parent row, so the helper can
        // locate the nested row being edited.
        OffsetUtils.updateInvoiceOutReason(valueSet[0].getRowIndex(), parentIndex, (String) valueSet[0].getNewValue(), this.getView());
        break;
      case "itemnodeductionreason":
        OffsetUtils.updateInvoiceNoDeductionReason(valueSet[0].getRowIndex(), parentIndex, (String) valueSet[0].getNewValue(), this.getView());
        break;
      default:
        break;
    }
  }

  private void refreshHeadNotPayAmount(IDataModel model) {
    // Sums accnotpayamount over all account rows into the head notpayamount. It is shared by the
    // exchange-rate and original-amount cases.
    BigDecimal headNotPayAmount = AmountUtils.getEntryAmount(model, "accountentry", "accnotpayamount");
    model.setValue("notpayamount", headNotPayAmount);
  }

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    FormOperate operate = (FormOperate) args.getSource();
    String operateKey = operate.getOperateKey();
    switch (operateKey) {
      case "printpreview":
        PrintUtil.setPrintOpParamter(operate);
        break;
      case "save":
      case "submit":
        // Save and submit both run the org check, and a failed result cancels the operation.
        CheckResult checkResult = checkOrgOnsubmit(this.getModel().getDataEntity());
        if (checkResult.isFail()) {
          args.setCancel(true);
        }
        break;
    }

    // Attachment count and unrepayment data are set for every operation, including one just
    // cancelled above, because these calls sit after the switch.
    AttachmentCountUtils.setAttachmentCount(operate, getModel(), getView());
    UnRepaymentAmountUtil.setUnrepaymentAmountAndBillPayerAmount(getView(), operate);
  }

  @Override
  public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

  }

  @Override
  public void click(EventObject evt) {
    super.click(evt);
    Control source = (Control) evt.getSource();
    source.getKey();
  }

  @Override
  public void closedCallBack(ClosedCallBackEvent event) {
    String actionId = event.getActionId();
    switch (actionId) {
      case "er_changeapplier":
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) event.getReturnData();
        // A closed picker with no selection leaves the applier unchanged.
        if (returnData == null || returnData.size() < 1) {
          return;
        }
        ListSelectedRow selectedRow = returnData.get(0);
        Long userId = (Long) selectedRow.getPrimaryKeyValue();
        Long entryPkValue = (Long)selectedRow.getEntryPrimaryKeyValue();
        DynamicObject user = CommonServiceHelper.getUser(userId);
        DynamicObjectCollection deptEntrys = user.getDynamicObjectCollection("entryentity");
        DynamicObject deptEntry = null;
        // Without a chosen department entry, any entry whose ispartjob is false is used. Otherwise
        // the entry whose pk matches the selected one is used.
        if (entryPkValue == null) {
          deptEntry = deptEntrys.stream().filter(deptE -> !deptE.getBoolean("ispartjob")).findAny().orElse(null);
        } else {
          deptEntry = deptEntrys.stream().filter(deptE -> Objects.equals(entryPkValue, deptE.getPkValue())).findAny().orElse(null);
        }
        // When no department entry matches, deptId stays 0 and is still used to derive the company
        // and cost company.
        Long deptId = 0L;
        if (deptEntry != null) {
          deptId = ErCommonUtils.getPk(deptEntry.getDynamicObject("dpt"));
        }
        Long companyId = CoreBaseBillServiceHelper.initCompanyByDept(deptId);
        Long CostCompanyId = CoreBaseBillServiceHelper.getAccountOrgId(true, deptId);
        Long currencyId = ErCommonUtils.getPk(this.getModel().getValue("currency"));
        Long newCurrencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(companyId, CostCompanyId);
        // The applier is applied directly when no base currency is found or it equals the bill's
        // current currency. Only a real currency change needs confirmation.
        if (newCurrencyId == null || newCurrencyId.equals(currencyId)) { // 本位币没变化，直接修改申请人
          chooseApplierCloseCallBack(this.getView(), this, event);
          break;
        }
        // The user id and department id travel as JSON in the message box's custom value under the
        // same callback id. This lets confirmCallBack rebuild the selection without the original
        // picker result.
        JSONObject userDept = new JSONObject(2);
        userDept.put("userId", userId);
        userDept.put("dptId", deptId);
        this.getView().showConfirm(ResManager.loadKDString("变更申请人将导致本位币改变，已填写信息将清空。是否确认切换？", "ChangeMainOrgUtil_3", "fi-er-business", new Object[0]), null,
                MessageBoxOptions.OKCancel, null, 
                new ConfirmCallBackListener("er_changeapplier", this), null, userDept.toJSONString());
        break;
      default:
        break;
    }
  }

  @Override
  public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
      // Every confirmation answered Yes takes this path, and the custom value is expected to be
      // the JSON written by closedCallBack.
      super.confirmCallBack(messageBoxClosedEvent);
      
      if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
          String customValue = messageBoxClosedEvent.getCustomVaule();
          JSONObject userDept = JSONObject.parseObject(customValue);
          ListSelectedRowCollection collection = new ListSelectedRowCollection();
          ListSelectedRow selectedRow = new ListSelectedRow();
          collection.add(selectedRow);
          selectedRow.setPrimaryKeyValue(userDept.getLong("userId"));
          DynamicObject user = CommonServiceHelper.getUser(userDept.getLong("userId"));
          DynamicObjectCollection deptEntrys = user.getDynamicObjectCollection("entryentity");
          // The department entry is matched again by department id, and its pk is set as the entry
          // key. A null key is set when no entry matches.
          DynamicObject dpt = deptEntrys.stream().filter(m -> userDept.getLong("dptId").equals(ErCommonUtils.getPk(m.get("dpt")))).findAny().orElse(null);
          selectedRow.setEntryPrimaryKeyValue(dpt == null ? null : dpt.getPkValue());
          // The applier helper is called directly with a synthetic closed event, so the
          // base-currency comparison in closedCallBack is not repeated.
          chooseApplierCloseCallBack(this.getView(), this, new ClosedCallBackEvent(messageBoxClosedEvent.getSource(), "er_changeapplier", collection));
      }
  }

  @SuppressWarnings("unchecked")
  @Override
  public void beforeClosed(BeforeClosedEvent e) {
    super.beforeClosed(e);

    // Property names missing from the entity type are skipped, so the loop works even when a
    // listed field is absent.
    DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
    // 清除这些字段的业务变更标记，关闭时不因它们提示数据已修改
    DataEntityState dataEntityState = this.getModel().getDataEntity().getDataEntityState();
    for (String propKey : Arrays.asList("abovequotaemp","abovequotadept", "unrepaymentamount")) {
        IDataEntityProperty property = (IDataEntityProperty)properties.get(propKey);
        if (property != null){
            dataEntityState.setBizChanged(property.getOrdinal(), false);
        }
    }
    // When the form was opened with fromAiReimburse set to the string true, the data-change check
    // on close is switched off entirely.
    Object fromAiReimburse = this.getView().getFormShowParameter().getCustomParam("fromAiReimburse");
    if("true".equals(fromAiReimburse))
        e.setCheckDataChange(false);
  }

  @Override
  public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
    super.afterDoOperation(afterDoOperationEventArgs);
    // After submit, the trip entry is redrawn. The collapse operation collapses the trip cards,
    // the same as the toolbar item below.
    String key = afterDoOperationEventArgs.getOperateKey();
    switch (key) {
      case "collapsetrip":
        CardFlexUtil.setCollapse(this.getView(), true);
        break;
      case "submit":
        this.getView().updateView("tripentry");
        break;
    }
  }

  @Override
  public void itemClick(ItemClickEvent evt) {
    // Toolbar items collapse or expand all trip cards through the same CardFlexUtil call,
    // differing only in the flag.
    String key = evt.getItemKey();
    switch (key) {
      case "bar_collapsetrip":
        CardFlexUtil.setCollapse(this.getView(), true);
        break;
      case "showalltrip":
        CardFlexUtil.setCollapse(this.getView(), false);
        break;
    }
  }

}
