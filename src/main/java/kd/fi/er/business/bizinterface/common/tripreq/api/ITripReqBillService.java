package kd.fi.er.business.bizinterface.common.tripreq.api;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.trip.dailybiz.TripNotReimbursedOrderUtil;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * Rules of the trip request bill (er_tripreqbill_inter) shared by its forms, lists and convert rules.
 */
public interface ITripReqBillService {

    /**
     * Which trip requests a bill may take as its source: audited requests ("C") of the bill's applier in the
     * bill's company. Null (no restriction) when the bill has no applier.
     */
    default QFilter tripReqSelectBillSetFilter(DynamicObject bill) {
        Long applier = bill.containsProperty("applier") ? ErCommonUtils.getPk(bill.get("applier")) : null;
        if (applier == null || applier == 0L) {
            return null;
        }
        QFilter filter = new QFilter("billstatus", "=", "C").and(new QFilter("applier", "=", applier));
        Long company = bill.containsProperty("company") ? ErCommonUtils.getPk(bill.get("company")) : null;
        if (company != null && company != 0L) {
            filter.and(new QFilter("company", "=", company));
        }
        return filter;
    }

    /**
     * The warning about orders booked under the trip requests ticked in the view's list ("billlistap") that are
     * not reimbursed yet; blank when none.
     */
    default String getNotUsedOrderWarningStrByReq(IFormView view) {
        Control list = view.getControl("billlistap");
        List<Object> reqBills = new ArrayList<>();
        if (list instanceof BillList) {
            for (ListSelectedRow row : ((BillList) list).getSelectedRows()) {
                reqBills.add(row.getPrimaryKeyValue());
            }
        }
        return TripNotReimbursedOrderUtil.getNotUsedOrderWarningStrByReq(reqBills);
    }

    /**
     * Sets the exchange rate of a detail row (sub-entry "entryentity" under trip row parentIndex) from its currency
     * ("entrycurrency") to the bill's currency, looked up for the bill's company and cost company on the bill's
     * date; rate 1 and direct quote when there is no rate, and nothing when either currency is missing.
     */
    default void setExchangeRate(IFormView view, int rowIndex, int parentIndex) {
        kd.bos.entity.datamodel.IDataModel model = view.getModel();
        Long entryCurrency = ErCommonUtils.getPk(model.getValue("entrycurrency", rowIndex, parentIndex));
        Long currency = ErCommonUtils.getPk(model.getValue("currency"));
        if (entryCurrency == null || currency == null) {
            return;
        }
        java.util.Map<String, Object> rate = kd.fi.er.business.servicehelper.CommonServiceHelper.getExchangeRateFromSysParams(
                ErCommonUtils.getPk(model.getValue("company")), model.getValue("costcompany"), entryCurrency, currency,
                model.getValue("bizdate"));
        Object exchangeRate = rate.get("exchangeRate") == null ? java.math.BigDecimal.ONE : rate.get("exchangeRate");
        Object quoteType = rate.get("quoteType") == null ? "0" : rate.get("quoteType");
        if (model.getProperty("detailquotetype") != null) {
            model.setValue("detailquotetype", quoteType, rowIndex, parentIndex);
        }
        model.setValue("exchangerate", exchangeRate, rowIndex, parentIndex);
    }
}
