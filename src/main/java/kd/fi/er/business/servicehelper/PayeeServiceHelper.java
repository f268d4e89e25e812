package kd.fi.er.business.servicehelper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.Pair;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * Payees (er_payeer) and the people they belong to.
 */
public class PayeeServiceHelper {

    /**
     * For the payer (a user) of each row not yet in the map: the name of the user's main department (the first
     * that is not a part-time job) and the name of the company that department belongs to. Users without such a
     * department are left out.
     */
    public static void getPayerDeptMap(DynamicObjectCollection rows, Map<Long, Pair<String, String>> payerDeptMap) {
        Set<Long> payerIds = new HashSet<>();
        for (DynamicObject row : rows) {
            Long payerId = row.containsProperty("payer") ? ErCommonUtils.getPk(row.get("payer")) : null;
            if (payerId != null && payerId != 0L && !payerDeptMap.containsKey(payerId)) {
                payerIds.add(payerId);
            }
        }
        if (payerIds.isEmpty()) {
            return;
        }
        DynamicObjectCollection jobs = QueryServiceHelper.query("bos_user",
                "id, entryentity.dpt, entryentity.dpt.name, entryentity.ispartjob",
                new QFilter("id", "in", payerIds).toArray());
        for (DynamicObject job : jobs) {
            Long userId = job.getLong("id");
            if (payerDeptMap.containsKey(userId) || job.getBoolean("entryentity.ispartjob")
                    || job.get("entryentity.dpt") == null) {
                continue;
            }
            Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(ErCommonUtils.getPk(job.get("entryentity.dpt")));
            payerDeptMap.put(userId, new Pair<>(job.getString("entryentity.dpt.name"),
                    company == null ? null : (String) company.get("name")));
        }
    }

    /**
     * The payer's default payee records (er_payeer, "isdefault") other than the given one; only enabled ones
     * unless includeDisabled.
     */
    public static java.util.List<DynamicObject> getOtherDefaultAccountByPayerID(Long payerId, Object exceptId, boolean includeDisabled) {
        QFilter filter = new QFilter("payer", "=", payerId);
        filter.and(new QFilter("isdefault", "=", Boolean.TRUE));
        if (exceptId != null) {
            filter.and(new QFilter("id", "!=", exceptId));
        }
        if (!includeDisabled) {
            filter.and(new QFilter("enable", "=", "1"));
        }
        return new java.util.ArrayList<>(java.util.Arrays.asList(
                kd.bos.servicehelper.BusinessDataServiceHelper.load("er_payeer", "id, payer, isdefault, enable", filter.toArray())));
    }

    /** Makes the given record the payer's only default one: the payer's other default records stop being default. */
    public static void changeIsDefaultPayers(Long payerId, long keepId) {
        java.util.List<DynamicObject> others = getOtherDefaultAccountByPayerID(payerId, keepId, true);
        for (DynamicObject other : others) {
            other.set("isdefault", Boolean.FALSE);
        }
        if (!others.isEmpty()) {
            kd.bos.servicehelper.operation.SaveServiceHelper.update(others.toArray(new DynamicObject[0]));
        }
    }

    /** A user's default payee account (er_payeer: payer = the user, isdefault, enabled), or null. */
    public static DynamicObject getDefaultAccount(Long userId) {
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("payer", "=", userId);
        filter.and("isdefault", "=", Boolean.TRUE);
        filter.and("enable", "=", "1");
        return kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle("er_payeer", "id,payer,currency,isdefault",
                new kd.bos.orm.query.QFilter[]{filter});
    }

    /** New payee rows ("accountentry") take the bill's currency as their account currency. */
    public static void defualtCurrencySetting(kd.bos.entity.datamodel.events.AfterAddRowEventArgs e,
                                              kd.bos.entity.datamodel.IDataModel model, kd.bos.form.IFormView view) {
        if (model.getProperty("accountcurrency") == null) {
            return;
        }
        Object currency = model.getValue("currency");
        for (kd.bos.entity.datamodel.RowDataEntity row : e.getRowDataEntities()) {
            model.setValue("accountcurrency", currency, row.getRowIndex());
        }
    }

    /** The default settlement type (bd_settlementtype with "isdefault"), or null. */
    public static DynamicObject getDefaultPayMode() {
        return kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle("bd_settlementtype", "id,name,isdefault",
                new kd.bos.orm.query.QFilter("isdefault", "=", Boolean.TRUE).toArray());
    }

    /**
     * Shows each payee row's single-payment limit: the row's "payeelimitinfo" becomes the limit its payee
     * account (er_payeer "limitamount") carries, when it carries one.
     */
    public static void viewStorageLimits(kd.bos.form.IFormView view) {
        kd.bos.entity.datamodel.IDataModel model = view.getModel();
        if (model.getProperty("payeelimitinfo") == null || model.getProperty("payer") == null) {
            return;
        }
        for (int i = 0; i < model.getEntryRowCount("accountentry"); i++) {
            Object payer = model.getValue("payer", i);
            if (!(payer instanceof DynamicObject)) {
                continue;
            }
            DynamicObject account = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(((DynamicObject) payer).getPkValue(), "er_payeer");
            java.math.BigDecimal limit = account == null || !account.containsProperty("limitamount") ? null : account.getBigDecimal("limitamount");
            if (limit != null && limit.signum() > 0) {
                model.setValue("payeelimitinfo", kd.bos.dataentity.resource.ResManager.loadKDString("单笔限额：", "PayeeServiceHelper_0",
                        "fi-er-business") + limit.stripTrailingZeros().toPlainString(), i);
            }
        }
    }

    /** Clears the payee rows' limit information ("payeelimitinfo"). */
    public static void clearLimitInfo(kd.bos.entity.datamodel.IDataModel model) {
        if (model.getProperty("payeelimitinfo") == null) {
            return;
        }
        for (int i = 0; i < model.getEntryRowCount("accountentry"); i++) {
            model.setValue("payeelimitinfo", null, i);
        }
    }
}
