package kd.fi.er.business.bizinterface.common.tripreq.api;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
        setExchangeRate(view, rowIndex, parentIndex, view.getModel().getValue("costcompany"));
    }

    /** As above, with the rates of the given cost company's exchange-rate table. */
    default void setExchangeRate(IFormView view, int rowIndex, int parentIndex, Object costCompany) {
        kd.bos.entity.datamodel.IDataModel model = view.getModel();
        Long entryCurrency = ErCommonUtils.getPk(model.getValue("entrycurrency", rowIndex, parentIndex));
        Long currency = ErCommonUtils.getPk(model.getValue("currency"));
        if (entryCurrency == null || currency == null) {
            return;
        }
        java.util.Map<String, Object> rate = kd.fi.er.business.servicehelper.CommonServiceHelper.getExchangeRateFromSysParams(
                ErCommonUtils.getPk(model.getValue("company")), costCompany, entryCurrency, currency,
                model.getValue("bizdate"));
        Object exchangeRate = rate.get("exchangeRate") == null ? java.math.BigDecimal.ONE : rate.get("exchangeRate");
        Object quoteType = rate.get("quoteType") == null ? "0" : rate.get("quoteType");
        if (model.getProperty("detailquotetype") != null) {
            model.setValue("detailquotetype", quoteType, rowIndex, parentIndex);
        }
        model.setValue("exchangerate", exchangeRate, rowIndex, parentIndex);
    }

    /**
     * A new trip row's defaults: it starts the day the trip before it ends (today for the first trip) and ends the
     * same day, unless it has dates already; its days follow from its dates.
     */
    default void setTripEntryDefaultValue(IFormView view, int rowIndex) {
        kd.bos.entity.datamodel.IDataModel model = view.getModel();
        if (model.getValue("startdate", rowIndex) == null) {
            Object previousEnd = rowIndex > 0 ? model.getValue("enddate", rowIndex - 1) : null;
            java.util.Date start = previousEnd instanceof java.util.Date ? (java.util.Date) previousEnd
                    : ErCommonUtils.getDateFromLocalDate(java.time.LocalDate.now());
            model.setValue("startdate", start, rowIndex);
        }
        if (model.getValue("enddate", rowIndex) == null) {
            model.setValue("enddate", model.getValue("startdate", rowIndex), rowIndex);
        }
        model.setValue("tripday", kd.fi.er.business.servicehelper.CommonServiceHelper.calcDays(
                (java.util.Date) model.getValue("startdate", rowIndex), (java.util.Date) model.getValue("enddate", rowIndex)), rowIndex);
    }

    /**
     * A new expense row (rowIndex under trip row parentIndex) takes the trip's currency ("tripcurrency", else the
     * bill's currency) with its exchange rate, when it has no currency yet.
     */
    default void setExpenseEntryDefaultValue(IFormView view, int rowIndex, int parentIndex) {
        kd.bos.entity.datamodel.IDataModel model = view.getModel();
        if (parentIndex < 0 || model.getValue("entrycurrency", rowIndex, parentIndex) != null) {
            return;
        }
        Object currency = model.getProperty("tripcurrency") == null ? null : model.getValue("tripcurrency", parentIndex);
        if (currency == null) {
            currency = model.getValue("currency");
        }
        if (currency != null) {
            model.setValue("entrycurrency", ErCommonUtils.getPk(currency), rowIndex, parentIndex);
            setExchangeRate(view, rowIndex, parentIndex);
        }
    }

    /** Every trip row's travelers: the applier and the companions ("multitravelers"). */
    default void setTripEntryTravelers(IFormView view) {
        kd.bos.entity.datamodel.IDataModel model = view.getModel();
        kd.bos.dataentity.entity.DynamicObjectCollection companions =
                (kd.bos.dataentity.entity.DynamicObjectCollection) model.getValue("multitravelers");
        Object[] pks = companions == null ? null
                : companions.stream().map(a -> a.get("fbasedataid_id")).toArray();
        for (int i = 0; i < model.getEntryRowCount("tripentry"); i++) {
            setTripEntryTravelers(model, pks, i);
        }
    }

    /** A trip row's travelers ("travelers"): the applier, then the companions given (pks), each once. */
    default void setTripEntryTravelers(kd.bos.entity.datamodel.IDataModel model, Object[] pks, int rowIndex) {
        if (model.getProperty("travelers") == null) {
            return;
        }
        java.util.Set<Object> travelers = new java.util.LinkedHashSet<>();
        Long applier = ErCommonUtils.getPk(model.getValue("applier"));
        if (applier != null && applier != 0L) {
            travelers.add(applier);
        }
        if (pks != null) {
            for (Object pk : pks) {
                travelers.add(ErCommonUtils.getPk(pk));
            }
        }
        model.setValue("travelers", travelers.toArray(), rowIndex);
    }

    /** The companions ("multitravelers") are the people travelling with the applier: the applier is no companion. */
    default void setMultiTravelers(IFormView view) {
        kd.bos.entity.datamodel.IDataModel model = view.getModel();
        kd.bos.dataentity.entity.DynamicObjectCollection companions =
                (kd.bos.dataentity.entity.DynamicObjectCollection) model.getValue("multitravelers");
        Long applier = ErCommonUtils.getPk(model.getValue("applier"));
        if (companions == null || companions.isEmpty() || applier == null) {
            return;
        }
        Object[] others = companions.stream().map(a -> a.get("fbasedataid_id")).filter(id -> !applier.equals(id)).toArray();
        if (others.length < companions.size()) {
            model.setValue("multitravelers", others);
        }
    }

    /**
     * The trip rows of a new bill: at least one, each with the header's cost department, cost company and cost
     * center where it has none.
     */
    default void initTripEntryInfo(IFormView view) {
        kd.bos.entity.datamodel.IDataModel model = view.getModel();
        if (model.getEntryRowCount("tripentry") == 0) {
            model.createNewEntryRow("tripentry");
        }
        String[][] pairs = {{"entrycostdept", "costdept"}, {"entrycostcompany", "costcompany"},
                {"std_entrycostcenter", "std_costcenter"}};
        for (int i = 0; i < model.getEntryRowCount("tripentry"); i++) {
            for (String[] pair : pairs) {
                if (model.getProperty(pair[0]) != null && model.getProperty(pair[1]) != null
                        && model.getValue(pair[0], i) == null && model.getValue(pair[1]) != null) {
                    model.setValue(pair[0], ErCommonUtils.getPk(model.getValue(pair[1])), i);
                }
            }
        }
    }

    /** The business item ("bizitem") follows the trip type: the type's own business item, when it has one. */
    default void setBizItem(IFormView view, Object tripType) {
        kd.bos.entity.datamodel.IDataModel model = view.getModel();
        if (model.getProperty("bizitem") == null || !(tripType instanceof DynamicObject)
                || !((DynamicObject) tripType).containsProperty("bizitem")) {
            return;
        }
        Object bizItem = ((DynamicObject) tripType).get("bizitem");
        if (bizItem != null) {
            model.setValue("bizitem", ErCommonUtils.getPk(bizItem));
        }
    }

    /** A new trip request is an original request (business type "1") dated today, unless it says otherwise. */
    default void initTripReq(IFormView view) {
        kd.bos.entity.datamodel.IDataModel model = view.getModel();
        if (model.getProperty("biztype") != null && (model.getValue("biztype") == null || "".equals(model.getValue("biztype")))) {
            model.setValue("biztype", "1");
        }
        if (model.getProperty("bizdate") != null && model.getValue("bizdate") == null) {
            model.setValue("bizdate", ErCommonUtils.getDateFromLocalDate(java.time.LocalDate.now()));
        }
    }

    /** An expense row's expense item (rowIndex under trip row parentIndex) is cleared. */
    default void clearExpenseItem(IFormView view, int rowIndex, int parentIndex) {
        view.getModel().setValue("expenseitem", null, rowIndex, parentIndex);
    }

    /**
     * With multi-currency off, every trip and expense row is in the bill's currency again: the trip currency and
     * the rows' currencies become the bill's, each expense row's rate 1, and the amounts follow.
     */
    default void closeMultiCurrency(IFormView view) {
        kd.bos.entity.datamodel.IDataModel model = view.getModel();
        Long currency = ErCommonUtils.getPk(model.getValue("currency"));
        if (currency == null) {
            return;
        }
        for (int i = 0; i < model.getEntryRowCount("tripentry"); i++) {
            if (model.getProperty("tripcurrency") != null) {
                model.setValue("tripcurrency", currency, i);
            }
            int rows = model.getEntryEntity("tripentry").get(i).getDynamicObjectCollection("entryentity").size();
            for (int j = 0; j < rows; j++) {
                model.setValue("entrycurrency", currency, j, i);
                model.setValue("exchangerate", java.math.BigDecimal.ONE, j, i);
            }
        }
    }

    /** Each trip row's days ("tripday") from its dates, first and last day counted. */
    default void refreshPlanDays(IFormView view) {
        kd.bos.entity.datamodel.IDataModel model = view.getModel();
        for (int i = 0; i < model.getEntryRowCount("tripentry"); i++) {
            model.setValue("tripday", kd.fi.er.business.servicehelper.CommonServiceHelper.calcDays(
                    (java.util.Date) model.getValue("startdate", i), (java.util.Date) model.getValue("enddate", i)), i);
        }
    }

    /**
     * A trip row's new cost department brings its cost company (the department's accounting org) and its cost
     * center (the department's enabled cost center).
     */
    default void entryCostDeptChange(IFormView view, DynamicObject costDept, int rowIndex) {
        kd.bos.entity.datamodel.IDataModel model = view.getModel();
        Long deptId = ErCommonUtils.getPk(costDept);
        Long costCompany = kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper.getAccountOrgId(deptId);
        if (costCompany != null && model.getProperty("entrycostcompany") != null) {
            model.setValue("entrycostcompany", costCompany, rowIndex);
        }
        if (model.getProperty("std_entrycostcenter") != null) {
            DynamicObject costCenter = kd.fi.er.business.utils.ErCostCenterUtil.getCostCenterByCostDept(deptId);
            model.setValue("std_entrycostcenter", costCenter == null ? null : costCenter.getPkValue(), rowIndex);
        }
    }

    /**
     * A trip row's new cost company decides the exchange-rate table of its expense rows: their rates are looked up
     * again and their local amounts follow.
     */
    default void entryCostCompanyChange(IFormView view, int rowIndex, DynamicObject costCompany) {
        kd.bos.entity.datamodel.IDataModel model = view.getModel();
        if (rowIndex < 0 || rowIndex >= model.getEntryRowCount("tripentry")) {
            return;
        }
        int rows = model.getEntryEntity("tripentry").get(rowIndex).getDynamicObjectCollection("entryentity").size();
        Object rateCostCompany = costCompany == null ? model.getValue("costcompany") : costCompany;
        for (int j = 0; j < rows; j++) {
            setExchangeRate(view, j, rowIndex, rateCostCompany);
        }
    }

    /**
     * Cancels (true) or recovers (false) the trip row in focus (its flag "iscancel"); the buttons then offer the
     * other action ("recovertrip" for a cancelled trip, "canceltrip" otherwise).
     */
    default void tripCancel(IFormView view, boolean cancel) {
        kd.bos.entity.datamodel.IDataModel model = view.getModel();
        int row = model.getEntryCurrentRowIndex("tripentry");
        if (row < 0 || row >= model.getEntryRowCount("tripentry")) {
            view.showTipNotification(kd.bos.dataentity.resource.ResManager.loadKDString("请选择行程。",
                    "ITripReqBillService_0", "fi-er-business"));
            return;
        }
        model.setValue("iscancel", cancel, row);
        view.setVisible(!cancel, "canceltrip");
        view.setVisible(cancel, "recovertrip");
    }

    /**
     * The people lookups of a trip request (the companions "multitravelers", a trip's "travelers") pick several
     * people at once; the companions' lookup leaves out the applier, who travels anyway.
     */
    default void getF7FilterInfo(IFormView view, String key) {
        Control control = view.getControl(key);
        if (!(control instanceof kd.bos.form.field.BasedataEdit)) {
            return;
        }
        kd.bos.form.field.BasedataEdit edit = (kd.bos.form.field.BasedataEdit) control;
        edit.setF7MultipleSelect(true);
        if ("multitravelers".equals(key)) {
            edit.addBeforeF7SelectListener(e -> {
                Long applier = ErCommonUtils.getPk(view.getModel().getValue("applier"));
                if (applier != null && applier != 0L) {
                    e.addCustomQFilter(new QFilter("id", "!=", applier));
                }
            });
        }
    }

    /**
     * The expense item lookup of the expense rows ("expenseitem") offers the enabled items of no organization and
     * of the company of the trip row's cost department ("entrycostdept").
     */
    default void expenseitemF7Filter(IFormView view) {
        Control control = view.getControl("expenseitem");
        if (control instanceof kd.bos.form.field.BasedataEdit) {
            ((kd.bos.form.field.BasedataEdit) control).addBeforeF7SelectListener(e -> {
                kd.bos.entity.datamodel.IDataModel model = view.getModel();
                int trip = model.getEntryCurrentRowIndex("tripentry");
                Object costDept = trip < 0 || model.getProperty("entrycostdept") == null ? null
                        : model.getValue("entrycostdept", trip);
                java.util.Map<String, Object> company = costDept instanceof DynamicObject
                        ? kd.bos.servicehelper.org.OrgUnitServiceHelper.getCompanyfromOrg(ErCommonUtils.getPk(costDept)) : null;
                QFilter scope = QFilter.isNull("createorg");
                if (company != null) {
                    scope.or(new QFilter("createorg", "=", company.get("id")));
                }
                e.addCustomQFilter(new QFilter("enable", "=", Boolean.TRUE).and(scope));
            });
        }
    }

    /** The abstracts of all trip cards (see setFlexAbstract of one row). */
    default void setFlexAbstract(IFormView view) {
        for (int i = 0; i < view.getModel().getEntryRowCount("tripentry"); i++) {
            setFlexAbstract(view, i);
        }
    }

    /**
     * A trip card's one-line abstract ("tripabstract"): "from - to, start ~ end, N days", the parts the trip has.
     */
    default void setFlexAbstract(IFormView view, int rowIndex) {
        kd.bos.entity.datamodel.IDataModel model = view.getModel();
        if (model.getProperty("tripabstract") == null || rowIndex < 0 || rowIndex >= model.getEntryRowCount("tripentry")) {
            return;
        }
        DynamicObject trip = model.getEntryEntity("tripentry").get(rowIndex);
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd");
        StringBuilder text = new StringBuilder();
        text.append(nameOf(trip.get("from"))).append(" - ").append(nameOf(trip.get("to")));
        if (trip.getDate("startdate") != null && trip.getDate("enddate") != null) {
            text.append(", ").append(format.format(trip.getDate("startdate"))).append(" ~ ")
                    .append(format.format(trip.getDate("enddate")));
        }
        if (trip.containsProperty("tripday") && trip.get("tripday") != null) {
            text.append(", ").append(trip.get("tripday")).append(kd.bos.dataentity.resource.ResManager
                    .loadKDString("天", "ITripReqBillService_1", "fi-er-business"));
        }
        model.setValue("tripabstract", text.toString(), rowIndex);
    }

    /** A basedata value's name, or blank. */
    static String nameOf(Object value) {
        return value instanceof DynamicObject && ((DynamicObject) value).getString("name") != null
                ? ((DynamicObject) value).getString("name") : "";
    }

    /** The trips can be edited in the trip editor ("tripeditlabelap") only while the bill can be edited. */
    default void setTripLabel(IFormView view) {
        Object status = view.getFormShowParameter().getStatus();
        view.setVisible(!"VIEW".equals(String.valueOf(status)), "tripeditlabelap");
    }

    /** A trip's places and dates must be filled in: "from", "to", "startdate", "enddate" of the trip rows. */
    default void setTripEntryMustInput(IFormView view) {
        for (String key : new String[]{"from", "to", "startdate", "enddate"}) {
            Control control = view.getControl(key);
            if (control instanceof kd.bos.form.field.FieldEdit) {
                ((kd.bos.form.field.FieldEdit) control).setMustInput(true);
            } else if (control instanceof kd.bos.form.field.BasedataEdit) {
                ((kd.bos.form.field.BasedataEdit) control).setMustInput(true);
            }
        }
    }

    /**
     * The earliest day a trip may start or end: today when the company lets trips be picked from today on (its
     * "tripdateselectrange" is "1"), else no bound.
     */
    default void setTripDateRangeMin(IFormView view) {
        Long company = ErCommonUtils.getPk(view.getModel().getValue("company"));
        if (!"1".equals(ErCommonUtils.getTripDateSelectRange(company))) {
            return;
        }
        java.util.Date today = ErCommonUtils.getDateFromLocalDate(java.time.LocalDate.now());
        for (String key : new String[]{"startdate", "enddate"}) {
            Control control = view.getControl(key);
            if (control instanceof kd.bos.form.field.DateEdit) {
                ((kd.bos.form.field.DateEdit) control).setMinDate(today);
            }
        }
    }

    /**
     * The bill's trip summary: the first trip's start to the last trip's end ("tripdate", "yyyy-MM-dd ~
     * yyyy-MM-dd") and the places in travel order ("tripplace", "A - B - C", a place repeated in a row once).
     */
    default void buildTripDateAndPlace(IFormView view) {
        kd.bos.entity.datamodel.IDataModel model = view.getModel();
        DynamicObjectCollection trips = model.getEntryEntity("tripentry");
        java.util.Date start = null;
        java.util.Date end = null;
        java.util.List<String> places = new ArrayList<>();
        for (DynamicObject trip : trips) {
            java.util.Date s = trip.getDate("startdate");
            java.util.Date e = trip.getDate("enddate");
            start = s != null && (start == null || s.before(start)) ? s : start;
            end = e != null && (end == null || e.after(end)) ? e : end;
            for (String place : new String[]{nameOf(trip.get("from")), nameOf(trip.get("to"))}) {
                if (!place.isEmpty() && (places.isEmpty() || !places.get(places.size() - 1).equals(place))) {
                    places.add(place);
                }
            }
        }
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd");
        if (model.getProperty("tripdate") != null) {
            model.setValue("tripdate", start == null || end == null ? null
                    : format.format(start) + " ~ " + format.format(end));
        }
        if (model.getProperty("tripplace") != null) {
            model.setValue("tripplace", String.join(" - ", places));
        }
    }

    /** The trip cards ("tripflex") show when the bill has a trip with a destination, the empty-trip hint otherwise. */
    default void setTripCardVisible(IFormView view) {
        boolean hasTrip = view.getModel().getEntryEntity("tripentry").stream().anyMatch(t -> t.get("to") != null);
        view.setVisible(hasTrip, "tripflex");
        view.setVisible(!hasTrip, "zanwushujuflexpanelap");
    }

    /**
     * The cities of the trips (their destinations, each once, in travel order) as the list the city card shows:
     * the page cache's "tripcitylist", a JSON array of {id, name}.
     */
    default void buildTripCityListData(IFormView view) {
        java.util.Map<Object, String> cities = new java.util.LinkedHashMap<>();
        for (DynamicObject trip : view.getModel().getEntryEntity("tripentry")) {
            if (trip.get("to") instanceof DynamicObject) {
                cities.putIfAbsent(((DynamicObject) trip.get("to")).getPkValue(), nameOf(trip.get("to")));
            }
        }
        com.alibaba.fastjson.JSONArray list = new com.alibaba.fastjson.JSONArray();
        cities.forEach((id, name) -> {
            com.alibaba.fastjson.JSONObject city = new com.alibaba.fastjson.JSONObject(true);
            city.put("id", id);
            city.put("name", name);
            list.add(city);
        });
        view.getPageCache().put("tripcitylist", list.toJSONString());
    }

    /**
     * The trips edited in the trip editor come back (trips) and replace the bill's trip rows: rows matched by id
     * take the values returned (a field returned empty keeps its value), returned trips without a row are added,
     * rows not returned are removed. The plan days and card abstracts follow.
     */
    default void simTripCallback(IFormView view, DynamicObjectCollection trips) {
        if (trips == null) {
            return;
        }
        kd.bos.entity.datamodel.IDataModel model = view.getModel();
        DynamicObjectCollection rows = model.getEntryEntity("tripentry");
        java.util.Set<Object> returned = new java.util.HashSet<>();
        for (DynamicObject trip : trips) {
            returned.add(trip.getPkValue());
        }
        for (int i = rows.size() - 1; i >= 0; i--) {
            if (!returned.contains(rows.get(i).getPkValue())) {
                model.deleteEntryRow("tripentry", i);
            }
        }
        for (DynamicObject trip : trips) {
            int row = -1;
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).getPkValue() != null && rows.get(i).getPkValue().equals(trip.getPkValue())) {
                    row = i;
                }
            }
            if (row < 0) {
                row = model.createNewEntryRow("tripentry");
                Long id = ErCommonUtils.getPk(trip.getPkValue());
                if (id != null && id != 0L) {
                    model.getEntryEntity("tripentry").get(row).set("id", id);
                }
            }
            for (kd.bos.dataentity.metadata.IDataEntityProperty prop : trip.getDataEntityType().getProperties()) {
                String name = prop.getName();
                if (!"id".equals(name) && !"entryentity".equals(name) && !"seq".equals(name) && !name.endsWith("_id")
                        && model.getProperty(name) != null) {
                    Object value = trip.get(name);
                    if (value == null || "".equals(value)
                            || value instanceof java.util.Collection && ((java.util.Collection<?>) value).isEmpty()) {
                        continue;
                    }
                    model.setValue(name, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value, row);
                }
            }
        }
        refreshPlanDays(view);
        setFlexAbstract(view);
    }
    /**
     * The bills of the target entity pushed down from a bill (source entity, id) that still exist: their id and
     * number; an empty collection when there are none.
     */
    default DynamicObjectCollection getExistReimburseBillList(long billId, String sourceEntity, String targetEntity) {
        java.util.Map<String, java.util.HashSet<Long>> targets = kd.bos.servicehelper.botp.BFTrackerServiceHelper
                .findTargetBills(sourceEntity, new Long[]{billId});
        java.util.Set<Long> ids = targets == null ? null : targets.get(targetEntity);
        if (ids == null || ids.isEmpty()) {
            return new DynamicObjectCollection();
        }
        return kd.bos.servicehelper.QueryServiceHelper.query(targetEntity, "id, billno",
                new QFilter("id", "in", new ArrayList<>(ids)).toArray());
    }

    /**
     * The expense items each trip row of a trip request starts with on a reimbursement, by the row's id (as text):
     * the trip expense items (er_tripexpenseitem) the company may use that are marked default ("isdefault"); an item
     * for one means of transport ("vehicle") only on rows travelling by it (the row's "vehicle" or one of its
     * "vehicles").
     */
    default java.util.Map<String, List<DynamicObject>> getTripExpenseItemInfosMap(Long companyId, DynamicObject sourceBill) {
        java.util.Map<String, List<DynamicObject>> itemsByTrip = new java.util.LinkedHashMap<>();
        QFilter usable = kd.bos.servicehelper.basedata.BaseDataServiceHelper.getBaseDataFilter("er_tripexpenseitem",
                companyId == null ? 0L : companyId);
        List<DynamicObject> defaults = new ArrayList<>();
        for (DynamicObject item : kd.bos.servicehelper.BusinessDataServiceHelper.load("er_tripexpenseitem", null,
                usable == null ? null : usable.toArray())) {
            if (item.getBoolean("isdefault")) {
                defaults.add(item);
            }
        }
        for (DynamicObject trip : sourceBill.getDynamicObjectCollection("tripentry")) {
            java.util.Set<Long> vehicles = new java.util.HashSet<>();
            if (trip.containsProperty("vehicle") && ErCommonUtils.getPk(trip.get("vehicle")) != null) {
                vehicles.add(ErCommonUtils.getPk(trip.get("vehicle")));
            }
            if (trip.containsProperty("vehicles") && trip.get("vehicles") instanceof DynamicObjectCollection) {
                for (DynamicObject v : trip.getDynamicObjectCollection("vehicles")) {
                    vehicles.add(ErCommonUtils.getPk(v.get("fbasedataid")));
                }
            }
            List<DynamicObject> items = new ArrayList<>();
            for (DynamicObject item : defaults) {
                Long vehicle = item.containsProperty("vehicle") ? ErCommonUtils.getPk(item.get("vehicle")) : null;
                if (vehicle == null || vehicle == 0L || vehicles.contains(vehicle)) {
                    items.add(item);
                }
            }
            itemsByTrip.put(String.valueOf(trip.getPkValue()), items);
        }
        return itemsByTrip;
    }

    /**
     * Seeds expense rows ("entryentity") on the target bill's trip rows made from a source trip row
     * ("tripentrysourceid"): one per expense item the map holds for that row (by its id as text) that the trip row
     * has no row for yet, in the trip's currency ("tripcurrency", else the bill's) at its rate to the bill's currency
     * (1 when there is none) with no amount; added at
     * the end (index -1) or from the index on.
     */
    default void initDefaultTargetEntryData(java.util.Map<String, List<DynamicObject>> tripExpenseItemMap,
                                            DynamicObject targetBill, Long tripEntrySourceId, int index) {
        List<DynamicObject> items = tripExpenseItemMap == null ? null : tripExpenseItemMap.get(String.valueOf(tripEntrySourceId));
        if (items == null || items.isEmpty()) {
            return;
        }
        for (DynamicObject trip : targetBill.getDynamicObjectCollection("tripentry")) {
            if (trip.get("tripentrysourceid") == null || trip.getLong("tripentrysourceid") != tripEntrySourceId) {
                continue;
            }
            DynamicObjectCollection rows = trip.getDynamicObjectCollection("entryentity");
            Object currency = trip.containsProperty("tripcurrency") && trip.get("tripcurrency") != null
                    ? trip.get("tripcurrency") : targetBill.get("currency");
            int at = index;
            for (DynamicObject item : items) {
                boolean present = rows.stream().anyMatch(r -> java.util.Objects.equals(ErCommonUtils.getPk(r.get("expenseitem")),
                        ErCommonUtils.getPk(item)));
                if (present) {
                    continue;
                }
                DynamicObject row = rows.addNew();
                row.set("expenseitem", item);
                row.set("entrycurrency", currency);
                java.util.Map<String, Object> rate = kd.fi.er.business.servicehelper.CommonServiceHelper.getExchangeRateFromSysParams(
                        ErCommonUtils.getPk(targetBill.get("company")), targetBill.get("costcompany"),
                        ErCommonUtils.getPk(currency), ErCommonUtils.getPk(targetBill.get("currency")), targetBill.get("bizdate"));
                row.set("exchangerate", rate.get("exchangeRate") == null ? java.math.BigDecimal.ONE : rate.get("exchangeRate"));
                if (row.getDataEntityType().getProperty("detailquotetype") != null) {
                    row.set("detailquotetype", rate.get("quoteType") == null ? "0" : rate.get("quoteType"));
                }
                row.set("orientryamount", java.math.BigDecimal.ZERO);
                row.set("entryamount", java.math.BigDecimal.ZERO);
                if (at >= 0 && at < rows.size() - 1) {
                    rows.remove(rows.size() - 1);
                    rows.add(at++, row);
                }
            }
        }
    }
}
