/*
 * Drives the mobile loan bill form: on a new bill it hides save and submit and copies the user's
 * multi-reimburser setting into the model. On data binding it works out whether expense entries
 * were pushed from another bill and stores that in two page-cache flags. beforeDoOperation reads
 * those flags to cancel and confirm entry deletion, and confirmCallBack re-invokes the deletion
 * with an option variable so the guard lets it through. After a successful submit it closes the
 * parent view and, unless a customRedirect thread-cache entry exists, opens the mobile bill list.
 */
package kd.fi.er.formplugin.daily.mobile.loan;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.daily.mobile.util.CommonViewControlUtil;
import kd.fi.er.formplugin.daily.web.util.TempEncashAmountUtils;

import org.apache.commons.lang3.StringUtils;

public class ERDailyloanMobileBillPlugin extends AbstractMobBillPlugIn implements ClickListener, RowClickEventListener {

    private static final Log logger = LogFactory.getLog(ERDailyloanMobileBillPlugin.class.getName());

    /**
     * Page-cache key holding "true" or "false", written in afterBindData and read in
     * beforeDoOperation to decide whether entry deletion needs a confirmation.
     */
    private static final String isDownBill1Flag = "isDownBill1Flag";

    /**
     * Page-cache key recording whether a pushed entry's sourcebilltype is er_tripreqbill_inter; it
     * only selects which confirmation text is shown.
     */
    private static final String isTripReqInterFlag = "isTripReqInterFlag";

    /**
     * Serves both as the confirm callback id and as the OperateOption variable name that marks a
     * deletion the user has already confirmed.
     */
    private static final String deleteExpenseEntry = "deleteExpenseEntry";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("bar_toreimburse", "bar_topubreimburse");
    }

    @Override
    public void afterCreateNewData(EventObject event) {
        super.afterCreateNewData(event);

        this.getView().setVisible(false, "btn_save", "btn_submit");
        // The value is written only when the bill's model has an ismultireimburser property. It
        // stays false when the user has no personal setting, and only the first setting record is
        // read.
        if(this.getModel().getProperty("ismultireimburser") != null){
            DynamicObject[] personalSettingInfos = CommonServiceHelper.getTripPersonalSetting(Long.parseLong(RequestContext.get().getUserId()));
            boolean ismultireimburser = false;
            if (personalSettingInfos != null && personalSettingInfos.length > 0) {
                ismultireimburser = personalSettingInfos[0].getBoolean("ismultireimburser");
            }

            this.getModel().setValue("ismultireimburser", ismultireimburser);
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        CommonViewControlUtil.initViewUserInfo(this.getModel(), this.getView());

        CoreBaseBillServiceHelper.setFromStatus(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // A currency change reapplies the page rules before recomputing the amount. A bizdate
        // change recomputes the latest repayment date.
        if ("currency".equals(propName)) {
            CommonViewControlUtil.expensePageRules(this.getModel(), this.getView());
            CommonViewControlUtil.setExpenseAmount(this.getModel(), this.getView());
        } else if ("bizdate".equals(propName)) {
            refreshRepaymentDate();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        CommonViewControlUtil.expensePageRules(this.getModel(), this.getView());
        if (ErEntityTypeUtils.isPrePayBill(this.getView().getEntityId())) {
            CommonViewControlUtil.contractPageRule(this.getModel(), this.getView(), Boolean.FALSE);
        }

        IFormView view = this.getView();
        //新增传递pageId
        if (view.getParentView() != null) {
            // Writes this page's id into the parent view's page cache under billPageId.
            String billPageId = view.getPageId();
            IPageCache parentPageCache = view.getParentView().getService(IPageCache.class);
            // 存入cache
            parentPageCache.put("billPageId", billPageId);
            logger.info("pageId:" + billPageId + ",view :" + view.getEntityId());
        }

        // 预付单和申请付款单不做下推相关处理
        if (ErEntityTypeUtils.isPrePayBill(view.getEntityId()) || ErEntityTypeUtils.isApplyPayBill(view.getEntityId())) {
            return;
        }
        // Prepay and apply-pay bills return above, so for them neither flag is written and both
        // cache reads later return nothing.
        Boolean isDownBill = false;
        boolean isTripReqInter = false;
        int rowCount = this.getModel().getEntryRowCount("expenseentryentity");
        if (rowCount > 0) {
            DynamicObjectCollection expenseEntryColl = this.getModel().getEntryEntity("expenseentryentity");
            // A row counts as pushed when its sourcebillid is non-empty and not "0". The first
            // such row hides the add button, and the loop stops only on a pushed row from
            // er_tripreqbill_inter. Example: source ids "0" then "123" with another type gives
            // isDownBill true and isTripReqInter false.
            for (int i = 0; i < rowCount; i++) {
                DynamicObject expenseEntry = expenseEntryColl.get(i);
                String sourceBillId = expenseEntry.getString("sourcebillid");
                if (!sourceBillId.isEmpty() && !"0".equals(sourceBillId)) {
                    isDownBill = true;
                    this.getView().setVisible(false, "btn_expense_add");
                    if ("er_tripreqbill_inter".equals(expenseEntry.getString("sourcebilltype"))) {
                        isTripReqInter = true;
                        break;
                    }
                }
            }
        }
        // Flags are stored as strings, and beforeDoOperation compares them case-insensitively with
        // "true".
        this.getPageCache().put(isDownBill1Flag, String.valueOf(isDownBill));
        this.getPageCache().put(isTripReqInterFlag, String.valueOf(isTripReqInter));

        String billStatus = (String) this.getModel().getValue("billstatus");
        //下推生成且单据状态为A时重新初始化用户信息
        if (isDownBill && StringUtils.equals("A", billStatus)) {
            CommonViewControlUtil.initViewUserInfo(this.getModel(), this.getView());
        }

        // Fills the repayment date only when it is empty and the bill was pushed, so a date
        // already present is kept.
        if (getModel().getValue("repaymentdate") == null && isDownBill)
            refreshRepaymentDate();

        // 下推生成时处理本位币标识及金额
        if (getModel().getDataEntity().getDataEntityState().isPushChanged()) {
            // With no company the flag stays "0" and iscurrency is left untouched. "1" sets
            // iscurrency to true, after which the receive and encashed amounts are recomputed.
            String isgetaccountcurrency = "0";
            if (getModel().getValue("company") != null)
                isgetaccountcurrency = SystemParamterUtil
                        .isgetaccountcurrency((Long) ((DynamicObject) getModel().getValue("company")).getPkValue());
            if ("1".equals(isgetaccountcurrency))
                getModel().setValue("iscurrency", Boolean.TRUE);
            TempEncashAmountUtils.loan_refreshReceiveAmount(getModel());
            TempEncashAmountUtils.loan_getEncashedAmount(getModel());
        }
    }

    /**
     * 刷新最晚还款日期
     */
    private void refreshRepaymentDate() {
        // Replaces any existing value with the date computed from the current model.
        getModel().setValue("repaymentdate", CoreBaseBillServiceHelper.computeRepaymentDate(getModel()));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 获得操作对象
        final FormOperate formOperate = (FormOperate) args.getSource();
        // 获得操作标识
        final String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "deleteexpeentry": {
                RefObject<String> afterConfirm = new RefObject();
                OperateOption option = ((DeleteEntry) args.getSource()).getOption();
                // When the option carries the deleteExpenseEntry variable, the call came from
                // confirmCallBack and deletion proceeds. Otherwise, on a pushed bill with more
                // than one entry, a confirmation is shown; with one entry only a tip appears.
                // Either way the first attempt is cancelled. Example: three pushed entries give a
                // confirm and a cancel, and Yes re-runs the deletion with the variable. Non-pushed
                // bills delete with no prompt.
                if (!option.tryGetVariableValue(deleteExpenseEntry, afterConfirm)) {
                    String isDownBill = getPageCache().get(isDownBill1Flag);
                    if (StringUtils.isNotBlank(isDownBill) && "true".equalsIgnoreCase(isDownBill)) {
                        if (getModel().getEntryRowCount("expenseentryentity") > 1) {
                            // The trip-request flag only decides which of the two confirmation
                            // texts is used.
                            String confirmMsg = "true".equalsIgnoreCase(getPageCache().get(isTripReqInterFlag)) ? ResManager
                                    .loadKDString("全球出差申请下推的借款单，删除分录后不能再新增分录，请确认是否需要删除？",
                                            "ERDailyloanMobileBillPlugin_3", "fi-er-formplugin", new Object[0])
                                    : ResManager.loadKDString("费用申请下推的借款单，删除分录后不能再新增分录，请确认是否需要删除？",
                                    "ERDailyloanMobileBillPlugin_1", "fi-er-formplugin", new Object[0]);
                            this.getView().showConfirm(confirmMsg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(deleteExpenseEntry));
                        } else {
                            this.getView().showTipNotification(ResManager
                                    .loadKDString("关联生成的借款单最后一条分录不可删除。", "ERDailyloanMobileBillPlugin_2",
                                            "fi-er-formplugin", new Object[0]));
                        }
                        args.setCancel(true);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Answering No does nothing, so the cancelled deletion stays cancelled.
        if (deleteExpenseEntry.equalsIgnoreCase(messageBoxClosedEvent.getCallBackId())
                && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            OperateOption operateOption = OperateOption.create();
            // Only the presence of this variable is checked by tryGetVariableValue; the "true"
            // value itself is never read.
            operateOption.setVariableValue(deleteExpenseEntry, "true");
            this.getView().invokeOperation("deleteexpeentry", operateOption);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        IOperationResult result = afterDoOperationEventArgs.getOperationResult();
        IFormView view = this.getView();
        switch (key) {
            case "submit":
                // A failed submit leaves the view open. Prepay and apply-pay bills also stop here
                // without closing anything or redirecting.
                if (!result.isSuccess()) {
                    return;
                }
                if (ErEntityTypeUtils.isPrePayBill(view.getEntityId()) || ErEntityTypeUtils.isApplyPayBill(view.getEntityId())) {
                    return;
                }

                IFormView parentView = view.getParentView();
                if (parentView != null) {
                    // Closes the parent view and forwards its form action through this view.
                    parentView.close();
                    view.sendFormAction(parentView);
                }

                BillShowParameter billShowParameter = (BillShowParameter) view.getFormShowParameter();

                // 判断是否从单据新增或者编辑界面进行操作的
                if (billShowParameter.getBillStatus().getValue() == BillOperationStatus.ADDNEW.getValue()
                        || billShowParameter.getBillStatus().getValue() == BillOperationStatus.SUBMIT.getValue()
                        || billShowParameter.getBillStatus().getValue() == BillOperationStatus.EDIT.getValue()) {
                    // An existing customRedirect entry suppresses the list redirect. The entry is
                    // removed in both cases, so it affects only this submit.
                    if (!ThreadCache.exists("customRedirect")) {
                        // Opens the list for this bill's form id with template
                        // er_dlbill_mobtemplate, and need_refresh set to Y in the custom
                        // parameters.
                        Map<String, Object> paramMap = new HashMap<>(2);
                        paramMap.put("formId", this.getView().getEntityId());
                        paramMap.put("templateId", "er_dlbill_mobtemplate");
                        Map<String, Object> customParam = new HashMap<>(1);
                        customParam.put("need_refresh", "Y");
                        paramMap.put("customParam", customParam);
                        ShowPageUtils.showMobileBillList(paramMap, this);
                    }
                    ThreadCache.remove("customRedirect");
                }
                break;
            default:
                break;
        }
    }
}
