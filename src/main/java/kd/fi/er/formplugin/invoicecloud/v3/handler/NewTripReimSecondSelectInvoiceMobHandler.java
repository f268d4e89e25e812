/*
 * Handles the close of a picker opened for one detail row. It writes the picked invoice numbers
 * onto that row, and the invoice type when exactly one type was picked. InvoiceRelateHandleService
 * then relinks invoices for that row on the grandparent bill, whose three invoice entries are
 * copied back into this form.
 */
package kd.fi.er.formplugin.invoicecloud.v3.handler;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.mvc.bill.BillModel;
import kd.fi.er.business.invoicecloud.relate.service.InvoiceRelateHandleService;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.formplugin.invoicecloud.v3.model.FireAction;
import kd.fi.er.formplugin.util.EntryCopyUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 选择发票, 第二次选择发票
 */
public class NewTripReimSecondSelectInvoiceMobHandler extends AbstractReimSelectInvoiceHandler {

    public NewTripReimSecondSelectInvoiceMobHandler(FireAction action) {
        super(action);
    }

    @Override
    public Map<String, Object> getOpenFormCustomParams() {
        // The filter is shown and already selected invoices are excluded.
        Map<String, Object> param = new HashMap<>();
        param.put("showFilter", true);
        param.put("containselected", false);
        return param;

    }

    @Override
    public void executeCloseCallBackAction(Object returnData) {

        IFormView view = this.getView();
        // Goes two levels up to the form that holds the invoice relations.
        IFormView ppView = view.getParentView().getParentView();

        Map<String, Object> dataMap = (Map<String, Object>) returnData;
        DynamicObject entryEntity = ((BillModel) view.getModel())
                .getEntryCurrentRow("entryentity");

        Set<Long> selectedInvoiceIds = (Set) dataMap.get("selectedInvoiceIds");
        Set<String> selectedInvoiceNos = (Set)dataMap.get("selectedInvoiceNos");
        Set<Long> selectedInvoiceType = (Set)dataMap.get("selectedInvoiceType");

        // Picked numbers are joined with commas and then passed through
        // InvoiceUtils.getLimitedInvoiceNo.
        String invoiceNo = InvoiceUtils.getLimitedInvoiceNo(selectedInvoiceNos.stream().collect(Collectors.joining(",")));
        view.getModel().setValue("invoiceno_entry", invoiceNo);
        // Only a single picked type is kept: {A} sets A, while {A,B} or no type sets null.
        if (CollectionUtils.isNotEmpty(selectedInvoiceType) && selectedInvoiceType.size() == 1) {
            view.getModel().setValue("invoicetypeitem", selectedInvoiceType.iterator().next());
        }else {
            view.getModel().setValue("invoicetypeitem", null);
        }

        // The relation is handled only for the current detail row's pk against the picked invoice
        // ids.
        InvoiceRelateHandleService relateHandleService = new InvoiceRelateHandleService(ppView,
                Sets.newHashSet((Long) entryEntity.getPkValue()), selectedInvoiceIds);
        relateHandleService.handle();
        view.sendFormAction(ppView);
        // The grandparent's page cache changes are saved after its form actions have been sent.
        ppView.getPageCache().saveChanges();

        Set<String> loadInvoiceEntrySet = Sets.newHashSet();
        loadInvoiceEntrySet.add("invoiceentry");
        loadInvoiceEntrySet.add("invoiceitementry");
        loadInvoiceEntrySet.add("invoiceandexpense");

        EntryCopyUtil.copyEntry2TargetEntry(ppView.getModel(), view.getModel(), loadInvoiceEntrySet);

    }
}
