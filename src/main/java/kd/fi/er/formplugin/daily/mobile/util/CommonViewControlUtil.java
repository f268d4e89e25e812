/*
 * Fills mobile bill forms with applicant, department and payee details, toggles the expense and
 * contract sections, opens the change-applier form, and writes formatted entry totals into labels.
 * Every method reads values from IDataModel and writes to controls on IFormView. Each control
 * lookup is null-checked, so a form that lacks a control just skips that step. initViewUserInfo
 * hands payee display to setPayerLabel or setPayerLabelForOther. setExpenseAmount gets its total
 * from setAmountToLabel and may also write it back to the model.
 */
package kd.fi.er.formplugin.daily.mobile.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.IFormPlugin;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.formplugin.daily.mobile.util.model.KeyVisibleControl;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class CommonViewControlUtil {

    /**
     * 加载申请人信息，收款人管理的显示逻辑
     *
     * @param model
     * @param view
     */
    public static void initViewUserInfo(IDataModel model, IFormView view) {
        // 申请人及部门名称
        DynamicObject applier = (DynamicObject) model.getValue("applier");
        if (applier != null) {
            // The applier's primary key is cast straight to Long, so the applier type must use
            // Long keys or this cast throws ClassCastException.
            String applierPicUrl = ErCommonUtils.getUserImageFullPath((Long) applier.getPkValue());
            //添加头像
            Image imageap_photo = (Image)view.getControl("imageap_photo");
            if (imageap_photo != null) {
                imageap_photo.setUrl(applierPicUrl);
            }
            //添加申请人名称
            Label control = (Label) view.getControl("lb_name");
            if (control != null) {
                String name = applier.getString("name");
                control.setText(name);
            }
        }

        // The department label is filled on its own, so a bill with an org but no applier still
        // shows the department.
        DynamicObject dept = (DynamicObject) model.getValue("org");
        if (dept != null) {
            Label deptName = (Label) view.getControl("lb_org");
            if (deptName != null) {
                deptName.setText(dept.getString("name"));
            }
        }


        // 账户信息

        //还款、申请、对公报销、借款及卡片式差旅报销单据无需收款人信息
        if(ErEntityTypeUtils.isRepaymentBill(view.getEntityId()) || ErEntityTypeUtils.isDailyApplyBill(view.getEntityId()) ||
                ErEntityTypeUtils.isPublicReimburseBill(view.getEntityId()) || ErEntityTypeUtils.isDailyLoanBill(view.getEntityId()) ||
                ErEntityTypeUtils.isCardGridTripReimburseBill(view.getEntityId())) {
            return;
        }

        //单据无收款分录时不处理
        if (model.getProperty("accountentry") == null) {
            return;
        }
        int entryRowCount = model.getEntryRowCount("accountentry");
        // Only row 0 of the account entry is read, so a bill with several payee rows shows just
        // the first one.
        DynamicObject payer = (DynamicObject) model.getValue("payer", 0);
        //收款人为空时，获取非基础资料的收款人名称
        Object payerName = model.getValue("payername", 0);

        // Priority order: a base-data payer wins, then a non-blank free-text payer name, and
        // otherwise the add-payer prompt is shown. For example, with one row, payer null and
        // payername "ABC", the second branch shows row 0's payeraccount.
        if (entryRowCount > 0 && payer != null) {
            setPayerLabel(payer, view);
        } else if (entryRowCount > 0 && payerName != null && StringUtils.isNotBlank(payerName.toString())) {
            setPayerLabelForOther((DynamicObject) model.getDataEntity(true).getDynamicObjectCollection("accountentry").get(0), view);
        } else {
            view.setVisible(false, "lb_payaccount", "image_bankurl");
            view.setVisible(true, "labelap_addpayer");
        }
    }


    /**
     * 设置非基础资料收款人的账户信息
     * @param accountEntry
     */
    public static void setPayerLabelForOther(DynamicObject accountEntry, IFormView view){
        Label lbPayAccount = (Label) view.getControl("lb_payaccount");
        if (lbPayAccount != null) {
            lbPayAccount.setText(accountEntry.getString("payeraccount"));
        }
        Image image = (Image) view.getControl("image_bankurl");
        if(image != null){
            image.setUrl("/icons/pc/other/Yen_60_60.png");
        }
        //显示收款账户，隐藏添加收款人
        view.setVisible(true, "lb_payaccount", "image_bankurl");
        view.setVisible(false, "labelap_addpayer");
    }


    /**
     * 设置收款人信息
     * @param payer 收款人信息
     * @param view  表单视图
     */
    public static void setPayerLabel(DynamicObject payer, IFormView view) {

        if(payer == null){
            view.setVisible(false, "lb_payaccount", "image_bankurl");
            //默认为收款人添加方式
            view.setVisible(true, "labelap_addpayer");
            return;
        }
        //设置收款人账户信息，采用payeraccount02
        Label lbPayAccount = (Label) view.getControl("lb_payaccount");
        if (lbPayAccount != null) {
            lbPayAccount.setText(payer.getString("payeraccount02"));
        }

        // The bank image is updated only when banklogo is non-empty; otherwise it keeps its
        // previous URL but is still made visible below.
        if (!StringUtils.isEmpty(payer.getString("banklogo"))) {
            String bankUrl = payer.getString("banklogo");
            Image image = (Image)view.getControl("image_bankurl");
            if(image != null){
                image.setUrl(bankUrl);
            }
        }
        //显示收款账户，隐藏添加收款人
        view.setVisible(true, "lb_payaccount", "image_bankurl");
        view.setVisible(false, "labelap_addpayer");
    }

    /**
     * @param billTypeId 申请单类型
     * @param formPlugin 触发的插件
     * @param fromView 触发的视图
     * */
    public static void changeApplier(String billTypeId, IFormPlugin formPlugin, IFormView fromView) {
        // The target form id is also passed as the close-callback action id, so the plugin's close
        // handler can tell when this form returns.
        final String CHANGE_APPLIER_OPERATION = "changeapplier";
        final String CHANGE_APPLIER_FORM = "er_daily_applier_mb";
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("operation",CHANGE_APPLIER_OPERATION);
        customParams.put("billtype",billTypeId);

        MobileBillShowParameter showParameter = new MobileBillShowParameter();
        showParameter.setFormId(CHANGE_APPLIER_FORM);
        showParameter.setCaption(ResManager.loadKDString("申请人信息","CommonViewControlUtil_0", "fi-er-formplugin",new Object[0]));
        showParameter.setCloseCallBack(new CloseCallBack(formPlugin,CHANGE_APPLIER_FORM));
        // Both arguments are Floating, so the show type always resolves to Floating.
        ShowType showType = (ShowType)ObjectUtils.defaultIfNull(ShowType.Floating,ShowType.Floating);
        showParameter.getOpenStyle().setShowType(showType);
        showParameter.setCustomParams(customParams);
        showParameter.setHasRight(true);
        fromView.showForm(showParameter);
    }

    /**
     * 移动端费用分录界面视/隐控制
     */
    @SdkDeprecated
    public static void expensePageRules(IDataModel model, IFormView view) {

        // When the entry has rows, some keys go through control and others straight to view, and
        // refreshView is called once after either branch.
        int expenseEntrySize = model.getEntryRowCount("expenseentryentity");
        KeyVisibleControl control = new KeyVisibleControl(view);

        //移动端分录界面视/隐控制
        view.setVisible(true, "label_expense_delete");
        view.setVisible(false, "label_expense_done");
        // For example, with 0 expense rows only the add, save and submit buttons stay visible;
        // with any rows the expense area, entry and attachments appear as well.
        if (expenseEntrySize == 0) {  //若分录为空,显示添加按钮,隐藏费用区、分录和附件
            view.setVisible(false, "expenseflex");
            view.setVisible(false, "expenseentryentity"); //分录
            view.setVisible(true, "btn_expense_add"); //添加费用按钮
            view.setVisible(false, "flex_attachment"); //附件
            view.setVisible(true, "btn_save"); //保存按钮
            view.setVisible(true, "btn_submit"); //提交按钮
        } else { //分录不为空,显示费用区、分录、添加按钮和附件
            control.setTrue("btn_addsection", "flex_count");
            control.setFalse("label_expense_done", "lab_done");
            control.setTrue("btn_save", "btn_submit");

            view.setVisible(true, "expenseflex");
            view.setVisible(true, "expenseentryentity");
            view.setVisible(true, "btn_expense_add");
            view.setVisible(true, "flex_attachment"); //附件
        }
        control.refreshView();
    }


    /**
     * 移动端费用界面汇总显示
     */
    @SdkDeprecated
    public static void setExpenseAmount(IDataModel model, IFormView formView) {

        // Without a currency property there is nothing to format amounts with, so neither the
        // label nor reimburseamount is touched.
        if (!ErCommonUtils.hasProperties(model, new String[]{"currency"})) {
            return;
        }
        // 费用总金额
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        BigDecimal reimburseamount = setAmountToLabel(model, formView, "expenseentryentity",
                "currexpenseamount", "label_expense_amount", currency);
        // The ThreadCache flag lets only the first call in the current thread-cache scope write
        // reimburseamount, so later calls only refresh the label and do not set the field again.
        if (null != model.getProperty("reimburseamount") && !ThreadCache.exists("updateReimburseAmount")) {
            model.setValue("reimburseamount", reimburseamount);
            ThreadCache.put("updateReimburseAmount", 1);
        }
    }

    /**
     * If the model has no entryName property the total stays zero, so the label shows a formatted
     * zero in the given currency. Formatting uses the current user's id, and the label is
     * refreshed with updateView so the text reaches the client.
     */
    public static BigDecimal setAmountToLabel(IDataModel model, IFormView formView, String entryName, String amtFieldName, String labelName, DynamicObject currency) {
        BigDecimal loanAmount = BigDecimal.ZERO;
        if (model.getProperty(entryName) != null) {
            loanAmount = AmountUtils.getEntryAmount(model, entryName, amtFieldName);
        }

        String formatMoneyByUser = AmountFormatsUtil.formatMoneyByUser(Long.valueOf(RequestContext.get().getUserId()), currency, loanAmount);

        Label expenseAmount = (Label) formView.getControl(labelName);
        if (expenseAmount != null) {
            expenseAmount.setText(formatMoneyByUser);
            formView.updateView(labelName);
        }
        return loanAmount;
    }

    /**
     * 合同页面视、隐控制
     *
     * @param model
     * @param view
     */
    public static void contractPageRule(IDataModel model, IFormView view, boolean delete) {
        // When delete is true the "done" label shows and the delete label hides, and the reverse
        // when it is false. Each row's delete icon follows the same flag.
        int contractEntrySize = model.getEntryRowCount("contractentry");
        KeyVisibleControl control = new KeyVisibleControl(view);
        if (delete) {
            view.setVisible(true, "label_contract_done");
            view.setVisible(false, "label_conract_delete");
        } else {
            view.setVisible(false, "label_contract_done");
            view.setVisible(true, "label_conract_delete");
        }
        if (contractEntrySize == 0) {
            view.setVisible(false, "contractflex"); // 合同标签
            view.setVisible(false, "contractentry"); // 合同分录
        } else {
            view.setVisible(true, "contractflex");
            view.setVisible(true, "contractentry");
            CardEntry accountCard = (CardEntry) view.getControl("contractentry");
            int accountEntrySize = model.getEntryRowCount("contractentry");
            // For example, with 3 contract rows and delete true, image_contract_delete becomes
            // visible on rows 0, 1 and 2.
            for (int rowIndex = 0; rowIndex < accountEntrySize; rowIndex++) {
                accountCard.setChildVisible(delete, rowIndex, "image_contract_delete");
            }
        }

        control.refreshView();
    }
}
