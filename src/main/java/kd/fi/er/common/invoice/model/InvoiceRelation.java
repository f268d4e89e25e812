package kd.fi.er.common.invoice.model;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * One group of a bill's invoice relations seen from one side: a row of the main view (an expense row or an invoice
 * row, by its id) and the ids of the rows of the other view it is related to.
 */
public class InvoiceRelation {

    private final RelationMainView mainView;
    private final Long mainViewId;
    private final Set<Long> otherViewIds = new LinkedHashSet<>();

    public InvoiceRelation(RelationMainView mainView, Long mainViewId) {
        this.mainView = mainView;
        this.mainViewId = mainViewId;
    }

    public RelationMainView getMainView() {
        return mainView;
    }

    public Long getMainViewId() {
        return mainViewId;
    }

    /** The ids of the related rows of the other view (invoice rows of an expense row, or the reverse). */
    public Set<Long> getOtherViewIds() {
        return otherViewIds;
    }

    private kd.fi.er.common.model.invoice.ItemInvoiceRelationEnum relationEnum;
    private final Set<kd.fi.er.common.utils.DetailExpenseModel> otherViewModels = new LinkedHashSet<>();

    /** How the expense rows and invoices of this relation are matched (one or N on each side); null until worked out. */
    public kd.fi.er.common.model.invoice.ItemInvoiceRelationEnum getRelationEnum() {
        return relationEnum;
    }

    public void setRelationEnum(kd.fi.er.common.model.invoice.ItemInvoiceRelationEnum relationEnum) {
        this.relationEnum = relationEnum;
    }

    /** The related rows of the other view themselves, with their row indexes, where they were looked up. */
    public Set<kd.fi.er.common.utils.DetailExpenseModel> getOtherViewModels() {
        return otherViewModels;
    }
}
