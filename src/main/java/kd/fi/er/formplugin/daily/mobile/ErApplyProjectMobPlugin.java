/*
 * Main mobile plugin for an apply project bill. After load it sets user info and the source
 * status. After binding it stores its page id in the parent view's page cache and applies the
 * configured display rules. Before save or submit it recomputes header amounts from the expense
 * entries. Before a push to a public reimbursement bill it runs a check and shows any error it
 * returns.
 */
package kd.fi.er.formplugin.daily.mobile;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.formplugin.daily.mobile.util.CommonViewControlUtil;

import org.apache.commons.lang3.StringUtils;

public class ErApplyProjectMobPlugin extends AbstractMobBillPlugIn implements ClickListener {

    private static final String ER_APPLY_PROJECT_ENTRY = "er_apply_project_entry";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btn_expense_add");
    }


    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        CommonViewControlUtil.initViewUserInfo(this.getModel(), this.getView());
        //设置界面来源状态
        CoreBaseBillServiceHelper.setFromStatus(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = getView();
        IDataModel model = getModel();

        // Only when opened from a parent view: this page id is stored under "billPageId" in the
        // parent's page cache.
        if (view.getParentView() != null) {
            // 单据页面 id
            String billPageId = view.getPageId();
            IPageCache pc = view.getParentView().getService(IPageCache.class);
            pc.put("billPageId", billPageId);
        }

        // 根据配置，控制页面显示
        CommonViewControlUtil.expensePageRules(model, view);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            // Save and submit both recompute the totals, so the stored header amounts match the
            // entries at the moment of the operation.
            case "save":
                refreshBillAmount();
                break;
            case "submit":
                refreshBillAmount();
                break;
            case "pushpublicreimbursebill":
                Map<Long, String> billIdNoMap = new HashMap<>(2);
                billIdNoMap.put((Long)this.getModel().getDataEntity().getPkValue(), this.getModel().getDataEntity().getString("billno"));
                // The check uses this bill's entity name, target er_publicreimbursebill, and a map
                // of this bill's id to its number. An error shows a notification and cancels the
                // operation.
                String errorMsg = ErAIUtils.checkToDoReimLogic(this.getModel().getDataEntity().getDataEntityType().getName(), "er_publicreimbursebill", billIdNoMap);
                if (StringUtils.isNotEmpty(errorMsg)) {
                    this.getView().showErrorNotification(errorMsg);
                    args.setCancel(true);
                }
                break;
            default:break;
        }
    }

    /**
     * 刷新单据金额
     */
    private void refreshBillAmount() {
        IDataModel dataModel = this.getModel();
        // applyamount is the sum of currexpenseamount over the expense entries. The sum of
        // expeapprovecurramount feeds approveamount, balanceamount and billcanloanamount alike.
        BigDecimal applyAmount = AmountUtils.getEntryAmount(dataModel, "expenseentryentity", "currexpenseamount");
        dataModel.setValue("applyamount", applyAmount);
        BigDecimal expeAmount = AmountUtils.getEntryAmount(dataModel, "expenseentryentity", "expeapprovecurramount");//费用通过金额(本币)
        dataModel.setValue("approveamount", expeAmount);
        dataModel.setValue("balanceamount", expeAmount);
        dataModel.setValue("billcanloanamount",expeAmount);

        // Applies only to apply project bills whose detailtype is biztype_applybill, and needs the
        // three amounts to be non-null.
        if (ErEntityTypeUtils.isApplyProjectBill(this.getModel().getDataEntityType().getName())){
            String detailtype = (String) this.getModel().getValue("detailtype");
            if ("biztype_applybill".equals(detailtype)){
                BigDecimal nonpayamount = (BigDecimal) this.getModel().getValue("nonpayamount");
                BigDecimal costimateamount = (BigDecimal) this.getModel().getValue("costimateamount");
                BigDecimal contractamount = (BigDecimal) this.getModel().getValue("contractamount");
                // notpay = approved − costimate − contract, and available = notpay − nonpay. For
                // example, approved 1000, costimate 200, contract 300 and nonpay 100 give notpay
                // 500 and available 400.
                BigDecimal notpayamount = expeAmount.subtract(costimateamount).subtract(contractamount);
                BigDecimal availableAmount = notpayamount.subtract(nonpayamount);
                dataModel.setValue("notpayamount",notpayamount);
                dataModel.setValue("availableamount",availableAmount);
            }
        }
    }
}
