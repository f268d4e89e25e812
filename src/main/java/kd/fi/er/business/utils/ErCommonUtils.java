package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Common helpers of the expense app: the app cache ("er") and the deployment mode.
 */
public class ErCommonUtils {

    private static final String APP_ID = "er";

    /**
     * Whether the system runs in XK mode, where licences follow a licence control model
     * (module or kit) instead of plain feature groups. Read from the system parameter "xkmode".
     */
    public static boolean isXkModeType() {
        Object mode = SystemParamServiceHelper.getSystemParameter("xkmode");
        return mode != null && Boolean.parseBoolean(mode.toString());
    }

    /**
     * Removes one key from the expense app's cache; a blank key removes nothing.
     */
    public static void removeKeyFromAppCache(String key) {
        if (key == null || key.trim().isEmpty()) {
            return;
        }
        AppCache.get(APP_ID).remove(key);
    }

    /**
     * The primary key of a data entity, or null when there is none.
     */
    public static Long getPk(DynamicObject obj) {
        return obj == null ? null : toLong(obj.getPkValue());
    }

    /**
     * The primary key of a value that may be a data entity or a key itself; null when there is none.
     */
    public static Long getPk(Object obj) {
        return obj instanceof DynamicObject ? getPk((DynamicObject) obj) : toLong(obj);
    }

    private static Long toLong(Object pk) {
        if (pk == null || "".equals(pk)) {
            return null;
        }
        return pk instanceof Number ? Long.valueOf(((Number) pk).longValue()) : Long.valueOf(pk.toString());
    }

    /**
     * The company of a user's main (not part-time) department: the department itself or its nearest
     * parent that is a company; null when the user has no such department or it lies under no company.
     */
    public static Long getCompany(Long userId) {
        return kd.fi.er.business.servicehelper.CommonServiceHelper.getCompanyIdByUserId(userId);
    }

    /** Whether the model's entity has every one of the named properties. */
    public static boolean hasProperties(kd.bos.entity.datamodel.IDataModel model, String... properties) {
        for (String property : properties) {
            if (model.getProperty(property) == null) {
                return false;
            }
        }
        return true;
    }

    /** The address of a user's photo (the user's "picturefield"); empty when the user has none. */
    public static String getUserImageFullPath(Long userId) {
        DynamicObject user = kd.bos.servicehelper.QueryServiceHelper.queryOne("bos_user", "picturefield",
                new kd.bos.orm.query.QFilter("id", "=", userId).toArray());
        Object path = user == null ? null : user.get("picturefield");
        return path == null ? "" : path.toString();
    }

    /**
     * How a company shows who bears the expense (the expense app's parameter "expenseassumeshowtypes" of the
     * company): 0 on the header (the default), 1 on the expense rows, 2 on both without binding them.
     */
    public static int getExpenseAssumeShowTypes(Long companyId) {
        Object value = kd.bos.servicehelper.parameter.SystemParamServiceHelper.loadAppParameterFromCache(
                new kd.bos.entity.param.AppParam(APP_ID, companyId), "expenseassumeshowtypes");
        return value == null || "".equals(value.toString()) ? 0 : Integer.parseInt(value.toString());
    }

    /** A value of the expense app's cache, as the given type; null when absent. */
    public static <T> T getKeyValueFromAppCache(String key, Class<T> type) {
        return AppCache.get(APP_ID).get(key, type);
    }

    /** Puts a value into the expense app's cache, kept until it is removed. */
    public static void putKeyValueToAppCache(String key, Object value) {
        AppCache.get(APP_ID).put(key, value);
    }

    /** Puts a value into the expense app's cache, kept for the given seconds. */
    public static void putKeyValueToAppCache(String key, Object value, int timeoutSeconds) {
        AppCache.get(APP_ID).put(key, value, timeoutSeconds);
    }

    /**
     * An amount as the current user reads it in a currency: the currency's sign, thousands separators and
     * its amount precision (see AmountFormatsUtil); no sign when the currency is unknown.
     */
    public static String getMoneyStringWithSymbol(java.math.BigDecimal amount, kd.fi.er.business.daily.service.model.CurrencyBO currency) {
        Long currencyId = currency == null ? null : currency.getCurrencyId();
        DynamicObject currencyDO = currencyId == null || currencyId == 0L ? null
                : kd.bos.servicehelper.BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency");
        return AmountFormatsUtil.formatMoneyByUser(kd.bos.context.RequestContext.get().getCurrUserId(), currencyDO, amount);
    }

    /**
     * The start of a day as a date, in the server's time zone; null for no day.
     */
    public static java.util.Date getDateFromLocalDate(java.time.LocalDate day) {
        return day == null ? null : java.util.Date.from(day.atStartOfDay(java.time.ZoneId.systemDefault()).toInstant());
    }

    /**
     * Whether a company's bills of a type keep no payee information (stock data from before the bills had account
     * entries): none of the company's bills of that type has an account entry ("accountentry") row.
     */
    public static boolean storageLimits(Long companyId, String billType) {
        kd.bos.dataentity.entity.DynamicObjectCollection rows = kd.bos.servicehelper.QueryServiceHelper.query(billType,
                "id, accountentry.id", new kd.bos.orm.query.QFilter("company", "=", companyId).toArray());
        for (DynamicObject row : rows) {
            if (row.getLong("accountentry.id") != 0L) {
                return false;
            }
        }
        return true;
    }

    /** One of the expense app's ("er") parameters for a company; null when it is not set. */
    public static Object getEMParameter(Long companyId, String key) {
        return kd.bos.servicehelper.parameter.SystemParamServiceHelper.loadAppParameterFromCache(
                new kd.bos.entity.param.AppParam("er", companyId), key);
    }

    /** How a company counts subsidy days ("subsidiesdays", see SubsidiesDayParamEnum); 0 when it is not set. */
    public static int getSubsidiesDays(Long companyId) {
        Object value = getEMParameter(companyId, "subsidiesdays");
        return value == null || value.toString().trim().isEmpty() ? 0 : Integer.parseInt(value.toString().trim());
    }

    /**
     * How a company finds the cost-bearing company of its bills (app parameter "costorgusemode"): "0" (the
     * default) from the applier's company, "1" or "2" through the cost center of the cost department.
     */
    public static String getCostOrgUseMode(Long companyId) {
        Object mode = kd.bos.servicehelper.parameter.SystemParamServiceHelper.loadAppParameterFromCache(
                new kd.bos.entity.param.AppParam(APP_ID, companyId), "costorgusemode");
        return mode == null || mode.toString().trim().isEmpty() ? "0" : mode.toString().trim();
    }

    /**
     * A value as a form's model takes it: a referenced data entity by its primary key, anything else as it is.
     */
    public static Object getObjectValue(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /** Whether the entity's type has every one of the properties. */
    public static boolean hasProperties(DynamicObject obj, String... properties) {
        if (obj == null) {
            return false;
        }
        for (String p : properties) {
            if (!obj.getDynamicObjectType().getProperties().containsKey(p)) {
                return false;
            }
        }
        return true;
    }

    /** Refreshes the named fields of one row on the view. */
    public static void updateView(kd.bos.form.IFormView view, int rowIndex, String[] keys) {
        for (String key : keys) {
            view.updateView(key, rowIndex);
        }
    }

    /**
     * The header field of trip bills holding the organization whose trip areas apply: the system parameter
     * "tripareaorgtype", else the applying organization ("org").
     */
    public static String getTripAreaOrgType() {
        Object type = SystemParamServiceHelper.getSystemParameter("tripareaorgtype");
        return type == null || type.toString().trim().isEmpty() ? "org" : type.toString();
    }

    /**
     * How a company's reimbursements clear loans (the expense parameter "loanchecktype"): "1" by the original
     * amount, "2" by the local amount, "0" not at all; "1" when not set.
     */
    public static Object getLoanCheckType(Long companyId) {
        Object value = getEMParameter(companyId, "loanchecktype");
        return value == null || value.toString().isEmpty() ? "1" : value.toString();
    }

    /**
     * Sets a field that is shown but not saved (no database field) without firing its change events; nothing when
     * the bill has no such field.
     */
    public static void setValueWithoutDBField(kd.bos.entity.datamodel.IDataModel model, String field, Object value) {
        if (model.getProperty(field) == null) {
            return;
        }
        model.beginInit();
        model.setValue(field, value);
        model.endInit();
    }

    /**
     * From which day a company's trips may be picked (parameter "tripdateselectrange"): "1" from today on, "0" (the
     * default) any day.
     */
    public static String getTripDateSelectRange(Long companyId) {
        Object value = companyId == null ? null : kd.bos.servicehelper.parameter.SystemParamServiceHelper
                .loadAppParameterFromCache(new kd.bos.entity.param.AppParam(APP_ID, companyId), "tripdateselectrange");
        return value == null || value.toString().isEmpty() ? "0" : value.toString();
    }

    /**
     * A header field's value on the model as the given type; the default when the model has no such field, its
     * value is null or of another type.
     */
    public static <T> Object getFieldValue(kd.bos.entity.datamodel.IDataModel model, String field, Class<T> type, T defaultValue) {
        if (model.getProperty(field) == null) {
            return defaultValue;
        }
        Object value = model.getValue(field);
        return type.isInstance(value) ? value : defaultValue;
    }
}
