package kd.fi.er.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * The account lists a person picks a payee's bank account from, and the settings that decide whose accounts
 * a payee row takes.
 */
public class ListConstructorHelper {

    /**
     * How payee bank accounts are taken ("bankaccountvaluecontrol", system-wide): 1 and 2 follow the cost
     * company's internal account source for payees linked to an internal company, 3 and 4 always take the
     * payee's own accounts; 0 (not set) fills none.
     */
    public static int bankAccountValueControl() {
        Object value = SystemParamServiceHelper.getSystemParameter("bankaccountvaluecontrol");
        return value == null || value.toString().trim().isEmpty() ? 0 : Integer.parseInt(value.toString().trim());
    }

    /**
     * Where a cost company takes internal payees' accounts from ("internalaccsource"): "1" the linked internal
     * company's, "2" and "3" the payee's own; "" when not set.
     */
    public static String getInternalaccsource(Long costCompanyId) {
        Object value = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam("er", costCompanyId), "internalaccsource");
        return value == null ? "" : value.toString();
    }

    /** The internal company a supplier or customer stands for ("internal_company"); null for none. */
    public static Long queryInternalCompanyId(Object payerId, String payerType) {
        if (!"bd_supplier".equals(payerType) && !"bd_customer".equals(payerType)) {
            return null;
        }
        DynamicObject payer = BusinessDataServiceHelper.loadSingle(payerId, payerType);
        if (payer == null || !payer.containsProperty("internal_company")) {
            return null;
        }
        Long id = ErCommonUtils.getPk(payer.get("internal_company"));
        return id == null || id == 0L ? null : id;
    }

    private static ListShowParameter list(String entity, QFilter filter) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(entity);
        parameter.getListFilterParameter().getQFilters().add(filter);
        return parameter;
    }

    /** The bank rows of a supplier. */
    public static ListShowParameter getSupplierBankInfoShowParameter(Long payerId, Long costCompanyId) {
        return list("bd_supplier", new QFilter("id", "=", payerId));
    }

    /** The bank rows of a customer. */
    public static ListShowParameter getCustomerBankInfoShowParameter(Long payerId, Long costCompanyId) {
        return list("bd_customer", new QFilter("id", "=", payerId));
    }

    /** The bank accounts opened for an organization. */
    public static ListShowParameter getCasOrgBankInfoShowParameter(Long payerId, Long costCompanyId) {
        return list("bd_accountbanks", new QFilter("company", "=", payerId));
    }

    /** The enabled accounts of the person a payee account belongs to. */
    public static ListShowParameter getPayerBankInfoShowParameter(Long payerId) {
        DynamicObject payee = BusinessDataServiceHelper.loadSingle(payerId, "er_payeer");
        Object person = payee == null ? null : ErCommonUtils.getPk(payee.get("payer"));
        return list("er_payeer", new QFilter("payer", "=", person).and(new QFilter("enable", "=", "1")));
    }

    /** The bank rows of another contact unit. */
    public static ListShowParameter getOtherContactUnitBankInfoShowParameter(Long payerId) {
        return list("cas_othercontactunit", new QFilter("id", "=", payerId));
    }
}
