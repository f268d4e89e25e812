package kd.fi.er.common.invoice.model.mapping;

/**
 * Where a kind of bill keeps what invoices are matched with: its company and cost company fields, the entry of its
 * expense rows and, on those rows, the expense item, amount and approved amount fields.
 */
public class InvoiceBillMappingType {

    public final String companyKey;
    public final String costCompanyKey;
    public final String expenseEntityKey;
    public final String itemKey;
    public final String amountKey;
    public final String approveAmountKey;

    public InvoiceBillMappingType(String companyKey, String costCompanyKey, String expenseEntityKey, String itemKey,
                                  String amountKey, String approveAmountKey) {
        this.companyKey = companyKey;
        this.costCompanyKey = costCompanyKey;
        this.expenseEntityKey = expenseEntityKey;
        this.itemKey = itemKey;
        this.amountKey = amountKey;
        this.approveAmountKey = approveAmountKey;
    }
}
