package kd.fi.er.business.reimamountctl.model;

import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;

/**
 * What an expense quota is looked up by: the controlling company, the person ("1") or department ("2")
 * controlled, the expense item and its control period, the currency, the month of the expense, and the
 * bills to leave out of what is already used.
 */
public class QuotaAmountBO {
    private Long companyId;
    private List<String> empCtlBill = new ArrayList<>();
    private List<String> deptCtlBill = new ArrayList<>();
    private Long expenseItemId;
    private int ctrlCount;
    private String ctrlMethod;
    private String ctrlType;
    private String ctrlMode;
    private Long userOrDeptId;
    private Long currencyId;
    private YearMonth happenDate;
    private List<Long> notInIds = new ArrayList<>();

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    /** The kinds of bills counted against people's quotas. */
    public List<String> getEmpCtlBill() {
        return empCtlBill;
    }

    public void setEmpCtlBill(List<String> empCtlBill) {
        this.empCtlBill = empCtlBill;
    }

    /** The kinds of bills counted against departments' quotas. */
    public List<String> getDeptCtlBill() {
        return deptCtlBill;
    }

    public void setDeptCtlBill(List<String> deptCtlBill) {
        this.deptCtlBill = deptCtlBill;
    }

    public Long getExpenseItemId() {
        return expenseItemId;
    }

    public void setExpenseItemId(Long expenseItemId) {
        this.expenseItemId = expenseItemId;
    }

    /** How many units of the control method one control period spans. */
    public int getCtrlCount() {
        return ctrlCount;
    }

    public void setCtrlCount(int ctrlCount) {
        this.ctrlCount = ctrlCount;
    }

    /** The unit of the control period: "1" month, "2" quarter, "3" year. */
    public String getCtrlMethod() {
        return ctrlMethod;
    }

    public void setCtrlMethod(String ctrlMethod) {
        this.ctrlMethod = ctrlMethod;
    }

    public String getCtrlType() {
        return ctrlType;
    }

    public void setCtrlType(String ctrlType) {
        this.ctrlType = ctrlType;
    }

    /** "1" a person's quota, "2" a department's quota. */
    public String getCtrlMode() {
        return ctrlMode;
    }

    public void setCtrlMode(String ctrlMode) {
        this.ctrlMode = ctrlMode;
    }

    public Long getUserOrDeptId() {
        return userOrDeptId;
    }

    public void setUserOrDeptId(Long userOrDeptId) {
        this.userOrDeptId = userOrDeptId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public YearMonth getHappenDate() {
        return happenDate;
    }

    public void setHappenDate(YearMonth happenDate) {
        this.happenDate = happenDate;
    }

    public List<Long> getNotInIds() {
        return notInIds;
    }

    public void setNotInIds(List<Long> notInIds) {
        this.notInIds = notInIds;
    }
}
