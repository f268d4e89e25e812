/*
 * Shows one trip detail row on mobile as its own form, loaded from the grandparent bill view and
 * written back to the parent view while it is edited. createNewData reuses the grandparent's data
 * entity when both forms share an entity. afterCreateNewData then clears this form's trip rows and
 * copies in the one trip row and one detail row chosen by the tripIndex and index custom
 * parameters. propertyChanged mirrors detail fields into the parent model at that row pair and
 * recomputes original amount, rate, entry amount and header amount. Both creation hooks return
 * early unless a parent and a grandparent view exist.
 */
package kd.fi.er.formplugin.bill.travel;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;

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
import kd.fi.er.business.bizinterface.common.tripreq.api.ITripReqBillService;
import kd.fi.er.business.businessutil.TripReqAndReimburseUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.budget.BudgetCommonUtil;
import kd.fi.er.formplugin.util.EntryCopyUtil;

import org.apache.commons.lang3.ObjectUtils;

public class TripReqCardGridDetailEntryEditPlugin extends AbstractMobBillPlugIn implements ITripReqBillService {

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
        IFormView view = this.getView();
        if (view.getParentViewNoPlugin() == null || view.getParentViewNoPlugin().getParentViewNoPlugin() == null) { return; }
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        showParameter.getCustomParams();

        IDataModel ppModel = view.getParentViewNoPlugin().getParentViewNoPlugin().getModel();
        // The grandparent's data entity is reused only when its entity type name matches this
        // form's entity id; otherwise the newly created data entity is kept.
        if (ppModel.getDataEntity().getDataEntityType().getName().equals(this.getView().getEntityId())) {
            e.setDataEntity(ppModel.getDataEntity());
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        if (view.getParentViewNoPlugin() == null || view.getParentViewNoPlugin().getParentViewNoPlugin() == null) { return; }
        IFormView ppView = view.getParentView().getParentView();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // The tripIndex custom parameter is used as passed only in VIEW status; in other statuses
        // it is replaced by the position found below.
        int tripIndex = (int)view.getFormShowParameter().getCustomParam("tripIndex");
        if (OperationStatus.VIEW != status) {
            // 非查看状态下按div定位行程索引
            String divID = (String)view.getFormShowParameter().getCustomParam("elementId");
            List<String> div2Index = JSONObject.parseObject(ppView.getPageCache().get("div2Index"), List.class);
            // The index comes from the grandparent's cached div list, e.g. a cached list
            // ["d1","d2","d3"] with elementId "d2" gives tripIndex 1.
            tripIndex = div2Index.indexOf(divID);
            this.getPageCache().put("tripIndex", String.valueOf(tripIndex));
        }
        int detailEntryIndex = (int)view.getFormShowParameter().getCustomParam("index");
        IDataModel ppModel = ppView.getModel();
        view.getModel();
        // 复制父单据对应的行程及明细行
        DynamicObjectCollection ppTripentrys = ppModel.getEntryEntity("tripentry");
        DynamicObject ppTripEntry = null;
        // Rows are copied only when the trip index is below the parent's trip row count; otherwise
        // this form's trip rows are not touched and only the icon step runs.
        if (ppTripentrys.getRowCount() > tripIndex) {
            ppTripEntry = (DynamicObject) ppTripentrys.get(tripIndex);
            DynamicObjectCollection curTripEntries = this.getModel().getEntryEntity("tripentry");
            // Clearing first makes the copied trip the only row, so both the insert position
            // curTripEntries.size() (0 after the clear) and get(0) below address it.
            curTripEntries.clear();
            // The parent trip row is wrapped in a one-element collection of the same type and
            // parent because the copy helper takes a collection as its source.
            DynamicObjectCollection thisColl = new DynamicObjectCollection(ppTripEntry.getDynamicObjectType(), ppTripEntry.getParent());
            thisColl.add(ppTripEntry);
            EntryCopyUtil.copyColl2TargetColl(curTripEntries, thisColl, curTripEntries.size(), false);
            DynamicObjectCollection ppDetailEntries = ppTripEntry.getDynamicObjectCollection("entryentity");
            // index is a position within the chosen parent trip row's entryentity collection; only
            // that detail row is copied into this form's trip row.
            DynamicObject ppDetailEntry = (DynamicObject)ppDetailEntries.get(detailEntryIndex);
            DynamicObjectCollection curDetailEntry = curTripEntries.get(0).getDynamicObjectCollection("entryentity");
            EntryCopyUtil.copyEntry2TargetColl(curDetailEntry, ppDetailEntry);
        }

        DynamicObject expenseitem = (DynamicObject) this.getModel().getValue("expenseitem");
        // The stored icon value is resolved against the client's full context path and written
        // back to expenseitemiconmob; with no expense item nothing changes.
        if (expenseitem != null) {
            String iconUrl = expenseitem.getString("expenseitemiconmob");
            iconUrl = TripReqAndReimburseUtil.getTripItemIcon(RequestContext.get().getClientFullContextPath(), iconUrl);
            this.getModel().setValue("expenseitemiconmob", iconUrl);
        }
    }

    /**
     * True only when the property exists, its parent is an embedded sub-entry type and that
     * sub-entry is named entryentity; header fields, tripentry fields and unknown names give
     * false.
     */
    private static boolean detailEntryProp(IDataModel model, String propName) {
        IDataEntityProperty property = model.getProperty(propName);
        if (property != null && property.getParent() != null && property.getParent() instanceof EmbedSubEntryType) {
            return "entryentity".equals(property.getParent().getName());
        }
        return false;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first entry of the change set is examined, together with its row and parent row
        // index.
        Object newValue = valueSet[0].getNewValue();
        Object oldValue = valueSet[0].getOldValue();
        // 行下标-体
        int rowIndex = valueSet[0].getRowIndex();
        ChangeData changeData = e.getChangeSet()[0];
        // 获取变化行数据的父行index
        int parentIndex = e.getChangeSet()[0].getParentRowIndex();
        valueSet[0].getParentRowIndex();
        IDataModel model = this.getModel();
        // tripIndex and index name the trip row and detail row in the parent model that this form
        // edits.
        int tripIndex = (Integer)this.getView().getFormShowParameter().getCustomParam("tripIndex");
        String cachedTripIndex = this.getPageCache().get("tripIndex");
        if (cachedTripIndex != null) {
            tripIndex = Integer.parseInt(cachedTripIndex);
        }
        boolean addNew = this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW;
        int index = (Integer)this.getView().getFormShowParameter().getCustomParam("index");
        // Detail fields are written to the parent view's model at detail row index under trip row
        // tripIndex, and sendFormAction then sends the parent view's updates so the parent page
        // reflects the edit.
        if (detailEntryProp(model, propName)) {
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                IDataModel parentModel = parentView.getModel();
                parentModel.setValue(propName, newValue, index, tripIndex);
            }
            this.getView().sendFormAction(parentView);
        }
        switch (propName) {
            case "orientryamount":
                // The quote type defaults to "0" when the model has no detailquotetype field or
                // the row holds null, and the rate defaults to ONE when unset; precision comes
                // from the header currency field.
                String quoteType = model.getProperty("detailquotetype") == null ? "0"
                    : (String)ObjectUtils.defaultIfNull((String)model.getValue("detailquotetype", rowIndex, parentIndex), "0");
                BigDecimal orientryamount = (BigDecimal)newValue;
                BigDecimal exchangeRate = (BigDecimal)ObjectUtils.defaultIfNull(((BigDecimal)model.getValue("exchangerate")), BigDecimal.ONE);
                int currencyPrecision = AmountUtils.getCurrencyPrecision(model, "currency");
                BigDecimal entryamount = AmountUtils.getCurrencyAmount(orientryamount, exchangeRate, currencyPrecision, quoteType);
                // Setting entryamount brings this handler back through its entryamount case, which
                // refreshes the header amount.
                model.setValue("entryamount", entryamount, rowIndex, parentIndex);
                break;
            case "entrycurrency":
                // A cleared currency is put back to the old value's primary key, so the detail row
                // is not left without a currency.
                if (newValue == null) {
                    model.setValue("entrycurrency", ErCommonUtils.getPk(oldValue), rowIndex, parentIndex);
                }
                // setExchangeRate comes from the implemented ITripReqBillService interface and
                // receives this row and its parent row index.
                setExchangeRate(this.getView(), rowIndex, parentIndex);
                orientryamount = (BigDecimal)model.getValue("orientryamount", rowIndex, parentIndex);
                // Writing zero and then the saved original amount makes the field change, so the
                // orientryamount case runs and recomputes entryamount with the rate for the new
                // currency.
                model.setValue("orientryamount", BigDecimal.ZERO, rowIndex, parentIndex);
                model.setValue("orientryamount", orientryamount, rowIndex, parentIndex);
                break;
            case "exchangerate":
                quoteType = model.getProperty("detailquotetype") == null ? "0"
                    : (String)ObjectUtils.defaultIfNull((String)model.getValue("detailquotetype", rowIndex, parentIndex), "0");
                // The rate is taken from the new value rather than the model, defaulting to ONE
                // when cleared, and the original amount is re-read from the same detail row.
                exchangeRate = (BigDecimal)ObjectUtils.defaultIfNull(((BigDecimal)newValue), BigDecimal.ONE);
                orientryamount = (BigDecimal)model.getValue("orientryamount", rowIndex, parentIndex);
                currencyPrecision = AmountUtils.getCurrencyPrecision(model, "currency");
                entryamount = AmountUtils.getCurrencyAmount(orientryamount, exchangeRate, currencyPrecision, quoteType);
                model.setValue("entryamount", entryamount, rowIndex, parentIndex);
                break;
            case "entryamount":
                BigDecimal amount =
                    AmountUtils.getEntryAmount(model, "tripentry", "entryentity", "entryamount");
                model.setValue("amount", amount);
                break;
            default:
                break;
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Turning off the data-change check lets the form close without the unsaved-change prompt;
        // detail field edits were already copied to the parent in propertyChanged.
        e.setCheckDataChange(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 预算按钮控制
        BudgetCommonUtil.setThirdPageBudgetShow(getView());
    }
}
