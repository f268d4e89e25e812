package kd.fi.er.formplugin.web;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Label;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;

/**
 * The base of the expense app's bill edit forms: a new bill starts from its applier (the current user), and
 * trip bills total their trips.
 */
public class CoreBaseBillEdit extends AbstractBillPlugIn {

    /** State a form carries between its events (a trip reimbursement: an account row's rate field was clicked). */
    protected boolean flag;

    /** The page's cache, kept from when the plugin is set on its view. */
    protected IPageCache pageCache;

    @Override
    public void setView(IFormView view) {
        super.setView(view);
        this.pageCache = view == null ? null : view.getPageCache();
    }

    /**
     * A new bill takes the current user's defaults (applier, department, company, cost bearers, currency,
     * phone, position) into the fields it has, as its starting values.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = getModel();
        Map<String, Object> defaults = CoreBaseBillServiceHelper.createNewData(RequestContext.get().getCurrUserId());
        model.beginInit();
        for (Map.Entry<String, Object> value : defaults.entrySet()) {
            if (model.getProperty(value.getKey()) != null) {
                model.setValue(value.getKey(), value.getValue());
            }
        }
        model.endInit();
    }

    /** The bill's amount ("amount") is the sum of its trips' amounts ("tripamount"). */
    protected void sumTirpEntryAmount() {
        IDataModel model = getModel();
        if (model.getProperty("amount") == null) {
            return;
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (int i = 0; i < model.getEntryRowCount("tripentry"); i++) {
            Object amount = model.getValue("tripamount", i);
            sum = sum.add(amount instanceof BigDecimal ? (BigDecimal) amount : BigDecimal.ZERO);
        }
        model.setValue("amount", sum);
    }

    /** The header field ("headField") is the sum of an entry's amount field. */
    protected void refreshTotalAmount(String entryKey, String amountField, String headField) {
        IDataModel model = getModel();
        if (model.getProperty(headField) == null) {
            return;
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (int i = 0; i < model.getEntryRowCount(entryKey); i++) {
            Object amount = model.getValue(amountField, i);
            sum = sum.add(amount instanceof BigDecimal ? (BigDecimal) amount : BigDecimal.ZERO);
        }
        model.setValue(headField, sum);
    }

    /** The currencies the trip rows ("tripcurrency") are in, in row order. */
    private List<Long> getTripEntryCurrencies() {
        List<Long> currencies = new ArrayList<>();
        IDataModel model = getModel();
        for (int i = 0; i < model.getEntryRowCount("tripentry"); i++) {
            Long currencyId = ErCommonUtils.getPk(model.getEntryRowEntity("tripentry", i).get("tripcurrency"));
            if (currencyId != null && !currencies.contains(currencyId)) {
                currencies.add(currencyId);
            }
        }
        return currencies;
    }

    /** How many different currencies the trip rows are in. */
    protected int getTripEntryCurrencyCount() {
        return getTripEntryCurrencies().size();
    }

    /**
     * The payee rows' currency ("accountcurrency"): the trips' currency when all trips are in one currency, else
     * the bill's currency. A row already in it is left as it is.
     */
    protected void refreshAccCurrency(IDataModel model, int tripCurrencyCount) {
        if (model.getProperty("accountcurrency") == null) {
            return;
        }
        Long currencyId = tripCurrencyCount == 1 ? getTripEntryCurrencies().get(0) : ErCommonUtils.getPk(model.getValue("currency"));
        if (currencyId == null) {
            return;
        }
        for (int i = 0; i < model.getEntryRowCount("accountentry"); i++) {
            if (!currencyId.equals(ErCommonUtils.getPk(model.getValue("accountcurrency", i)))) {
                model.setValue("accountcurrency", currencyId, i);
            }
        }
    }

    /** A new payee row is in the currency the payee rows take (see refreshAccCurrency) unless it has one. */
    protected void forceAccountCurrencyChane(IFormView view, AfterAddRowEventArgs e) {
        IDataModel model = view.getModel();
        if (model.getProperty("accountcurrency") == null) {
            return;
        }
        List<Long> tripCurrencies = getTripEntryCurrencies();
        Long currencyId = tripCurrencies.size() == 1 ? tripCurrencies.get(0) : ErCommonUtils.getPk(model.getValue("currency"));
        for (RowDataEntity row : e.getRowDataEntities()) {
            if (currencyId != null && model.getValue("accountcurrency", row.getRowIndex()) == null) {
                model.setValue("accountcurrency", currencyId, row.getRowIndex());
            }
        }
    }

    /** The trip totals labels: the trips' amount ("tripamountlabel") and approved amount ("tripappamountlabel"). */
    protected void refreshTripAmountLabel(BigDecimal tripAmount, BigDecimal tripAppAmount) {
        DynamicObject currency = (DynamicObject) getModel().getValue("currency");
        Long userId = kd.bos.context.RequestContext.get().getCurrUserId();
        Label amountLabel = getControl("tripamountlabel");
        if (amountLabel != null) {
            amountLabel.setText(AmountFormatsUtil.formatMoneyByUser(userId, currency, tripAmount));
        }
        Label appAmountLabel = getControl("tripappamountlabel");
        if (appAmountLabel != null) {
            appAmountLabel.setText(AmountFormatsUtil.formatMoneyByUser(userId, currency, tripAppAmount));
        }
    }

    /** The extension invoice number ("invoiceno_ext") of every expense row shows its invoice numbers ("invoiceno_entry"). */
    protected void setInvoicenoExt(IFormView view) {
        IDataModel model = view.getModel();
        if (model.getProperty("invoiceno_ext") == null || model.getProperty("invoiceno_entry") == null) {
            return;
        }
        for (DynamicObject trip : model.getEntryEntity("tripentry")) {
            for (DynamicObject row : trip.getDynamicObjectCollection("entryentity")) {
                row.set("invoiceno_ext", row.get("invoiceno_entry"));
            }
        }
    }

    /**
     * Deleting trip rows ("tripentry") or expense rows of the current trip ("entryentity") deletes the invoice
     * rows ("invoiceentry") of the invoice numbers ("invoiceno_entry", comma separated) that only those rows carry.
     */
    protected void deteleTravelInvoiceByDetail(IFormView view, String entryName, int[] rowIndexs) {
        IDataModel model = view.getModel();
        if (model.getProperty("invoiceentry") == null || model.getProperty("invoiceno_entry") == null) {
            return;
        }
        Set<DynamicObject> deleted = new HashSet<>();
        DynamicObjectCollection trips = model.getEntryEntity("tripentry");
        if ("tripentry".equals(entryName)) {
            for (int row : rowIndexs) {
                deleted.addAll(trips.get(row).getDynamicObjectCollection("entryentity"));
            }
        } else {
            int tripIndex = model.getEntryCurrentRowIndex("tripentry");
            if (tripIndex < 0 || tripIndex >= trips.size()) {
                return;
            }
            DynamicObjectCollection rows = trips.get(tripIndex).getDynamicObjectCollection("entryentity");
            for (int row : rowIndexs) {
                deleted.add(rows.get(row));
            }
        }
        Set<String> kept = new HashSet<>();
        Set<String> removed = new HashSet<>();
        for (DynamicObject trip : trips) {
            for (DynamicObject row : trip.getDynamicObjectCollection("entryentity")) {
                String invoiceNos = row.getString("invoiceno_entry");
                if (invoiceNos == null || invoiceNos.trim().isEmpty()) {
                    continue;
                }
                for (String invoiceNo : invoiceNos.split(",")) {
                    (deleted.contains(row) ? removed : kept).add(invoiceNo.trim());
                }
            }
        }
        removed.removeAll(kept);
        List<Integer> invoiceRows = new ArrayList<>();
        for (int i = 0; i < model.getEntryRowCount("invoiceentry"); i++) {
            if (removed.contains(model.getEntryRowEntity("invoiceentry", i).getString("invoiceno"))) {
                invoiceRows.add(i);
            }
        }
        if (!invoiceRows.isEmpty()) {
            view.getPageCache().put("allowdeleteinvoice", "true");
            model.deleteEntryRows("invoiceentry", invoiceRows.stream().mapToInt(Integer::intValue).toArray());
            view.getPageCache().remove("allowdeleteinvoice");
        }
    }

    /**
     * When the company changes, the trip rows whose expense item ("tripexpenseitem") the new company may not use
     * are deleted. Tells whether any were.
     */
    protected boolean delTripItemByExpenseItem(IDataModel model, Object oldCompany, DynamicObject newCompany) {
        return kd.fi.er.business.servicehelper.TripReimburseServiceHelper.delTripItemByExpenseItem(model, newCompany);
    }
}
