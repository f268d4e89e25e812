package kd.fi.er.business.utils;

import kd.fi.er.common.EntityTypeEnum;

/**
 * Tells the expense app's bill kinds apart by their entity numbers.
 */
public class ErEntityTypeUtils {

    public static final String DAILY_REIMBURSE_BILL = "er_dailyreimbursebill";
    public static final String PUBLIC_REIMBURSE_BILL = "er_publicreimbursebill";
    public static final String TRIP_REIMBURSE_BILL = "er_tripreimbursebill";
    public static final String TRIP_RECORD_BILL = "er_trip_recordbill";
    public static final String EXPENSE_RECORD_BILL = "er_expense_recordbill";

    public static boolean isDailyReimburseBill(String entityId) {
        return DAILY_REIMBURSE_BILL.equals(entityId);
    }

    public static boolean isPublicReimburseBill(String entityId) {
        return PUBLIC_REIMBURSE_BILL.equals(entityId);
    }

    public static boolean isTripReimburseBill(String entityId) {
        return TRIP_REIMBURSE_BILL.equals(entityId);
    }

    public static boolean isTripRecordBill(String entityId) {
        return TRIP_RECORD_BILL.equals(entityId);
    }

    public static boolean isExpenseRecordBill(String entityId) {
        return EXPENSE_RECORD_BILL.equals(entityId);
    }

    /** The bill kind whose entity numbers include the given one; null for any other entity. */
    public static EntityTypeEnum getEntityType(String entityId) {
        for (EntityTypeEnum type : EntityTypeEnum.values()) {
            for (String id : type.getEntityIds()) {
                if (id.equals(entityId)) {
                    return type;
                }
            }
        }
        return null;
    }

    /** A reimbursement-control application bill (PC or its mobile form). */
    public static boolean isReimCtlApplyBill(String entityId) {
        return isBillOf("er_reimctlapplybill", entityId);
    }

    /** A prepayment bill (PC or its mobile form). */
    public static boolean isPrePayBill(String entityId) {
        return isBillOf("er_prepaybill", entityId);
    }

    /** A payment application bill (PC or its mobile form). */
    public static boolean isApplyPayBill(String entityId) {
        return isBillOf("er_applypaybill", entityId);
    }

    /** A project application bill (PC or its mobile form). */
    public static boolean isApplyProjectBill(String entityId) {
        return isBillOf("er_applyprojectbill", entityId);
    }

    private static boolean isBillOf(String number, String entityId) {
        return number.equals(entityId) || (number + "_mob").equals(entityId);
    }

    /** A repayment bill (PC or its mobile form). */
    public static boolean isRepaymentBill(String entityId) {
        return isBillOf("er_repaymentbill", entityId);
    }

    /** A daily expense application bill (PC or its mobile form). */
    public static boolean isDailyApplyBill(String entityId) {
        return isBillOf("er_dailyapplybill", entityId);
    }

    /** A daily loan bill (PC or its mobile form). */
    public static boolean isDailyLoanBill(String entityId) {
        return isBillOf("er_dailyloanbill", entityId);
    }

    /** A card-grid trip reimbursement bill (PC or its mobile form). */
    public static boolean isCardGridTripReimburseBill(String entityId) {
        return isBillOf("er_tripreimburse_cardgrid", entityId);
    }

    /** Whether the entity is the trip request bill (PC, mobile or shared-service layout). */
    public static boolean isTripReqBill(String entityId) {
        return getEntityType(entityId) == EntityTypeEnum.TRIPREQBILL;
    }

    /** An account change bill (PC or its mobile form). */
    public static boolean isAccountChangeBill(String entityId) {
        return isBillOf("er_accountchangebill", entityId);
    }

    /** A stakeholder (applier) change bill (PC or its mobile form). */
    public static boolean isStakeholderChangeBill(String entityId) {
        return isBillOf("er_changeapplier", entityId);
    }

    /** The international trip request bill (PC or its mobile form). */
    public static boolean isTripReqBillInter(String entityId) {
        return isBillOf("er_tripreqbill_inter", entityId);
    }

    /** A meal allowance application bill (PC or its mobile form). */
    public static boolean isMealApplicationBill(String entityId) {
        return isBillOf("er_mealapplication_bill", entityId);
    }

    /**
     * Where the form's bill keeps what invoices are matched with: trip reimbursements (also card-grid) relate them to
     * their trip item rows, other bills to their expense rows (expenseentryentity).
     */
    public static kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType getInvoiceMappingType(kd.bos.form.IFormView view) {
        return getInvoiceMappingType(view.getEntityId());
    }

    /** The invoice mapping of a bill entity: trip items for trip reimbursements, expense rows otherwise. */
    public static kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType getInvoiceMappingType(String entityId) {
        if (isTripReimburseBill(entityId) || isCardGridTripReimburseBill(entityId)) {
            return kd.fi.er.common.invoice.model.mapping.TripReimburseInvoiceMappingType.getInvoiceBillMappingType();
        }
        return new kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType("company", "costcompany",
                "expenseentryentity", "expenseitem", "orientryamount", "expenseamount");
    }

    /** Daily or public reimbursements: the bills that handle invoices on their expense rows alike. */
    public static boolean isDailyOrPubReimBill(String entityId) {
        return isDailyReimburseBill(entityId) || isPublicReimburseBill(entityId);
    }

    /** Checking payment bills. */
    public static boolean isCheckingpayBill(String entityId) {
        return "er_checkingpaybill".equals(entityId);
    }
}
