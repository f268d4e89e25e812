/*
 * Shows the expense rows of one trip from a mobile trip reimbursement or inter trip request bill
 * as a card list. On creation it parses "tripIndex" (passed as a string) and reads the bill from
 * its parent view. It copies the header and trip row into this form, loads the trip's expense rows
 * into its own "entryentity", and then sets labels, icons and budget flags. Tapping a card opens a
 * floating, read-only detail form with the trip index and row index. That detail form finds the
 * bill through this form's parent.
 */
package kd.fi.er.formplugin.bill;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Optional;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.bizinterface.unique.tripreimbursebilln.ITripreimburseApproval;
import kd.fi.er.business.businessutil.TripReqAndReimburseUtil;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.formplugin.daily.mobile.util.MobileEntryUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 差旅报销单子单据移动端(卡片列表)
 */
public class TripreimburseTripCardMobPlugin extends AbstractFormPlugin implements ITripreimburseApproval, RowClickEventListener {

    /**
     * 插件注册事件
     */
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("vectorap");
        // 给分录添加一行点击事件监听
        AbstractGrid entryentity = this.getControl("entryentity");
        // The grid may be missing from the layout, so the row-click listener is attached only when
        // the control exists.
        if (entryentity != null) {
            entryentity.addRowClickListener(this);
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        // fromBill decides below whether the amount label and budget flags are filled, and which
        // detail form opens on row click.
        String fromBill = (String) view.getFormShowParameter().getCustomParam("fromBill");
        model.setValue("frombill", fromBill);
        // 获取 需要加载的 分录行下标
        int index = Integer.parseInt((String) view.getFormShowParameter().getCustomParam("tripIndex"));
        IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
        IDataModel parentModel = parentView.getModel();
        DynamicObjectCollection tripentrys = ((DynamicObject) parentModel.getDataEntity(true)).getDynamicObjectCollection("tripentry");
        DynamicObject currency = (DynamicObject) parentModel.getValue("currency");
        DynamicObjectCollection trips = ((DynamicObject) parentModel.getDataEntity(true)).getDynamicObjectCollection("tripentry");
        // 设置第几笔差旅
        Label label = getView().getControl("tripindex");
        // The index is zero-based but the label is one-based. With tripIndex "0" and three trips,
        // the labels read 1 and 3.
        Optional.ofNullable(label).ifPresent(m->{m.setText(String.valueOf(index + 1));});
        // 设置总差旅数
        Label tripCount = getView().getControl("tripCount");
        Optional.ofNullable(tripCount).ifPresent(m->{m.setText(String.valueOf(trips.size()));});
        // An out-of-range index skips all row work, but the budget flags at the end are still set.
        if (tripentrys.getRowCount() > index) {

            DynamicObject tripentry = tripentrys.get(index);
            if (tripentry == null) {
                // A null trip row returns here, so the budget flags are not set either.
                return;
            }
            // 用父单据数据给子单据赋值
            setSubViewVal(view, parentModel.getDataEntity());
            // 给子单据头字段赋值
            setSubViewVal(view, tripentry);

            if (ErEntityTypeUtils.isCardGridTripReimburseBill(fromBill)) {
                if (index < trips.getRowCount()) {
                    DynamicObject trip = trips.get(index);
                    Label m = getView().getControl("tripamountlabelap");
                    Optional.ofNullable(m).ifPresent(x->{
                        // Formats the trip's tripappamount in the bill currency, using the current
                        // user's format settings.
                        String formatMoneyByUser = AmountFormatsUtil.formatMoneyByUser(Long.valueOf(RequestContext.get().getCurrUserId()), currency, trip.getBigDecimal("tripappamount"));
                        x.setText(formatMoneyByUser);
                    });
                }
            }

            DynamicObjectCollection entryentity = tripentry.getDynamicObjectCollection("entryentity");
            // 把分录数据放入模型中
            MobileEntryUtil.addCollectionToModel(getModel(), "entryentity", entryentity);

            // 设置费用类型图标
            int count = this.getModel().getEntryRowCount("entryentity");
            for (int i = 0; i < count; i++) {
                DynamicObject expenseitem = (DynamicObject) getModel().getValue("expenseitem", i);
                if (expenseitem != null) {
                    String iconUrl = expenseitem.getString("expenseitemiconmob");
                    // Unlike the detail form, this passes the full client context path when
                    // building the icon URL.
                    iconUrl = TripReqAndReimburseUtil.getTripItemIcon(RequestContext.get().getClientFullContextPath(), iconUrl);
                    if (StringUtils.isNotEmpty(iconUrl)) {
                        this.getModel().setValue("expenseitempic", iconUrl, i);
                    }
                }
            }

        }

        if (ErEntityTypeUtils.isCardGridTripReimburseBill(fromBill) || ErEntityTypeUtils.isTripReqBillInter(fromBill)) {
            // The flag comes from the parent page cache. "true" becomes "1"; any other value,
            // including null, becomes "0".
            String enableQueryBudgetAndShowBudget = (String)parentView.getPageCache().get("enable_query_budget_and_show_budget");
            this.getModel().setValue("showbudget", "true".equals(enableQueryBudgetAndShowBudget) ? "1" : "0");
            // Reads the company from this model, which was filled from the parent bill above.
            String tripbudgetdisplay = SystemParamterUtil.getNewTripBudgetDisply(ErCommonUtils.getPk(this.getModel().getValue("company")));
            this.getModel().setValue("tripbudgetdisplay", tripbudgetdisplay);
        }

    }

    /**
     * For inter trip requests only, hides the card panel of each row whose orientryamount is null
     * or zero. compareTo treats 0.00 as zero.
     */
    private void hideZeroAmountEntryForInterReq(String fromBill){
        // 隐藏申请金额为0的分录:内部交易差旅申请
        if (!ErEntityTypeUtils.isTripReqBillInter(fromBill)) {
            return;
        }
        CardEntry entryCard = getControl("entryentity");
        if (entryCard == null) {
            return;
        }
        int count = this.getModel().getEntryRowCount("entryentity");
        for (int i = 0; i < count; i++) {
            BigDecimal orientryamount = (BigDecimal) getModel().getValue("orientryamount", i);
            if (orientryamount == null || orientryamount.compareTo(BigDecimal.ZERO) == 0) {
                entryCard.setChildVisible(Boolean.FALSE,i, "cardentryflexpanelap");
            }
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        // Only clicks on the card entry bound to "entryentity" open a detail form. Any other
        // source returns.
        if (evt.getSource() instanceof CardEntry) {
            final CardEntry entity = (CardEntry) evt.getSource();
            if (!"entryentity".equals(entity.getEntryKey())) {
                return;
            }
        } else {
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        String fromBill = (String)this.getView().getFormShowParameter().getCustomParam("fromBill");
        // An inter trip request opens its own detail form; every other bill type uses the
        // reimbursement entry form.
        String formId = ErEntityTypeUtils.isTripReqBillInter(fromBill) ? "er_interreq_detailentry" : "er_tripreimburse_entry";
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        int tripIndex = Integer.parseInt((String) this.getView().getFormShowParameter().getCustomParam("tripIndex"));
        // Re-parsed and passed as an int, because the detail form casts both parameters to
        // Integer.
        parameter.setCustomParam("tripIndex", tripIndex);
        parameter.setCustomParam("index", this.getModel().getEntryCurrentRowIndex("entryentity"));
        // The detail form opens in view status, so it is read-only.
        parameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(parameter);
    }

}
