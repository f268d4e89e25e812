package kd.fi.er.business.trip.context;

import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.fi.er.business.trip.context.data.ExchangeRates;
import kd.fi.er.business.trip.context.data.TripItems;

/**
 * What one push of trip orders onto a card-grid reimbursement shares while it builds expense rows from orders: the
 * exchange rates already looked up, the company's trip expense items by order type, and the filters of the trip
 * areas each organization may use.
 */
public class OrderExpenseDetailContext {

    private final ExchangeRates exchangeRates = new ExchangeRates();
    private TripItems tripItems;
    private Map<Long, QFilter> tripAreaOrgCtrlFilterMap = new HashMap<>();

    public ExchangeRates getExchangeRates() {
        return exchangeRates;
    }

    /** The trip expense items by order type; none (an empty set) until they are set. */
    public TripItems getTripItems() {
        return tripItems == null ? new TripItems(new HashMap<>()) : tripItems;
    }

    public void setTripItems(TripItems tripItems) {
        this.tripItems = tripItems;
    }

    /** The filter of the trip areas (er_triparea) each organization may use, by organization id. */
    public void setTripAreaOrgCtrlFilterMap(Map<Long, QFilter> tripAreaOrgCtrlFilterMap) {
        this.tripAreaOrgCtrlFilterMap = tripAreaOrgCtrlFilterMap == null ? new HashMap<>() : tripAreaOrgCtrlFilterMap;
    }
}
