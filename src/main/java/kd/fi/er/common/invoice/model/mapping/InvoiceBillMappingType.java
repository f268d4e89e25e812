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

    /**
     * All expense rows of the bill: the rows of its expense entry, or, where that entry hangs under another entry
     * (the trip items under each trip), the rows under every parent row in order.
     */
    public java.util.List<kd.bos.dataentity.entity.DynamicObject> getAllExpenseEntityEntities(
            kd.bos.dataentity.entity.DynamicObject bill) {
        java.util.List<kd.bos.dataentity.entity.DynamicObject> rows = new java.util.ArrayList<>();
        if (bill.containsProperty(expenseEntityKey)) {
            rows.addAll(bill.getDynamicObjectCollection(expenseEntityKey));
            return rows;
        }
        for (String key : bill.values().keySet()) {
            Object value = bill.get(key);
            if (value instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
                for (kd.bos.dataentity.entity.DynamicObject parent : (kd.bos.dataentity.entity.DynamicObjectCollection) value) {
                    if (parent.containsProperty(expenseEntityKey)) {
                        rows.addAll(parent.getDynamicObjectCollection(expenseEntityKey));
                    }
                }
            }
        }
        return rows;
    }
}
