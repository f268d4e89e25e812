/*
 * Runs invoice import in a child mobile form that edits one trip of a parent reimbursement bill,
 * with getExtView giving the parent view. Duplicate removal, entry creation and trip item creation
 * are targeted at the trip whose index InterTripUtils reports. After processing, the parent's
 * header fields, its selected trip row, that trip's detail rows and its invoice entries are copied
 * into this form. The current view and the parent's invoice list and label are then refreshed.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.google.common.collect.Sets;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.BeforeImportInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.NewTripRemoveSameItemServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateNewTripItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceEntryServiceNewImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService.NewRemoveDuplicateInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService.RemoveInvoiceService;
import kd.fi.er.business.utils.InterTripUtils;
import kd.fi.er.formplugin.invoicecloud.v2.service.utils.InvoicePluginUtils;
import kd.fi.er.formplugin.util.EntryCopyUtil;

public class ImportInvoiceForNewTripReimOneHalfMobPlugin extends AbstractImportInvoiceNewForReimMobPlugin {

    @Override
    public IFormView getExtView() {
        return this.getView().getParentView();
    }

    @Override
    public BeforeImportInvoiceService getBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext) {
        return new NewTripRemoveSameItemServiceImpl(invoiceContext);
    }

    @Override
    public RemoveInvoiceService getRemoveDuplicateInvoiceServiceImpl(InvoiceContext invoiceContext) {
        return new NewRemoveDuplicateInvoiceServiceImpl(invoiceContext);
    }

    @Override
    public CreateInvoiceServiceI getCreateInvoiceService(InvoiceContext invoiceContext) {
        return new CreateInvoiceEntryServiceNewImpl(invoiceContext);
    }

    @Override
    public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        int parentIndex = InterTripUtils.getTrueTripIndex(invoiceContext.getView());
        // The trip index comes from the view, so new items go under the same parent trip that
        // loadAfterProcessUpdateData later copies back.
        return new CreateNewTripItemEntryServiceImpl(invoiceContext, parentIndex);
    }

    @Override
    protected void loadAfterProcessUpdateData(InvoiceContext context) {
        // The parent must have a trip row at this index and the current form must have at least
        // one trip row. Otherwise the get calls below throw IndexOutOfBoundsException.
        int tripIndex = InterTripUtils.getTrueTripIndex(context.getView());
        IDataModel curModel = context.getView().getModel();
        IDataModel pModel = context.getExtView().getModel();
        // Header fields are copied first; nested entries are left out here and copied one by one
        // below.
        this.loadDataEntity(curModel.getDataEntity(), pModel.getDataEntity());
        // 加载行程数据
        DynamicObject curDataEntity = curModel.getDataEntity(true);
        DynamicObjectCollection curTrip = curDataEntity.getDynamicObjectCollection("tripentry");
        // The current form always shows the selected trip as its first row, whatever its index in
        // the parent.
        DynamicObject curTripDynamicObject = (DynamicObject) curTrip.get(0);

        DynamicObject pDataEntity = pModel.getDataEntity(true);
        DynamicObjectCollection pTrip = pDataEntity.getDynamicObjectCollection("tripentry");
        DynamicObject pTripDynamicObject = (DynamicObject) pTrip.get(tripIndex);
        this.loadDataEntity(curTripDynamicObject, pTripDynamicObject);

        // 加载费用明细数据
        DynamicObjectCollection pDetailEntry = pTripDynamicObject.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection curDetailEntry = curTripDynamicObject.getDynamicObjectCollection("entryentity");
        // Clearing before copying makes the details match the parent exactly, so rows are neither
        // duplicated nor left over from a previous load.
        curDetailEntry.clear();
        for (DynamicObject pDetailEntity : pDetailEntry) {
            DynamicObject curDetailEntity = curDetailEntry.addNew();
            this.loadDataEntity(curDetailEntity, pDetailEntity);
        }
        // Refreshing the entry cache makes the model see rows added straight to the data entity
        // rather than through model calls.
        curModel.updateEntryCache(curTrip);

        // 加载发票信息
        Set<String> loadInvoiceEntrySet = Sets.newHashSet("invoiceentry",
                "invoiceitementry", "invoiceandexpense");
        // The three invoice entries are copied from the parent model to this model as whole
        // entries.
        EntryCopyUtil.copyEntry2TargetEntry(pModel, curModel, loadInvoiceEntrySet);
    }

    @Override
    protected void loadAfterProcessUpdateView() {
        // The current view is refreshed first; sendFormAction runs last so the parent's changes
        // are pushed to the client after its own refresh.
        this.getView().updateView();

        //发票列表
        this.getExtView().updateView("invoiceentry");
        InvoicePluginUtils.updateInvoiceLabel(this.getExtView());
        // 最后刷新父界面状态数据
        this.getView().sendFormAction(this.getExtView());
    }

    private void loadDataEntity(DynamicObject curDataEntity, DynamicObject pDataEntity) {
        DataEntityPropertyCollection props = curDataEntity.getDataEntityType().getProperties();
        for (IDataEntityProperty curProp : props) {
            // Only properties present on both objects are copied. Entry properties are skipped
            // because entries are rebuilt row by row by the caller.
            if (pDataEntity.containsProperty(curProp.getName()) && !(curProp instanceof EntryProp)) {
                IDataEntityProperty prop = (IDataEntityProperty) props.get(curProp.getName());
                this.setFieldValue(prop.getName(), curDataEntity, pDataEntity);
            }
        }
    }

    private void setFieldValue(String propName, DynamicObject newEntity, DynamicObject sourceEntity) {
        // The id is taken from the source's primary key, so a copied row keeps the parent row's
        // identity. seq is left alone, so the target keeps its own row numbering.
        if ("id".equals(propName)) {
            newEntity.set(propName, sourceEntity.getPkValue());
        } else if ("seq".equals(propName)) {
            // 序号不复制
        } else {
            newEntity.set(propName, sourceEntity.get(propName));
        }
    }
}
