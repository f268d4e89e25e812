/*
 * Amount-based standards for hotel and subsidy rows. candidates ranks standards for the row's area
 * ahead of area-free ones, so the base class's first match prefers the local standard.
 * calcControlAmt does not match again: it reads the standard ids already stored in the row's
 * "accstandjson" and adds up rate times days for each one. calcOverStd and
 * getBalanceControlDistance compare the stored "controlamt" with "entryappamountstd", so they see
 * a new control amount only after it is written back to the row.
 */
package kd.fi.er.business.tripstd.v2.imp;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.sdk.fi.er.extpoint.tripstd.v2.util.DetailEntryDynamicObjectWrapper;

/**
 * Hotel and subsidy standards (er_trip_standard): an amount per day ("amount"), in peak season per night
 * ("highseasonamount", the normal amount when not set), for the trip's area ("triparea") or any area. A
 * standard for the trip's own area is preferred to one for any area.
 */
public class AmountModeControlServiceImp extends AbstractTripStandControlService {

    @Override
    protected String getStandardEntity() {
        return "er_trip_standard";
    }

    @Override
    protected List<DynamicObject> candidates(DetailEntryDynamicObjectWrapper entry, List<DynamicObject> standards) {
        // A standard tied to some other area is dropped, not just ranked lower.
        Long areaId = ErCommonUtils.getPk(entry.getValueSafe("tripentryarea"));
        List<DynamicObject> forArea = new ArrayList<>();
        List<DynamicObject> anyArea = new ArrayList<>();
        for (DynamicObject standard : standards) {
            Long standardArea = ErCommonUtils.getPk(standard.get("triparea"));
            if (standardArea == null || standardArea == 0L) {
                anyArea.add(standard);
            } else if (standardArea.equals(areaId)) {
                forArea.add(standard);
            }
        }
        // Within each group the number order from loading is kept.
        forArea.addAll(anyArea);
        return forArea;
    }

    /** Per traveler the daily rates of the standards the row holds ("accstandjson"), times its days. */
    @Override
    public BigDecimal calcControlAmt(DetailEntryDynamicObjectWrapper entry) {
        BigDecimal days = decimal(entry.getValueSafe("caldaycount"));
        // Peak days are capped at the total days, so normal days never go negative. For example, 3
        // days with 5 peak days counts 3 peak and 0 normal.
        BigDecimal highDays = decimal(entry.getValueSafe("highseasondaycount")).min(days);
        BigDecimal total = BigDecimal.ZERO;
        // There is one value per traveler, and null or 0 ids are skipped, so a traveler without a
        // standard adds nothing.
        for (Object standardId : standards(entry).values()) {
            DynamicObject standard = isEmpty(standardId) ? null
                    : BusinessDataServiceHelper.loadSingleFromCache(ErCommonUtils.getPk(standardId), getStandardEntity());
            if (standard == null) {
                continue;
            }
            BigDecimal rate = standard.getBigDecimal("amount");
            // A non-positive peak rate falls back to the normal rate. For example, rate 300, peak
            // 450, 4 days with 1 peak day gives 300×3 + 450×1 = 1350.
            BigDecimal highRate = standard.getBigDecimal("highseasonamount").signum() > 0 ? standard.getBigDecimal("highseasonamount") : rate;
            total = total.add(rate.multiply(days.subtract(highDays))).add(highRate.multiply(highDays));
        }
        // Rounding happens once, on the total, not per traveler.
        return total.setScale(2, RoundingMode.HALF_UP);
    }

    @Override
    public boolean calcOutStdCtrl(DetailEntryDynamicObjectWrapper entry) {
        for (Object standardId : standards(entry).values()) {
            if (!isEmpty(standardId)) {
                return false;
            }
        }
        // This is also reached when "accstandjson" is blank, since the map is then empty.
        return true;
    }

    @Override
    public boolean calcOverStd(DetailEntryDynamicObjectWrapper entry) {
        // An amount equal to the control amount is not over.
        return decimal(entry.getValueSafe("entryappamountstd")).compareTo(decimal(entry.getValueSafe("controlamt"))) > 0;
    }

    @Override
    public BigDecimal getBalanceControlDistance(DetailEntryDynamicObjectWrapper entry, String billType, Date tripEndDate) {
        // Positive means room left. For example, control 1350 with 1400 applied gives -50.
        return decimal(entry.getValueSafe("controlamt")).subtract(decimal(entry.getValueSafe("entryappamountstd")));
    }

    @Override
    protected String describe(DynamicObject standard) {
        String currency = standard.getDynamicObject("currency") == null ? "" : " " + standard.getDynamicObject("currency").getString("number");
        return standard.getString("name") + " " + standard.getBigDecimal("amount").setScale(2, RoundingMode.HALF_UP).toPlainString() + currency;
    }

    private static Map<String, Object> standards(DetailEntryDynamicObjectWrapper entry) {
        Object json = entry.getValueSafe("accstandjson");
        // Blank JSON becomes an empty object, so callers loop zero times instead of failing to
        // parse.
        if (json == null || json.toString().trim().isEmpty()) {
            return new JSONObject();
        }
        return JSON.parseObject(json.toString());
    }

    private static boolean isEmpty(Object pk) {
        Long id = ErCommonUtils.getPk(pk);
        return id == null || id == 0L;
    }

    private static BigDecimal decimal(Object value) {
        // Null or empty text counts as zero; any other text must be a number the BigDecimal
        // constructor accepts.
        return value == null || value.toString().isEmpty() ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }
}
