/*
 * Keeps the mobile list pages in step with a bill. On close, a parent page whose entity id
 * contains "moblist" is refreshed. After a successful submit, the page registered as the parent
 * page id is closed. Then, if the bill was shown as new, submitted or edited, the mobile bill list
 * is opened, unless the ThreadCache key customRedirect is present; that key is removed either way.
 */
package kd.fi.er.formplugin.publicbiz.bill.common;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.cache.ThreadCache;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.ShowPageUtils;

/**
 * 移动端单据关闭时刷新列表，提交成功后跳转到移动端单据列表。
 */
public class GoToListMobBillEdit extends AbstractBillPlugIn {

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 刷新上一页面（移动端）
        IFormView parentView = this.getView().getParentView();
        // updateView refreshes the parent, and sendFormAction pushes the parent's pending actions
        // through this view so the client receives them.
        if(parentView != null && parentView.getEntityId().contains("moblist")) {
            parentView.updateView();
            this.getView().sendFormAction(parentView);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        IOperationResult result = afterDoOperationEventArgs.getOperationResult();
        // A missing or failed result leaves the page as it is.
        if (result == null || !result.isSuccess()) {
            return;
        }
        String key = afterDoOperationEventArgs.getOperateKey();
        // 提交操作完成后关闭窗口
        switch (key) {
            case "submit":
                IFormView view = this.getView();
                // 关闭父视图
                IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
                if (parentView != null) {
                    parentView.close();
                    view.sendFormAction(parentView);
                }
                // 单据页面打开的情况（移动端）
                String formID = view.getEntityId();
                // The cast requires that this bill was opened with a BillShowParameter.
                BillShowParameter billShowParameter = (BillShowParameter)view.getFormShowParameter();
                if(billShowParameter.getBillStatus().getValue() == BillOperationStatus.ADDNEW.getValue() ||
                        billShowParameter.getBillStatus().getValue() == BillOperationStatus.SUBMIT.getValue() ||
                        billShowParameter.getBillStatus().getValue() == BillOperationStatus.EDIT.getValue()) {
                    // Setting customRedirect in the same thread stops the list from opening;
                    // removing it afterwards keeps the flag from carrying into a later submit on
                    // that thread.
                    if(!ThreadCache.exists("customRedirect")) {
                        Map<String, Object> paramMap = new HashMap<>(2);
                        paramMap.put("formId", formID);
                        // Only these four bill types pass the bos_moblist template; other types
                        // open the list without a templateId.
                        if(ErEntityTypeUtils.isReimCtlApplyBill(formID)
                                || ErEntityTypeUtils.isPrePayBill(formID)
                                || ErEntityTypeUtils.isApplyPayBill(formID)
                                || ErEntityTypeUtils.isApplyProjectBill(formID)) {
                            paramMap.put("templateId", "bos_moblist");
                        }
                        Map<String, Object> customParam = new HashMap<>(1);
                        // need_refresh set to Y is passed to the list page through customParam.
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
