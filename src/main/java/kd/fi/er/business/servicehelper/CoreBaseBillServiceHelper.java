package kd.fi.er.business.servicehelper;

import java.util.Map;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Organization look-ups that bills start from.
 */
public class CoreBaseBillServiceHelper {

    /**
     * The id of the company a department belongs to, or null when it belongs to none.
     */
    public static Long initCompanyByDept(Long deptId) {
        if (deptId == null || deptId == 0L) {
            return null;
        }
        Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(deptId);
        return company == null ? null : (Long) company.get("id");
    }

    /**
     * Records where the form was opened from: the status it was shown in (ADDNEW, EDIT, VIEW) in its page
     * cache under "fromStatus", so later events can tell a new bill from an opened one.
     */
    public static void setFromStatus(kd.bos.form.plugin.IFormPlugin plugin) {
        kd.bos.form.IFormView view = plugin.getView();
        Object status = view.getFormShowParameter().getStatus();
        if (status != null) {
            view.getPageCache().put("fromStatus", status.toString());
        }
    }

    /**
     * The values a new bill of a user starts from: "applier" (the user's id), "org" (the department of the user's
     * main job, as its data) and "costdept" (that department's id), "company" and "costcompany" (that department's company), "tel" (the user's phone)
     * and "applierpositionstr" (the position of the main job). Department and company are absent when the user
     * has no main job or the department lies under no company.
     */
    public static Map<String, Object> createNewData(Long userId) {
        Map<String, Object> data = new java.util.HashMap<>();
        kd.bos.dataentity.entity.DynamicObject user = userId == null ? null
                : kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        if (user == null) {
            return data;
        }
        data.put("applier", user.getPkValue());
        data.put("tel", user.getString("phone"));
        for (kd.bos.dataentity.entity.DynamicObject job : user.getDynamicObjectCollection("entryentity")) {
            if (job.getBoolean("ispartjob") || job.getDynamicObject("dpt") == null) {
                continue;
            }
            Long deptId = (Long) job.getDynamicObject("dpt").getPkValue();
            data.put("org", job.getDynamicObject("dpt"));
            data.put("costdept", deptId);
            data.put("applierpositionstr", job.getString("position"));
            Long companyId = initCompanyByDept(deptId);
            if (companyId != null) {
                data.put("company", companyId);
                data.put("costcompany", companyId);
                Long currencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(companyId, companyId);
                if (currencyId != null) {
                    data.put("currency", currencyId);
                }
            }
            break;
        }
        return data;
    }

    /**
     * A loan's repayment date: its business date (today when empty) plus the loan term in days that the
     * expense app's parameter "repaymentdays" sets for the bill's company. Null when the bill has no company
     * or the company sets no term.
     */
    public static java.util.Date computeRepaymentDate(kd.bos.entity.datamodel.IDataModel model) {
        Object company = model.getProperty("company") == null ? null : model.getValue("company");
        if (!(company instanceof kd.bos.dataentity.entity.DynamicObject)) {
            return null;
        }
        Long companyId = (Long) ((kd.bos.dataentity.entity.DynamicObject) company).getPkValue();
        Object days = kd.bos.servicehelper.parameter.SystemParamServiceHelper.loadAppParameterFromCache(
                new kd.bos.entity.param.AppParam("er", companyId), "repaymentdays");
        if (days == null || days.toString().trim().isEmpty()) {
            return null;
        }
        Object bizDate = model.getProperty("bizdate") == null ? null : model.getValue("bizdate");
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        if (bizDate instanceof java.util.Date) {
            calendar.setTime((java.util.Date) bizDate);
        }
        calendar.set(java.util.Calendar.HOUR_OF_DAY, 0);
        calendar.set(java.util.Calendar.MINUTE, 0);
        calendar.set(java.util.Calendar.SECOND, 0);
        calendar.set(java.util.Calendar.MILLISECOND, 0);
        calendar.add(java.util.Calendar.DAY_OF_MONTH, Integer.parseInt(days.toString().trim()));
        return calendar.getTime();
    }

    /**
     * The cost company (accounting organization) of an expense after its cost department changed: the
     * company the new department belongs to; when it belongs to none (or nothing changed), the row's current
     * cost company, else the bill's company. Null when none of them is known.
     */
    public static Long getAccountOrgId(kd.fi.er.business.bean.CostDeptF7ChangePram param) {
        if (Boolean.TRUE.equals(param.getChanged()) && param.getCostDept() != null) {
            Long company = initCompanyByDept(kd.fi.er.business.utils.ErCommonUtils.getPk(param.getCostDept()));
            if (company != null) {
                return company;
            }
        }
        if (param.getCostCompany() != null) {
            return kd.fi.er.business.utils.ErCommonUtils.getPk(param.getCostCompany());
        }
        return param.getCompany() == null ? null : kd.fi.er.business.utils.ErCommonUtils.getPk(param.getCompany());
    }

    /** The company of a department (its accounting organization), or null. */
    public static Long getAccountOrgId(Long deptId) {
        return initCompanyByDept(deptId);
    }

    /** The company of a department (its accounting organization), or null; read afresh or from a cache alike. */
    public static Long getAccountOrgId(Long deptId, Boolean fromCache) {
        return initCompanyByDept(deptId);
    }

    /**
     * The company that pays a bill charged to a cost company: the one the expense app's parameter "paycompany"
     * names for the cost company, else the cost company itself.
     */
    public static kd.bos.dataentity.entity.DynamicObject getDefaultPayCompany(kd.bos.dataentity.entity.DynamicObject costCompany) {
        if (costCompany == null) {
            return null;
        }
        Object payCompany = kd.bos.servicehelper.parameter.SystemParamServiceHelper.loadAppParameterFromCache(
                new kd.bos.entity.param.AppParam("er", kd.fi.er.business.utils.ErCommonUtils.getPk(costCompany)), "paycompany");
        if (payCompany == null || payCompany.toString().trim().isEmpty()) {
            return costCompany;
        }
        kd.bos.dataentity.entity.DynamicObject org = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(
                Long.valueOf(payCompany.toString().trim()), "bos_org");
        return org == null ? costCompany : org;
    }

    /**
     * The payee rows ("accountentry") of a bill become the user's default account (none when the user has
     * none): payer, account, bank and account name.
     */
    public static void changeAccountEntry(kd.bos.entity.datamodel.IDataModel model, Long userId) {
        if (model.getProperty("accountentry") == null && model.getDataEntityType().getProperty("accountentry") == null) {
            return;
        }
        model.deleteEntryData("accountentry");
        kd.bos.dataentity.entity.DynamicObject account = PayeeServiceHelper.getDefaultAccount(userId);
        if (account == null) {
            return;
        }
        int row = model.createNewEntryRow("accountentry");
        model.setValue("payer", userId, row);
        for (String field : new String[]{"payeraccount", "payerbank", "payeraccountname"}) {
            if (model.getProperty(field) != null && account.containsProperty(field)) {
                model.setValue(field, account.get(field), row);
            }
        }
    }

    /**
     * Adds the bill's default payee row ("accountentry"): the applier as payee, with the applier's default
     * payee account (PayeeServiceHelper) when there is one: its account, account name, bank and currency.
     * Returns the new row's index.
     */
    public static int initDefaultAccountEntry(kd.bos.entity.datamodel.IDataModel model) {
        int row = model.createNewEntryRow("accountentry");
        model.setValue("payertype", kd.fi.er.common.PayerTypeEnum.PAYER.getType(), row);
        Object applier = model.getProperty("applier") == null ? null : model.getValue("applier");
        if (!(applier instanceof kd.bos.dataentity.entity.DynamicObject)) {
            return row;
        }
        kd.bos.dataentity.entity.DynamicObject user = (kd.bos.dataentity.entity.DynamicObject) applier;
        model.setValue("payername", user.getString("name"), row);
        kd.bos.dataentity.entity.DynamicObject account = PayeeServiceHelper.getDefaultAccount((Long) user.getPkValue());
        if (account == null) {
            return row;
        }
        account = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(account.getPkValue(), "er_payeer");
        model.setValue("payer", account.getPkValue(), row);
        model.setValue("payeraccount", account.getString("payeraccount"), row);
        model.setValue("payeraccountname", account.getString("payeraccountname"), row);
        model.setValue("payerbank", account.get("payerbank"), row);
        model.setValue("accountcurrency", account.get("currency"), row);
        return row;
    }

    /**
     * Limits a payee lookup (er_payeer) to the enabled payee accounts of the applier and of the bill's other
     * reimbursers.
     */
    public static void setPayeeF7Filter(kd.bos.list.ListShowParameter parameter, kd.bos.dataentity.entity.DynamicObject applier,
                                        java.util.Collection<Long> reimburserIds) {
        java.util.Set<Long> users = new java.util.LinkedHashSet<>();
        if (applier != null) {
            users.add((Long) applier.getPkValue());
        }
        if (reimburserIds != null) {
            users.addAll(reimburserIds);
        }
        parameter.getListFilterParameter().getQFilters().add(new kd.bos.orm.query.QFilter("payer", "in", users));
        parameter.getListFilterParameter().getQFilters().add(new kd.bos.orm.query.QFilter("enable", "=", "1"));
    }

    /**
     * The reimbursers of a bill with several (its "ismultireimburser" set): the "reimburser" of each expense row;
     * empty for a bill of one reimburser.
     */
    public static java.util.Set<Long> getMultiReimburserIdCollection(kd.bos.form.IFormView view) {
        java.util.Set<Long> ids = new java.util.LinkedHashSet<>();
        kd.bos.entity.datamodel.IDataModel model = view.getModel();
        if (model.getProperty("ismultireimburser") == null || !Boolean.TRUE.equals(model.getValue("ismultireimburser"))
                || model.getProperty("reimburser") == null) {
            return ids;
        }
        for (kd.bos.dataentity.entity.DynamicObject row : model.getEntryEntity("expenseentryentity")) {
            Object reimburser = row.get("reimburser");
            if (reimburser instanceof kd.bos.dataentity.entity.DynamicObject) {
                ids.add((Long) ((kd.bos.dataentity.entity.DynamicObject) reimburser).getPkValue());
            }
        }
        return ids;
    }

    /** Writes a new bill's starting values (see createNewData) into the fields the bill has. */
    public static void initObjByMap(kd.bos.entity.datamodel.IDataModel model, Map<String, Object> values) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (model.getProperty(e.getKey()) != null) {
                model.setValue(e.getKey(), e.getValue());
            }
        }
    }

    /** Lets an installed extension adjust a new bill's starting values ("ext.service.er.createNewData"). */
    public static void extService(kd.bos.form.IFormView view, Map<String, Object> values) {
        kd.fi.er.business.expand.ErExpandServiceFacade.get().invokeExtService("ext.service.er.createNewData",
                "createNewData", new Object[]{view, values}, new Class<?>[]{kd.bos.form.IFormView.class, Map.class});
    }

    /**
     * Writes a payee account (er_payeer) into a payee row: payee, the name of the person it pays (else the
     * record's name), account, account name, bank and currency.
     */
    public static void fillAccountEntry(kd.bos.entity.datamodel.IDataModel model, int row, kd.bos.dataentity.entity.DynamicObject payee) {
        model.setValue("payer", payee.getPkValue(), row);
        Object person = payee.containsProperty("payer") ? payee.get("payer") : null;
        if (model.getProperty("payername") != null) {
            model.setValue("payername", person instanceof kd.bos.dataentity.entity.DynamicObject
                    ? ((kd.bos.dataentity.entity.DynamicObject) person).getString("name") : payee.getString("name"), row);
        }
        for (String field : new String[]{"payeraccount", "payeraccountname", "payerbank"}) {
            if (model.getProperty(field) != null && payee.containsProperty(field)) {
                Object value = payee.get(field);
                model.setValue(field, value instanceof kd.bos.dataentity.entity.DynamicObject
                        ? ((kd.bos.dataentity.entity.DynamicObject) value).getPkValue() : value, row);
            }
        }
        if (model.getProperty("accountcurrency") != null && payee.containsProperty("currency") && payee.get("currency") != null) {
            model.setValue("accountcurrency", kd.fi.er.business.utils.ErCommonUtils.getPk(payee.get("currency")), row);
        }
    }

    /**
     * Numbers the expense rows ("entryentity", field "detailseq") 1, 2, ... under their trip: under every trip, or
     * only under the given trip row. Written on the rows, so no change is fired.
     */
    public static void refreshEntryRowSeq(kd.bos.entity.datamodel.IDataModel model, boolean allTrips, int tripIndex) {
        int trips = model.getEntryRowCount("tripentry");
        for (int i = 0; i < trips; i++) {
            if (!allTrips && i != tripIndex) {
                continue;
            }
            kd.bos.dataentity.entity.DynamicObject trip = model.getEntryRowEntity("tripentry", i);
            if (!trip.containsProperty("entryentity")) {
                continue;
            }
            int seq = 1;
            for (kd.bos.dataentity.entity.DynamicObject row : trip.getDynamicObjectCollection("entryentity")) {
                if (row.containsProperty("detailseq")) {
                    row.set("detailseq", seq);
                }
                seq++;
            }
        }
    }

    /**
     * Whether the cost bearers a bill took from its source bills may be changed: always for a bill drawn from no
     * request ("writeoffapply" empty), else as the company's expense parameter "isaltercostorgfromsrcbill" says.
     */
    public static boolean isEnableAlterCostOrgInfoFromSrcBill(Long companyId, kd.bos.dataentity.entity.DynamicObject bill) {
        if (!bill.containsProperty("writeoffapply") || bill.getDynamicObjectCollection("writeoffapply").isEmpty()) {
            return true;
        }
        Object value = kd.fi.er.business.utils.ErCommonUtils.getEMParameter(companyId, "isaltercostorgfromsrcbill");
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    /**
     * The bill's vehicles ("vhc", where it has it): the vehicles of its trip rows ("vehicles", comma separated),
     * each once, in order.
     */
    public static void setValueVhc(kd.bos.entity.datamodel.IDataModel model) {
        if (model.getProperty("vhc") == null) {
            return;
        }
        java.util.Set<String> vehicles = new java.util.LinkedHashSet<>();
        for (int i = 0; i < model.getEntryRowCount("tripentry"); i++) {
            Object value = model.getValue("vehicles", i);
            if (value != null) {
                for (String vehicle : value.toString().split(",")) {
                    if (!vehicle.trim().isEmpty()) {
                        vehicles.add(vehicle.trim());
                    }
                }
            }
        }
        model.setValue("vhc", String.join(",", vehicles));
    }

    /** Each expense row's traveler count ("trip2travelerscount") is how many travelers it names ("trip2travelers"). */
    public static void refreshTrip2TravelersCount(kd.bos.entity.datamodel.IDataModel model) {
        for (int i = 0; i < model.getEntryRowCount("tripentry"); i++) {
            kd.bos.dataentity.entity.DynamicObject trip = model.getEntryRowEntity("tripentry", i);
            if (!trip.containsProperty("entryentity")) {
                continue;
            }
            for (kd.bos.dataentity.entity.DynamicObject row : trip.getDynamicObjectCollection("entryentity")) {
                if (row.containsProperty("trip2travelerscount") && row.containsProperty("trip2travelers")) {
                    row.set("trip2travelerscount", row.getDynamicObjectCollection("trip2travelers").size());
                }
            }
        }
    }

    /**
     * When a trip row's vehicles change, its seat grades ("mulseatgrade") keep only those of a chosen vehicle
     * (the seat grade's vehicle, "vehicle.number", among the vehicles); none are kept when no vehicle is chosen.
     */
    public static void refreshVehicleRelateEntry(kd.bos.entity.datamodel.IDataModel model, String vehicles, int rowIndex) {
        if (model.getProperty("mulseatgrade") == null) {
            return;
        }
        java.util.Set<String> chosen = new java.util.HashSet<>();
        if (vehicles != null) {
            for (String vehicle : vehicles.split(",")) {
                chosen.add(vehicle.trim());
            }
        }
        kd.bos.dataentity.entity.DynamicObjectCollection grades =
                (kd.bos.dataentity.entity.DynamicObjectCollection) model.getValue("mulseatgrade", rowIndex);
        if (grades == null || grades.isEmpty()) {
            return;
        }
        java.util.List<Object> kept = new java.util.ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject grade : grades) {
            kd.bos.dataentity.entity.DynamicObject seat = grade.getDynamicObject("fbasedataid");
            kd.bos.dataentity.entity.DynamicObject vehicle = seat == null || !seat.containsProperty("vehicle") ? null : seat.getDynamicObject("vehicle");
            if (seat != null && vehicle != null && chosen.contains(vehicle.getString("number"))) {
                kept.add(seat.getPkValue());
            }
        }
        if (kept.size() != grades.size()) {
            model.setValue("mulseatgrade", kept.isEmpty() ? null : kept.toArray(), rowIndex);
        }
    }

    /** The bill keeps how its company uses cost organizations ("costorgusemode", see ErCommonUtils.getCostOrgUseMode). */
    public static void setBillCostOrgUseMode(kd.bos.entity.datamodel.IDataModel model) {
        Long companyId = kd.fi.er.business.utils.ErCommonUtils.getPk(model.getValue("company"));
        if (model.getProperty("costorgusemode") == null || companyId == null) {
            return;
        }
        model.beginInit();
        model.setValue("costorgusemode", kd.fi.er.business.utils.ErCommonUtils.getCostOrgUseMode(companyId));
        model.endInit();
    }

    /** The company that bears the costs of a department when the department decides (changed), else none. */
    public static Long getAccountOrgId(boolean deptDecides, Long deptId) {
        return deptDecides ? initCompanyByDept(deptId) : null;
    }
}
