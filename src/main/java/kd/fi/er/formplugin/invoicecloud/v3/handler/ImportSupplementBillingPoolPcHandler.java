/*
 * Narrows the billing pool import to bills that add invoices afterwards. It first runs the
 * parent's configuration check, then cancels opening when the bill status is in a locked set, when
 * needsuppleinvoice is off, or when no expense row is selected, showing a tip in each case.
 * Selection, custom params and the close callback are inherited unchanged.
 */
package kd.fi.er.formplugin.invoicecloud.v3.handler;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.formplugin.invoicecloud.v3.model.BeforeOpenFormEvent;
import kd.fi.er.formplugin.invoicecloud.v3.model.FireAction;

import org.apache.commons.lang3.StringUtils;

public class ImportSupplementBillingPoolPcHandler extends ImportBillingPoolPcHandler {

    private static final Log log = LogFactory.getLog(ImportSupplementBillingPoolPcHandler.class);

    /**
     * Unmodifiable set of status codes, compared against billstatus as plain strings.
     */
    private static final Set<String> LOCK_SUPPLEMENT_STATUS_SET = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("A", "B", "C", "D", "H", "I")));

    public ImportSupplementBillingPoolPcHandler(FireAction action) {
        super(action);
    }

    @Override
    public void beforeOpenInvoiceForm(BeforeOpenFormEvent e) {
        // Returning when the parent already cancelled avoids showing a second tip.
        super.beforeOpenInvoiceForm(e);
        if (e.isCancel()) {
            return;
        }
        IDataModel dataModel = this.getView().getModel();
        String billStatus = (String) dataModel.getValue("billstatus");
        // A blank status becomes "A", which is in the locked set, so a bill with no status is
        // always rejected.
        billStatus = StringUtils.defaultIfBlank(billStatus, "A");
        // 处于锁定状态的单据不允许后补导入账单
        if (LOCK_SUPPLEMENT_STATUS_SET.contains(billStatus)) {
            // 当前单据状态不允许后补导入账单。
            this.getView().showTipNotification(ResManager.loadKDString("当前单据状态不允许后补导入账单。", "ER-D-677405", "fi-er-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }

        // The field value is unboxed directly, so it must be a non-null Boolean.
        boolean needSuppleInvoice = (Boolean) dataModel.getValue("needsuppleinvoice");
        if (!needSuppleInvoice) {
            // 当前单据未开启发票后补，无法导入账单。
            this.getView().showTipNotification(ResManager.loadKDString("当前单据未开启发票后补，无法导入账单。", "ER-D-682575", "fi-er-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }

        if (!hasSelectedExpenseRows()) {
            // 未选中明细行，请检查。
            this.getView().showTipNotification(ResManager.loadKDString("未选中明细行，请检查。", "ER-D-043337", "fi-er-formplugin", new Object[0]));
            e.setCancel(true);
        }
    }

    /**
     * 检查是否已选中费用明细行且明细不为空，满足时返回true
     */
    private boolean hasSelectedExpenseRows() {
        IDataModel dataModel = this.getView().getModel();
        // Bills without an expense entry can never pass this check.
        if (dataModel.getProperty("expenseentryentity") == null) {
            return false;
        }

        EntryGrid expenseEntryGrid = this.getView().getControl("expenseentryentity");
        int[] selectRows = expenseEntryGrid.getSelectRows();
        // A grid with a null or empty selection counts as nothing selected.
        if (selectRows == null || selectRows.length < 1) {
            return false;
        }

        //虽选中了行，但是明细行为空
        DynamicObjectCollection expenseEntryCollection = dataModel.getEntryEntity("expenseentryentity");
        // A selection still fails when the entry holds no rows.
        return expenseEntryCollection != null && !expenseEntryCollection.isEmpty();
    }
}
