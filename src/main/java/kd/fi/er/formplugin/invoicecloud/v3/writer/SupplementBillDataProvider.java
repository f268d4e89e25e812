/*
 * Data provider for the invoice supplement flow. It reads company fields from the form model the
 * same way the default provider does. It also adds the serial numbers of invoices unbound from
 * expense rows to the current-page set. It returns the expense rows the user has selected in the
 * grid.
 */
package kd.fi.er.formplugin.invoicecloud.v3.writer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

import org.apache.commons.lang3.StringUtils;

/**
 * 智能补票专用的单据数据提供者
 */
public class SupplementBillDataProvider implements BillDataProvider {

    @Override
    public IFormView getExtView(IFormView view) {
        return view;
    }

    @Override
    public DynamicObject getCostCompany(IFormView view) {
        if (view == null || view.getModel() == null) {
            return null;
        }
        // A form without a costcompany field returns null instead of reading a field that does not
        // exist.
        if (view.getModel().getProperty("costcompany") == null) {
            return null;
        }
        return (DynamicObject) view.getModel().getValue("costcompany");
    }

    @Override
    public DynamicObject getCompany(IFormView view) {
        if (view == null || view.getModel() == null) {
            return null;
        }
        if (view.getModel().getProperty("company") == null) {
            return null;
        }
        return (DynamicObject) view.getModel().getValue("company");
    }

    @Override
    public Set<String> getCurrentPageInvoiceSerialNos(IFormView view) {
        // The helper's set is extended in place below, so additions reach the caller through the
        // same set.
        Set<String> serialNos = BillDataProviderHelper.collectCurrentPageInvoiceSerialNos(getExtView(view));
        // 追加发票与费用关联分录中已解绑的发票流水号
        DynamicObjectCollection invoiceExpEntry = view.getModel().getDataEntity(true)
                .getDynamicObjectCollection("invoiceandexpense");
        // A missing or empty invoice-expense entry leaves only the current-page serial numbers.
        if (invoiceExpEntry != null && !invoiceExpEntry.isEmpty()) {
            // A row counts only if it has both fields, is flagged as unbound and has a non-blank
            // serial number. Rows still bound or lacking a serial are skipped.
            Set<String> unbindSerialNos = invoiceExpEntry.stream()
                    .filter(v -> v.containsProperty("invoiceexpserialno")
                            && v.containsProperty("invoiceexpisunbind")
                            && v.getBoolean("invoiceexpisunbind")
                            && StringUtils.isNotBlank(v.getString("invoiceexpserialno")))
                    .map(v -> v.getString("invoiceexpserialno"))
                    .collect(Collectors.toSet());
            // Set semantics drop serials that are already on the page, so an unbound serial that
            // is also shown appears once.
            serialNos.addAll(unbindSerialNos);
        }
        return serialNos;
    }

    @Override
    public List<DynamicObject> getSelectedItems(IFormView view) {
        // The property check comes before getControl, so forms without an expense entry never cast
        // a missing control.
        if (view.getModel().getProperty("expenseentryentity") == null) {
            // Collections.emptyList is immutable, so callers must not add to any of the empty
            // results here.
            return Collections.emptyList();
        }
        EntryGrid expenseEntryGrid = (EntryGrid) view.getControl("expenseentryentity");
        // 获取当前选中的费用项行
        int[] selectRows = expenseEntryGrid.getSelectRows();
        // With no rows selected, the result is an empty list.
        if (selectRows == null || selectRows.length < 1) {
            return Collections.emptyList();
        }
        DynamicObjectCollection collection = view.getModel().getEntryEntity("expenseentryentity");
        if (collection == null || collection.isEmpty()) {
            return Collections.emptyList();
        }
        List<DynamicObject> items = new ArrayList<>(selectRows.length);
        // Grid selection indexes are used directly as positions in the entry collection. For
        // example, selected rows {0, 2} return the first and third expense rows, in selection
        // order.
        for (int rowIndex : selectRows) {
            items.add(collection.get(rowIndex));
        }
        return items;
    }

    @Override
    public boolean isUseExpenseDate() {
        return true;
    }

    @Override
    public boolean isOrgOffset(IFormView view) {
        return BillDataProviderHelper.calcOrgOffset(getCompany(view), getCostCompany(view));
    }

    @Override
    public boolean isNonOffsetImportTaxAmount(IFormView view) {
        return BillDataProviderHelper.calcNonOffsetImportTaxAmount(getCostCompany(view));
    }

    @Override
    public Long getInvoiceCurrency(IFormView view) {
        return BillDataProviderHelper.calcInvoiceCurrency(getCompany(view), getCostCompany(view));
    }
}
