package kd.fi.er.business.utils;

import java.math.BigDecimal;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.fi.er.common.constant.ErTripReimburseBillConstant;

/**
 * The payable amounts of reimbursement bills.
 */
public class AmountChangeUtil {

    /**
     * A trip reimbursement's amount to pay out ("encashamount"): its expense rows' approved amounts
     * ("entryappamount") except those settled monthly by the company, less the loans it clears
     * ("clearloanentry.loanclearamount") unless the bill checks no loans (loan check type "0").
     */
    public static void refreshPayAmount(IFormView view, IDataModel model, String loanCheckType) {
        BigDecimal amount = BigDecimal.ZERO;
        for (int i = 0; i < model.getEntryRowCount("tripentry"); i++) {
            DynamicObject trip = model.getEntryRowEntity("tripentry", i);
            if (!trip.containsProperty("entryentity")) {
                continue;
            }
            for (DynamicObject row : trip.getDynamicObjectCollection("entryentity")) {
                if (!ErTripReimburseBillConstant.SettlementType.MonthlySettlement.getValue().equals(row.getString("settlementtype"))) {
                    amount = amount.add(row.getBigDecimal("entryappamount"));
                }
            }
        }
        if (!"0".equals(loanCheckType)) {
            for (int i = 0; i < model.getEntryRowCount("clearloanentry"); i++) {
                amount = amount.subtract(model.getEntryRowEntity("clearloanentry", i).getBigDecimal("loanclearamount"));
            }
        }
        model.setValue("encashamount", amount);
    }

    /** Shows an amount field of the bill on a label, in the bill's currency and the user's money format. */
    public static void showPayAmountLable(IDataModel model, Label label, String amountField) {
        if (label == null || model.getProperty(amountField) == null) {
            return;
        }
        Object amount = model.getValue(amountField);
        label.setText(AmountFormatsUtil.formatMoneyByUser(RequestContext.get().getCurrUserId(),
                (DynamicObject) model.getValue("currency"), amount instanceof BigDecimal ? (BigDecimal) amount : BigDecimal.ZERO));
    }

    /** A payee row's local receive amount from its original amount, rate and quote type, in the bill currency's precision. */
    private static void refreshRowReceiveAmount(IDataModel model, int rowIndex, String amountField, String oriField,
                                                String rateField, String currencyField) {
        BigDecimal ori = (BigDecimal) model.getValue(oriField, rowIndex);
        BigDecimal rate = (BigDecimal) model.getValue(rateField, rowIndex);
        Object quoteType = model.getProperty("accquotetype") == null ? null : model.getValue("accquotetype", rowIndex);
        int precision = AmountUtils.getCurrencyPrecision(model, currencyField);
        model.setValue(amountField, AmountUtils.getCurrencyAmount(ori, rate, precision,
                quoteType == null ? "0" : quoteType.toString()), rowIndex);
    }

    /** A payee row's exchange rate changed: its local receive amount follows from the original amount. */
    public static void accExchangeRateChange(Object newRate, int rowIndex, IDataModel model, IFormView view) {
        refreshRowReceiveAmount(model, rowIndex, "receiveamount", "orireceiveamount", "accexchangerate", "currency");
    }

    /**
     * The account currency and rate a new bill's first payee row starts with when the company takes the
     * account's currency ("1"): the currency of the applier's default payee account and its rate to the bill
     * currency on the bill date; the bill currency and rate 1 otherwise.
     */
    public static java.util.Map<String, Object> getCurrencyByParamentForInit(IFormView view, IDataModel model, String isgetaccountcurrency) {
        java.util.Map<String, Object> result = new java.util.HashMap<>();
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        Object currencyId = currency == null ? null : currency.getPkValue();
        result.put("currencyId", currencyId);
        result.put("exchangeRate", BigDecimal.ONE);
        DynamicObject applier = model.getProperty("applier") == null ? null : (DynamicObject) model.getValue("applier");
        if (!"1".equals(isgetaccountcurrency) || applier == null || currencyId == null) {
            return result;
        }
        DynamicObject account = kd.fi.er.business.servicehelper.PayeeServiceHelper.getDefaultAccount((Long) applier.getPkValue());
        Object accountCurrency = account == null ? null : ErCommonUtils.getPk(account.get("currency"));
        if (accountCurrency == null || Long.valueOf(0L).equals(accountCurrency)) {
            return result;
        }
        result.put("currencyId", accountCurrency);
        DynamicObject company = (DynamicObject) model.getValue("company");
        java.util.Map<String, Object> rate = kd.fi.er.business.servicehelper.CommonServiceHelper.getExchangeRateFromSysParams(
                company == null ? null : (Long) company.getPkValue(), model.getProperty("costcompany") == null ? null : model.getValue("costcompany"),
                (Long) accountCurrency, (Long) currencyId, model.getProperty("bizdate") == null ? null : model.getValue("bizdate"));
        result.put("exchangeRate", rate.get("exchangeRate") == null ? BigDecimal.ONE : rate.get("exchangeRate"));
        return result;
    }

    /**
     * After payee rows were deleted, the remaining rows' local amounts are worked out again from their original
     * amounts and rates, so no amount of a deleted row's rounding stays behind.
     */
    public static void handleDiiff(IDataModel model, String entryKey, String amountField, String oriField,
                                   String rateField, String currencyField) {
        for (int i = 0; i < model.getEntryRowCount(entryKey); i++) {
            refreshRowReceiveAmount(model, i, amountField, oriField, rateField, currencyField);
        }
    }

    /**
     * The rate and quote type ("exchangeRate", "quoteType") from an account currency to the bill's currency on
     * the bill date, from the company's exchange-rate table; rate 1 for the bill's own currency. The scene tells
     * nothing about the rate and is accepted as callers give it.
     */
    public static java.util.Map<String, Object> getCurrentEntryExchangeRate(long currencyId, IDataModel model,
                                                                          DynamicObject bill, int scene) {
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        DynamicObject company = (DynamicObject) model.getValue("company");
        Object costCompany = model.getProperty("costcompany") == null ? null : model.getValue("costcompany");
        Object bizDate = model.getProperty("bizdate") == null ? null : model.getValue("bizdate");
        return kd.fi.er.business.servicehelper.CommonServiceHelper.getExchangeRateFromSysParams(
                company == null ? null : (Long) company.getPkValue(), costCompany, currencyId,
                currency == null ? null : (Long) currency.getPkValue(), bizDate);
    }

    /** The sum of an amount field over rows (empty amounts count as zero). */
    public static BigDecimal sumAmountBy(kd.bos.dataentity.entity.DynamicObjectCollection rows, String field) {
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            if (row.containsProperty(field) && row.get(field) != null) {
                sum = sum.add(row.getBigDecimal(field));
            }
        }
        return sum;
    }

    /**
     * A bill with one payee row pays that row the amount: its local receive amount ("receiveamount"), less the
     * loans the bill writes off ("writeoffmoney" rows' "curwriteoffamount") unless the loan type is "0", and its
     * original amount ("orireceiveamount") at the row's rate ("accexchangerate") in the bill currency's
     * precision. Bills with several payee rows share the amount by hand.
     */
    public static void setReciveAmount(IFormView view, IDataModel model, BigDecimal amount, String loanType) {
        if (model.getEntryRowCount("accountentry") != 1 || amount == null) {
            return;
        }
        BigDecimal receive = amount;
        if (!"0".equals(loanType) && model.getDataEntityType().getProperty("writeoffmoney") != null) {
            receive = receive.subtract(sumAmountBy(model.getEntryEntity("writeoffmoney"), "curwriteoffamount"));
        }
        model.setValue("receiveamount", receive, 0);
        if (model.getProperty("orireceiveamount") != null) {
            BigDecimal rate = model.getProperty("accexchangerate") == null ? BigDecimal.ONE : (BigDecimal) model.getValue("accexchangerate", 0);
            int precision = AmountUtils.getCurrencyPrecision(model, "currency");
            model.setValue("orireceiveamount", rate == null || rate.signum() == 0 ? receive
                    : receive.divide(rate, precision, java.math.RoundingMode.HALF_UP), 0);
        }
    }

    /**
     * The rate of a payee row's account currency to the bill currency on the bill date (see
     * CommonServiceHelper.getExchangeRateFromSysParams), as "exchangeRate" and "quoteType"; rounded to the given
     * scale; empty when no rate is known.
     */
    public static java.util.Map<String, Object> refreshEnrtyExchangeRate(IDataModel model, IFormView view, DynamicObject accountCurrency,
                                                                        DynamicObject bill, int scale) {
        DynamicObject currency = (DynamicObject) bill.get("currency");
        if (accountCurrency == null || currency == null) {
            return new java.util.HashMap<>();
        }
        java.util.Map<String, Object> rate = kd.fi.er.business.servicehelper.CommonServiceHelper.getExchangeRateFromSysParams(
                ErCommonUtils.getPk(bill.get("company")), bill.containsProperty("costcompany") ? bill.get("costcompany") : null,
                (Long) accountCurrency.getPkValue(), (Long) currency.getPkValue(),
                bill.containsProperty("bizdate") ? bill.get("bizdate") : null);
        if (rate.get("exchangeRate") instanceof BigDecimal) {
            rate.put("exchangeRate", ((BigDecimal) rate.get("exchangeRate")).setScale(scale, java.math.RoundingMode.HALF_UP));
        }
        return rate;
    }

    /** The sum of an amount field over rows given as a list (empty amounts count as zero). */
    public static BigDecimal sumAmountBy(java.util.List<DynamicObject> rows, String field) {
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            if (row.containsProperty(field) && row.get(field) != null) {
                sum = sum.add(row.getBigDecimal(field));
            }
        }
        return sum;
    }

    /** The payee rows follow the bill's payable amount: see setReciveAmount. */
    public static void refreshReceiveAmount(IFormView view, IDataModel model, BigDecimal amount, String loanType) {
        setReciveAmount(view, model, amount, loanType);
    }

    /**
     * The withholding rows a bill clears ("withholdingentry"): a row not yet given its reimbursed amounts clears
     * its whole balance ("whbursedamount" = "orgiwhbalanceamount", "whbursedcurramount" = "whbalanceamount");
     * then the amount to pay is worked out again.
     */
    public static void loanClearEntryChange(IFormView view, IDataModel model, String loanCheckType) {
        if (model.getProperty("withholdingentry") != null) {
            model.beginInit();
            for (int i = 0; i < model.getEntryRowCount("withholdingentry"); i++) {
                BigDecimal bursed = (BigDecimal) model.getValue("whbursedamount", i);
                if (bursed == null || bursed.signum() == 0) {
                    model.setValue("whbursedamount", model.getValue("orgiwhbalanceamount", i), i);
                    model.setValue("whbursedcurramount", model.getValue("whbalanceamount", i), i);
                }
            }
            model.endInit();
        }
        refreshPayAmount(view, model, loanCheckType);
    }

    /**
     * An expense row's transferred-out tax ("iteminoutamount"): for a row used for deduction ("offset") the tax
     * ("taxamount", or the approved tax "approvetax" when that changed) it does not deduct ("deductibletax"),
     * never below 0; nothing for a row not used for deduction.
     */
    public static void updateInOutAmount(IDataModel model, int rowIndex, int parentIndex, kd.fi.er.business.utils.model.ChangeField field) {
        if (model.getProperty("iteminoutamount") == null) {
            return;
        }
        Object offset = model.getValue("offset", rowIndex, parentIndex);
        BigDecimal outAmount = BigDecimal.ZERO;
        if (Boolean.TRUE.equals(offset)) {
            String taxField = field == kd.fi.er.business.utils.model.ChangeField.APPROVE_TAX && model.getProperty("approvetax") != null ? "approvetax" : "taxamount";
            BigDecimal tax = (BigDecimal) model.getValue(taxField, rowIndex, parentIndex);
            BigDecimal deductible = (BigDecimal) model.getValue("deductibletax", rowIndex, parentIndex);
            outAmount = (tax == null ? BigDecimal.ZERO : tax).subtract(deductible == null ? BigDecimal.ZERO : deductible).max(BigDecimal.ZERO);
        }
        model.beginInit();
        model.setValue("iteminoutamount", outAmount, rowIndex, parentIndex);
        model.endInit();
    }

    private static BigDecimal decimalOf(Object value) {
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    /** A detail row's unit price in the bill's currency ("curprice"): its unit price times its rate. */
    public static void setCurPrice(IDataModel model, IFormView view, BigDecimal price, int rowIndex, int parentIndex, String currencyField) {
        if (model.getProperty("curprice") == null) {
            return;
        }
        BigDecimal curPrice = decimalOf(price).multiply(decimalOf(model.getValue("exchangerate", rowIndex, parentIndex)));
        model.setValue("curprice", curPrice.setScale(AmountUtils.getCurrencyPrecision(model, "currency"), java.math.RoundingMode.HALF_UP),
                rowIndex, parentIndex);
    }

    /**
     * A detail row's unit price ("price"): its amount (the given field; the approved tax-included amount
     * "approvetax" when that changed) per unit ("quantity", 1 when none), in its currency's precision.
     */
    public static void updatePrice(IDataModel model, IFormView view, String entryKey, String amountField, int rowIndex, int parentIndex,
                                   String currencyField, kd.fi.er.business.utils.model.ChangeField field) {
        if (model.getProperty("price") == null) {
            return;
        }
        String source = field == kd.fi.er.business.utils.model.ChangeField.APPROVE_TAX && model.getProperty("approvetax") != null
                ? "approvetax" : amountField;
        BigDecimal quantity = model.getProperty("quantity") == null ? BigDecimal.ONE : decimalOf(model.getValue("quantity", rowIndex, parentIndex));
        if (quantity.signum() == 0) {
            quantity = BigDecimal.ONE;
        }
        int precision = AmountUtils.getCurrencyPrecision(ErCommonUtils.getPk(model.getValue(currencyField, rowIndex, parentIndex)));
        model.setValue("price", decimalOf(model.getValue(source, rowIndex, parentIndex)).divide(quantity, precision, java.math.RoundingMode.HALF_UP),
                rowIndex, parentIndex);
    }

    /**
     * A detail row's tax ("taxamount"): worked out from its rate ("taxrate") on its tax-included approved amount
     * ("orientryappamount") less the airport construction fee ("airportconstructionfee"), amount / (1 + rate) x rate;
     * or, when not by rate, the tax entered ("taxamounttwo").
     */
    public static void updateTaxAmount(IFormView view, int rowIndex, int parentIndex, boolean byRate) {
        IDataModel model = view.getModel();
        if (model.getProperty("taxamount") == null) {
            return;
        }
        BigDecimal tax;
        if (byRate) {
            BigDecimal rate = decimalOf(model.getValue("taxrate", rowIndex, parentIndex));
            BigDecimal fee = model.getProperty("airportconstructionfee") == null ? BigDecimal.ZERO
                    : decimalOf(model.getValue("airportconstructionfee", rowIndex, parentIndex));
            BigDecimal base = decimalOf(model.getValue("orientryappamount", rowIndex, parentIndex)).subtract(fee);
            tax = base.divide(BigDecimal.ONE.add(rate), 10, java.math.RoundingMode.HALF_UP).multiply(rate)
                    .setScale(2, java.math.RoundingMode.HALF_UP);
        } else {
            tax = model.getProperty("taxamounttwo") == null ? BigDecimal.ZERO : decimalOf(model.getValue("taxamounttwo", rowIndex, parentIndex));
        }
        model.setValue("taxamount", tax, rowIndex, parentIndex);
    }

    /** A payee row's amount in its own currency changed: what it receives ("receiveamount") is that amount times its rate. */
    public static void orireceiveamountChange(Object newValue, int rowIndex, IDataModel model) {
        BigDecimal rate = decimalOf(model.getValue("accexchangerate", rowIndex));
        model.setValue("receiveamount", decimalOf(newValue).multiply(rate.signum() == 0 ? BigDecimal.ONE : rate)
                .setScale(AmountUtils.getCurrencyPrecision(model, "currency"), java.math.RoundingMode.HALF_UP), rowIndex);
    }

    /**
     * An expense row taken from an invoice whose tax may not be edited: its approved tax ("approvetax") is the
     * invoice tax ("taxamount") in the share of the amount approved ("orientryappamount" of "orientryamount"),
     * all of it when the whole amount is approved; with "refreshNoTax" the approved amount without tax
     * ("appnotaxamount") follows.
     */
    public static void updateTripApproveInfo(IDataModel model, IFormView view, int parentIndex, int rowIndex, boolean refreshNoTax) {
        BigDecimal tax = decimalOf(model.getValue("taxamount", rowIndex, parentIndex));
        BigDecimal amount = decimalOf(model.getValue("orientryamount", rowIndex, parentIndex));
        BigDecimal appAmount = decimalOf(model.getValue("orientryappamount", rowIndex, parentIndex));
        BigDecimal approveTax = tax;
        if (amount.signum() != 0 && appAmount.compareTo(amount) < 0) {
            approveTax = tax.multiply(appAmount).divide(amount, 2, java.math.RoundingMode.HALF_UP);
        }
        model.setValue("approvetax", approveTax, rowIndex, parentIndex);
        if (refreshNoTax && model.getProperty("appnotaxamount") != null) {
            model.setValue("appnotaxamount", appAmount.subtract(approveTax), rowIndex, parentIndex);
        }
    }

    /**
     * A trip row's totals from its expense rows ("tripamount" from "entryamount", "tripappamount" from
     * "entryappamount"), then the bill's ("expenseamount", "approveamount") from all trip rows.
     */
    public static void updateTripEntryAndHeadAmount(IFormView view, IDataModel model, int parentIndex) {
        if (parentIndex >= 0 && parentIndex < model.getEntryRowCount("tripentry")) {
            DynamicObject trip = model.getEntryRowEntity("tripentry", parentIndex);
            if (trip.containsProperty("entryentity")) {
                if (trip.containsProperty("tripamount")) {
                    trip.set("tripamount", sumAmountBy(trip.getDynamicObjectCollection("entryentity"), "entryamount"));
                }
                if (trip.containsProperty("tripappamount")) {
                    trip.set("tripappamount", sumAmountBy(trip.getDynamicObjectCollection("entryentity"), "entryappamount"));
                }
            }
        }
        BigDecimal expense = BigDecimal.ZERO;
        BigDecimal approve = BigDecimal.ZERO;
        for (int i = 0; i < model.getEntryRowCount("tripentry"); i++) {
            DynamicObject trip = model.getEntryRowEntity("tripentry", i);
            if (trip.containsProperty("entryentity")) {
                expense = expense.add(sumAmountBy(trip.getDynamicObjectCollection("entryentity"), "entryamount"));
                approve = approve.add(sumAmountBy(trip.getDynamicObjectCollection("entryentity"), "entryappamount"));
            }
        }
        if (model.getProperty("expenseamount") != null) {
            model.setValue("expenseamount", expense);
        }
        if (model.getProperty("approveamount") != null) {
            model.setValue("approveamount", approve);
        }
        if (view != null) {
            view.updateView("tripentry");
        }
    }

    /**
     * After expense rows changed on the given trip rows: their and the bill's totals (see
     * updateTripEntryAndHeadAmount); with "refreshPay" the amount to pay too (see refreshPayAmount).
     */
    public static void recalcReimburseAmountField(IFormView view, IDataModel model, int tripRowIndex,
                                                  java.util.List<Integer> tripRows, boolean refreshPay) {
        updateTripEntryAndHeadAmount(view, model, tripRowIndex);
        for (Integer row : tripRows) {
            if (row != null && row != tripRowIndex) {
                updateTripEntryAndHeadAmount(view, model, row);
            }
        }
        if (refreshPay) {
            refreshPayAmount(view, model, (String) model.getValue("loanchecktype"));
        }
    }

    /**
     * An invoice row's total ("totalamount") changed: a row typed in by hand keeps its tax rate ("alltaxrate", a
     * percentage text), so its tax ("taxamount_invoice") becomes the part of the total that is tax,
     * total x rate / (1 + rate). Invoice cloud rows keep the tax the cloud gave; a row without a rate keeps its tax.
     */
    public static void updateInvoiceTaxAmount(IFormView view, int rowIndex) {
        IDataModel model = view.getModel();
        if (model.getProperty("taxamount_invoice") == null || model.getProperty("alltaxrate") == null) {
            return;
        }
        Object from = model.getProperty("invoicefrom") == null ? null : model.getValue("invoicefrom", rowIndex);
        if (kd.fi.er.business.invoicecloud.v2.InvoiceFrom.InvoiceCloud.equalsFrom((String) from)) {
            return;
        }
        Object rateText = model.getValue("alltaxrate", rowIndex);
        BigDecimal rate;
        try {
            rate = new BigDecimal(String.valueOf(rateText).trim()).divide(BigDecimal.valueOf(100));
        } catch (NumberFormatException e) {
            return;
        }
        if (rate.signum() < 0) {
            return;
        }
        BigDecimal total = decimalOf(model.getValue("totalamount", rowIndex));
        // Rounded as when the rate itself is changed on the row (4 decimals, half-even).
        model.setValue("taxamount_invoice", total.multiply(rate).divide(BigDecimal.ONE.add(rate), 4,
                java.math.RoundingMode.HALF_EVEN), rowIndex);
    }

    /**
     * Withholding tax of expense rows: each row's "withholdingtaxamount" is its approved amount (the bill's invoice
     * mapping approve amount field) times its "withholdingtaxrate" (a percentage), and "curwithholdingtaxamount" that
     * amount at the row's exchange rate. With byInvoice, rowIndex is an invoice row and the expense rows related to
     * it are worked out; else rowIndex (under parentIndex) is the expense row. Only where the bill's cost company
     * uses withholding tax (its er_worldconfig) and the bill has the fields.
     */
    public static void updateWithholdingTax(IFormView view, int rowIndex, int parentIndex, boolean byInvoice) {
        IDataModel model = view.getModel();
        if (model.getProperty("withholdingtaxamount") == null || model.getProperty("withholdingtaxrate") == null) {
            return;
        }
        kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType mapping = ErEntityTypeUtils.getInvoiceMappingType(view);
        Object costCompany = model.getProperty(mapping.costCompanyKey) == null ? null : model.getValue(mapping.costCompanyKey);
        Long companyId = costCompany == null ? null : (Long) ErCommonUtils.getPk(costCompany);
        if (companyId == null || !kd.fi.er.business.invoicecloud.kingdee.ErWorldConfig.hasConfig(companyId)
                || !kd.fi.er.business.invoicecloud.kingdee.ErWorldConfig.getConfigBO(companyId).enableWithholdingTax()) {
            return;
        }
        if (!byInvoice) {
            updateWithholdingTaxOfRow(model, mapping, rowIndex, parentIndex);
            return;
        }
        DynamicObject invoice = model.getEntryRowEntity("invoiceentry", rowIndex);
        kd.fi.er.common.invoice.model.InvoiceRelation relation = kd.fi.er.common.invoice.utils.InvoiceUtils2.getInvoiceRelation(
                view, kd.fi.er.common.invoice.model.RelationMainView.VIEW_INVOICE, invoice.getLong("id"), mapping);
        if (relation == null) {
            return;
        }
        for (kd.fi.er.common.utils.DetailExpenseModel expense : relation.getOtherViewModels()) {
            updateWithholdingTaxOfRow(model, mapping, expense.getRowIndex(), expense.getParentRowIndex());
        }
    }

    private static void updateWithholdingTaxOfRow(IDataModel model,
            kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType mapping, int rowIndex, int parentIndex) {
        BigDecimal rate = decimalOf(model.getValue("withholdingtaxrate", rowIndex, parentIndex));
        BigDecimal amount = decimalOf(model.getValue(mapping.approveAmountKey, rowIndex, parentIndex))
                .multiply(rate).divide(BigDecimal.valueOf(100), 2, java.math.RoundingMode.HALF_UP);
        model.setValue("withholdingtaxamount", amount, rowIndex, parentIndex);
        if (model.getProperty("curwithholdingtaxamount") != null) {
            BigDecimal exchangeRate = model.getProperty("exchangerate") == null ? BigDecimal.ONE
                    : decimalOf(model.getValue("exchangerate", rowIndex, parentIndex));
            model.setValue("curwithholdingtaxamount", amount.multiply(exchangeRate.signum() == 0 ? BigDecimal.ONE : exchangeRate)
                    .setScale(2, java.math.RoundingMode.HALF_UP), rowIndex, parentIndex);
        }
    }

    /**
     * After invoices changed expense rows: the totals of the trip row in focus and the bill's (see
     * updateTripEntryAndHeadAmount); with "allTripRows" those of every trip row.
     */
    public static void recalcReimburseAmountField(IFormView view, IDataModel model, boolean allTripRows) {
        int current = model.getProperty("tripentry") == null ? -1 : model.getEntryCurrentRowIndex("tripentry");
        updateTripEntryAndHeadAmount(view, model, current);
        if (allTripRows) {
            for (int row = 0; row < model.getEntryRowCount("tripentry"); row++) {
                if (row != current) {
                    updateTripEntryAndHeadAmount(view, model, row);
                }
            }
        }
    }
}
