/*
 * Mobile trip plugin that, after the data loads, copies the invoice entry, the invoice item entry
 * and the relation entry from the main model into each trip card's child page. After the view
 * loads, it refreshes the invoice label. It also registers click listeners for both add-invoice
 * controls.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.formplugin.invoicecloud.v2.service.utils.InvoicePluginUtils;
import kd.fi.er.formplugin.util.EntryCopyUtil;

public class ImportInvoiceForNewTripMobWithoutExpenseItem extends AbstractImportInvoiceNewNonautoMobPlugin {

    private static final Log log = LogFactory.getLog(ImportInvoiceForNewTripMobWithoutExpenseItem.class);

    @Override
    public void registerListener(EventObject e) {
        // The parent listeners are registered first, then the two add-invoice controls are added.
        super.registerListener(e);
        this.addClickListeners("addinvoice");
        this.addClickListeners("addinvoice2");
    }


    @Override
    protected void loadAfterProcessUpdateData(InvoiceContext context) {
        // The parent has to finish loading the invoice data before the entries are copied;
        // otherwise the child pages would receive stale rows.
        super.loadAfterProcessUpdateData(context);

        // 将发票相关分录复制到各行程卡片的子页面
        IFormView view = context.getView();
        IPageCache pageCache = view.getPageCache();
        IDataModel model = view.getModel();
        DynamicObjectCollection tripEntry = model.getEntryEntity("tripentry");
        Set<String> loadInvoiceEntrySet = Sets.newHashSet("invoiceentry", "invoiceitementry", "invoiceandexpense");
        for (int cardIndex = 0; cardIndex < tripEntry.size(); cardIndex++) {
            // Each card's child page id is read from the page cache under "div" plus the card
            // index. A card with no child view or model is skipped rather than treated as an
            // error.
            String pageId_div = pageCache.get("div" + cardIndex);
            IFormView view_div = view.getView(pageId_div);
            if (view_div != null){
                IDataModel model_div = view_div.getModel();
                if (model_div != null) {
                    EntryCopyUtil.copyEntry2TargetEntry(model, model_div, loadInvoiceEntrySet);
                }
            }
        }
    }

    /**
     * 初始化界面补充
     */
    @Override
    protected void loadAfterProcessUpdateView() {
        // The invoice label is refreshed only after the parent has updated the view.
        super.loadAfterProcessUpdateView();
        InvoicePluginUtils.updateInvoiceLabel(this.getView());
    }
}
