/*
 * Drives the edit form of loan-type expense bills. It keeps the expense rows' approved amounts,
 * the bill total, the receive amount and the repayment date in step as fields change, rows are
 * deleted, or the bill is saved or submitted; most of the arithmetic is delegated to
 * TempEncashAmountUtils. isDownBill treats any expense row with a non-empty, non-"0" source bill
 * id as pushed. That result controls toolbar visibility and single-select pickers. It also gates a
 * two-pass delete of expense rows: beforeDoOperation cancels the delete and asks, and
 * confirmCallBack reruns it with a flag so the second pass skips the prompt.
 */
package kd.fi.er.formplugin.daily.web.loan;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.formplugin.daily.web.AbstractExpenseBaseBillPlugin;
import kd.fi.er.formplugin.daily.web.util.TempEncashAmountUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class ErLoanBaseBillEdit extends AbstractExpenseBaseBillPlugin {

    private static Log logger = LogFactory.getLog(ErLoanBaseBillEdit.class);
    /**
     * Suffix added to the request trace id; refreshApproveOriAmount compares the result with the
     * page cache key "isByCode" to tell changes made by code in this request.
     */
    private static String MODIFYBYCODE = "modifyByCode";

    /**
     * Serves both as the confirm callback id and as the operate-option variable name that marks a
     * delete the user has already confirmed.
     */
    private final static String deleteExpenseEntry = "deleteExpenseEntry";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        // Captured before the defaults below are written, so the changed flag can be restored at
        // the end and merely opening a bill does not mark it as edited.
        boolean dataChange = model.getDataChanged();

        setPayAmountLabel(model);
        // Stays "0" when no company is set, so the account currency fallback below still applies.
        String isgetaccountcurrency = "0";
        if (this.getModel().getValue("company") != null) {
            isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long) ((DynamicObject) model.getValue("company")).getPkValue());
        }

        String status = (String) model.getValue("billstatus");
        // Only bills in status A or D get a default account row and a defaulted account currency.
        if ("A".equals(status) || "D".equals(status)) {
            final int entryRowCount = this.getModel().getEntryRowCount("accountentry");
            if (entryRowCount < 1) {
                // The new default row is index 0 and receives the loan amount as both its original
                // and its local receive amount.
                CoreBaseBillServiceHelper.initDefaultAccountEntry(model);
                BigDecimal payAmount = (BigDecimal)this.getModel().getValue("loanamount");
                this.getModel().setValue("orireceiveamount", payAmount, 0);
                this.getModel().setValue("receiveamount", payAmount, 0);
            }
            // Copies the bill currency into the account row only when exactly one row exists, it
            // has no currency yet, and the company parameter returned "0".
            if (model.getEntryRowCount("accountentry") == 1 && model.getValue("accountcurrency", 0) == null && "0".equals(isgetaccountcurrency)) {
                DynamicObject currency = (DynamicObject) model.getValue("currency");
                model.setValue("accountcurrency", currency == null ? null : currency.getPkValue(), 0);
            }
        }

        // 生单或复制过来时，重新触发一次审批金额的计算
        if (this.getModel().getDataEntity().getDataEntityState().isPushChanged() ||
                Boolean.TRUE.equals(getView().getFormShowParameter().getCustomParam("iscopy"))) {
            DynamicObjectCollection expense = model.getDataEntity(true).getDynamicObjectCollection("expenseentryentity");
            if (expense != null && expense.size() > 0) {
            	BigDecimal approveCurrAmountOld=(BigDecimal) model.getValue("expeapprovecurramount", 0);
                // Row 0 is zeroed inside beginInit/endInit so no event fires, then the old value
                // is written back outside init. That second write is a real change from 0, so
                // propertyChanged runs the expeapprovecurramount branch and recomputes the
                // original amount, bill total and receive amount.
                model.beginInit();
                model.setValue("expeapprovecurramount", 0, 0);
                model.endInit();
                model.setValue("expeapprovecurramount", approveCurrAmountOld, 0);
            }
        }
        // Pushed bills other than prepayment bills hide the add-loan, copy-entry and import
        // buttons; iscurrency stays editable only when the source is an international trip
        // request.
        if (isDownBill() && !(ErEntityTypeUtils.isPrePayBill(getView().getEntityId()))) {
            getView().setVisible(false, "addloancheck1");
            getView().setVisible(false, "bar_copyentry");
            getView().setVisible(false, "bar_entryimport");
            if (!isSourceBillTripReqInter()) {
                getView().setEnable(false, "iscurrency");
            }
        } else {
            getView().setVisible(true, "addloancheck1");
            getView().setVisible(true, "bar_copyentry");
            getView().setVisible(true, "bar_entryimport");
            getView().setEnable(true, "iscurrency");
        }

        // 生单时,还款日期如果为空，需要重新取下值
        if (this.getModel().getValue("repaymentdate") == null && isDownBill()) {
            refreshRepaymentDate();
        }

        // 保持之前的字段是否变动的值
        if (!dataChange) {
            model.setDataChanged(dataChange);
        }
    }

    /**
     * Recomputes repaymentdate from the current model. It is called when a pushed bill has no date
     * and whenever bizdate or company changes.
     */
    private void refreshRepaymentDate() {
        getModel().setValue("repaymentdate", CoreBaseBillServiceHelper.computeRepaymentDate(getModel()));
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 关闭窗口时跳过无字段检查
        e.setSkipNoField(true);
    }

    /**
     * Formats approveamount for the current user and the bill currency into totalencashamountlabel
     * and clears label_sign. It is re-run after every bill total refresh so the header amount
     * follows the model.
     */
    private void setPayAmountLabel(IDataModel dataModel) {
        Label signLabel = this.getControl("label_sign");
        BigDecimal payAmount = (BigDecimal) dataModel.getValue("approveamount");

        DynamicObject currency = (DynamicObject) dataModel.getValue("currency");
        String formatMoneyByUser = AmountFormatsUtil.formatMoneyByUser(Long.valueOf(RequestContext.get().getUserId()), currency, payAmount);
        Label amountLabel = this.getControl("totalencashamountlabel");
        signLabel.setText("");
        amountLabel.setText(formatMoneyByUser);
    }

    /**
     * Only the first ChangeData is read, so in a batch change the first row's new value and index
     * drive the refresh.
     */
    @Override
    @SdkDeprecated
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel dataModel = this.getModel();
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        Object propValue = valueSet[0].getNewValue();
        int rowIndex = valueSet[0].getRowIndex();
        switch (propName) {
            // Copies the row's expenseamount into the approved original amount and the new local
            // value into the approved local amount; the latter write fires the
            // expeapprovecurramount branch below.
            case "currexpenseamount":
                dataModel.setValue("expeapproveamount", dataModel.getValue("expenseamount", rowIndex), rowIndex);
                dataModel.setValue("expeapprovecurramount", propValue, rowIndex);
                break;
            // A new entry currency resets that row's exchangerate and expquotetype from the system
            // parameters.
            case "entrycurrency":
                refreshExchangeRate(dataModel, (DynamicObject) propValue, "exchangerate", "expquotetype", rowIndex);
                break;
            // 审批本币金额变动，刷新审批原币金额、合计金额和收款金额
            case "expeapprovecurramount":
                refreshApproveOriAmount(rowIndex);
                refreshBillAmount(dataModel);
                refreshReceiveAmount(dataModel);
                break;
            // Both fields feed computeRepaymentDate, so a change to either recomputes the due
            // date.
            case "bizdate":
            case "company":
                refreshRepaymentDate();
                break;
            case "currency":
                // The total and its label depend on the bill currency, so they are refreshed
                // first.
                refreshBillAmount(dataModel);
                String billtype = dataModel.getDataEntityType().getName();
                if(ErEntityTypeUtils.isDailyLoanBill(billtype)){
                    Object relatedbizType = dataModel.getValue("relatedbiz");
                    // 如果关联业务是项目，修改单据币别后，自动改为其他
                    if("relatedtype_project".equals(relatedbizType)){
                        dataModel.setValue("relatedbiz","relatedtype_other");
                    }
                }
                break;
        }
    }

    /**
     * Back-computes the row's approved original amount from its approved local amount, exchange
     * rate, quote type and entry currency precision. It returns early unless the view is an SSC or
     * scene view, and also when the cache holds this request's trace id plus modifyByCode. The
     * write happens inside beginInit/endInit so no further propertyChanged fires, and updateView
     * then repaints the cell.
     */
    private void refreshApproveOriAmount(int rowIndex) {
        IFormView view = this.getView();
        IPageCache pageCache = view.getPageCache();
        String traceId = RequestContext.get().getTraceId();
        String isByCode = traceId + MODIFYBYCODE;
        if (!(CommonServiceHelper.isSSC(view) || CommonServiceHelper.isSCENE(view)) || isByCode.equals(pageCache.get("isByCode"))) {
            return;
        }
        IDataModel dataModel = this.getModel();
        // 审批本币金额
        BigDecimal approveAmount = (BigDecimal) dataModel.getValue("expeapprovecurramount", rowIndex);
        // 汇率
        BigDecimal exchangeRate = (BigDecimal) dataModel.getValue("exchangerate", rowIndex);
        // A missing rate, or one below 0.00000001 in absolute value such as 0.000000001, is
        // replaced by 1 before conversion.
        if (exchangeRate == null || exchangeRate.abs().compareTo(BigDecimal.valueOf(0.00000001)) < 0) {
            exchangeRate = BigDecimal.ONE;
        }
        // 换算方式
        String quoteType = (String) ObjectUtils.defaultIfNull((String) dataModel.getValue("expquotetype", rowIndex), "0");
        // 币别
        DynamicObject entrycurrency = (DynamicObject) dataModel.getValue("entrycurrency", rowIndex);

        BigDecimal approveAmountOri = AmountUtils.getOriAmount(approveAmount, exchangeRate, AmountUtils.getCurrencyPrecision(entrycurrency.getPkValue()), quoteType);
        dataModel.beginInit();
    	dataModel.setValue("expeapproveamount", approveAmountOri, rowIndex);
        dataModel.endInit();
        view.updateView("expeapproveamount", rowIndex);
    }

    /**
     * Looks up the rate and quote type for converting the entry currency to the bill currency,
     * using company, cost company, the row and bizdate. If entry currency, bill currency or
     * company is missing, the row gets rate 1 and quote type "0". If the lookup has no rate, 0 is
     * written instead.
     */
    private void refreshExchangeRate(IDataModel dataModel, DynamicObject entryCurrency, String exchangeRateProp,
                                     String quoteTypeProp, int rowIndex) {
        BigDecimal exchangeRate = BigDecimal.ONE;
        String quoteType = "0";
        DynamicObject currency = (DynamicObject) dataModel.getValue("currency");
        DynamicObject company = (DynamicObject) dataModel.getValue("company");
        DynamicObject costCompany = (DynamicObject) dataModel.getValue("costcompany");
        Map<String, Object> exchangeRateAndQuoteType = null;
        if (entryCurrency != null && currency != null && company != null) {
            Long srcCurrencyId = (Long) entryCurrency.getPkValue();
            Long targetCurrencyId = (Long) currency.getPkValue();
            // rowIndex comes from the expense entry change event, so it must index an existing
            // expense row.
            DynamicObject curentry = (DynamicObject)dataModel.getDataEntity().getDynamicObjectCollection("expenseentryentity").get(rowIndex);
            exchangeRateAndQuoteType =
                    CommonServiceHelper.getExchangeRateFromSysParams(company, costCompany, srcCurrencyId, targetCurrencyId,curentry,
                            dataModel.getValue("bizdate"),0);

            exchangeRate = (BigDecimal) ObjectUtils.defaultIfNull(
                    (BigDecimal) exchangeRateAndQuoteType.get("exchangeRate"), BigDecimal.ZERO);
            quoteType = (String) ObjectUtils.defaultIfNull((String) exchangeRateAndQuoteType.get("quoteType"), "0");
        }
        // quoteType cannot be null here, so this only skips an empty string returned by the
        // lookup.
        if (StringUtils.isNotEmpty(quoteType)) {
            dataModel.setValue(quoteTypeProp, quoteType, rowIndex);
        }
        dataModel.setValue(exchangeRateProp, exchangeRate, rowIndex);
    }

    private void refreshReceiveAmount(IDataModel dataModel) {
        TempEncashAmountUtils.loan_refreshReceiveAmount(dataModel);
    }

    /**
     * Recomputes the encashed bill total and then the header label, so callers get both in one
     * call.
     */
    private void refreshBillAmount(IDataModel model) {
        TempEncashAmountUtils.loan_getEncashedAmount(model);
        setPayAmountLabel(model);
    }

    // 分录删除后，重新计算收款金额和合计金额
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        IDataModel dataModel = getModel();
        // Only expense entry deletions affect the totals; deletions from other entries are
        // ignored.
        switch (entryName) {
            case "expenseentryentity":
                refreshReceiveAmount(dataModel);
                refreshBillAmount(dataModel);
                break;
        }
    }

    @Override
    public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
        super.afterDeleteEntry(e);
        String name = e.getEntryProp().getName();
        if ("expenseentryentity".equals(name)) {
            refreshReceiveAmount(this.getModel());
            refreshBillAmount(this.getModel());
        }
    }

    // 保存、提交时，主动计算合计金额
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object optype = args.getSource();
        // 如果optype为空，则不继续往下执行
        if (optype == null) {
            return;
        }

        // Bills in status G skip the total recalculation and keep their stored amounts on save or
        // submit.
        if (optype instanceof Save || optype instanceof Submit) {
            Object status = this.getModel().getValue("billstatus");
            if (!"G".equals(status)) {
                refreshBillAmount(this.getModel());
            }

            // Submit also copies each row's approved local amount into expnonpayamount;
            // refreshNonPayAmount does this only for prepayment bills.
            if (optype instanceof Submit) {
                refreshNonPayAmount(this.getModel());
            }
        }


        // Prepayment bills bypass the delete-entry guard below.
        if (ErEntityTypeUtils.isPrePayBill(getView().getEntityId())) {
            return;
        }

        // First pass of a guarded delete on pushed bills: the variable is absent, so the delete is
        // cancelled and the user is prompted. When the user confirms, confirmCallBack reinvokes
        // the delete with deleteExpenseEntry set, tryGetVariableValue finds it, and the delete
        // proceeds.
        if (optype instanceof DeleteEntry) {
            RefObject<String> afterConfirm = new RefObject<>();
            if (!((DeleteEntry) optype).getOption().tryGetVariableValue(deleteExpenseEntry, afterConfirm)) {
                if ("expenseentryentity".equals(((DeleteEntry) optype).getParameter().get("entryId"))) {
                    if (isDownBill()) {
                        if (getModel().getEntryRowCount("expenseentryentity") > 1) {
                            // The wording differs when any row came from an international trip
                            // request.
                            String confirmMsg = isSourceBillTripReqInter() ? ResManager.loadKDString("全球出差申请下推的借款单，删除分录后不能再新增分录，请确认是否需要删除？",
                                    "ErLoanBaseBillEdit_3", "fi-er-formplugin", new Object[0]) :
                                    ResManager.loadKDString("费用申请下推的借款单，删除分录后不能再新增分录，请确认是否需要删除？", "ErLoanBaseBillEdit_0",
                                            "fi-er-formplugin", new Object[0]);

                            getView().showConfirm(confirmMsg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(deleteExpenseEntry));
                        } else {
                            getView().showMessage(ResManager.loadKDString("关联生成的借款单最后一条分录不可删除。", "ErLoanBaseBillEdit_1",
                                    "fi-er-formplugin", new Object[0]));
                        }
                        // Cancelled in both branches, so this path never removes the last expense
                        // row of a pushed bill, and multi-row deletes happen only through the
                        // confirmed re-invocation.
                        args.setCancel(true);
                    }
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only Yes on the deleteExpenseEntry prompt reruns deleteexpeentry with the flag; any
        // other answer leaves the rows as they are, because the first delete was cancelled.
        if (deleteExpenseEntry.equalsIgnoreCase(messageBoxClosedEvent.getCallBackId()) &&
                MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue(deleteExpenseEntry, "true");
            getView().invokeOperation("deleteexpeentry", operateOption);
        }
    }

    /**
     * Returns true if any expense row has a non-empty source id other than "0". It reads
     * wbsrcbillid on prepayment bills and sourcebillid otherwise, and returns false for an empty
     * entry. As a side effect it disables entrycurrency on every such row unless the source is an
     * international trip request, so each call from afterBindData or registerListener reapplies
     * that lock.
     */
    private boolean isDownBill() {
        // 标识是否下推单据
        boolean isDownBill = false;
        // 获取分录集合
        DynamicObjectCollection expenseEntryColl = getModel().getDataEntity(true)
                .getDynamicObjectCollection("expenseentryentity");

        // 取分录数
        int rowCount = expenseEntryColl.size();
        if (rowCount == 0) {
            return false;
        }

        // 判定所有分录来源id都为空则表示为未下推
        for (int i = 0; i < rowCount; i++) {
            DynamicObject expenseEntry = (DynamicObject) expenseEntryColl.get(i);
            String sourceBillId;

            // 判断当前页面实体是否为预付款申请单
            if (ErEntityTypeUtils.isPrePayBill(getView().getEntityId())) {
                sourceBillId = expenseEntry.getString("wbsrcbillid");
            }else{
                sourceBillId = expenseEntry.getString("sourcebillid");
            }

            // 来源单据id不为空时为下推单据
            if (!sourceBillId.isEmpty() && !"0".equals(sourceBillId)) {
                isDownBill = true;
                if (!isSourceBillTripReqInter()) {
                    getView().setEnable(false, i, "entrycurrency");
                }
            }
        }
        return isDownBill;
    }

    /**
     * Uses the first of sourcebilltype or wbsrcbilltype that exists on the entry type and returns
     * true if any row holds er_tripreqbill_inter there. It returns false when the entry is empty
     * or neither property exists.
     */
    private boolean isSourceBillTripReqInter() {
        DynamicObjectCollection expenseEntryColl = getModel().getDataEntity(true)
                .getDynamicObjectCollection("expenseentryentity");
        if (expenseEntryColl == null || expenseEntryColl.isEmpty()) {
            return false;
        }
        return Stream.of("sourcebilltype", "wbsrcbilltype").filter(p -> expenseEntryColl.getDynamicObjectType()
                .getProperties().get(p) != null)
                .findFirst().map(
                        p -> expenseEntryColl.stream().anyMatch(
                                entry -> "er_tripreqbill_inter".equals(entry.getString(p))))
                .orElse(Boolean.FALSE);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // On pushed bills the expense item, project and entry cost department pickers are limited
        // to single selection.
        if (isDownBill()) {
            BasedataEdit expenseItem = (BasedataEdit) getView().getControl("expenseitem");
            expenseItem.setF7MultipleSelect(false);

            BasedataEdit project = (BasedataEdit) getView().getControl("std_project");
            project.setF7MultipleSelect(false);

            OrgEdit orgEdit = this.getControl("entrycostdept");
            if (orgEdit != null) {
                // The cost department is handled by a listener that switches the list to single
                // select each time the picker opens; it is skipped when the control is absent.
                orgEdit.addBeforeF7SelectListener(new BeforeF7SelectListener() {
                    @Override
                    public void beforeF7Select(BeforeF7SelectEvent e) {
                        ListShowParameter parameter = (ListShowParameter)e.getFormShowParameter();
                        parameter.setMultiSelect(false);
                    }
                });
            }
        }
    }

    /**
     * Acts only on prepayment bills. Each row's expnonpayamount is set to its
     * expeapprovecurramount, so a row approved at 500.00 gets 500.00.
     */
    private void refreshNonPayAmount(IDataModel dataModel) {
        if (ErEntityTypeUtils.isPrePayBill(dataModel.getDataEntityType().getName())) {
            DynamicObjectCollection expenseList = (DynamicObjectCollection) dataModel.getEntryEntity("expenseentryentity");
            if (expenseList != null && !expenseList.isEmpty()) {
                for (int i = 0; i < expenseList.size(); i++) {
                    BigDecimal expeapprovecurramount = ((DynamicObject) expenseList.get(i)).getBigDecimal("expeapprovecurramount");
                    dataModel.setValue("expnonpayamount", expeapprovecurramount, i);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String opKey = e.getOperateKey();
        // Closes the form only after a successful confirmstopreim; failed results and other keys
        // leave it open.
        switch (opKey) {
            case "confirmstopreim":
                OperationResult opResult = e.getOperationResult();
                if (opResult.isSuccess()) {
                    getView().close();
                }
                break;
        }
    }
}
