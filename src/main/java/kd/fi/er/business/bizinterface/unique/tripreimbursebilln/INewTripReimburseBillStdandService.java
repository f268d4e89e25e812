package kd.fi.er.business.bizinterface.unique.tripreimbursebilln;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.tripstd.v2.ITripStandControlService;
import kd.fi.er.business.tripstd.v2.TripStandControlServiceFactory;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.sdk.fi.er.extpoint.tripstd.v2.util.DetailEntryDynamicObjectWrapper;

/**
 * Trip standards on a trip reimbursement bill (header, trip rows "tripentry", their detail rows
 * "entryentity"): trip areas and days of the trip rows, the standards' currency and exchange rates of the
 * detail rows, their control amounts and how far they stay below them.
 */
public interface INewTripReimburseBillStdandService {

    /** Puts the company's trip and vehicle standard control levels on the bill, where it has the fields. */
    default void setStdControlSystemParam(IDataModel model) {
        Long companyId = ErCommonUtils.getPk(model.getValue("company"));
        if (companyId == null) {
            return;
        }
        if (model.getProperty("tripstdcontrol") != null) {
            model.setValue("tripstdcontrol", SystemParamterUtil.getTripStandardControlLevel(companyId).getValue());
        }
        if (model.getProperty("vehiclestdcontrol") != null) {
            model.setValue("vehiclestdcontrol", SystemParamterUtil.getVehicleStdControlLevel(companyId).getValue());
        }
    }

    /** The trip areas of every trip row for a (new) company. */
    default void refreshAllTripEntryTripArea(IFormView view, Object company) {
        DynamicObjectCollection trips = view.getModel().getEntryEntity("tripentry");
        for (int i = 0; i < trips.size(); i++) {
            view.getModel().setValue("tripentryarea", findTripArea(company, trips.get(i).get("to")), i);
        }
    }

    /** The trip area of a trip row for its (new) destination. */
    default void tripToChange(IFormView view, DynamicObject to, int rowIndex) {
        view.getModel().setValue("tripentryarea", findTripArea(view.getModel().getValue("company"), to), rowIndex);
    }

    /** The company's enabled trip area (er_triparea) holding the city; null when none does. */
    static Object findTripArea(Object company, Object city) {
        Long companyId = ErCommonUtils.getPk(company);
        Long cityId = ErCommonUtils.getPk(city);
        if (companyId == null || cityId == null) {
            return null;
        }
        QFilter filter = new QFilter("createorg", "=", companyId).and("enable", "=", "1").and("entryentity.city", "=", cityId);
        DynamicObject[] areas = BusinessDataServiceHelper.load("er_triparea", "id", filter.toArray(), "number");
        return areas.length == 0 ? null : areas[0].getPkValue();
    }

    /** A trip row's days ("tripday"): its calendar days, both ends included. */
    default void tripDateChange(IFormView view, int rowIndex) {
        Date start = (Date) view.getModel().getValue("startdate", rowIndex);
        Date end = (Date) view.getModel().getValue("enddate", rowIndex);
        if (start == null || end == null) {
            return;
        }
        long days = ChronoUnit.DAYS.between(start.toInstant().atZone(ZoneId.systemDefault()).toLocalDate(),
                end.toInstant().atZone(ZoneId.systemDefault()).toLocalDate()) + 1;
        view.getModel().setValue("tripday", (int) Math.max(days, 0), rowIndex);
    }

    /** The standards' currency of a detail row (every row of the trip row when rowIndex is -1): the bill's currency. */
    default void setStdentryCurrency(IDataModel model, int rowIndex, int parentIndex) {
        Object currency = model.getValue("currency");
        DynamicObjectCollection trips = model.getEntryEntity("tripentry");
        if (currency == null || parentIndex < 0 || parentIndex >= trips.size()) {
            return;
        }
        int rows = trips.get(parentIndex).getDynamicObjectCollection("entryentity").size();
        for (int row = 0; row < rows; row++) {
            if (rowIndex == -1 || rowIndex == row) {
                model.setValue("stdentrycurrency", currency, row, parentIndex);
            }
        }
    }

    /** The rate from a detail row's standards' currency to the bill's currency ("stdexchangerate"). */
    default void calStdexchangerate(IDataModel model, Object oldValue, Object newValue, int rowIndex, int parentIndex) {
        BigDecimal rate = exchangeRate(model, newValue, model.getValue("currency"));
        if (rate != null) {
            model.setValue("stdexchangerate", rate, rowIndex, parentIndex);
        }
    }

    /** The rate from a detail row's own currency to its standards' currency ("oristdexchangerate"). */
    default void calOriStdexchangerate(IDataModel model, int rowIndex, int parentIndex) {
        BigDecimal rate = exchangeRate(model, model.getValue("entrycurrency", rowIndex, parentIndex),
                model.getValue("stdentrycurrency", rowIndex, parentIndex));
        if (rate != null) {
            model.setValue("oristdexchangerate", rate, rowIndex, parentIndex);
        }
    }

    /** The rate between two currencies on the bill's date (1 for the same currency); null when none is known. */
    static BigDecimal exchangeRate(IDataModel model, Object from, Object to) {
        Long fromId = ErCommonUtils.getPk(from);
        Long toId = ErCommonUtils.getPk(to);
        if (fromId == null || toId == null) {
            return null;
        }
        Object costCompany = model.getProperty("costcompany") == null ? null : model.getValue("costcompany");
        Object bizDate = model.getProperty("bizdate") == null ? null : model.getValue("bizdate");
        Map<String, Object> rate = CommonServiceHelper.getExchangeRateFromSysParams(ErCommonUtils.getPk(model.getValue("company")),
                costCompany, fromId, toId, bizDate);
        Object value = rate.get("exchangeRate");
        if (value == null) {
            return null;
        }
        BigDecimal r = new BigDecimal(value.toString());
        return "1".equals(rate.get("quoteType")) && r.signum() != 0 ? BigDecimal.ONE.divide(r, 10, RoundingMode.HALF_UP) : r;
    }

    /** A detail row's control amount in the bill's currency ("curcontrolamt"). */
    default void calCurControlAmt(IDataModel model, int rowIndex, int parentIndex) {
        BigDecimal amount = decimal(model.getValue("controlamt", rowIndex, parentIndex))
                .multiply(decimal(model.getValue("stdexchangerate", rowIndex, parentIndex)));
        model.setValue("curcontrolamt", amount.setScale(2, RoundingMode.HALF_UP), rowIndex, parentIndex);
    }

    /** A detail row's applied amount in its standards' currency ("entryappamountstd"). */
    default void calEntryAppAmountStd(IDataModel model, int rowIndex, int parentIndex) {
        BigDecimal amount = decimal(model.getValue("orientryappamount", rowIndex, parentIndex))
                .multiply(decimal(model.getValue("oristdexchangerate", rowIndex, parentIndex)));
        model.setValue("entryappamountstd", amount.setScale(2, RoundingMode.HALF_UP), rowIndex, parentIndex);
    }

    static BigDecimal decimal(Object value) {
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    /** Shows how far rows stay below their standards ("balancedistance") only while trip standards are on. */
    default void showBalaceDistance(IFormView view) {
        if (view.getModel().getProperty("balancedistance") != null) {
            Object open = view.getModel().getProperty("isopentripstd") == null ? null : view.getModel().getValue("isopentripstd");
            view.setVisible(Boolean.TRUE.equals(open), "balancedistance");
        }
    }

    /** How far every detail row stays below its standards. */
    default void calculateBalaceDistance(IFormView view) {
        DynamicObjectCollection trips = view.getModel().getEntryEntity("tripentry");
        for (int trip = 0; trip < trips.size(); trip++) {
            for (int row = 0; row < trips.get(trip).getDynamicObjectCollection("entryentity").size(); row++) {
                calculateEntryBalaceDistance(view, row, trip);
            }
        }
        showBalaceDistance(view);
    }

    /** How far a detail row stays below its standards once its trip has an end date ("balancedistance"). */
    default void calculateEntryBalaceDistance(IFormView view, int rowIndex, int parentIndex) {
        IDataModel model = view.getModel();
        Date end = (Date) model.getValue("enddate", parentIndex);
        DynamicObject item = (DynamicObject) model.getValue("expenseitem", rowIndex, parentIndex);
        if (end == null || item == null || model.getProperty("balancedistance") == null) {
            return;
        }
        ITripStandControlService service = TripStandControlServiceFactory.getInstance(item.getString("attribute"));
        if (service != null) {
            DynamicObject row = model.getEntryEntity("tripentry").get(parentIndex).getDynamicObjectCollection("entryentity").get(rowIndex);
            model.setValue("balancedistance", service.getBalanceControlDistance(new DetailEntryDynamicObjectWrapper(row),
                    view.getEntityId(), end), rowIndex, parentIndex);
        }
    }

    /**
     * Whether a trip row's vehicle ("vehicle") is also its vehicle standard's vehicles ("vehicles"): the standard
     * configuration switch "er.vehiclefromstdconfig".
     */
    default boolean getVihicleFromStdConfig() {
        return kd.fi.er.business.utils.ErStdConfig.getBoolean("er.vehiclefromstdconfig");
    }
}
