/*
 * Supplements invoices on expense rows already on the bill, from the PC page. A click on the
 * supplement item of the advanced toolbar keeps the ids of the ticked rows in the page cache and
 * opens the invoice cloud's selection page. When that page closes, the inherited import finds the
 * rows again by those ids and runs the chain that processInvoiceVO registers. The last step of
 * that chain relates each ticked row to its earlier invoices plus the new invoice rows. The ids
 * must be cached before the page opens, since the page cache is what carries them to the later
 * callback.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bill.BillOfInvoice;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;
import kd.fi.er.formplugin.invoicecloud.v2.clientInterface.InvoicePcClientInterface;
import kd.fi.er.formplugin.invoicecloud.v2.util.RelateExpenseOrTripItemAndInvoiceUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * The base of the PC plugins that supplement invoices of expense rows already on the bill: the person ticks the
 * rows (of the bill's expense entry, getBillOfInvoice), picks invoices on the invoice cloud's page, and the invoices
 * are written onto the bill and related to the ticked rows, besides the invoices they had.
 */
public abstract class AbstractImportInvoiceSupplementPCPlugin extends AbstractImportInvoiceNonautoPlugin implements InvoicePcClientInterface {

    /** The page cache key of the ids of the ticked rows, comma separated. */
    private static final String SUPPLEMENT_ROW_IDS = "supplementExpenseEntryIds";

    @Override
    public void registerListener(EventObject e) {
        // Routes clicks on the advanced toolbar's items to itemClick; without it the supplement
        // item does nothing.
        super.registerListener(e);
        addItemClickListeners("advcontoolbarap");
    }

    @Override
    protected String getClickKey() {
        // Fixed, unlike the base, which reads the page cache; after setClickKey both give
        // "supplementinvoice".
        return "supplementinvoice";
    }

    @Override
    protected String getCloseCallBackKey() {
        // The same key, so closedCallBack accepts the page that itemClick opened.
        return getClickKey();
    }

    @Override
    protected boolean isInvoiceSupplement() {
        // Goes into the import's context as its supplement switch.
        return true;
    }

    /** The bill the invoices are supplemented on. */
    public abstract BillOfInvoice getBillOfInvoice();

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Other items of the toolbar are left to the base; the key is compared without regard to
        // case.
        if (!StringUtils.equalsIgnoreCase(evt.getItemKey(), getClickKey())) {
            return;
        }
        List<Long> rowIds = tickedRowIds();
        // With no ticked rows the selection page is not opened.
        if (rowIds.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请先选择需要补充发票的费用明细。",
                    "AbstractImportInvoiceSupplementPCPlugin_0", "fi-er-formplugin"));
            return;
        }
        // For example, ids 101 and 102 are kept as "101,102"; supplementRows splits them back.
        getPageCache().put(SUPPLEMENT_ROW_IDS, StringUtils.join(rowIds, ","));
        // Puts the key in the page cache, where the base's closedCallBack and
        // getSelectInvoiceCallBackKey read it.
        setClickKey(evt.getItemKey());
        ShowInvoiceCloudPageUtil.showSelectInvoicePage(this);
    }

    /** The ids of the rows ticked in the grid of the expense entry (rows not saved yet get their id now). */
    private List<Long> tickedRowIds() {
        String entryKey = getBillOfInvoice().getExpenseEntryEntityName();
        AbstractGrid grid = getControl(entryKey);
        List<Long> rowIds = new ArrayList<>();
        if (grid == null || grid.getSelectRows() == null) {
            return rowIds;
        }
        for (int row : grid.getSelectRows()) {
            DynamicObject item = getModel().getEntryRowEntity(entryKey, row);
            if (item == null) {
                continue;
            }
            // An unsaved row has a null or 0 id, and several such rows would share it. A generated
            // id lets supplementRows and the relation step tell the rows apart.
            if (item.getPkValue() == null || Long.valueOf(0L).equals(item.getPkValue())) {
                item.set("id", kd.bos.orm.ORM.create().genLongId(
                        (kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType) item.getDynamicObjectType()));
            }
            rowIds.add(ErCommonUtils.getPk(item));
        }
        return rowIds;
    }

    /** The ticked rows, found by their ids among the expense (or trip item) rows of the bill. */
    private List<DynamicObject> supplementRows() {
        List<Long> rowIds = new ArrayList<>();
        String ids = getPageCache().get(SUPPLEMENT_ROW_IDS);
        // A blank cache value gives no ids, and so no rows.
        if (StringUtils.isNotBlank(ids)) {
            for (String id : ids.split(",")) {
                rowIds.add(Long.valueOf(id));
            }
        }
        List<DynamicObject> rows = new ArrayList<>();
        DynamicObject dataEntity = getModel().getDataEntity(true);
        String entryKey = getBillOfInvoice().getExpenseEntryEntityName();
        List<DynamicObject> items = new ArrayList<>();
        // A bill with the expense entry at the top uses it. Otherwise the item rows are gathered
        // from under each row of "tripentry". A bill with neither gives no rows.
        if (dataEntity.getDynamicObjectType().getProperty(entryKey) != null) {
            items.addAll(dataEntity.getDynamicObjectCollection(entryKey));
        } else if (dataEntity.getDynamicObjectType().getProperty("tripentry") != null) {
            for (DynamicObject trip : dataEntity.getDynamicObjectCollection("tripentry")) {
                items.addAll(trip.getDynamicObjectCollection(entryKey));
            }
        }
        for (DynamicObject item : items) {
            // A ticked row that has left the bill since the click is simply not found.
            if (rowIds.contains(ErCommonUtils.getPk(item))) {
                rows.add(item);
            }
        }
        return rows;
    }

    @Override
    protected InvoiceContext buildInvoiceContext(List<InvoiceVO> invoiceVOs) {
        InvoiceContext invoiceContext = super.buildInvoiceContext(invoiceVOs);
        // These rows are what relateSupplementRows later relates.
        invoiceContext.setSelectItem(supplementRows());
        return invoiceContext;
    }

    @Override
    public void processInvoiceVO(InvoiceContext invoiceContext) {
        // The order matters: duplicates go before the copy, and the invoice rows must exist before
        // the last step reads their entry ids. No before-import step and no item-creation step are
        // registered here.
        addProcessServices(
                getRemoveDuplicateInvoiceServiceImpl(invoiceContext),
                getPreHandleInvoiceServiceImpl(invoiceContext),
                getCopyInvoiceVoToBoServiceImpl(invoiceContext),
                getOffsetInvoiceServiceImpl(invoiceContext),
                getBeforeCreateInvoiceService(invoiceContext),
                getCreateInvoiceService(invoiceContext),
                () -> relateSupplementRows(invoiceContext));
    }

    /** Relates each ticked row with the invoices it had and the new ones. */
    private void relateSupplementRows(InvoiceContext invoiceContext) {
        List<Long> newInvoiceIds = new ArrayList<>();
        for (InvoiceEntryBO bo : invoiceContext.getInvoiceEntryBOs()) {
            // Invoices that got no entry row are skipped; if none got one, nothing is related.
            if (bo.getEntryId() != null) {
                newInvoiceIds.add(bo.getEntryId());
            }
        }
        if (newInvoiceIds.isEmpty()) {
            return;
        }
        IDataModel model = getModel();
        DynamicObjectCollection relations = model.getDataEntity(true).getDynamicObjectCollection("invoiceandexpense");
        for (DynamicObject item : invoiceContext.getSelectItem()) {
            Long itemId = ErCommonUtils.getPk(item);
            List<Long> invoiceIds = new ArrayList<>();
            for (DynamicObject relation : relations) {
                // Gathers the row's earlier invoices. For example, row 101 had invoice 7 and the
                // new ones are 8 and 9, so [7, 8, 9] is passed on, keeping 7 related.
                if (Objects.equals(itemId, relation.getLong("expenseentryid"))) {
                    invoiceIds.add(relation.getLong("invoiceentryid"));
                }
            }
            invoiceIds.addAll(newInvoiceIds);
            List<Long> itemIds = new ArrayList<>();
            // One row per call, each with its own earlier invoices.
            itemIds.add(itemId);
            RelateExpenseOrTripItemAndInvoiceUtil.mapExpenseEntryAndInvoiceEntryBy(getView(), getBillOfInvoice(), itemIds, invoiceIds);
        }
    }
}
