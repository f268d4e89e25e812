package kd.fi.er.business.amount.control.feestandard;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp;

/**
 * Fee standards (er_standard): the amounts a company allows for its expense items, per business item,
 * for the reimbursement levels they name, and varying by business dimensions (city, cost department,
 * ...) that bills carry in their header under the same field names.
 */
public class FeeStandardHelper {

    public static final String FEE_STANDARD = "er_standard";

    /** The fields that describe a standard itself; every other field of a standard is a dimension. */
    private static final Set<String> OWN_FIELDS = new HashSet<>(Arrays.asList("id", "number", "name", "enable",
            "company", "createorg", "bizitem", "stardardtype", "dimension", "mulexpenseitem", "currency", "amount",
            "otherstand", "otheramount", "reimburselevel_bill"));

    /**
     * The enabled fee standards of the current user's company that apply to the user: those naming no
     * reimbursement level, or naming the level the user holds in the company. Empty when the user
     * belongs to no company.
     */
    public static List<DynamicObject> queryMyFeeStandard() {
        long userId = RequestContext.get().getCurrUserId();
        Long companyId = CommonServiceHelper.getCompanyIdByUserId(userId);
        List<DynamicObject> result = new ArrayList<>();
        if (companyId == null) {
            return result;
        }
        DynamicObject level = new ErTripStdServiceImp().queryReimburseLevel(userId, companyId, null);
        Object levelId = level == null ? null : level.getPkValue();
        QFilter filter = new QFilter("company", "=", companyId).and("enable", "=", "1");
        for (DynamicObject standard : BusinessDataServiceHelper.load(FEE_STANDARD, "*", filter.toArray(), "number")) {
            DynamicObjectCollection levels = standard.getDynamicObjectCollection("reimburselevel_bill");
            if (levels == null || levels.isEmpty()) {
                result.add(standard);
                continue;
            }
            for (DynamicObject row : levels) {
                if (levelId != null && equals(row.get("fbasedataid_id"), levelId)) {
                    result.add(standard);
                    break;
                }
            }
        }
        return result;
    }

    /** The enabled fee standards of a company for a business item (any business item when none is given). */
    public static List<DynamicObject> queryFeeStandard(DynamicObject company, DynamicObject bizitem) {
        List<DynamicObject> result = new ArrayList<>();
        if (company == null) {
            return result;
        }
        QFilter filter = new QFilter("company", "=", company.getPkValue()).and("enable", "=", "1");
        if (bizitem != null) {
            filter.and("bizitem", "=", bizitem.getPkValue());
        }
        result.addAll(Arrays.asList(BusinessDataServiceHelper.load(FEE_STANDARD, "*", filter.toArray(), "number")));
        return result;
    }

    /** The dimensions of fee standards that the bill open in the view holds in its header. */
    public static List<String> getHeadPropDimensions(IFormView billView) {
        List<String> dimensions = new ArrayList<>();
        for (IDataEntityProperty p : BusinessDataServiceHelper.newDynamicObject(FEE_STANDARD).getDynamicObjectType().getProperties()) {
            String name = p.getName();
            if (!OWN_FIELDS.contains(name) && !name.endsWith("_id") && !(p instanceof DynamicCollectionProperty)
                    && headProp(billView.getModel(), name)) {
                dimensions.add(name);
            }
        }
        return dimensions;
    }

    /** Whether the bill holds any dimension of fee standards in its header. */
    public static boolean existHeadProp(IDataModel model) {
        for (IDataEntityProperty p : BusinessDataServiceHelper.newDynamicObject(FEE_STANDARD).getDynamicObjectType().getProperties()) {
            String name = p.getName();
            if (!OWN_FIELDS.contains(name) && !name.endsWith("_id") && !(p instanceof DynamicCollectionProperty)
                    && headProp(model, name)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the field is one of the bill's header fields (not a field of an entry). */
    public static boolean headProp(IDataModel model, String propName) {
        return model.getDataEntityType().getProperty(propName) != null;
    }

    /** Whether two dimension values are the same: references by their ids, numbers by value, empty as null. */
    public static boolean equals(Object a, Object b) {
        Object x = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        Object y = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        x = "".equals(x) ? null : x;
        y = "".equals(y) ? null : y;
        if (x == null || y == null) {
            return x == y;
        }
        if (x instanceof Number && y instanceof Number) {
            return new BigDecimal(x.toString()).compareTo(new BigDecimal(y.toString())) == 0;
        }
        return x.equals(y) || x.toString().equals(y.toString());
    }

    /** The standard's amount as a person reads it, e.g. "500.00 CNY". */
    public static String getDesc(DynamicObject feeStandard) {
        return amountDesc(feeStandard, "amount");
    }

    /** The amount of the standard's other standard as a person reads it. */
    public static String getOtherDesc(DynamicObject feeStandard) {
        return String.format(ResManager.loadKDString("其他标准：%s", "FeeStandardHelper_0", "fi-er-business"),
                amountDesc(feeStandard, "otheramount"));
    }

    private static String amountDesc(DynamicObject feeStandard, String amountField) {
        DynamicObject currency = feeStandard.getDynamicObject("currency");
        int precision = currency != null && currency.containsProperty("amtprecision") ? currency.getInt("amtprecision") : 2;
        BigDecimal amount = feeStandard.getBigDecimal(amountField).setScale(precision, RoundingMode.HALF_UP);
        String unit = currency == null ? "" : " " + currency.getString("number");
        return amount.toPlainString() + unit;
    }

    /** The business item (er_bizitem) with the number; null when there is none. */
    public static DynamicObject queryBizItem(String number) {
        return BusinessDataServiceHelper.loadSingleFromCache("er_bizitem", "id, number, name",
                new QFilter("number", "=", number).toArray());
    }
}
