// Stand-in for the host platform: which fields of an entity a filter offers.
package kd.bos.entity;

public class GetFilterFieldsParameter {
    private final MainEntityType entityType;
    private boolean needBasedataIdField;

    public GetFilterFieldsParameter(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public boolean isNeedBasedataIdField() {
        return needBasedataIdField;
    }

    /** Whether a reference field is offered by its id too ("field.id"), beside its number and name. */
    public void setNeedBasedataIdField(boolean needBasedataIdField) {
        this.needBasedataIdField = needBasedataIdField;
    }
}
