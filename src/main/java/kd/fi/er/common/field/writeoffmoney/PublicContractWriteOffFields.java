package kd.fi.er.common.field.writeoffmoney;

/**
 * The fields of a public reimbursement's contract write-off: the write-off rows ("writeoffmoney") that the contract
 * push makes from the contract's prepayments (source bill type er_prepaybill), each with its contract number, open
 * balance (original and local currency) and the amount written off now, and the bill's expense rows whose amount they
 * are written off against.
 */
public final class PublicContractWriteOffFields {

    private static final PublicContractWriteOffFields INSTANCE = new PublicContractWriteOffFields();

    private PublicContractWriteOffFields() {
    }

    public static PublicContractWriteOffFields getInstance() {
        return INSTANCE;
    }

    public String getEntry() {
        return "writeoffmoney";
    }

    public String getSrcBillTypeField() {
        return "srcbilltype";
    }

    /** The source bill type of the rows a contract's prepayments made. */
    public String getSrcBillType() {
        return "er_prepaybill";
    }

    public String getContractNoField() {
        return "loancontractno";
    }

    public String getBalanceField() {
        return "loanamount";
    }

    public String getCurrBalanceField() {
        return "currloanamount";
    }

    public String getWriteOffField() {
        return "accloanamount";
    }

    public String getCurrWriteOffField() {
        return "curraccloanamount";
    }

    public String getExpenseEntry() {
        return "expenseentryentity";
    }

    /** The amount of an expense row that is written off. */
    public String getExpenseAmountField() {
        return "expenseamount";
    }
}
