package kd.fi.er.business.invoicecloud.v2.service.impl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.travelmatch.buildtrip.TravelRecordMap;
import kd.fi.er.business.travelmatch.buildtrip.TripBuilder;
import kd.fi.er.business.travelmatch.model.AITravelRecord;
import kd.fi.er.business.travelmatch.model.TravelRecord;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

/**
 * Builds the trips of a trip reimbursement (tripentry) from its travel invoices and puts each group of invoices under
 * the trip of its date.
 * <p>
 * The travel invoices (detailed travel types, with start city, destination city and carrier date) are taken in date
 * order; a trip starts at a ticket's start city, goes to its destination and ends on the day a ticket brings the
 * traveller back to that start city (or with the last ticket). A bill without trips takes these trips. On a bill with
 * trips, a first pass that finds the AI's trips differ from them leaves the difference in the page cache
 * (AITRIPRECORDS) for the person to confirm (AITRIPCONFIRM "need") and makes no item rows; the second pass applies
 * the confirmed difference (changed, new and dropped trips). Then every group of invoices goes under the trip whose
 * dates hold its invoice's carrier date (else its invoice date), or under the trip in focus.
 */
public class BuildTripAndMatchingInvoiceService implements IInvoiceService {

    private static final String DATE_FORMAT = "yyyy-MM-dd";

    private final InvoiceContext context;

    public BuildTripAndMatchingInvoiceService(InvoiceContext context) {
        this.context = context;
    }

    @Override
    public void process() {
        IFormView view = context.getExtView();
        IDataModel model = view.getModel();
        if (model.getProperty("tripentry") == null) {
            return;
        }
        List<TravelRecord> aiTrips = buildTrips(travelLegs(model));
        AITravelRecord confirmed = context.getAiTravelRecord();
        if (confirmed != null && confirmed.getTravelRecordMap() != null) {
            apply(model, confirmed.getTravelRecordMap());
        } else if (model.getEntryRowCount("tripentry") == 0) {
            TravelRecordMap map = new TravelRecordMap();
            map.getAddNewRecord().addAll(aiTrips);
            apply(model, map);
        } else {
            TravelRecordMap diff = TripBuilder.checkTravelRecordsDiff((JSONArray) JSON.toJSON(aiTrips),
                    (JSONArray) JSON.toJSON(manualTrips(model)));
            if (!diff.getAddNewRecord().isEmpty() || !diff.getUpdateRecord().isEmpty() || !diff.getDeleteRecord().isEmpty()) {
                view.getPageCache().put("AITRIPRECORDS", JSON.toJSONString(diff));
                view.getPageCache().put("AITRIPCONFIRM", "need");
                context.setMergedInvoices(null);
                return;
            }
        }
        match(model);
    }

    /** The import's travel tickets on the bill (rows of its invoice entry), in date order. */
    private List<DynamicObject> travelLegs(IDataModel model) {
        Set<String> serialNos = new HashSet<>();
        for (InvoiceEntryBO bo : context.getInvoiceEntryBOs()) {
            serialNos.add(bo.getSerialNo());
        }
        Set<String> travelTypes = InvoiceTypeUtils.loadDetailedTravelInvoiceTypes();
        List<DynamicObject> legs = new ArrayList<>();
        for (DynamicObject row : model.getEntryEntity("invoiceentry")) {
            if (serialNos.contains(row.getString("serialno")) && travelTypes.contains(row.getString("invoicetype.number"))
                    && StringUtils.isNotBlank(row.getString("istartcity")) && StringUtils.isNotBlank(row.getString("idestcity"))
                    && row.getDate("carrierdate") != null) {
                legs.add(row);
            }
        }
        legs.sort(Comparator.comparing(row -> row.getDate("carrierdate")));
        return legs;
    }

    /** The trips the tickets make: from a start city to the first destination, until back at the start city. */
    private List<TravelRecord> buildTrips(List<DynamicObject> legs) {
        List<TravelRecord> trips = new ArrayList<>();
        TravelRecord trip = null;
        for (DynamicObject leg : legs) {
            String date = format(leg.getDate("carrierdate"));
            if (trip == null) {
                trip = new TravelRecord();
                trip.setFromCity(leg.getString("istartcity"));
                trip.setToCity(leg.getString("idestcity"));
                trip.setStartDate(date);
                trips.add(trip);
            }
            trip.setEndDate(date);
            if (StringUtils.equals(leg.getString("idestcity"), trip.getFromCity())) {
                trip = null;
            }
        }
        return trips;
    }

    /** The bill's trips, each named by its row's id, with its cities' names. */
    private List<TravelRecord> manualTrips(IDataModel model) {
        List<TravelRecord> trips = new ArrayList<>();
        for (DynamicObject row : model.getEntryEntity("tripentry")) {
            TravelRecord trip = new TravelRecord();
            trip.setId(String.valueOf(row.getPkValue()));
            trip.setFromCity(row.getString("from.name"));
            trip.setToCity(row.getString("to.name"));
            trip.setStartDate(format(row.getDate("startdate")));
            trip.setEndDate(format(row.getDate("enddate")));
            trips.add(trip);
        }
        return trips;
    }

    /** Changes, adds and drops the bill's trips as the difference says. */
    private void apply(IDataModel model, TravelRecordMap map) {
        for (TravelRecord[] pair : map.getUpdateRecord()) {
            int row = rowOf(model, pair[1].getId());
            if (row >= 0) {
                setTrip(model, row, pair[0]);
            }
        }
        for (TravelRecord trip : map.getAddNewRecord()) {
            setTrip(model, model.createNewEntryRow("tripentry"), trip);
        }
        List<Integer> dropped = new ArrayList<>();
        for (TravelRecord trip : map.getDeleteRecord()) {
            int row = rowOf(model, trip.getId());
            if (row >= 0) {
                dropped.add(row);
            }
        }
        if (!dropped.isEmpty()) {
            model.deleteEntryRows("tripentry", dropped.stream().mapToInt(Integer::intValue).toArray());
        }
    }

    private int rowOf(IDataModel model, String id) {
        for (int row = 0; id != null && row < model.getEntryRowCount("tripentry"); row++) {
            if (id.equals(String.valueOf(model.getEntryRowEntity("tripentry", row).getPkValue()))) {
                return row;
            }
        }
        return -1;
    }

    private void setTrip(IDataModel model, int row, TravelRecord trip) {
        model.setValue("from", cityOf(trip.getFromCity()), row);
        model.setValue("to", cityOf(trip.getToCity()), row);
        model.setValue("startdate", parse(trip.getStartDate()), row);
        model.setValue("enddate", parse(trip.getEndDate()), row);
    }

    /** The id of the city (bd_admindivision) of that name, null when none is. */
    private static Object cityOf(String name) {
        DynamicObject city = StringUtils.isBlank(name) ? null
                : QueryServiceHelper.queryOne("bd_admindivision", "id", new QFilter[]{new QFilter("name", "=", name)});
        return city == null ? null : city.get("id");
    }

    /** Each group of invoices goes under the trip of its first invoice's date, else the trip in focus (or the first). */
    private void match(IDataModel model) {
        int current = Math.max(model.getEntryCurrentRowIndex("tripentry"), 0);
        for (Map.Entry<String, List<InvoiceEntryBO>> group : context.getMergedInvoices().entrySet()) {
            Date date = group.getValue().isEmpty() ? null : dateOf(model, group.getValue().get(0));
            int tripIndex = current;
            for (int row = 0; date != null && row < model.getEntryRowCount("tripentry"); row++) {
                DynamicObject trip = model.getEntryRowEntity("tripentry", row);
                Date start = trip.getDate("startdate");
                Date end = trip.getDate("enddate");
                if (start != null && end != null && format(start).compareTo(format(date)) <= 0
                        && format(date).compareTo(format(end)) <= 0) {
                    tripIndex = row;
                    break;
                }
            }
            context.getTripIndexOfGroup().put(group.getKey(), tripIndex);
        }
    }

    private Date dateOf(IDataModel model, InvoiceEntryBO bo) {
        for (DynamicObject row : model.getEntryEntity("invoiceentry")) {
            if (bo.getEntryId() != null && bo.getEntryId().equals(ErCommonUtils.getPk(row))) {
                return row.getDate("carrierdate") != null ? row.getDate("carrierdate") : row.getDate("invoicedate");
            }
        }
        return bo.getInvoiceDate();
    }

    private static String format(Date date) {
        return date == null ? "" : new SimpleDateFormat(DATE_FORMAT).format(date);
    }

    private static Date parse(String date) {
        if (StringUtils.isBlank(date)) {
            return null;
        }
        try {
            return new SimpleDateFormat(DATE_FORMAT).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }
}
