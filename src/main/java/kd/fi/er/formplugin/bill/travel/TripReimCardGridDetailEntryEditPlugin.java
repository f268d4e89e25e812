/*
 * Edits one detail row of a trip reimbursement on a page opened two levels below the bill, working
 * from the data of that top page. createNewData reuses the top page's data package when both pages
 * show the same entity, and afterCreateNewData copies the chosen trip row, its one detail row and
 * the invoice entries from the top page into this page. Edits to detail-row fields are then
 * written back to the direct parent view at the "index" and "tripIndex" positions. Amount, tax,
 * rate and currency changes run the recalculations from the implemented service interfaces and the
 * amount utilities. Closing skips the data-change check.
 */
package kd.fi.er.formplugin.bill.travel;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EmbedSubEntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeClosedEvent;
import kd.fi.er.business.bizinterface.unique.tripreimbursebilln.INewTripReimburseBillService;
import kd.fi.er.business.bizinterface.unique.tripreimbursebilln.ITripreimburseApproval;
import kd.fi.er.business.businessutil.TripReqAndReimburseUtil;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.model.ChangeField;
import kd.fi.er.common.invoice.model.mapping.TripReimburseInvoiceMappingType;
import kd.fi.er.formplugin.budget.BudgetCommonUtil;
import kd.fi.er.formplugin.util.EntryCopyUtil;
import kd.fi.er.formplugin.util.OffsetUtils;

/**
 * 处理明细分录编辑事件
 *
 */
public final class TripReimCardGridDetailEntryEditPlugin extends AbstractMobBillPlugIn implements ITripreimburseApproval, INewTripReimburseBillService {

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
        IFormView view = this.getView();
        // Only a page two levels deep takes this path; a shallower page keeps the new data made by
        // the base class.
        if (view.getParentViewNoPlugin() != null && view.getParentViewNoPlugin().getParentViewNoPlugin() != null) {
            // 与上上级页面同一单据时共用其数据包
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            showParameter.getCustomParams();
            IDataModel ppModel = view.getParentViewNoPlugin().getParentViewNoPlugin().getModel();
            // The package is shared only when the top page's entity name equals this page's entity
            // id; otherwise this page keeps its own new data.
            if (ppModel.getDataEntity().getDataEntityType().getName()
                    .equals(this.getView().getEntityId())) {
                e.setDataEntity(ppModel.getDataEntity());
            }
            return;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        // 仅在存在上上级页面时，从上上级页面复制当前明细行数据
        if (view.getParentViewNoPlugin() != null && view.getParentViewNoPlugin().getParentViewNoPlugin() != null) {
            IFormView ppView = this.getView().getParentView().getParentView();
            // `行程信息`页面的ID
            String divID = (String)this.getView().getFormShowParameter().getCustomParam("elementId");
            // 上上级页面缓存的索引关系
            List<String> div2Index = JSONObject.parseObject(ppView.getPageCache().get("div2Index"), List.class);
            // 当前明细行的索引
            int detailEntryIndex = (int)this.getView().getFormShowParameter().getCustomParam("index");

            // The position of this page's element id in the cached div2Index list is used as the
            // trip row index in the top page's tripentry.
            int tripIndex = div2Index.indexOf(divID);
            IDataModel ppModel = ppView.getModel();
            IDataModel model = view.getModel();
            DynamicObjectCollection ppTripentrys = ppModel.getEntryEntity("tripentry");
            DynamicObject ppTripEntry = null;
            if (ppTripentrys.getRowCount() > tripIndex) {
                ppTripEntry = (DynamicObject)ppTripentrys.get(tripIndex);
                // 当前页面tripentry只有一行，索引是0
                DynamicObjectCollection curTripEntries =
                    this.getModel().getEntryEntity("tripentry");
                // Clearing first leaves this page with just the one trip row copied below, which
                // is why later code reads row 0.
                curTripEntries.clear();
                // The source trip row is wrapped in a one-row collection with its own type and
                // parent, because copyColl2TargetColl copies from a collection.
                DynamicObjectCollection thisColl =
                    new DynamicObjectCollection(ppTripEntry.getDynamicObjectType(),
                    ppTripEntry.getParent());
                thisColl.add(ppTripEntry);
                EntryCopyUtil.copyColl2TargetColl(curTripEntries, thisColl,
                    curTripEntries.size(), false);

                // 重新加载并设置分录
                DynamicObjectCollection ppDetailEntries =
                    ppTripEntry.getDynamicObjectCollection("entryentity");
                // detailEntryIndex picks the detail row inside the top page's trip row; it has to
                // be within that row's detail entries.
                DynamicObject ppDetailEntry =
                    (DynamicObject)ppDetailEntries.get(detailEntryIndex);

                DynamicObjectCollection curDetailEntry = ((DynamicObject)curTripEntries.get(0))
                    .getDynamicObjectCollection("entryentity");
                // The chosen detail row is copied into the detail collection of this page's single
                // trip row.
                EntryCopyUtil.copyEntry2TargetColl(curDetailEntry, ppDetailEntry);
            }

            // The expense item's stored mobile icon is turned into a full URL with the request's
            // client context path and kept in expenseitemiconmob for display.
            DynamicObject expenseitem = (DynamicObject)this.getModel().getValue("expenseitem");
            if (expenseitem != null) {
                String iconUrl = expenseitem.getString("expenseitemiconmob");
                iconUrl = TripReqAndReimburseUtil
                    .getTripItemIcon(RequestContext.get().getClientFullContextPath(), iconUrl);
                this.getModel().setValue("expenseitemiconmob", iconUrl);
            }

            // 复制发票相关分录
            Set<String> loadInvoiceEntrySet = Sets.newHashSet("invoiceentry", "invoiceitementry",
                "invoiceandexpense");
            // The three invoice entries are copied from the top page's model, keeping the invoice
            // data the detail row links to.
            EntryCopyUtil.copyEntry2TargetEntry(ppModel, model, loadInvoiceEntrySet);
            return;
        }
    }

    /**
     * True only for a property whose parent is an embedded sub-entry named "entryentity"; header
     * fields, trip-row fields and other sub-entries give false.
     */
    private static boolean detailEntryProp(IDataModel model, String propName) {
        IDataEntityProperty property = model.getProperty(propName);
        if (property != null && property.getParent() != null) {
            // 属性是否属于明细子分录
            if (property.getParent() instanceof EmbedSubEntryType) {
                return "entryentity".equals(property.getParent().getName());
            }
        }
        return false;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first entry of the change set drives the updates; rowIndex is the detail row
        // and the parent index is the trip row on this page.
        Object newValue = valueSet[0].getNewValue();
        valueSet[0].getOldValue();
        int rowIndex = valueSet[0].getRowIndex();
        ChangeData changeData = e.getChangeSet()[0];
        // 父行
        int parentIndex = e.getChangeSet()[0].getParentRowIndex();
        int parentRowIndex = valueSet[0].getParentRowIndex();
        IDataModel model = this.getModel();

        // Both custom params are unboxed to int, so the opener must pass tripIndex and index for
        // any property change to be handled.
        int tripIndex = (Integer)this.getView().getFormShowParameter().getCustomParam("tripIndex");
        boolean addNew = this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW;
        int index = (Integer)this.getView().getFormShowParameter().getCustomParam("index");

        // Detail-row edits are copied into the direct parent's model at detail row index of trip
        // row tripIndex, so the parent shows the new value.
        if (detailEntryProp(model, propName)) {
            IFormView parentView1 = this.getView().getParentView();
            if (parentView1 != null) {
                IDataModel parentModel = parentView1.getModel();
                parentModel.setValue(propName, newValue, index, tripIndex);
            }
            this.getView().sendFormAction(parentView1);
        }

        switch (propName) {
            case "orientryamount":
                // 原币金额
                orientryamountChange(this.getView(), changeData);
                // 重算行程分录金额
                updateTripEntryAmount(this.getModel(), parentIndex);
                // 更新抵扣税额
                BigDecimal taxRate = (BigDecimal)this.getModel().getValue("taxrate", rowIndex, parentRowIndex);
                // A missing tax rate counts as zero: a rate of 0.06 passes true to the
                // deductible-tax update, while null or 0 passes false.
                if (taxRate == null) {
                    taxRate = BigDecimal.ZERO;
                }
                OffsetUtils.updateDeductibleTax(this.getView(), rowIndex, parentRowIndex,
                        BigDecimal.ZERO.compareTo(taxRate) != 0, "orientryappamount",
                        TripReimburseInvoiceMappingType.getInvoiceBillMappingType());
                break;
            case "orientryappamount":
                // 原币报销金额
                orientryAppAmountChange(this.getView(), e.getProperty().getName(), changeData);
                // 重算行程分录金额
                updateTripEntryAmount(this.getModel(), parentIndex);
                break;
            case "exchangerate":
                // 汇率
                setAllDetailEntryExchangeRate(this.getView(), changeData);
                // After the rate is set on the detail rows, this row's reimbursement amounts are
                // recomputed first, then the local-currency unit price from the current price.
                calcuReimburseAmount(this.getView(), rowIndex, parentIndex);
                // 重算本币单价
                AmountChangeUtil.setCurPrice(this.getModel(), this.getView(),
                        (BigDecimal)this.getModel().getValue("price", rowIndex, parentIndex),
                        rowIndex, parentIndex, "entrycurrency");
                break;
            case "taxamount":
                taxamountChange(this.getView(), propName, changeData);
                break;
            case "offset":
                // 相冲金额
                offSetChange(this.getView(), propName, changeData);
                break;
            case "entrycurrency":
                // 币种
                setDetailExchangeRateByCurrency(this.getView(), propName, changeData);
                break;
            case "deductibletax":
                // 抵扣税额
                deductibletaxChange(this.getView(), changeData);
                break;
            case "price":
                // 本位币单价
                AmountChangeUtil.setCurPrice(this.getModel(), this.getView(), (BigDecimal)newValue, rowIndex,
                        parentIndex, "entrycurrency");
                break;
            case "approvetax":
                // 含税金额变化，触发原币单价变化
                AmountChangeUtil.updatePrice(this.getModel(), this.getView(), "entryentity",
                        "orientryappamount", rowIndex, parentIndex,
                        "entrycurrency", ChangeField.APPROVE_TAX);
                // 触发 收入金额、支出金额变化
                AmountChangeUtil.updateInOutAmount(this.getModel(), rowIndex, parentIndex, ChangeField.APPROVE_TAX);
                break;
            case "taxamounttwo":
                // 税额变化
                AmountChangeUtil.updateTaxAmount(this.getView(), rowIndex, parentIndex, false);
                // 触发含税金额（报销本位币）变化
                this.getModel().setValue("approvetaxtwo", newValue,rowIndex, parentIndex);
                break;
            case "approvetaxtwo":
                // 含税金额变化，触发原币单价变化
                AmountChangeUtil.updatePrice(this.getModel(), this.getView(), "entryentity",
                        "orientryappamount", rowIndex, parentIndex,
                        "entrycurrency", ChangeField.APPROVE_TAX);
                break;
            case "taxrate":
                // 税率
                AmountChangeUtil.updateTaxAmount(this.getView(), rowIndex, parentIndex, true);
                break;
            case "airportconstructionfee":
                // 机场建设费
                AmountChangeUtil.updateTaxAmount(this.getView(), rowIndex, parentIndex, true);
                break;
            default:
                break;
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Turning off the change check closes the page without a save prompt; edits were already
        // written into the shared or parent model.
        e.setCheckDataChange(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Budget display for this third-level page is set once the data is bound.
        BudgetCommonUtil.setThirdPageBudgetShow(this.getView());
    }
}
