package kd.fi.er.business.reimamountctl.mode;

import java.util.List;

import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;

/**
 * The control mode of a quota: a person's quota ("1") is used up by the bills of the kinds the company
 * counts for people, a department's quota ("2") by those it counts for departments.
 */
public class QuotaCtrlModeFactory {

    private static final QuotaCtrlMode PERSON = new QuotaCtrlMode() {
        @Override
        protected List<String> getCtrlBillTypes(QuotaAmountBO bo) {
            return bo.getEmpCtlBill();
        }
    };

    private static final QuotaCtrlMode DEPT = new QuotaCtrlMode() {
        @Override
        protected List<String> getCtrlBillTypes(QuotaAmountBO bo) {
            return bo.getDeptCtlBill();
        }
    };

    public static QuotaCtrlMode getQuotaCtrlMode(QuotaAmountBO bo) {
        return "2".equals(bo.getCtrlMode()) ? DEPT : PERSON;
    }
}
