package kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import org.apache.commons.lang3.StringUtils;

import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

/**
 * On a phone's page of one trip item: the invoice rows go onto the bill the page was opened from (the context's
 * extended view, see CreateInvoiceEntryServiceImpl), and the page keeps the item's invoices in its cache under
 * "invoiceentry" and the item's id, those of earlier imports first.
 */
public class CreateInvoiceEntryServiceImpForTripMob extends CreateInvoiceEntryServiceImpl {

    private final InvoiceContext context;
    private final Long itemId;
    private final AbstractFormPlugin plugin;

    public CreateInvoiceEntryServiceImpForTripMob(InvoiceContext context, Long itemId, AbstractFormPlugin plugin) {
        super(context, context.getExtView().getModel());
        this.context = context;
        this.itemId = itemId;
        this.plugin = plugin;
    }

    @Override
    public void process() {
        super.process();
        IPageCache pageCache = plugin.getView().getPageCache();
        String key = "invoiceentry" + itemId;
        List<InvoiceEntryBO> cached = new ArrayList<>();
        String old = pageCache.get(key);
        if (StringUtils.isNotBlank(old)) {
            cached.addAll(JSONArray.parseArray(old, InvoiceEntryBO.class));
        }
        cached.addAll(context.getInvoiceEntryBOs());
        pageCache.put(key, JSON.toJSONString(cached));
    }
}
